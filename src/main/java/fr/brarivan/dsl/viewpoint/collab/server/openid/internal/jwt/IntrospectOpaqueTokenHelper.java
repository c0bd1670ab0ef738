/*
 * Validates an opaque access token by posting it to the configured introspection endpoint with
 * HTTP Basic client credentials, then turns the JSON reply into JJWT claims. Introspection is
 * called first, and a non-2xx status ends the check. The reply must report active true and must
 * carry only configured scopes. It is then rebuilt as an unsecured JWT and parsed, so that JJWT
 * enforces expiry, issuer, client_id and azp. Each call builds a new HttpClient and keeps no state
 * but the config.
 */
package fr.brarivan.dsl.viewpoint.collab.server.openid.internal.jwt;

import com.google.gson.Gson;

import fr.brarivan.dsl.viewpoint.collab.server.openid.internal.auth.OpenIDAuthenticatorConfig;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Header;
import io.jsonwebtoken.Jwt;
import io.jsonwebtoken.JwtParserBuilder;
import io.jsonwebtoken.Jwts;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * This helper aims at checking the current OpaqueAccessToken validity and return the corresponding claims
 */
public class IntrospectOpaqueTokenHelper {

	private static final String ACTIVE_CLAIM = "active";

	private static final String EXPIRATION_INSTANT_CLAIM = "exp";

	private static final String AZP_CLAIM = "azp";

	private static final String ISSUER_CLAIM = "iss";

	private static final String CLIENT_ID_CLAIM = "client_id";

	private static final String SCOPE_CLAIM = "scope";

	private OpenIDAuthenticatorConfig openIDConfigForRepository;

	public IntrospectOpaqueTokenHelper(OpenIDAuthenticatorConfig openIDConfigForRepository) {
		this.openIDConfigForRepository = openIDConfigForRepository;
	}

	public Jwt<Header, Claims> introspectToken(String accessToken) {
		HttpResponse<String> introspectResponse = callIntrospectAPI(accessToken);

		// Only 3xx, 4xx and 5xx codes fail here; any 2xx reply is read as the introspection
		// result.
		if (introspectResponse.statusCode() > 299) {
			throw new SecurityException("Error while calling introspect endpoint " + openIDConfigForRepository.getIntrospectEndpointURL());
		}

		// Gson reads JSON numbers into this untyped map as Double, which is why "exp" is cast to
		// Double below.
		@SuppressWarnings("unchecked")
		Map<String, Object> claims = new Gson().fromJson(introspectResponse.body(), Map.class);

		return validateClaims(claims);
	}

	@SuppressWarnings("deprecation")
	private Jwt<Header, Claims> validateClaims(Map<String, Object> claims) {
		Boolean active = (Boolean) claims.get(ACTIVE_CLAIM);
		Double expirationDate = (Double) claims.get(EXPIRATION_INSTANT_CLAIM);
		String issuer = (String) claims.get(ISSUER_CLAIM);
		String clientId = (String) claims.get(CLIENT_ID_CLAIM);
		String azp = (String) claims.get(AZP_CLAIM);
		String scopes = (String) claims.get(SCOPE_CLAIM);
		
		
		// A missing "active" claim counts as inactive.
		if (active == null || !active) {
			throw new SecurityException("Opaque Access Token is not active");
		}
		
		// Each space-separated scope returned must appear in the configured scope list. Example:
		// configured "openid profile" accepts "openid" but rejects "openid email". No configured
		// scope means any returned scope fails, while a missing scope claim skips the check.
		if (scopes != null && !Stream.of(scopes.trim().split("\\s+")).allMatch(getExpectedScopes()::contains)) {
			throw new SecurityException("Missing required scope. Got " + scopes + " from the identity provider but expected " + openIDConfigForRepository.getScope() );
		}

		// The claims are serialised without a signature only so that JJWT's parser can apply its
		// claim requirements to them.
		String unsecuredJwtString = Jwts.builder().claims(claims).compact();

		final JwtParserBuilder jwtParserBuilder = Jwts.parser();
		if (expirationDate != null) {
			// "exp" is in epoch seconds, so 1.7E9 becomes 1700000000000 ms. Together with JJWT's
			// own expiry check, a 30-second clock skew is allowed.
			jwtParserBuilder.requireExpiration(new Date(expirationDate.longValue() * 1000));
			jwtParserBuilder.clockSkewSeconds(30);
		}
		// Each requirement is added only when the claim is present, so a reply without iss,
		// client_id or azp is not checked for that claim.
		if (issuer != null) {
			jwtParserBuilder.requireIssuer(openIDConfigForRepository.getIssuerURI());
		}
		if (clientId != null) {
			jwtParserBuilder.require(CLIENT_ID_CLAIM, openIDConfigForRepository.getClientID());
		}
		if (azp != null) {
			// azp is expected to equal the relying party's client ID, the same value required for
			// client_id.
			jwtParserBuilder.require(AZP_CLAIM, openIDConfigForRepository.getClientID());
		}

		// Unsecured parsing has to be enabled explicitly, because the rebuilt token carries no
		// signature.
		return jwtParserBuilder.unsecured().build().parseUnsecuredClaims(unsecuredJwtString);
	}

	/**
	 * Splits the configured scope on whitespace; a null or blank setting gives an empty set.
	 */
	private Set<String> getExpectedScopes() {
		String configuredScope = openIDConfigForRepository.getScope();
		Set<String> expectedScopes = new HashSet<>();
		if (configuredScope != null && !configuredScope.isBlank()) {
			expectedScopes.addAll(Arrays.asList(configuredScope.trim().split("\\s+")));
		}
		return expectedScopes;
	}

	private HttpResponse<String> callIntrospectAPI(String accessToken) {
		String introspectEndpointURL = openIDConfigForRepository.getIntrospectEndpointURL();
		String introspectClientID = openIDConfigForRepository.getIntrospectClientID();
		String introspectClientSecret = openIDConfigForRepository.getIntrospectClientSecret();
		// Basic credentials are "clientId:secret" in UTF-8, Base64-encoded, sent as an RFC 7617
		// Authorization header.
		String basicAuth = Base64.getEncoder().encodeToString((introspectClientID + ":" + introspectClientSecret).getBytes(StandardCharsets.UTF_8));

		HttpRequest request = HttpRequest
				.newBuilder()
				.uri(URI.create(introspectEndpointURL))
				.header("Authorization", "Basic "+ basicAuth)
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("token=" + URLEncoder.encode(String.valueOf(accessToken), StandardCharsets.UTF_8)))
				.build();

		HttpClient client = HttpClient.newHttpClient();
		HttpResponse<String> response;
		try {
			response = client.send(request, HttpResponse.BodyHandlers.ofString());
		} catch (IOException | InterruptedException e) {
			throw new SecurityException("Error while calling introspection endPoint", e);
		}
		return response;
	}
}
