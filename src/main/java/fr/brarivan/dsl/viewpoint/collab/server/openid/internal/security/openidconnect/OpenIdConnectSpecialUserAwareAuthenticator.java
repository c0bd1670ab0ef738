/*
 * Puts a special-user check in front of OpenID Connect authentication. The predicate given to the
 * setter is asked first. The inherited OpenID authenticate runs only when no predicate is set or
 * it returns false.
 */
package fr.brarivan.dsl.viewpoint.collab.server.openid.internal.security.openidconnect;

import fr.brarivan.dsl.viewpoint.collab.server.admin.internal.security.SpecialUserAwareAuthenticator;
import fr.brarivan.dsl.viewpoint.collab.server.openid.internal.auth.OpenIDAuthenticator;
import fr.brarivan.dsl.viewpoint.collab.server.openid.internal.auth.OpenIDAuthenticatorConfig;

import java.util.function.BiFunction;

/**
 * OpenID Connect special user aware authenticator.
 */
public class OpenIdConnectSpecialUserAwareAuthenticator extends OpenIDAuthenticator implements SpecialUserAwareAuthenticator {

	private BiFunction<String, char[], Boolean> isSpecialUser;

	public OpenIdConnectSpecialUserAwareAuthenticator(OpenIDAuthenticatorConfig config) {
		super(config);
	}

	@Override
	public void setSpecialUserAuthenticator(BiFunction<String, char[], Boolean> isSpecialUserAuthenticator) {
		isSpecialUser = isSpecialUserAuthenticator;
	}

	@Override
	public void authenticate(String userID, char[] password) throws SecurityException {
		boolean isWebAdmin = false;
		if (isSpecialUser != null) {
			// If the predicate returns null, unboxing it into a boolean throws a
			// NullPointerException.
			isWebAdmin = isSpecialUser.apply(userID, password);
		}
		if (!isWebAdmin) {
			// Non-special users are accepted or rejected entirely by the superclass.
			super.authenticate(userID, password);
		}
	}

}
