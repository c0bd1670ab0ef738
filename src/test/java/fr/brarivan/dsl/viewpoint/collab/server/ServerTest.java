/*
 * Runs the OpenID Connect sign-in against the server started from src/test/resources/server and
 * the provider on port 19000. The framework and provider are shared, while each test instance gets
 * its own ServerTestSupport and so its own cookies. The provider's claims name alice and list only
 * repo1, and the property set before start makes the repository filter read them from the userinfo
 * endpoint. A sign-in goes from /auth/signin to the provider's form, then a post to /auth/redirect
 * that lands on the success or fail page, and last a CDO session that uses the id from the user
 * cookie as its password.
 */
package fr.brarivan.dsl.viewpoint.collab.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import io.jsonwebtoken.Jwts;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.Servlet;

import org.eclipse.net4j.signal.RequestWithConfirmation;
import org.eclipse.net4j.signal.SignalProtocol;
import org.eclipse.net4j.tcp.TCPUtil;
import org.eclipse.net4j.util.container.IPluginContainer;
import org.eclipse.net4j.util.io.ExtendedDataInputStream;
import org.eclipse.net4j.util.io.ExtendedDataOutputStream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.launch.Framework;

import oidc.StandInIdentityProvider;

/**
 * The sign-in jobs, through the server as its start class runs it and the provider stand-in. The
 * user may access repo1 only (the repository filter reads the userinfo claims).
 */
class ServerTest {

    private static HttpServer provider;

    private static Framework framework;

    /**
     * JUnit creates a new instance for each test method, so every test starts with an empty cookie
     * store.
     */
    private final ServerTestSupport browser = new ServerTestSupport();

    @BeforeAll
    static void start() throws Exception {
        // Set before the server starts so the setting is already in place when it comes up.
        System.setProperty("fr.brarivan.dsl.viewpoint.collab.server.openid.repositoryFilterPayload", "userInfoEndpoint");
        provider = StandInIdentityProvider.start(19000, "{\"name\":\"alice\",\"repository\":[\"repo1\"]}");
        framework = ServerTestSupport.startServer("src/test/resources/server", true);
    }

    @AfterAll
    static void stop() throws Exception {
        framework.stop();
        provider.stop(0);
    }

    @Test
    void bundleStartRegistersTheServlets() throws Exception {
        // Collects the whiteboard pattern of every registered servlet, skipping services without
        // one, and expects exactly the five /auth paths.
        Set<Object> patterns = Arrays.stream(framework.getBundleContext().getServiceReferences(Servlet.class.getName(), null))
                .map(reference -> reference.getProperty("osgi.http.whiteboard.servlet.pattern")).filter(Objects::nonNull).collect(Collectors.toSet());
        assertEquals(Set.of("/auth/signin/*", "/auth/success", "/auth/fail", "/auth/redirect", "/auth/style.css"), patterns);
    }

    @Test
    void signInRedirectsToTheProvider() throws Exception {
        // Redirects are never followed by the client, so the 302 and its Location can be checked
        // here.
        HttpResponse<String> response = browser.get(ServerTestSupport.SERVER + "/auth/signin/repo1");
        String location = response.headers().firstValue("Location").orElseThrow();
        assertEquals(302, response.statusCode());
        // The redirect URI is the server's own /auth/redirect on port 18080, URL-encoded. The
        // nonce and state change on every sign-in, so only their presence is checked.
        assertTrue(location.startsWith("http://localhost:19000/authorize?client_id=collab-server&response_type=id_token+token"
                + "&redirect_uri=http%3A%2F%2Flocalhost%3A18080%2Fauth%2Fredirect"), location);
        assertTrue(location.contains("&nonce=") && location.contains("&response_mode=form_post&state="), location);
        // The sign-in also sets a cookie whose value begins with the repository name.
        assertTrue(response.headers().firstValue("Set-Cookie").orElseThrow()
                .startsWith("fr.brarivan.dsl.viewpoint.collab.openidconnectRepositoryInformation=repo1"));
    }

    @Test
    void homepageSettingShowsTheSignInPageWithTheLink() throws Exception {
        // With this property on, the same sign-in URL answers with a page holding the provider
        // link; it is cleared in finally so later tests see the plain redirect again.
        System.setProperty("collab.authentication.openid.homepage", "true");
        try {
            String page = browser.get(ServerTestSupport.SERVER + "/auth/signin/repo1").body();
            assertTrue(page.contains("<a href=\"http://localhost:19000/authorize?client_id=collab-server&"), page);
        } finally {
            System.clearProperty("collab.authentication.openid.homepage");
        }
    }

    @Test
    void providersAnswerSignsTheUserInAndTheSuccessPageNamesThem() throws Exception {
        assertEquals(ServerTestSupport.SERVER + "/auth/success", browser.signIn("repo1"));
        String page = browser.get(ServerTestSupport.SERVER + "/auth/success").body();
        assertTrue(page.contains("You are connected as alice."), page);
        // The logout link sends the browser back to the sign-in page of the same repository.
        assertTrue(page.contains("href=\"http://localhost:19000/logout?post_logout_redirect_uri="
                + "http%3A%2F%2Flocalhost%3A18080%2Fauth%2Fsignin%2Frepo1\""), page);
    }

    @Test
    void badStateIsRefused() throws Exception {
        Map<String, String> form = browser.authorize("repo1");
        // Any state other than the one the server issued makes the redirect endpoint refuse the
        // answer.
        form.put("state", "another state");
        assertFailed(browser.post(ServerTestSupport.SERVER + "/auth/redirect", form));
    }

    @Test
    void answerToAnotherBrowsersSignInIsRefused() throws Exception {
        Map<String, String> form = browser.authorize("repo1");
        // This browser starts its own sign-in, so its cookies do not match the form issued to the
        // first one. The first browser's post still succeeds afterwards, so the refused post did
        // not use up its nonce.
        ServerTestSupport otherBrowser = new ServerTestSupport();
        otherBrowser.get(ServerTestSupport.SERVER + "/auth/signin/repo1");
        assertFailed(otherBrowser.post(ServerTestSupport.SERVER + "/auth/redirect", form));
        assertEquals(ServerTestSupport.SERVER + "/auth/success", browser.post(ServerTestSupport.SERVER + "/auth/redirect", form)
                .headers().firstValue("Location").orElseThrow());
    }

    @Test
    void nonceIsAcceptedOnce() throws Exception {
        Map<String, String> form = browser.authorize("repo1");
        // The first post is accepted; sending the same form again fails because its nonce was
        // already used.
        assertEquals(302, browser.post(ServerTestSupport.SERVER + "/auth/redirect", form).statusCode());
        assertFailed(browser.post(ServerTestSupport.SERVER + "/auth/redirect", form));
    }

    @Test
    void tokenSignedByAnotherKeyIsRefused() throws Exception {
        Map<String, String> form = browser.authorize("repo1");
        // The token is rebuilt with the same key id and the same claims but signed with a freshly
        // generated RSA key, so only the signature differs and verification must fail.
        String[] idToken = form.get("id_token").split("\\.");
        String header = new String(Base64.getUrlDecoder().decode(idToken[0]), StandardCharsets.UTF_8);
        String claims = new String(Base64.getUrlDecoder().decode(idToken[1]), StandardCharsets.UTF_8);
        form.put("id_token", Jwts.builder().header().keyId(header.replaceAll(".*\"kid\":\"([^\"]+)\".*", "$1")).and()
                .content(claims, "application/json").signWith(Jwts.SIG.RS256.keyPair().build().getPrivate()).compact());
        assertFailed(browser.post(ServerTestSupport.SERVER + "/auth/redirect", form));
    }

    @Test
    void repositoryFilterExcludesTheUserAndTheFailPageSaysSo() throws Exception {
        // Before any sign-in, the fail page shows only the generic message.
        assertTrue(browser.get(ServerTestSupport.SERVER + "/auth/fail").body().contains("The authentication has failed."));
        // The claims list only repo1, so signing in for repo2 ends at the fail page, which still
        // names alice and says why. A session on repo2 with the cookie's id is refused as well.
        assertEquals(ServerTestSupport.SERVER + "/auth/fail", browser.signIn("repo2"));
        String page = browser.get(ServerTestSupport.SERVER + "/auth/fail").body();
        assertTrue(page.contains("<div>You are connected as alice. <span><a href=\"http://localhost:19000/logout?"), page);
        assertTrue(page.contains("You are not allowed to access the repository \"repo2\"."), page);
        assertThrows(Exception.class, () -> ServerTestSupport.openSession("repo2", "alice", browser.cookieId()));
    }

    @Test
    void styleSheetIsServedAsCss() throws Exception {
        HttpResponse<String> response = browser.get(ServerTestSupport.SERVER + "/auth/style.css");
        assertEquals("text/css", response.headers().firstValue("Content-Type").orElseThrow());
        assertTrue(response.body().contains(".fluid-container {\n"));
    }

    @Test
    void sessionOpensOnceWithTheCookieId() throws Exception {
        // The id from this sign-in is refused for bob, who is not the signed-in user.
        browser.signIn("repo1");
        String id = browser.cookieId();
        assertThrows(Exception.class, () -> ServerTestSupport.openSession("repo1", "bob", id));
        // A fresh sign-in opens alice's session once, and that same id is refused on a second use.
        browser.signIn("repo1");
        ServerTestSupport.openSession("repo1", "alice", browser.cookieId());
        String usedId = browser.cookieId();
        assertThrows(Exception.class, () -> ServerTestSupport.openSession("repo1", "alice", usedId));
    }

    @Test
    void technicalUserOpensASessionWithItsOwnPassword() {
        // The technical user opens a session with its configured password and no sign-in at all; a
        // wrong password is refused.
        ServerTestSupport.openSession("repo1", "robot", "secret");
        assertThrows(Exception.class, () -> ServerTestSupport.openSession("repo1", "robot", "wrong"));
    }

    @Test
    void signalAnswersTheWebServerOfKnownRepositoriesOnly() throws Exception {
        // The openidconnect signal protocol runs on the CDO acceptor at 12036, not on the HTTP
        // port.
        SignalProtocol<Object> protocol = new SignalProtocol<>("openidconnect");
        protocol.open(TCPUtil.getConnector(IPluginContainer.INSTANCE, "localhost:12036"));
        // Signal 202 takes a repository name and answers two booleans and an int; for repo2 they
        // read true, false and the web server port 18080. An unknown name makes the request fail.
        assertEquals("true false 18080", info(protocol, "repo2"));
        assertThrows(Exception.class, () -> info(protocol, "unknown"));
    }

    private static String info(SignalProtocol<Object> protocol, String repository) throws Exception {
        // The request writes the name, and the confirmation reads the three values in the same
        // order the server writes them.
        return new RequestWithConfirmation<String>(protocol, (short) 202) {
            @Override
            protected void requesting(ExtendedDataOutputStream out) throws Exception {
                out.writeString(repository);
            }

            @Override
            protected String confirming(ExtendedDataInputStream in) throws Exception {
                return in.readBoolean() + " " + in.readBoolean() + " " + in.readInt();
            }
        }.send();
    }

    private static void assertFailed(HttpResponse<String> response) {
        // Every refusal is a redirect to /auth/fail, read from the Location header because
        // redirects are not followed.
        assertEquals(ServerTestSupport.SERVER + "/auth/fail", response.headers().firstValue("Location").orElseThrow());
    }
}
