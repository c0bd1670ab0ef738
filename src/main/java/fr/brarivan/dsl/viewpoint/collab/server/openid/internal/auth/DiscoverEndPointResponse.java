package fr.brarivan.dsl.viewpoint.collab.server.openid.internal.auth;

/**
 * The part of the OpenID Connect discovery document that this plug-in uses, read with Gson.
 */
public class DiscoverEndPointResponse {

	/**
	 * Gson matches these snake_case field names to the discovery JSON keys, so they must not be
	 * renamed; absent keys stay null.
	 */
	private String issuer;

	private String authorization_endpoint;

	private String token_endpoint;

	private String userinfo_endpoint;

	private String end_session_endpoint;

	private String jwks_uri;

	public String getIssuer() {
		return issuer;
	}

	public String getAuthorization_endpoint() {
		return authorization_endpoint;
	}

	public String getToken_endpoint() {
		return token_endpoint;
	}

	public String getUserinfo_endpoint() {
		return userinfo_endpoint;
	}

	public String getEnd_session_endpoint() {
		return end_session_endpoint;
	}

	public String getJwks_uri() {
		return jwks_uri;
	}
}
