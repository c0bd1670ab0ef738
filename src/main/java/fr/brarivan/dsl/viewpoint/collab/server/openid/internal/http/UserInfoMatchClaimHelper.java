package fr.brarivan.dsl.viewpoint.collab.server.openid.internal.http;

import com.google.gson.Gson;

import fr.brarivan.dsl.viewpoint.collab.server.admin.internal.OM;
import fr.brarivan.dsl.viewpoint.collab.server.openid.internal.auth.OpenIDAuthenticatorConfig;

import java.util.Map;
import java.util.Optional;

/**
 * Helper class used to manage the JSON user info claim to use to log in.
 * If no claim is indicated, the name is used by default.
 */
public final class UserInfoMatchClaimHelper {
    
    private static final String DEFAULT_ATTRIBUTE = "name";
    
    private UserInfoMatchClaimHelper() {
        // Do nothing
    }

    /**
     * Gets the indicated claim value from the JSON string. If not found, the default claim "name" is returned.
     * @param authenticatorConfig  The OpenIDAuthenticatorConfig containing the information about the claim to retrieve.
     * @param jsonResponse  The JSON string containing the user information.
     * @return The requested claim value. If not found, the default claim value is returned.
     */
    public static String getUserInfoClaim(Optional<OpenIDAuthenticatorConfig> authenticatorConfig, String jsonResponse) {
        // A present config whose match claim is null also falls back to "name", because
        // Optional.map turns a null result into an empty Optional.
        String matchClaim = authenticatorConfig.map(config -> config.getUserInfoMatchClaim()).orElse(DEFAULT_ATTRIBUTE);
        return getUserInfoClaim(matchClaim, jsonResponse);
    }
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static String getUserInfoClaim(String matchClaim, String jsonResponse) throws IllegalArgumentException {
        final Map userInfoMap = new Gson().fromJson(jsonResponse, Map.class);
        // A claim that is absent, null or not a string (Gson reads numbers as Double, objects as Map)
        // is not found: the error is logged and the "name" claim is used instead.
        Object claim = userInfoMap.get(matchClaim);
        if (!(claim instanceof String)) {
            OM.LOG.error(String.format("Claim '%1$s' not found in the JSON response: %2$s", matchClaim, jsonResponse));
            claim = userInfoMap.get(DEFAULT_ATTRIBUTE);
        }
        // Null when the "name" claim is not a string either.
        return claim instanceof String ? (String) claim : null;
    }
}
