package fr.brarivan.dsl.viewpoint.collab.server.usermgmt.internal.auth;

import fr.brarivan.dsl.viewpoint.collab.server.usermgmt.api.auth.IAuthenticatorConfig;

import java.io.File;
import java.util.Properties;

/**
 * An authenticator factory that also creates the configuration of its authentication kind from
 * properties, for the user managers that wrap its authenticator.
 */
public interface IAuthenticatorConfigFactory {

    /**
     * The properties come without the auth. prefix. The folder is the one that held the file those
     * properties were read from.
     */
    IAuthenticatorConfig createAuthenticatorConfig(Properties authProperties, File configurationFolder);
}
