/*
 * Builds OpenIDAuthenticatorConfig through OpenIDAuthenticatorFactory from a properties file in a
 * temp folder. It checks how values are read and normalized, and how the authentication request
 * URL is built from the provider's discovery document.
 */
package fr.brarivan.dsl.viewpoint.collab.server.openid.internal.auth;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OpenIDAuthenticatorConfigTest {

    @TempDir
    File folder;

    private OpenIDAuthenticatorConfig create(String properties) throws Exception {
        File file = new File(folder, "openidc.properties");
        Files.writeString(file.toPath(), properties);
        // The factory takes the file path, and the config's folder is that file's parent.
        return ((OpenIDAuthenticator) new OpenIDAuthenticatorFactory().create(file.getPath())).getConfig();
    }

    @Test
    void readsTheConfigurationFolder() throws Exception {
        // The technical users file sits in the configuration folder, and the properties give its
        // path relative to it.
        Files.writeString(new File(folder, "technicalUsers.properties").toPath(), "robot=secret\n");
        OpenIDAuthenticatorConfig config = create("openIDConnect.clientID= client \n"
                + "openIDConnect.webServerURL=https://server:8443/\n"
                + "openIDConnect.technicalUsers.file.path=technicalUsers.properties\n");
        assertEquals(folder, config.getConfigurationFolder());
        // The client id is trimmed, the web server URL loses its trailing slash, and the match
        // claim defaults to name when it is not given.
        assertEquals("client", config.getClientID());
        assertEquals("https://server:8443", config.getWebServerURL());
        assertEquals("name", config.getUserInfoMatchClaim());
        assertArrayEquals("secret".toCharArray(), config.getTechnicalUsers().get("robot"));
    }

    @Test
    void authenticationRequestUrlComesFromTheDiscoveryDocument() throws Exception {
        // Port 0 takes a free port, and the discovery document holds only an issuer and an
        // authorization endpoint.
        HttpServer provider = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        provider.createContext("/contoso/.well-known/openid-configuration", exchange -> {
            byte[] body = "{\"issuer\":\"http://idp\",\"authorization_endpoint\":\"http://idp/authorize\"}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        provider.start();
        try {
            // The tenant value replaces {tenant} in the discovery URL, so the request reaches the
            // path the provider serves.
            OpenIDAuthenticatorConfig config = create("openIDConnect.clientID=client\nopenIDConnect.tenant=contoso\n"
                    + "openIDConnect.discoveryURL=http://localhost:" + provider.getAddress().getPort()
                    + "/{tenant}/.well-known/openid-configuration/\n");
            // The redirect URI is the given server URL plus /auth/redirect, and the given state
            // comes last, after form_post.
            String url = config.computeAuthenticationRequestURI("http://server:8080", "signin-state");
            assertTrue(url.startsWith("http://idp/authorize?client_id=client&response_type=id_token+token"
                    + "&redirect_uri=http%3A%2F%2Fserver%3A8080%2Fauth%2Fredirect&scope=openid+profile+email&nonce="), url);
            assertTrue(url.endsWith("&response_mode=form_post&state=signin-state"), url);
            // Each nonce put in a URL is registered once: the first check finds and takes it, and
            // the second returns false.
            String nonce = url.replaceAll(".*&nonce=([^&]+)&.*", "$1");
            assertTrue(config.getUserAuthenticationRegistry().isKnownAuthentication(nonce));
            assertFalse(config.getUserAuthenticationRegistry().isKnownAuthentication(nonce));
            // The issuer comes from the discovery document, not from the properties.
            assertEquals("http://idp", config.getIssuerURI());
        } finally {
            provider.stop(0);
        }
    }
}
