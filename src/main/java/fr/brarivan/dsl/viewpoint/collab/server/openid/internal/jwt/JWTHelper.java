/*
 * Validates an OpenID Connect ID token and access token for one repository, then derives the user
 * label and the repository grant from them. check drives the flow: it verifies the ID token
 * against keys fetched from the configured JWKS URL, ties the access token to that ID token
 * through at_hash, then reads the access token without a signature check. It calls the userInfo
 * endpoint only when a payload setting names it. getUserInfoClaim and checkRepository then read
 * from the source the configuration selects. Their JwtException subtypes, IllegalArgumentException
 * and UnsupportedOperationException become a 403 result in check.
 */
package fr.brarivan.dsl.viewpoint.collab.server.openid.internal.jwt;

import com.google.gson.Gson;

import fr.brarivan.dsl.viewpoint.collab.common.internal.http.helper.HttpRequestHelper;
import fr.brarivan.dsl.viewpoint.collab.server.admin.internal.util.StringUtil;
import fr.brarivan.dsl.viewpoint.collab.server.openid.internal.OM;
import fr.brarivan.dsl.viewpoint.collab.server.openid.internal.auth.OpenIDAuthenticatorConfig;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Identifiable;
import io.jsonwebtoken.IncorrectClaimException;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.JwsHeader;
import io.jsonwebtoken.Jwt;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.MissingClaimException;
import io.jsonwebtoken.UnsupportedJwtException;
import io.jsonwebtoken.security.Jwk;
import io.jsonwebtoken.security.Jwks;
import io.jsonwebtoken.security.SignatureException;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletResponse;

/**
 * JWT helper methods.
 *
 */
public class JWTHelper {

	/**
	 * Header and claim names read from the tokens. When azp or appid is present, it must equal the
	 * client ID.
	 */
	private static final String APPID_CLAIM = "appid";

	private static final String AT_HASH_CLAIM = "at_hash";

	private static final String AZP_CLAIM = "azp";

	private static final String KID_CLAIM = "kid";

	private static final String NONCE_CLAIM = "nonce";

	private static final String SCOPE_CLAIM = "scope";

	/**
	 * Label reported in a failure result when the check fails before the user claim is resolved.
	 */
	private static final String DEFAULT_USERINFO = "Unknown User";

	/**
	 * Repository the claims must name. checkRepositoryClaim compares it exactly with string
	 * values, or looks it up in collection values.
	 */
	private String repositoryName;

	/**
	 * Supplies the JWKS and userInfo URLs, client ID, issuer, nonce registry, and the payload
	 * source for each claim lookup.
	 */
	private OpenIDAuthenticatorConfig openIDConfigForRepository;

	public JWTHelper(String repositoryName, OpenIDAuthenticatorConfig openIDConfigForRepository) {
		this.repositoryName = repositoryName;
		this.openIDConfigForRepository = openIDConfigForRepository;
	}

	/**
	 * Indicates if the ID token and the access token are valid.
	 * 
	 * @param idToken
	 *            the ID token.
	 * @param accessToken
	 *            the access token.
	 * @return the result of the check.
	 */
	public JWTCheckResult check(Optional<String> idToken, Optional<String> accessToken) {
		// These stay null when the matching token is absent or opaque; the claim readers then
		// treat that source as missing and throw.
		Jwt<?, Claims> idTokenJWT = null;
		Jwt<?, Claims> accessTokenJWT = null;
		String userInfoEndpointResponse = null;

		// Declared outside the try so the catch can report it: if getUserInfoClaim succeeded and
		// checkRepository then fails, the resolved name is kept.
		String userInfoClaim = DEFAULT_USERINFO;
		try {
			if (idToken.isPresent()) {
				// The ID token is decoded first because the access token check needs its alg
				// header and at_hash claim.
				idTokenJWT = decodeJwtIdToken(idToken.get(), "id_token");

				if (accessToken.isPresent()) {
					accessTokenJWT = decodeJwtAccessToken(accessToken.get(), "access_token", idTokenJWT);

					// Only the exact value userInfoEndpoint triggers the call. Any setting other
					// than id_token or access_token still sends the claim readers to their
					// userInfo branch, with no response fetched.
					if ("userInfoEndpoint".equals(openIDConfigForRepository.getRepositoryFilterPayload())
							|| "userInfoEndpoint".equals(openIDConfigForRepository.getUserInfoPayload())) {
						// If we need information from /userInfo endpoint and we have an AccessToken
						// otherwise we cannot query this endpoint
						userInfoEndpointResponse = callUserInfoEndpoint(accessToken.get());
					}
				}

			}

			// Resolved before the repository check, so a refusal can still name the user.
			userInfoClaim = getUserInfoClaim(idTokenJWT, accessTokenJWT, userInfoEndpointResponse);

			// A false grant means the tokens were valid but the repository claim did not name this
			// repository; the result keeps status 200 with access denied.
			boolean accessGranted = checkRepository(userInfoClaim, idTokenJWT, accessTokenJWT, userInfoEndpointResponse);
			return new JWTCheckResult(userInfoClaim, accessGranted);
		} catch (IllegalArgumentException | UnsupportedOperationException | JwtException e) {
			OM.LOG.error("Could not verify OpendID Connect authentication request answer.", e);

			// The exception message becomes the result's error message, sent with status 403.
			return new JWTCheckResult(userInfoClaim, e.getMessage(), HttpServletResponse.SC_FORBIDDEN);
		}
	}

	/**
	 * Checks that :
	 * <ol>
	 * <li>The ID token JWT signature is valid.</li>
	 * <li>The ID token is meant for us (verify Audience).</li>
	 * <li>The ID token has been issued by the configured issuer.</li>
	 * <li>The ID token has not expired.</li>
	 * <li>The {@code nonce} claim is present and is a known authentication.</li>
	 * <li>The {@code azp}'s claim content is valid if present.</li>
	 * <li>The {@code appid}'s claim content is valid if present.</li>
	 * </ol>
	 * 
	 * @param token
	 *            the ID token to verify.
	 * @param requestParameterName
	 *            name of the source of idToken
	 * @return the {@link Jws<Claims>} object corresponding to {@code token} if everything checks out.
	 */
	private Jws<Claims> decodeJwtIdToken(String token, String requestParameterName) {
		String jwksURL = openIDConfigForRepository.getJwksURI();
		StringBuilder responseStr = new StringBuilder();
		// The JWKS is fetched again on every call, with no request headers. A failed call or an
		// empty body stops the check with a SecurityException.
		if (!HttpRequestHelper.callHttpService(jwksURL, new LinkedHashMap<>(), responseStr)) {
			throw new io.jsonwebtoken.security.SecurityException("Error while trying to get JWKS from " + jwksURL);
		}
		String jwks = responseStr.toString();
		if (StringUtil.isEmpty(jwks)) {
			throw new io.jsonwebtoken.security.SecurityException("Empty JWKS received from " + jwksURL);
		}

		// using io.jsonwebtoken Jwks (rfc 7517) Parser to read the received jwks
		Map<String, ? extends Key> keyMap = Jwks.setParser().build().parse(jwks).getKeys().stream()
				.collect(Collectors.toMap(Identifiable::getId, Jwk::toKey));

		// Keys are indexed by their kid; two keys sharing a kid make toMap throw
		// IllegalStateException. The locator picks the key named by the header's kid, and a header
		// without kid is looked up under an empty id. The parser requires aud to hold the client
		// ID and iss to equal the configured issuer URI.
		JwtParser jwtParser = Jwts.parser() //
				.keyLocator(header -> keyMap.get(header.getOrDefault(KID_CLAIM, "").toString())) //
				.requireAudience(openIDConfigForRepository.getClientID()) //
				.requireIssuer(openIDConfigForRepository.getIssuerURI()) //
				.build();

		// parseSignedClaims verifies the signature with the located key and rejects unsigned
		// tokens, throwing a JwtException subtype on any failure.
		Jws<Claims> jwt = jwtParser.parseSignedClaims(token);
		JwsHeader header = jwt.getHeader();
		Claims claims = jwt.getPayload();
		// The nonce must be present and must be one that the configured authentication registry
		// reports as known.
		if (!claims.containsKey(NONCE_CLAIM)) {
			throw new MissingClaimException(header, claims, NONCE_CLAIM, null,
					"No \"" + NONCE_CLAIM + "\" claim in IdToken");
		}
		if (!openIDConfigForRepository.getUserAuthenticationRegistry().isKnownAuthentication((String) claims.get(NONCE_CLAIM))) {
			throw new IncorrectClaimException(header, claims, NONCE_CLAIM, claims.get(NONCE_CLAIM),
					"Invalid value for \"" + NONCE_CLAIM + "\" claim  in IdToken");
		}
		// azp and appid are optional; only when present must each equal the client ID exactly.
		if (claims.containsKey(AZP_CLAIM) && !openIDConfigForRepository.getClientID().equals(claims.get(AZP_CLAIM))) {
			throw new IncorrectClaimException(header, claims, AZP_CLAIM, claims.get(AZP_CLAIM),
					"Invalid value for \"" + AZP_CLAIM + "\" claim in IdToken");
		}
		if (claims.containsKey(APPID_CLAIM) && !openIDConfigForRepository.getClientID().equals(claims.get(APPID_CLAIM))) {
			throw new IncorrectClaimException(header, claims, APPID_CLAIM, claims.get(APPID_CLAIM),
					"Invalid value for \"" + APPID_CLAIM + "\" claim  in IdToken");
		}
		return jwt;
	}

	/**
	 * Decodes the access token.
	 * <ul>
	 * <li>Check access token value according to IdToken and at_hash claim</li>
	 * </ul>
	 */
	private Jwt<?, Claims> decodeJwtAccessToken(String accessToken, String requestParameterName, Jwt<?, Claims> idToken) {

		// The ID token's signing alg selects the hash used to recompute at_hash.
		String idTokenAlg = idToken.getHeader().getAlgorithm();
		String idTokenAtHash = (String) idToken.getPayload().get(AT_HASH_CLAIM);

		MessageDigest md;
		String computedAccessTokenHash = null;
		// With alg none or no at_hash, the access token cannot be tied to the ID token. That is
		// tolerated unless the access token is configured as a claim source, in which case the
		// check stops with MissingClaimException.
		if (Jwts.SIG.NONE.getId().equals(idTokenAlg) || StringUtil.isEmpty(idTokenAtHash)) {
			if ("access_token".equals(openIDConfigForRepository.getRepositoryFilterPayload())
					|| "access_token".equals(openIDConfigForRepository.getUserInfoPayload())) {
				throw new MissingClaimException(idToken.getHeader(), idToken.getPayload(), AT_HASH_CLAIM, null,
						"No \"" + AT_HASH_CLAIM + "\" claim in IdToken to verify AccessToken");
			}
		} else {
			// Worked example: under RS256, SHA-256 over the token's ASCII bytes gives 32 bytes.
			// The first 16 base64url-encode without padding to 22 characters, which must equal
			// at_hash.
			md = getMessageDigest(requestParameterName, idTokenAlg);

			byte[] asciiValue = accessToken.getBytes(StandardCharsets.US_ASCII);
			byte[] encodedHash = md.digest(asciiValue);

			// Integer division keeps the left half; 48 and 64 byte digests give 24 and 32 bytes.
			byte[] halfOfEncodedHash = Arrays.copyOf(encodedHash, encodedHash.length / 2);

			computedAccessTokenHash = Base64.getUrlEncoder().withoutPadding().encodeToString(halfOfEncodedHash);
			
			// A mismatch throws SignatureException, which check turns into a 403.
			if(!idTokenAtHash.equals(computedAccessTokenHash)) {
				throw new SignatureException("Access token is not conform to provided IdToken alg and at_hash claims.");
			}
		}

		// An opaque (non-JWT) access token has no claims to read; it can still be sent to /userInfo.
		if (accessToken.split("\\.").length < 2) {
			// A null return leaves accessTokenJWT null in check, so access_token claim sources
			// then throw.
			return null;
		}

		// unsecured() lets this parser accept the alg none header that getUnsecureAccessToken
		// writes.
		JwtParser unSecureJwtParser = Jwts.parser().unsecured().build();
		// the access token is read as an unsecured JWT: its header is replaced and its signature dropped
		String unsecToken = getUnsecureAccessToken(accessToken);
		return unSecureJwtParser.parseUnsecuredClaims(unsecToken);
	}

	private String getUnsecureAccessToken(String token) {
		// chunks[1] is the payload segment. The caller only passes tokens with at least two
		// dot-separated parts.
		String[] chunks = token.split("\\.");
		String payload = chunks[1];

		Base64.Encoder encode = Base64.getUrlEncoder();
		String unsecHeader = "{\"typ\":\"JWT\",\"alg\":\"none\"}";

		// The original payload segment is kept as it came; the trailing dot leaves the signature
		// segment empty.
		return String.format("%1$s.%2$s.", encode.encodeToString(unsecHeader.getBytes()), payload);
	}

	/**
	 * Matches the alg's size suffix across the ES, HS, RS and PS families to SHA-256, SHA-384 or
	 * SHA-512. Any other alg throws a SecurityException.
	 */
	private MessageDigest getMessageDigest(String requestParameterName, String idTokenAlg) {
		MessageDigest md;
		Collection<String> sha256 = Stream.of(Jwts.SIG.ES256.getId(), Jwts.SIG.HS256.getId(),
				Jwts.SIG.RS256.getId(), Jwts.SIG.PS256.getId()).collect(Collectors.toCollection(HashSet::new));
		Collection<String> sha384 = Stream.of(Jwts.SIG.ES384.getId(), Jwts.SIG.HS384.getId(),
				Jwts.SIG.RS384.getId(), Jwts.SIG.PS384.getId()).collect(Collectors.toCollection(HashSet::new));
		Collection<String> sha512 = Stream.of(Jwts.SIG.ES512.getId(), Jwts.SIG.HS512.getId(),
				Jwts.SIG.RS512.getId(), Jwts.SIG.PS512.getId()).collect(Collectors.toCollection(HashSet::new));
		try {
			if (sha256.contains(idTokenAlg)) {
				md = MessageDigest.getInstance("SHA-256");
			} else if (sha384.contains(idTokenAlg)) {
				md = MessageDigest.getInstance("SHA-384");
			} else if (sha512.contains(idTokenAlg)) {
				md = MessageDigest.getInstance("SHA-512");
			} else {
				throw new io.jsonwebtoken.security.SecurityException(
						"Access token cannot be verified: unsupported alg value in IdToken header: " + idTokenAlg);
			}
		} catch (NoSuchAlgorithmException e) {
			// NoSuchAlgorithmException is rewrapped so that check's JwtException handler also
			// covers it.
			throw new io.jsonwebtoken.security.SecurityException(
					"Access token cannot be verified: no MessageDigest not found for " + idTokenAlg, e);
		}
		return md;
	}

	/**
	 * Sends the access token as a Bearer Authorization header and returns the raw body, which the
	 * claim readers parse as JSON. A failed call throws, so check returns 403.
	 */
	private String callUserInfoEndpoint(String accessToken) {
		StringBuilder responseStr = new StringBuilder();
		Map<String, String> requestProperties = new LinkedHashMap<>();
		requestProperties.put("Authorization", "Bearer " + accessToken);

		if (HttpRequestHelper.callHttpService(openIDConfigForRepository.getUserInfoEndPointURI(), requestProperties,
				responseStr)) {
			return responseStr.toString();
		} else {
			throw new io.jsonwebtoken.security.SecurityException("Error while calling /userInfo endpoint "
					+ openIDConfigForRepository.getUserInfoEndPointURI());
		}
	}

	/**
	 * Check the repository filters on configuration.
	 * 
	 * @return {@code true} if access to the repository is granted, {@code false} otherwise.
	 */
	private boolean checkRepository(String userInfoClaim, Jwt<?, ?> idToken, Jwt<?, ?> accessToken, String userInfoEndpointResponse) {
		String repositoryFilterPayload = openIDConfigForRepository.getRepositoryFilterPayload();
		String repositoryFilterMatchClaim = openIDConfigForRepository.getRepositoryFilterMatchClaim();
		
		// An empty filter setting turns the repository filter off and grants access, whatever the
		// tokens hold.
		if (StringUtil.isEmpty(repositoryFilterPayload)) {
			return true;
		}
		boolean accessGrantedToRepo = false;

		// For id_token, the named claim must exist in the ID token, and its value decides through
		// checkRepositoryClaim.
		if ("id_token".equals(repositoryFilterPayload)) {
			Object payload;
			if (idToken == null || !((payload = idToken.getPayload()) instanceof Claims)) {
				throw new UnsupportedJwtException("Expecting Claims payload for IdToken");
			}
			Claims claims = (Claims) payload;
			if (!claims.containsKey(repositoryFilterMatchClaim)) {
				throw new MissingClaimException(idToken.getHeader(), claims, repositoryFilterMatchClaim, null,
						String.format("No \"%1$s\" claim in IdToken", repositoryFilterMatchClaim));
			}
			accessGrantedToRepo = checkRepositoryClaim(claims.get(repositoryFilterMatchClaim));

		} else if ("access_token".equals(repositoryFilterPayload)) {
			Object payload;
			if (accessToken == null || !((payload = accessToken.getPayload()) instanceof Claims)) {
				throw new UnsupportedJwtException("Expecting Claims payload for AccessToken");
			}
			Claims claims = (Claims) payload;
			// For access_token, the token must carry a scope string that contains the match claim
			// name as a substring, e.g. scope "openid repos" for claim "repos". After that, the
			// claim itself must be present.
			if (!claims.containsKey(SCOPE_CLAIM)) {
				throw new MissingClaimException(accessToken.getHeader(), claims, SCOPE_CLAIM, null,
						"No scope in AccessToken");
			}

			String scope = (String) claims.get(SCOPE_CLAIM);
			if (!scope.contains(repositoryFilterMatchClaim)) {
				throw new IncorrectClaimException(accessToken.getHeader(), claims, SCOPE_CLAIM, scope,
						String.format("No \"%1$s\" scope in AccessToken", repositoryFilterMatchClaim));
			}

			if (!claims.containsKey(repositoryFilterMatchClaim)) {
				throw new MissingClaimException(accessToken.getHeader(), claims, repositoryFilterMatchClaim, null,
						String.format("No \"%1$s\" claim in AccessToken", repositoryFilterMatchClaim));
			}

			accessGrantedToRepo = checkRepositoryClaim(claims.get(repositoryFilterMatchClaim));

		} else {
			// we should check the UserInfo endpoint reply;
			if (StringUtil.isEmpty(userInfoEndpointResponse)) {
				throw new IllegalArgumentException(String
						.format("No /userInfo response provided to look for \"%1$s\" claim", repositoryFilterMatchClaim));
			}
			// Gson maps a JSON array to a List, so an array claim reaches the Collection branch of
			// checkRepositoryClaim.
			Map<?, ?> claims = new Gson().fromJson(userInfoEndpointResponse, Map.class);
			if (!claims.containsKey(repositoryFilterMatchClaim)) {
				throw new UnsupportedOperationException(
						String.format("Claim \"%1$s\" not found in the JSON response: %2$s", repositoryFilterMatchClaim,
								userInfoEndpointResponse));
			}
			accessGrantedToRepo = checkRepositoryClaim(claims.get(repositoryFilterMatchClaim));
		}

		return accessGrantedToRepo;
	}

	/**
	 * Grants only on an exact string match, or when a collection contains the name; e.g.
	 * ["repoA","repoB"] grants repoA but not repo. Numbers, objects and other types always deny.
	 */
	private boolean checkRepositoryClaim(Object repositoryClaim) {
		boolean userHasTargetRepositoryInClaims = false;
		if (repositoryClaim instanceof String) {
			userHasTargetRepositoryInClaims = repositoryName.equals(repositoryClaim);
		} else if (repositoryClaim instanceof Collection) {
			userHasTargetRepositoryInClaims = ((Collection<?>) repositoryClaim).contains(repositoryName);
		}
		return userHasTargetRepositoryInClaims;
	}

	private String getUserInfoClaim(Jwt<?, Claims> idToken, Jwt<?, Claims> accessToken, String userInfoEndpointResponse) {
		String userInfoPayload = openIDConfigForRepository.getUserInfoPayload();
		String userInfoMatchClaim = openIDConfigForRepository.getUserInfoMatchClaim();

		String userInfoClaim = DEFAULT_USERINFO;
		// The user label has no off switch: an empty or unknown setting falls through to the
		// userInfo branch.
		if ("id_token".equals(userInfoPayload)) {
			if (idToken == null) {
				throw new IllegalArgumentException(
						String.format("No IdToken provided to look for \"%1$s\" claim", userInfoMatchClaim));
			}
			Claims claims = idToken.getPayload();
			// The claim must be a string; a missing claim, or a numeric or array one, throws
			// IllegalArgumentException.
			if (!(claims.get(userInfoMatchClaim) instanceof String)) {
				throw new IllegalArgumentException(
						String.format("Claim \"%1$s\" not found in IdToken", userInfoMatchClaim));
			}
			userInfoClaim = (String) claims.get(userInfoMatchClaim);

		} else if ("access_token".equals(userInfoPayload)) {
			// Null when the access token was absent or opaque, since decodeJwtAccessToken returned
			// no claims.
			if (accessToken == null) {
				throw new IllegalArgumentException(
						String.format("No AccessToken provided to look for \"%1$s\" claim", userInfoMatchClaim));
			}
			Claims claims = accessToken.getPayload();
			if (!(claims.get(userInfoMatchClaim) instanceof String)) {
				throw new IllegalArgumentException(
						String.format("Claim \"%1$s\" not found in AccessToken", userInfoMatchClaim));
			}
			userInfoClaim = (String) claims.get(userInfoMatchClaim);

		} else {
			// we should check the UserInfo endpoint reply;
			if (StringUtil.isEmpty(userInfoEndpointResponse)) {
				throw new IllegalArgumentException(String
						.format("No /userInfo response provided to look for \"%1$s\" claim", userInfoMatchClaim));
			}
			Map<?, ?> claims = new Gson().fromJson(userInfoEndpointResponse, Map.class);
			if (!(claims.get(userInfoMatchClaim) instanceof String)) {
				throw new IllegalArgumentException(String.format("Claim \"%1$s\" not found in the JSON response: %2$s",
						userInfoMatchClaim, userInfoEndpointResponse));
			}
			userInfoClaim = (String) claims.get(userInfoMatchClaim);
		}

		return userInfoClaim;
	}

}
