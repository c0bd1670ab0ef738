/*
 * Token helper for the implicit flow, whose behaviour follows the configured response type. An
 * "id_token" response type requires an ID token whose nonce was recorded by the implicit-flow
 * registry. Any "token" part requires an access token, and then also an at_hash claim in the ID
 * token. Access tokens are validated as JWTs, and user info is fetched, only when the repository
 * filter or the user-info setting reads from that source.
 */
package fr.brarivan.dsl.viewpoint.collab.server.openid.internal.jwt;

import fr.brarivan.dsl.viewpoint.collab.server.openid.internal.auth.OpenIDAuthenticatorConfig;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Header;
import io.jsonwebtoken.IncorrectClaimException;
import io.jsonwebtoken.Jwt;
import io.jsonwebtoken.MissingClaimException;

import java.util.Arrays;

/**
 * JWT helper for the OpenIDConnect protocol based on the Implicit Flow.
 *
 */
public class LegacyImplicitFlowJWTHelper extends AbstractServerJWTHelper {

	/**
	 * Splits response types written with "+" or whitespace, e.g. "id_token+token" or "id_token
	 * token".
	 */
	private static final String RESPONSE_TYPE_SEPARATOR_REGEX = "[+\\s]+";

	public LegacyImplicitFlowJWTHelper(String repositoryName, OpenIDAuthenticatorConfig openIDConfigForRepository) {
		super(repositoryName, openIDConfigForRepository);
	}

	@Override
	protected boolean isIdTokenMandatory() {
		// Substring test, so any response type containing "id_token" makes the ID token mandatory.
		return getResponseType().contains("id_token");
	}

	@Override
	protected void checkNonce(Header header, Claims claims) {
		// A missing nonce and a nonce unknown to the registry are reported as distinct claim
		// exceptions.
		if (!claims.containsKey("nonce")) {
			throw new MissingClaimException(header, claims, "nonce", null, "No \"nonce\" claim in IdToken");
		} else if (!getImplicitFlowUserAuthenticationRegistry().isKnownAuthentication((String) claims.get("nonce"))) {
			throw new IncorrectClaimException(header, claims, "nonce", claims.get("nonce"), "Invalid value for \"nonce\" claim  in IdToken");
		}
	}

	@Override
	protected void handleEmptyIdTokenAtHash(Jwt<? extends Header, Claims> idToken) {
		String responseType = getResponseType();
		// at_hash is required only when an access token is requested beside the ID token, e.g.
		// "id_token+token"; "id_token" alone issues no access token.
		boolean isImplicitHybrid = responseType != null && (responseType.contains("id_token") && isAccessTokenMandatory());
		if (isImplicitHybrid) {
			throw new MissingClaimException(idToken.getHeader(), idToken.getPayload(), "at_hash", null, "IdToken is missing the required 'at_hash' claim.");
		}
	}

	@Override
	protected boolean isAccessTokenMandatory() {
		String responseType = getResponseType();
		if (responseType == null || responseType.isBlank()) {
			return false;
		}
		// Needs an exact "token" part: "id_token+token" gives true, "id_token" gives false, a
		// blank type gives false.
		return Arrays.stream(responseType.split(RESPONSE_TYPE_SEPARATOR_REGEX)).anyMatch("token"::equals);
	}

	@Override
	protected boolean needsAccessTokenJWTValidation() {
		// JWT validation of the access token is skipped unless its claims are actually read.
		if (("access_token".equals(getRepositoryFilterPayload()) || "access_token".equals(getUserInfoPayload()))) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected boolean shouldFetchUserInfo() {
		return "userInfoEndpoint".equals(getRepositoryFilterPayload()) || "userInfoEndpoint".equals(getUserInfoPayload());
	}
}
