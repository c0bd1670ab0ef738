package fr.brarivan.dsl.viewpoint.collab.server.openid.internal;

/**
 * Keys listed here are stored under KEY_PREFIX, and under "auth." before that when the
 * configuration is not OpenID Connect only; see OpenIdConnectUtil.addOpenIdConnectPropertiesToMap.
 */
public final class OpenIdConnectServerConstants {

   /**
    * OpenID Connect url to discover the endpoints of the Identity server.
    */
   public static final String DISCOVERY_URL = "discoveryURL";

   /**
    * Tenant name.
    */
   public static final String TENANT = "tenant";

   /**
    * Technical users file path key.
    */
   public static final String TECHNICAL_USERS_FILE_PATH = "technicalUsers.file.path";

   /**
    * Repository filter payload key.
    */
   public static final String REPOSITORY_FILTER_PAYLOAD = "repositoryFilterPayload";

   /**
    * Enable or not the scope of the repositoryFilterPayload.
    */
   public static final String REPOSITORY_FILTER_PAYLOAD_SCOPE = "repositoryFilterPayload.checkScope";

   /**
    * Name of the Claim used to find if the repository is authorized in the repositories list.
    */
   public static final String REPOSITORY_FILTER_MATCH_CLAIM = "repositoryFilterMatchClaim";

   /**
    * Value used as the prefix to add to the repository name in order to find if it is in the repositories
    * list.
    */
   public static final String REPOSITORY_FILTER_MATCH_PREFIX = "repositoryFilterMatchPrefix";

   /**
    * Value used to check if the repository name appears as a value of the given repositoryFilterMatchClaim.
    */
   public static final String REPOSITORY_FILTER_MATCH_VALUE = "repositoryFilterMatchValue";

   /**
    * Resource "aud" field value.
    */
   public static final String ACCESS_TOKEN_AUDIENCE = "accessTokenAudience";

   /**
    * Location where to redirect after the implicit flow authentication (if it performed using the access
    * token only).
    */
   public static final String IMPLICIT_FLOW_STATE = "state";

   /**
    * Web server URL used by the client to access..
    */
   public static final String IMPLICIT_FLOW_WEB_SERVER_URL = "webServerURL";

   /**
    * System property prefix.
    */
   public static final String SYSTEM_PROPERTY_PREFIX = "fr.brarivan.dsl.viewpoint.collab.server.openid.";

   /**
    * Model Repository preference key prefix.
    */
   public static final String KEY_PREFIX = "openIDConnect.";

   /**
    * {@value #PATTERN_TENANT} used to replace it in {@value #DISCOVERY_URL} by the given
    * {@value #TENANT}.
    */
   public static final String PATTERN_TENANT = "{tenant}";

   /**
    * Default value of the technical user file path.
    */
   public static final String DEFAULT_TECHNICAL_USER_FILE_PATH = "technicalUsers.properties";

   /**
    * OpenID Connect Introspect client ID key.
    */
   public static final String INTROSPECTION_CLIENT_ID = "introspectClientID";

   /**
    * OpenID Connect Introspect client secret key.
    */
   public static final String INTROSPECTION_CLIENT_SECRET = "introspectClientSecret";

   /**
    * Get the email, openid and profile informations from the Identity server.
    */
   public static final String DEFAULT_SCOPE = "openid+profile+email";

   /**
    * Get a id_token and an access_token.
    */
   public static final String DEFAULT_RESPONSE_TYPE = "id_token+token";

   /**
    * Empty authentication context Class Reference values.
    */
   public static final String DEFAULT_ACR_VALUES = "";

   /**
    * Empty string used by default for the complement parameter.
    */
   public static final String DEFAULT_COMPLEMENT = "";

   /**
    * Default User info payload value that means that the user info is retrieved using the given
    * UserInfoEndPoint.
    */
   public static final String DEFAULT_USER_INFO_PAYLOAD = "userInfoEndpoint";

   /**
    * Default user info match claim is the name.
    */
   public static final String DEFAULT_USER_INFO_MATCH_CLAIM = "name";

   /**
    * Default repository payload.
    */
   public static final String DEFAULT_REPOSITORY_FILTER_PAYLOAD = "";

   /**
    * Default repository payload scope enabled.
    */
   public static final String DEFAULT_REPOSITORY_FILTER_PAYLOAD_CHECK_SCOPE = "true";

   /**
    * Default repository filter match Claim.
    */
   public static final String DEFAULT_REPOSITORY_FILTER_MATCH_CLAIM = "repository";

   /**
    * Default repository filter match prefix value is empty.
    */
   public static final String DEFAULT_REPOSITORY_FILTER_MATCH_PREFIX = "";

   /**
    * Default repository filter match value is empty.
    */
   public static final String DEFAULT_REPOSITORY_FILTER_MATCH_VALUE = "";

   /**
    * Default Resource "aud" field value.
    */
   public static final String DEFAULT_ACCESS_TOKEN_AUDIENCE = "";

   /**
    * Default maximum period (in milliseconds) awaited to finish the authentication process.
    */
   public static final int DEFAULT_LOGIN_TIMEOUT_MS = 10000;

   /**
    * Default loopback server name.
    */
   public static final String DEFAULT_LOOPBACK_SERVER_NAME = "localhost";

   /**
    * Default loopback server port.
    */
   public static final int DEFAULT_LOOPBACK_SERVER_PORT = -1;

   /**
    * Auth type property.
    */
   public static final String AUTH_TYPE = "auth.type";

   /**
    * Private so that this holder of constants is never instantiated.
    */
   private OpenIdConnectServerConstants() {
      // Utility class
   }

}
