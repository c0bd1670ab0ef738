/*
 * Checks how the OpenID Connect creation data is validated and how it becomes properties, both
 * alone and prefixed for a file that also holds other settings.
 */
package fr.brarivan.dsl.viewpoint.collab.server.openid.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class OpenIdConnectUtilTest {

    private static Map<String, Object> validData() {
        Map<String, Object> data = new HashMap<>();
        data.put("discoveryURL", "http://localhost/{tenant}/.well-known/openid-configuration");
        data.put("clientID", "client");
        data.put("tenant", "common");
        return data;
    }

    @Test
    void validDataHasNoIssue() {
        // A valid map gives the text NO_ISSUE_DIAGNOSTIC; otherwise each issue is a sentence and
        // they are joined by newlines in field order.
        assertEquals("NO_ISSUE_DIAGNOSTIC", OpenIdConnectUtil.validateOpenIdConnectAuthenticationData(validData()));
    }

    @Test
    void requiredFieldsMustBeNonEmptyStrings() {
        // A non-string and an empty string get different messages, and the missing tenant is
        // reported as empty.
        Map<String, Object> data = new HashMap<>();
        data.put("discoveryURL", 12);
        data.put("clientID", "");
        assertEquals("The OpenID Connect discovery url must be a string.\nThe OpenID Connect client ID is empty.\n"
                + "The OpenID Connect tenant is empty.", OpenIdConnectUtil.validateOpenIdConnectAuthenticationData(data));
    }

    @Test
    void optionalFieldsAreCheckedOnlyWhenGiven() {
        Map<String, Object> data = validData();
        // webServerURL and userInfoMatchClaim are checked only when present; validData has
        // neither, so it passes.
        data.put("webServerURL", List.of("http://server"));
        data.put("userInfoMatchClaim", "");
        assertEquals("The OpenID Connect webServerURL must be a string.\nThe OpenID Connect userInfoMatchClaim is empty.",
                OpenIdConnectUtil.validateOpenIdConnectAuthenticationData(data));
    }

    @Test
    void propertiesAreNamespacedWhenOpenIdConnectIsNotTheOnlyKind() {
        Map<String, Object> data = validData();
        // With true the keys carry only the openIDConnect. prefix, and the technical users path is
        // added though the data does not hold it.
        Map<String, String> only = OpenIdConnectUtil.addOpenIdConnectPropertiesToMap(data, true);
        assertEquals(Map.of("auth.type", "openidconnect", "openIDConnect.discoveryURL", data.get("discoveryURL"),
                "openIDConnect.clientID", "client", "openIDConnect.tenant", "common",
                "openIDConnect.technicalUsers.file.path", "technicalUsers.properties"), only);

        data.put("webServerURL", "http://server");
        data.put("userInfoMatchClaim", "email");
        // With false the keys also carry auth., but auth.type does not. The 7 entries are
        // auth.type, three required fields, the technical users path and the two optional fields.
        Map<String, String> prefixed = OpenIdConnectUtil.addOpenIdConnectPropertiesToMap(data, false);
        assertEquals("openidconnect", prefixed.get("auth.type"));
        assertEquals("client", prefixed.get("auth.openIDConnect.clientID"));
        assertEquals("http://server", prefixed.get("auth.openIDConnect.webServerURL"));
        assertEquals("email", prefixed.get("auth.openIDConnect.userInfoMatchClaim"));
        assertEquals(7, prefixed.size());
    }
}
