/*
 * Creates the special-user-aware OpenID Connect authenticator under its own factory type, parsing
 * the description into a config with the inherited helper.
 */
package fr.brarivan.dsl.viewpoint.collab.server.openid.internal.security.openidconnect;

import fr.brarivan.dsl.viewpoint.collab.server.openid.internal.auth.OpenIDAuthenticatorConfig;
import fr.brarivan.dsl.viewpoint.collab.server.openid.internal.auth.OpenIDAuthenticatorFactory;

import org.eclipse.net4j.util.factory.ProductCreationException;

/**
 * OpenID Connect special user aware authenticator factory.
 */
public class OpenIdConnectSpecialUserAwareAuthenticatorFactory extends OpenIDAuthenticatorFactory {

	public static final String AUTHENTICATOR_TYPE = "special_user_openidconnect";

	public OpenIdConnectSpecialUserAwareAuthenticatorFactory() {
		super(AUTHENTICATOR_TYPE);
	}

	@Override
	public Object create(String description) throws ProductCreationException {
		OpenIDAuthenticatorConfig config = getConfigFromDescription(description);
		// Until setSpecialUserAuthenticator is called, the new authenticator has no predicate and
		// behaves like a plain OpenID authenticator.
		return new OpenIdConnectSpecialUserAwareAuthenticator(config);
	}
}
