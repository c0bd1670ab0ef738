package fr.brarivan.dsl.viewpoint.collab.server.usermgmt.api.auth;

import org.eclipse.net4j.util.security.IAuthenticator;

/**
 * The configuration of an authentication kind, that creates its authenticator.
 */
public interface IAuthenticatorConfig {

    /**
     * Implementors must keep this exact spelling, instanciate, to override it.
     */
    IAuthenticator instanciateAuthenticator();
}
