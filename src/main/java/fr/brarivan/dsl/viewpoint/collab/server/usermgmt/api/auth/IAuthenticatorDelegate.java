package fr.brarivan.dsl.viewpoint.collab.server.usermgmt.api.auth;

import org.eclipse.net4j.util.security.IAuthenticator;

/**
 * An authenticator that hands the authentication on to another one.
 */
public interface IAuthenticatorDelegate {

    /**
     * Returns the authenticator that the authentication is handed on to.
     */
    IAuthenticator getAuthenticator();
}
