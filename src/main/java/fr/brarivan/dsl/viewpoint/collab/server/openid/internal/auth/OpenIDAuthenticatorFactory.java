/*
 * Net4j authenticator factory, registered under the type "openidconnect", that builds
 * OpenIDAuthenticator instances. create treats its description as the path of the authenticator
 * properties file, loads it, and uses the file's parent folder as the configuration folder, so
 * relative technical-users paths resolve next to that file. createAuthenticatorConfig instead
 * builds a config from properties that are already loaded.
 */
package fr.brarivan.dsl.viewpoint.collab.server.openid.internal.auth;

import fr.brarivan.dsl.viewpoint.collab.server.usermgmt.api.auth.IAuthenticatorConfig;
import fr.brarivan.dsl.viewpoint.collab.server.usermgmt.internal.auth.IAuthenticatorConfigFactory;
import fr.brarivan.dsl.viewpoint.collab.server.usermgmt.internal.configuration.CollabServerConfigPropertiesHelper;

import java.io.File;
import java.util.Properties;

import org.eclipse.net4j.util.factory.IFactory;
import org.eclipse.net4j.util.factory.ProductCreationException;
import org.eclipse.net4j.util.security.AuthenticatorFactory;

public class OpenIDAuthenticatorFactory extends AuthenticatorFactory implements IFactory, IAuthenticatorConfigFactory {

	public static final String AUTHENTICATOR_TYPE = "openidconnect";

	public OpenIDAuthenticatorFactory() {
		super(AUTHENTICATOR_TYPE);
	}

	/**
	 * Lets a subclass register the same behavior under another factory type.
	 */
	protected OpenIDAuthenticatorFactory(String type) {
		super(type);
	}

	public Object create(String description) throws ProductCreationException {
		OpenIDAuthenticatorConfig config = getConfigFromDescription(description);
		return new OpenIDAuthenticator(config);
	}

	protected OpenIDAuthenticatorConfig getConfigFromDescription(String configurationFilePath)
			throws ProductCreationException {
		CollabServerConfigPropertiesHelper helper = new CollabServerConfigPropertiesHelper(configurationFilePath,
				"OpenID authenticator");
		helper.load();
		return new OpenIDAuthenticatorConfig(helper.getProperties(), helper.getConfigFile().getParentFile());
	}

	public IAuthenticatorConfig createAuthenticatorConfig(Properties authProperties, File configurationFolder) {
		return new OpenIDAuthenticatorConfig(authProperties, configurationFolder);
	}

}
