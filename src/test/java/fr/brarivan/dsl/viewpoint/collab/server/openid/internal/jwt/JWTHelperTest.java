/*
 * Runs JWTHelper.check against a small OpenID provider served by the JDK's HttpServer on a free
 * localhost port, started anew for each test. The provider publishes a discovery document, a JWKS
 * holding the test's RSA public key, and a user-info endpoint that answers only the expected
 * bearer token. The check helper builds a config aimed at that discovery URL, registers the nonce,
 * and signs an ID token tied to the access token by at_hash, so only the match-claim setting
 * differs between the tests.
 */
package fr.brarivan.dsl.viewpoint.collab.server.openid.internal.jwt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import fr.brarivan.dsl.viewpoint.collab.server.openid.internal.auth.OpenIDAuthenticatorConfig;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Jwks;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.Optional;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The check of the provider's answer, with a provider whose access tokens are opaque.
 */
class JWTHelperTest {

    /**
     * Not a JWT; the tests expect JWTHelper to present it as a bearer token to /userinfo.
     */
    private static final String ACCESS_TOKEN = "2YiagJIBHsa1lBjecCOlKI";

    @TempDir
    File folder;

    private final KeyPair keys = Jwts.SIG.RS256.keyPair().build();

    private HttpServer provider;

    private String issuer;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system pick a free port; issuer is then built from the port actually
        // bound, and it must equal the iss claim signed in check.
        provider = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        issuer = "http://localhost:" + provider.getAddress().getPort();
        answer("/discovery", "{\"issuer\":\"" + issuer + "\",\"jwks_uri\":\"" + issuer + "/jwks\",\"userinfo_endpoint\":\""
                + issuer + "/userinfo\"}");
        // The id "key" must equal the kid in the ID token header so the verifier can find this
        // key.
        answer("/jwks", "{\"keys\":[" + Jwks.json(Jwks.builder().key((RSAPublicKey) keys.getPublic()).id("key").build()) + "]}");
        provider.createContext("/userinfo", exchange -> {
            // Any other Authorization header gets 401, so a grant proves the access token was
            // forwarded as a bearer token.
            boolean known = ("Bearer " + ACCESS_TOKEN).equals(exchange.getRequestHeaders().getFirst("Authorization"));
            // age is a number, which matchClaimThatIsNotAStringIsRefused uses as its match claim.
            byte[] body = "{\"name\":\"alice\",\"age\":42}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(known ? 200 : 401, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        provider.start();
    }

    @AfterEach
    void stop() {
        provider.stop(0);
    }

    private void answer(String path, String json) {
        provider.createContext(path, exchange -> {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    private JWTCheckResult check(String userInfoMatchClaim) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("openIDConnect.clientID", "client");
        properties.setProperty("openIDConnect.discoveryURL", issuer + "/discovery");
        properties.setProperty("openIDConnect.userInfoMatchClaim", userInfoMatchClaim);
        OpenIDAuthenticatorConfig config = new OpenIDAuthenticatorConfig(properties, folder);
        // The ID token below carries "nonce" as its nonce claim, so that value is registered as a
        // sign-in session first.
        config.getUserAuthenticationRegistry().registerAuthenticationSession("nonce");
        // at_hash is the left half of the SHA-256 of the token's ASCII bytes, in base64url without
        // padding: 32 hashed bytes, 16 kept, 22 characters.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(ACCESS_TOKEN.getBytes(StandardCharsets.US_ASCII));
        // The audience is the client id set above and the issuer is the provider's; no expiry is
        // set.
        String idToken = Jwts.builder().header().keyId("key").and().issuer(issuer).audience().add("client").and()
                .claim("nonce", "nonce").claim("at_hash", Base64.getUrlEncoder().withoutPadding()
                        .encodeToString(Arrays.copyOf(hash, hash.length / 2)))
                .signWith(keys.getPrivate(), Jwts.SIG.RS256).compact();
        return new JWTHelper("repo1", config).check(Optional.of(idToken), Optional.of(ACCESS_TOKEN));
    }

    @Test
    void opaqueAccessTokenIsSentToTheUserInfoEndpoint() throws Exception {
        JWTCheckResult result = check("name");
        assertTrue(result.isAccessGranted());
        assertEquals("alice", result.getUserInfoClaim());
    }

    @Test
    void matchClaimThatIsNotAStringIsRefused() throws Exception {
        // The age claim is 42, a number, so here the check refuses with 403, whereas
        // UserInfoMatchClaimHelperTest shows the helper alone falling back to the name.
        assertEquals(403, check("age").getStatus());
    }
}
