/*
 * Holds the OpenID Connect settings of the collaboration server and builds the URLs sent to the
 * identity provider. Values come from the given properties (trimmed, with one trailing slash
 * removed) and from system properties with defaults. Provider endpoints are resolved lazily: any
 * endpoint getter whose field is still null runs discovery, which fetches the discovery JSON over
 * HTTP and fills all endpoint fields together. Each authentication request URL carries a fresh
 * nonce that is first registered in the UserAuthenticationRegistry owned by this config.
 */
package fr.brarivan.dsl.viewpoint.collab.server.openid.internal.auth;

import com.google.gson.Gson;

import fr.brarivan.dsl.viewpoint.collab.common.internal.http.helper.HttpRequestHelper;
import fr.brarivan.dsl.viewpoint.collab.server.admin.internal.util.StringUtil;
import fr.brarivan.dsl.viewpoint.collab.server.openid.internal.OM;
import fr.brarivan.dsl.viewpoint.collab.server.openid.internal.user.UserAuthenticationRegistry;
import fr.brarivan.dsl.viewpoint.collab.server.usermgmt.api.auth.IAuthenticatorConfig;
import fr.brarivan.dsl.viewpoint.collab.server.usermgmt.internal.configuration.CollabServerConfigPropertiesHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.eclipse.net4j.util.ReflectUtil;
import org.eclipse.net4j.util.security.IAuthenticator;

public class OpenIDAuthenticatorConfig implements IAuthenticatorConfig {

	public static final String ACCESS_TOKEN = "access_token";

	public static final String ID_TOKEN = "id_token";

	public static final String USER_INFO_ENDPOINT = "userInfoEndpoint";

	private static final String OPENID_STATE = "fr.brarivan.dsl.viewpoint.collab.server.openid.state";

	private static final String OPENID_COMPLEMENT = "fr.brarivan.dsl.viewpoint.collab.server.openid.complement";

	private static final String OPENID_SCOPE = "fr.brarivan.dsl.viewpoint.collab.server.openid.scope";

	private static final String OPENID_RESPONSE_TYPE = "fr.brarivan.dsl.viewpoint.collab.server.openid.responseType";

	private static final String OPENID_USERINFO_PAYLOAD = "fr.brarivan.dsl.viewpoint.collab.server.openid.userInfoPayload";

	private static final String OPENID_REPOSITORY_FILTER_PAYLOAD = "fr.brarivan.dsl.viewpoint.collab.server.openid.repositoryFilterPayload";

	private static final String OPENID_REPOSITORY_FILTER_MATCH_CLAIM = "fr.brarivan.dsl.viewpoint.collab.server.openid.repositoryFilterMatchClaim";

	private static final String KEY_CLIENTID = "openIDConnect.clientID";

	private static final String KEY_TENANT = "openIDConnect.tenant";

	/**
	 * Placeholder in the discovery URL; for tenant "abc", "…/{tenant}/v2.0" becomes "…/abc/v2.0"
	 * when the tenant is set and non-empty.
	 */
	private static final String PATTERN_TENANT = "{tenant}";

	private static final String KEY_WEB_SERVER_URL = "openIDConnect.webServerURL";

	private static final String KEY_DISCOVERY_URL = "openIDConnect.discoveryURL";

	private static final String KEY_TECHNICAL_USERS_FILE_PATH = "openIDConnect.technicalUsers.file.path";

	private static final String KEY_USER_INFO_MATCH_CLAIM = "openIDConnect.userInfoMatchClaim";

	/**
	 * Claim name used when the properties have no user info match claim key; it is a value, not a
	 * property key.
	 */
	private static final String KEY_USER_INFO_MATCH_CLAIM_DEFAULT_ATTRIBUTE = "name";

	private File configurationFolder;

	private Properties props;

	private String clientID;

	private String tenant;

	private String webServerURL;

	private String userInfoMatchClaim;

	/**
	 * This and the following endpoint fields stay null until exploreDiscoveryEndPoint fills them.
	 */
	private String authorizationtEndPointURL;

	private String userInfoEndPointURL;

	private String tokenEndPointURL;

	private String signoutEndpointURL;

	private String jwksURL;

	private String issuer;

	@ReflectUtil.ExcludeFromDump
	private Map<String, char[]> technicalUsers = new LinkedHashMap<String, char[]>();

	/**
	 * The plus signs go into the query string as they are, where form decoding reads them as
	 * spaces, so the default asks for two response types; scope works the same way.
	 */
	private String responseType = System.getProperty(OPENID_RESPONSE_TYPE, "id_token+token");

	private String scope = System.getProperty(OPENID_SCOPE, "openid+profile+email");

	/**
	 * Null without the system property: each request URL then carries the state of its own sign-in,
	 * which the sign-in resource keeps in the browser's cookie.
	 */
	private String state = System.getProperty(OPENID_STATE);

	/**
	 * Appended as is after every other parameter, so a value such as "&prompt=login" adds one more
	 * query parameter.
	 */
	private String complement = System.getProperty(OPENID_COMPLEMENT, "");

	private String userInfoPayload = System.getProperty(OPENID_USERINFO_PAYLOAD, USER_INFO_ENDPOINT);

	private String repositoryFilterPayload = System.getProperty(OPENID_REPOSITORY_FILTER_PAYLOAD, "");

	private String repositoryFilterMatchClaim = System.getProperty(OPENID_REPOSITORY_FILTER_MATCH_CLAIM, "repository");

	private UserAuthenticationRegistry userAuthenticationRegistry;

	public OpenIDAuthenticatorConfig(Properties props, File configurationFolder) {
		// Each config gets its own registry, which records the nonces of the request URLs built
		// here.
		this.userAuthenticationRegistry = new UserAuthenticationRegistry();
		this.props = props;
		this.configurationFolder = configurationFolder;
		// A missing key gives null, so the matching getter returns null.
		this.setClientID(this.getPropertyValue(KEY_CLIENTID));
		this.setTenant(this.getPropertyValue(KEY_TENANT));
		this.setWebServerURL(this.getPropertyValue(KEY_WEB_SERVER_URL));
		this.setUserInfoMatchClaim(this.getPropertyValue(KEY_USER_INFO_MATCH_CLAIM,
				KEY_USER_INFO_MATCH_CLAIM_DEFAULT_ATTRIBUTE));
		// Runs last because it needs both props and configurationFolder to be set.
		this.readTechnicalUsers(this.getPropertyValue(KEY_TECHNICAL_USERS_FILE_PATH));
	}

	private void readTechnicalUsers(String filePath) {
		if (filePath != null) {
			// A relative path, as the repository managers write it, is relative to the configuration folder.
			String path = new File(filePath).isAbsolute() ? filePath : new File(configurationFolder, filePath).getPath();
			CollabServerConfigPropertiesHelper helper = new CollabServerConfigPropertiesHelper(path,
					"Technical users properties file");
			helper.load();
			Properties properties = helper.getProperties();
			for (Object key : properties.keySet()) {
				Object object = properties.get(key);
				// Entries with non-string keys or values, or with empty values, are skipped.
				if (key instanceof String && object instanceof String && !((String) object).isEmpty()) {
					this.technicalUsers.put((String) key, ((String) object).toCharArray());
				}
			}
		}
	}

	public Map<String, char[]> getTechnicalUsers() {
		// Returns the map itself, so a caller's change alters this config's technical users.
		return technicalUsers;
	}

	private String getPropertyValue(String propertyKey) {
		return this.getPropertyValue(propertyKey, null);
	}

	// Returns the trimmed value without one trailing slash.
	private String getPropertyValue(String propertyKey, String defaultValue) {
		// The default value is normalized too; "abc/ " becomes "abc", and "a//" only loses one
		// slash to give "a/".
		String value = this.props.getProperty(propertyKey, defaultValue);
		if (value != null) {
			value = value.trim();
			if (value.endsWith("/")) {
				value = value.substring(0, value.length() - 1);
			}
		}
		return value;
	}

	public File getConfigurationFolder() {
		return configurationFolder;
	}

	public void setConfigurationFolder(File configurationFolder) {
		this.configurationFolder = configurationFolder;
	}

	public Properties getProps() {
		return this.props;
	}

	public String getClientID() {
		return this.clientID;
	}

	public void setClientID(String clientID) {
		this.clientID = clientID;
	}

	public String getTenant() {
		return tenant;
	}

	public void setTenant(String tenant) {
		this.tenant = tenant;
	}

	public void setWebServerURL(String webServerURL) {
		this.webServerURL = webServerURL;
	}

	public String getWebServerURL() {
		return webServerURL;
	}

	public String getUserInfoMatchClaim() {
		return userInfoMatchClaim;
	}

	public void setUserInfoMatchClaim(String userInfoMatchClaim) {
		this.userInfoMatchClaim = userInfoMatchClaim;
	}

	public String getEncodedURL(String decodedURL) {
		String encodedURL = null;
		try {
			// Java requires every platform to support UTF-8, so the catch branch is not expected
			// to run; if it did, null would be returned.
			encodedURL = URLEncoder.encode(decodedURL, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			OM.LOG.error("Error while encoding the redirection URI", e);
		}
		return encodedURL;
	}

	public String getAuthorizationtEndPointURI() {
		// Discovery is repeated on every call for which this field is still null.
		if (this.authorizationtEndPointURL == null) {
			exploreDiscoveryEndPoint();
		}
		return this.authorizationtEndPointURL;
	}

	public String getUserInfoEndPointURI() {
		if (this.userInfoEndPointURL == null) {
			exploreDiscoveryEndPoint();
		}
		return this.userInfoEndPointURL;
	}

	public String getTokenEndPointURI() {
		if (this.tokenEndPointURL == null) {
			exploreDiscoveryEndPoint();
		}
		return this.tokenEndPointURL;
	}

	public String getJwksURI() {
		if (this.jwksURL == null) {
			exploreDiscoveryEndPoint();
		}
		return this.jwksURL;
	}

	public String getIssuerURI() {
		if (this.issuer == null) {
			exploreDiscoveryEndPoint();
		}
		return this.issuer;
	}

	/**
	 * Reads the discovery URL on each run and overwrites all six endpoint fields from the parsed
	 * JSON.
	 */
	private void exploreDiscoveryEndPoint() {
		String patternDiscoveryURL = this.getPropertyValue(KEY_DISCOVERY_URL);
		if (getTenant() != null && !getTenant().isEmpty() && patternDiscoveryURL.contains(PATTERN_TENANT)) {
			patternDiscoveryURL = patternDiscoveryURL.replace(PATTERN_TENANT, getTenant());
		}
		StringBuilder responseStr = new StringBuilder();
		// The response body is collected into responseStr; no extra request headers are sent.
		HttpRequestHelper.callHttpService(patternDiscoveryURL, new LinkedHashMap<>(), responseStr);
		DiscoverEndPointResponse discoveryResponse = new Gson().fromJson(responseStr.toString(),
				DiscoverEndPointResponse.class);
		// A key absent from the discovery document leaves its field null, so the matching getter
		// runs discovery again on its next call.
		this.authorizationtEndPointURL = discoveryResponse.getAuthorization_endpoint();
		this.userInfoEndPointURL = discoveryResponse.getUserinfo_endpoint();
		this.tokenEndPointURL = discoveryResponse.getToken_endpoint();
		this.signoutEndpointURL = discoveryResponse.getEnd_session_endpoint();
		this.jwksURL = discoveryResponse.getJwks_uri();
		this.issuer = discoveryResponse.getIssuer();
	}

	/**
	 * Builds the query by string concatenation; only the redirect URI is URL-encoded, and the
	 * other values must already be valid in a query string.
	 */
	public String computeAuthenticationRequestURI(String computedServerUrl, String signinState) {
		// A configured web server URL takes precedence over the URL computed from the request.
		String serverUrlToUse = this.getServerURL(computedServerUrl);
		String computedURL = this.getAuthorizationtEndPointURI();
		computedURL = computedURL + "?client_id=" + getClientID();
		computedURL = computedURL + "&response_type=" + this.getResponseType();
		computedURL = computedURL + "&redirect_uri="
				+ this.getEncodedURL(serverUrlToUse + "/auth/redirect");
		computedURL = computedURL + "&scope=" + this.getScope();
		String nonce = UUID.randomUUID().toString();
		// The nonce is registered before the URL is returned, so the registry knows it before any
		// response that carries it.
		this.getUserAuthenticationRegistry().registerAuthenticationSession(nonce);
		computedURL = computedURL + "&nonce=" + nonce;
		// form_post makes the provider send its response as an HTML form POST to the redirect URI
		// instead of in the URL.
		computedURL = computedURL + "&response_mode=form_post";
		// A fixed state from the system property overrides the per-sign-in state; if both are
		// empty or null, no state parameter is added.
		String optionalState = this.getState() != null ? this.getState() : signinState;
		if (!StringUtil.isEmpty(optionalState)) {
			computedURL = computedURL + "&state=" + optionalState;
		}
		String optionalComplement = this.getComplement();
		if (!optionalComplement.isEmpty()) {
			computedURL = computedURL + optionalComplement;
		}
		return computedURL;
	}

	public String getResponseType() {
		return responseType;
	}

	private String getScope() {
		return this.scope;
	}

	public String getState() {
		return this.state;
	}

	private String getComplement() {
		return this.complement;
	}

	private String getServerURL(String computedServerUrl) {
		String serverUrlToUse = computedServerUrl;
		if (this.webServerURL != null && !this.webServerURL.isEmpty()) {
			serverUrlToUse = this.webServerURL;
		}
		return serverUrlToUse;
	}

	/**
	 * Runs discovery first if it has not run yet, as after a restart.
	 */
	public String computeSignOutRequestURL(String computedServerUrl) {
		String serverUrlToUse = this.getServerURL(computedServerUrl);
		if (this.signoutEndpointURL == null) {
			exploreDiscoveryEndPoint();
		}
		String signoutURL = this.signoutEndpointURL;
		// The sign-out redirect points to the sign-in page, with a trailing slash, encoded as one
		// query value.
		signoutURL = signoutURL + "?post_logout_redirect_uri="
				+ this.getEncodedURL(serverUrlToUse + "/auth/signin/");
		return signoutURL;
	}

	public IAuthenticator instanciateAuthenticator() {
		// Each call returns a new authenticator that shares this config and its registry.
		return new OpenIDAuthenticator(this);
	}

	public String getUserInfoPayload() {
		return userInfoPayload;
	}

	public String getRepositoryFilterPayload() {
		return repositoryFilterPayload;
	}

	public String getRepositoryFilterMatchClaim() {
		return repositoryFilterMatchClaim;
	}

	public UserAuthenticationRegistry getUserAuthenticationRegistry() {
		return userAuthenticationRegistry;
	}
}
