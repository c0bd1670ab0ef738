/*
 * Decides whether an authenticated user may use one named repository, and feeds the shared JWT
 * base the per-repository OpenID settings held in the injected config. The config's
 * repository-filter payload picks where the decision comes from: the ID token claims, the access
 * token claims, or the /userInfo JSON response. checkRepository reads the configured match claim
 * from that source, and checkRepositoryClaim compares its value with the expected repository
 * value. The plain getters read the config on every call, so any change to that shared config
 * object shows up in the next validation.
 */
package fr.brarivan.dsl.viewpoint.collab.server.openid.internal.jwt;

import com.google.gson.Gson;

import fr.brarivan.dsl.viewpoint.collab.common.internal.jwt.AbstractJWTHelper;
import fr.brarivan.dsl.viewpoint.collab.server.openid.internal.OM;
import fr.brarivan.dsl.viewpoint.collab.server.openid.internal.auth.OpenIDAuthenticatorConfig;
import fr.brarivan.dsl.viewpoint.collab.server.openid.internal.user.ImplicitFlowUserAuthenticationRegistry;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Header;
import io.jsonwebtoken.IncorrectClaimException;
import io.jsonwebtoken.Jwt;
import io.jsonwebtoken.MissingClaimException;
import io.jsonwebtoken.UnsupportedJwtException;

import java.util.Collection;
import java.util.Map;

import org.eclipse.net4j.util.StringUtil;

public abstract class AbstractServerJWTHelper extends AbstractJWTHelper {
	private static final String SCOPE_CLAIM = "scope";

	/**
	 * Holds the per-repository settings that subclasses also read directly, for example to choose
	 * token introspection.
	 */
	protected OpenIDAuthenticatorConfig openIDConfigForRepository;

	/**
	 * Default expected claim value when no explicit match value is configured; see
	 * checkRepositoryClaim.
	 */
	private String repositoryName;

	public AbstractServerJWTHelper(String repositoryName, OpenIDAuthenticatorConfig openIDConfigForRepository) {
		this.repositoryName = repositoryName;
		this.openIDConfigForRepository = openIDConfigForRepository;
	}

	/**
	 * The authorization decision after token validation rests only on the repository check.
	 */
	protected boolean postValidateAuthorization(Jwt<? extends Header, Claims> idToken, Jwt<? extends Header, Claims> accessToken, String userInfoResponse) {
		return checkRepository(idToken, accessToken, userInfoResponse);
	}

	/**
	 * An empty or null filter-payload setting turns filtering off and grants access. Otherwise a
	 * missing token payload, or a missing claim, raises an exception rather than returning false.
	 * A false return means only that the claim was present but did not match.
	 */
	protected boolean checkRepository(Jwt<?, ?> idToken, Jwt<?, ?> accessToken, String userInfoEndpointResponse) {
		String repositoryFilterPayload = getRepositoryFilterPayload();
		String repositoryFilterMatchClaim = openIDConfigForRepository.getRepositoryFilterMatchClaim();
		if (StringUtil.isEmpty(repositoryFilterPayload)) {
			return true;
		}

		boolean accessGrantedToRepo = false;
		// The comparisons are case-sensitive; any other non-empty value, such as
		// "userInfoEndpoint", falls through to the /userInfo branch.
		if ("id_token".equals(repositoryFilterPayload)) {
			final Object payload = idToken == null ? null : idToken.getPayload();
			if (!(payload instanceof Claims)) {
				throw new UnsupportedJwtException("Expecting Claims payload for IdToken");
			}
			final Claims claims = (Claims) payload;
			if (!claims.containsKey(repositoryFilterMatchClaim)) {
				throw new MissingClaimException(idToken.getHeader(), claims, repositoryFilterMatchClaim, null, String.format("No \"%1$s\" claim in IdToken", repositoryFilterMatchClaim));
			}
			accessGrantedToRepo = checkRepositoryClaim(claims.get(repositoryFilterMatchClaim));
		} else if ("access_token".equals(repositoryFilterPayload)) {
			final Object payload = accessToken == null ? null : accessToken.getPayload();
			if (!(payload instanceof Claims)) {
				throw new UnsupportedJwtException("Expecting Claims payload for AccessToken");
			}
			final Claims claims = (Claims) payload;

			// Runs before the claim-presence test, so a scope failure is reported first even when
			// the match claim is also absent.
			checkScopeClaim(accessToken, repositoryFilterMatchClaim, claims);

			if (!claims.containsKey(repositoryFilterMatchClaim)) {
				throw new MissingClaimException(accessToken.getHeader(), claims, repositoryFilterMatchClaim, null, String.format("No \"%1$s\" claim in AccessToken", repositoryFilterMatchClaim));
			}
			accessGrantedToRepo = checkRepositoryClaim(claims.get(repositoryFilterMatchClaim));
		} else {
			if (StringUtil.isEmpty(userInfoEndpointResponse)) {
				throw new IllegalArgumentException(
						String.format("No /userInfo response provided to look for \"%1$s\" claim", repositoryFilterMatchClaim));
			}
			// Gson turns the JSON object into a map whose array values become Lists, so
			// checkRepositoryClaim's Collection branch covers multi-valued claims.
			final Map<?, ?> claims = new Gson().fromJson(userInfoEndpointResponse, Map.class);
			if (!claims.containsKey(repositoryFilterMatchClaim)) {
				throw new UnsupportedOperationException(String.format("Claim \"%1$s\" not found in the JSON response: %2$s", repositoryFilterMatchClaim, userInfoEndpointResponse));
			}
			accessGrantedToRepo = checkRepositoryClaim(claims.get(repositoryFilterMatchClaim));
		}
		return accessGrantedToRepo;
	}

	/**
	 * Applies only when the config enables the scope check. It requires a String "scope" claim
	 * that contains the match claim's name as a substring, e.g. scope "openid groups" passes for
	 * claim "groups".
	 */
	private void checkScopeClaim(Jwt<?, ?> accessToken, String repositoryFilterMatchClaim, Claims claims) {
		if (!openIDConfigForRepository.isRepositoryFilterPayloadCheckScope()) {
			return;
		}

		if (!claims.containsKey(SCOPE_CLAIM)) {
			throw new MissingClaimException(accessToken.getHeader(), claims, SCOPE_CLAIM, null, "No \"scope\" claim in AccessToken");
		}

		String scope = (String) claims.get(SCOPE_CLAIM);
		if (!scope.contains(repositoryFilterMatchClaim)) {
			throw new IncorrectClaimException(accessToken.getHeader(), claims, SCOPE_CLAIM, scope,
					String.format("No \"%1$s\" scope in AccessToken", repositoryFilterMatchClaim));
		}
	}

	/**
	 * The expected value is the repository name, replaced by the configured match value when that
	 * is non-empty, then prefixed when a prefix is configured. Example: repository "repoA", no
	 * match value, prefix "collab-" gives "collab-repoA". A claim of "collab-repoA" or
	 * ["x","collab-repoA"] grants access, while a claim of any other type, such as a number, is
	 * refused.
	 */
	private boolean checkRepositoryClaim(Object repositoryClaim) {
		boolean userHasTargetRepositoryInClaims = false;

		String expectedFilteredValue = repositoryName;
		if (!StringUtil.isEmpty(openIDConfigForRepository.getRepositoryFilterMatchValue())) {
			expectedFilteredValue = openIDConfigForRepository.getRepositoryFilterMatchValue();
		}
		if (!StringUtil.isEmpty(openIDConfigForRepository.getRepositoryFilterMatchPrefix())) {
			expectedFilteredValue = openIDConfigForRepository.getRepositoryFilterMatchPrefix() + expectedFilteredValue;
		}

		if (repositoryClaim instanceof String) {
			userHasTargetRepositoryInClaims = expectedFilteredValue.equals(repositoryClaim);
		} else if (repositoryClaim instanceof Collection) {
			userHasTargetRepositoryInClaims = ((Collection<?>) repositoryClaim).contains(expectedFilteredValue);
		}
		return userHasTargetRepositoryInClaims;
	}

	@Override
	protected String getResponseType() {
		return openIDConfigForRepository.getResponseType();
	}

	@Override
	protected String getIssuerURI() {
		return openIDConfigForRepository.getIssuerURI();
	}

	@Override
	protected String getClientID() {
		return openIDConfigForRepository.getClientID();
	}

	@Override
	protected String getJwksURI() {
		return openIDConfigForRepository.getJwksURI();
	}

	protected String getUserInfoEndPointURI() {
		return openIDConfigForRepository.getUserInfoEndPointURI();
	}

	@Override
	protected String getUserInfoMatchClaim() {
		return openIDConfigForRepository.getUserInfoMatchClaim();
	}

	protected String getUserInfoPayload() {
		return openIDConfigForRepository.getUserInfoPayload();
	}

	@Override
	protected String getAccessTokenAudience() {
		return openIDConfigForRepository.getAccessTokenAudience();
	}

	protected String getAcrValues() {
		return openIDConfigForRepository.getAcrValues();
	}

	/**
	 * Sends errors to the bundle's shared logger.
	 */
	protected void logError(String msg, Exception e) {
		OM.LOG.error(msg, e);
	}

	protected String getRepositoryFilterPayload() {
		return openIDConfigForRepository.getRepositoryFilterPayload();
	}

	protected ImplicitFlowUserAuthenticationRegistry getImplicitFlowUserAuthenticationRegistry() {
		return openIDConfigForRepository.getImplicitFlowUserAuthenticationRegistry();
	}
}
