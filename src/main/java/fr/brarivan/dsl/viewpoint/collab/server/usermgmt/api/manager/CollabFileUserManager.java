package fr.brarivan.dsl.viewpoint.collab.server.usermgmt.api.manager;

import fr.brarivan.dsl.viewpoint.collab.server.usermgmt.api.auth.IAuthenticatorDelegate;
import fr.brarivan.dsl.viewpoint.collab.server.usermgmt.internal.auth.IAuthenticatorConfigFactory;
import fr.brarivan.dsl.viewpoint.collab.server.usermgmt.internal.configuration.CollabServerConfigPropertiesHelper;

import java.util.Properties;

import org.eclipse.net4j.util.container.IPluginContainer;
import org.eclipse.net4j.util.factory.IFactory;
import org.eclipse.net4j.util.factory.ProductCreationException;
import org.eclipse.net4j.util.security.AuthenticatorFactory;
import org.eclipse.net4j.util.security.IAuthenticator;

/**
 * The user manager of a repository whose users are listed in a users file: it lets in only those
 * users, and the authenticator of the configured authentication kind decides.
 * <p>
 * Its configuration file holds users.file.path, auth.type and the auth.* settings of that kind,
 * which are handed, without "auth.", to the authenticator factory registered for auth.type.
 */
public class CollabFileUserManager implements IAuthenticator, IAuthenticatorDelegate {

    /**
     * Settings under this prefix go to the authenticator, with the prefix removed.
     */
    private static final String AUTH_PREFIX = "auth."; //$NON-NLS-1$

    private final String usersFilePath;

    private final IAuthenticator authenticator;

    /**
     * @param configurationFilePath
     *            the path of the user manager configuration file
     */
    public CollabFileUserManager(String configurationFilePath) {
        CollabServerConfigPropertiesHelper helper = new CollabServerConfigPropertiesHelper(configurationFilePath,
                "user manager configuration"); //$NON-NLS-1$
        helper.load();
        Properties configuration = helper.getProperties();
        usersFilePath = configuration.getProperty("users.file.path"); //$NON-NLS-1$
        Properties authProperties = new Properties();
        // Example: auth.openIDConnect.clientID=collab-server is handed on as
        // openIDConnect.clientID=collab-server, and auth.type is handed on as type.
        for (String key : configuration.stringPropertyNames()) {
            if (key.startsWith(AUTH_PREFIX)) {
                authProperties.setProperty(key.substring(AUTH_PREFIX.length()), configuration.getProperty(key));
            }
        }
        // The factory is looked up in the authenticator product group by the value of auth.type.
        IFactory factory = IPluginContainer.INSTANCE.getFactory(AuthenticatorFactory.PRODUCT_GROUP,
                configuration.getProperty(AUTH_PREFIX + "type")); //$NON-NLS-1$
        // Only factories that can build a configuration from properties are accepted, because the
        // authenticator is built from the auth.* settings and not from a description string.
        if (!(factory instanceof IAuthenticatorConfigFactory)) {
            throw new IllegalStateException("No configurable authenticator of type " + factory.getKey()); //$NON-NLS-1$
        }
        // The folder of the configuration file is handed on as the configuration folder of the
        // authentication kind.
        authenticator = ((IAuthenticatorConfigFactory) factory)
                .createAuthenticatorConfig(authProperties, helper.getConfigFile().getParentFile())
                .instanciateAuthenticator();
    }

    @Override
    public void authenticate(String userID, char[] password) throws SecurityException {
        // Read at each login, so that the users added to the file are let in.
        CollabServerConfigPropertiesHelper users = new CollabServerConfigPropertiesHelper(usersFilePath, "users file"); //$NON-NLS-1$
        users.load();
        // The users file is a properties file whose keys are the logins. Its values are not read,
        // so a line like alice= is enough. If the file is missing, the login fails with
        // IllegalStateException.
        if (!users.getProperties().containsKey(userID)) {
            throw new SecurityException("The user " + userID + " is not a user of this repository."); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // Listed users still have to pass the wrapped authenticator.
        authenticator.authenticate(userID, password);
    }

    @Override
    public IAuthenticator getAuthenticator() {
        return authenticator;
    }

    /**
     * Creates the user manager from the path of its configuration file.
     */
    public static final class Factory extends AuthenticatorFactory {

        /**
         * The type under which this manager is named in the server configuration, as
         * type="collabfileusermanager".
         */
        public static final String TYPE = "collabfileusermanager"; //$NON-NLS-1$

        public Factory() {
            super(TYPE);
        }

        @Override
        public Object create(String description) throws ProductCreationException {
            // The description is the path of the user manager configuration file.
            return new CollabFileUserManager(description);
        }
    }
}
