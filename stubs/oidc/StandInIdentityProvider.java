/*
 * Stand-in for an OpenID Connect identity provider (a sign-in service, which is not rebuilt here):
 * a plain provider for one signed-in user, enough for the plug-in's implicit flow to run on this
 * machine. It signs its tokens with an RSA key made at start.
 */
package oidc;

import com.google.gson.Gson;

import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Jwks;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Serves the discovery document, the JWKS, /authorize (implicit flow, form_post), /userinfo and
 * /logout on localhost.
 */
public final class StandInIdentityProvider {

    private final String issuer;

    private final Map<String, Object> claims;

    private final KeyPair keyPair = Jwts.SIG.RS256.keyPair().build();

    private final String keyId = UUID.randomUUID().toString();

    private StandInIdentityProvider(int port, Map<String, Object> claims) {
        this.issuer = "http://localhost:" + port;
        this.claims = claims;
    }

    /**
     * @param args
     *            the port, and the JSON object of the signed-in user's claims
     */
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1]);
    }

    @SuppressWarnings("unchecked")
    public static HttpServer start(int port, String claimsJson) throws IOException {
        StandInIdentityProvider provider = new StandInIdentityProvider(port, new Gson().fromJson(claimsJson, Map.class));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/.well-known/openid-configuration", exchange -> provider.discovery(exchange));
        server.createContext("/jwks", exchange -> provider.send(exchange, 200, "application/json",
                "{\"keys\":[" + Jwks.json(Jwks.builder().key((RSAPublicKey) provider.keyPair.getPublic())
                        .id(provider.keyId).build()) + "]}"));
        server.createContext("/authorize", exchange -> provider.authorize(exchange));
        server.createContext("/userinfo", exchange -> provider.userInfo(exchange));
        server.createContext("/logout", exchange -> {
            // The redirect is sent to whatever post_logout_redirect_uri the query names, without
            // the registration check a real OpenID provider makes, and nothing is signed out
            // because no session is kept.
            exchange.getResponseHeaders().add("Location", query(exchange).get("post_logout_redirect_uri"));
            provider.send(exchange, 302, "text/plain", "");
        });
        server.start();
        return server;
    }

    private void discovery(HttpExchange exchange) throws IOException {
        Map<String, String> document = new LinkedHashMap<>();
        document.put("issuer", issuer);
        document.put("authorization_endpoint", issuer + "/authorize");
        document.put("userinfo_endpoint", issuer + "/userinfo");
        document.put("jwks_uri", issuer + "/jwks");
        document.put("end_session_endpoint", issuer + "/logout");
        send(exchange, 200, "application/json", new Gson().toJson(document));
    }

    /**
     * Signs the user in at once and answers the auto-submitting form to the redirect URI.
     */
    private void authorize(HttpExchange exchange) throws IOException {
        // Unlike a real OpenID provider, client_id and redirect_uri are not checked against any
        // registration, and response_type and response_mode are ignored: every answer is an
        // implicit-flow form post.
        Map<String, String> query = query(exchange);
        Date expiration = new Date(System.currentTimeMillis() + 600_000);
        String accessToken = Jwts.builder().header().keyId(keyId).and().issuer(issuer).subject(subject())
                .audience().add(issuer).and().claim("scope", query.get("scope")).expiration(expiration)
                .signWith(keyPair.getPrivate(), Jwts.SIG.RS256).compact();
        String idToken = Jwts.builder().header().keyId(keyId).and().claims(claims).issuer(issuer).subject(subject())
                .audience().add(query.get("client_id")).and().claim("nonce", query.get("nonce"))
                .claim("at_hash", atHash(accessToken)).issuedAt(new Date()).expiration(expiration)
                .signWith(keyPair.getPrivate(), Jwts.SIG.RS256).compact();
        String form = "<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\""
                + query.get("redirect_uri") + "\">" + hidden("id_token", idToken) + hidden("access_token", accessToken)
                + hidden("state", query.get("state")) + "</form></body></html>";
        send(exchange, 200, "text/html", form);
    }

    private void userInfo(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        try {
            // Any token this provider signed passes, and the same claims come back whatever the
            // token's subject, whereas a real provider answers for the user the token was issued
            // to.
            Jwts.parser().verifyWith(keyPair.getPublic()).requireIssuer(issuer).build()
                    .parseSignedClaims(authorization.substring("Bearer ".length()));
            send(exchange, 200, "application/json", new Gson().toJson(claims));
        } catch (JwtException | IllegalArgumentException | NullPointerException | StringIndexOutOfBoundsException e) {
            send(exchange, 401, "text/plain", "invalid token");
        }
    }

    private String subject() {
        return String.valueOf(claims.getOrDefault("sub", claims.get("name")));
    }

    private static String atHash(String accessToken) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(accessToken.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(Arrays.copyOf(hash, hash.length / 2));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + (value == null ? "" : value) + "\"/>";
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> parameters = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String parameter : query == null ? new String[0] : query.split("&")) {
            String[] pair = parameter.split("=", 2);
            parameters.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                    pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        return parameters;
    }

    private void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
