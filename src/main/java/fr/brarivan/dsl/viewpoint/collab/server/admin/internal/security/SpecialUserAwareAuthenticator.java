package fr.brarivan.dsl.viewpoint.collab.server.admin.internal.security;

/**
 * The admin server's name of {@link fr.brarivan.dsl.viewpoint.collab.server.usermgmt.internal.auth.SpecialUserAwareAuthenticator}.
 */
public interface SpecialUserAwareAuthenticator
        extends fr.brarivan.dsl.viewpoint.collab.server.usermgmt.internal.auth.SpecialUserAwareAuthenticator {
}
