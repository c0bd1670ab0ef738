/*
 * Token helper for the authorization code flow, in which the user id is already known when the
 * helper is built and is returned as the user info unchanged. The ID token is optional and the
 * nonce is not checked. An access token goes to remote introspection when an introspect client ID
 * is configured, and otherwise to the base JWT validation. User info is fetched only when the
 * repository filter reads the userInfoEndpoint response.
 */
package fr.brarivan.dsl.viewpoint.collab.server.openid.internal.jwt;

import fr.brarivan.dsl.viewpoint.collab.server.admin.internal.util.StringUtil;
import fr.brarivan.dsl.viewpoint.collab.server.openid.internal.auth.OpenIDAuthenticatorConfig;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Header;
import io.jsonwebtoken.Jwt;

/**
 * JWT helper for the OpenIDConnect protocol based on the Authentication Code Flow.
 *
 */
public class AuthenticationCodeFlowJWTHelper extends AbstractServerJWTHelper {

	private String userId;

	public AuthenticationCodeFlowJWTHelper(String userId, String repositoryName, OpenIDAuthenticatorConfig openIDConfigForRepository) {
		super(repositoryName, openIDConfigForRepository);
		this.userId = userId;
	}

	@Override
	protected boolean isIdTokenMandatory() {
		return false;
	}

	@Override
	protected Jwt<? extends Header, Claims> validateAndParseAccessToken(String accessToken) {
		// A non-empty introspect client ID marks the access token as opaque, so it is checked by
		// the provider's introspection endpoint instead of being parsed locally as a JWT.
		if (!StringUtil.isEmpty(openIDConfigForRepository.getIntrospectClientID())) {
			return new IntrospectOpaqueTokenHelper(openIDConfigForRepository).introspectToken(accessToken);
		}

		return super.validateAndParseAccessToken(accessToken);
	}

	@Override
	protected void checkNonce(Header header, Claims claims) {
		// no-op
	}

	@Override
	protected String getUserInfo(Jwt<? extends Header, Claims> idToken, Jwt<? extends Header, Claims> accessToken, String userInfoEndpointResponse) {
		// The token contents are ignored; the identity fixed at construction is the result.
		return this.userId;
	}

	protected boolean shouldFetchUserInfo() {
		return "userInfoEndpoint".equals(getRepositoryFilterPayload());
	}
}
