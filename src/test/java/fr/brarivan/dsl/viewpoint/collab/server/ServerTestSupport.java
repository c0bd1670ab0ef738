/*
 * Starts the server through CollabServerLauncher with its web server on port 18080, and plays one
 * browser whose cookie store keeps the server's cookies across get and post. authorize follows the
 * sign-in redirect to the provider and scrapes the inputs of its answer page, signIn posts them
 * back to /auth/redirect, and cookieId reads the id from the user cookie. openSession then opens
 * and closes a CDO session on the TCP acceptor at port 12036 with that id or a password.
 */
package fr.brarivan.dsl.viewpoint.collab.server;

import fr.brarivan.dsl.viewpoint.collab.common.internal.http.auth.AuthInformationCookie;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.emf.cdo.net4j.CDONet4jSessionConfiguration;
import org.eclipse.emf.cdo.net4j.CDONet4jUtil;
import org.eclipse.net4j.connector.IConnector;
import org.eclipse.net4j.tcp.TCPUtil;
import org.eclipse.net4j.util.container.IPluginContainer;
import org.eclipse.net4j.util.lifecycle.LifecycleUtil;
import org.eclipse.net4j.util.security.PasswordCredentialsProvider;
import org.osgi.framework.launch.Framework;

/**
 * Starts the server as its start class does, and plays a browser and a CDO client against it.
 */
final class ServerTestSupport {

    static final String SERVER = "http://localhost:18080";

    static final String USER_COOKIE = "fr.brarivan.dsl.viewpoint.collab.openidconnectInformation";

    private final CookieManager cookies = new CookieManager();

    /**
     * With redirects off, each response's status and Location stay visible to the tests.
     */
    private final HttpClient http = HttpClient.newBuilder().cookieHandler(cookies)
            .followRedirects(HttpClient.Redirect.NEVER).build();

    static Framework startServer(String configurationFolder, boolean openIdEnabled) throws Exception {
        // The properties are set before the launcher runs, and the container is prepared
        // afterwards so openSession can create net4j connectors from it.
        System.setProperty("admin.server.jetty.enabled", "true");
        System.setProperty("admin.server.jetty.auth.openidconnect.enabled", String.valueOf(openIdEnabled));
        System.setProperty("admin.server.jetty.port", "18080");
        Framework framework = CollabServerLauncher.start(new File(configurationFolder));
        CDONet4jUtil.prepareContainer(IPluginContainer.INSTANCE);
        return framework;
    }

    HttpResponse<String> get(String url) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    HttpResponse<String> post(String url, Map<String, String> form) throws Exception {
        // Only the values are URL-encoded; keys are written as they are, so they must not need
        // encoding.
        String body = form.entrySet().stream().map(entry -> entry.getKey() + "="
                + URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8)).collect(Collectors.joining("&"));
        return http.send(HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Signs in at the server and returns the form that the provider answers.
     */
    Map<String, String> authorize(String repository) throws Exception {
        String location = get(SERVER + "/auth/signin/" + repository).headers().firstValue("Location").orElseThrow();
        // Captures the name and value of each input in the provider's page, including empty
        // values; values are taken as they appear, without HTML unescaping. The LinkedHashMap
        // keeps their order.
        Matcher input = Pattern.compile("name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(get(location).body());
        Map<String, String> form = new LinkedHashMap<>();
        while (input.find()) {
            form.put(input.group(1), input.group(2));
        }
        return form;
    }

    /**
     * @return where the server sends the browser after the provider's answer
     */
    String signIn(String repository) throws Exception {
        return post(SERVER + "/auth/redirect", authorize(repository)).headers().firstValue("Location").orElseThrow();
    }

    String cookieId() {
        // Throws NoSuchElementException when the store has no user cookie, for example before any
        // sign-in in this browser.
        String value = cookies.getCookieStore().getCookies().stream()
                .filter(cookie -> USER_COOKIE.equals(cookie.getName())).findFirst().orElseThrow().getValue();
        return AuthInformationCookie.getAuthInformationCookieFromCookieValue(value).getId();
    }

    static void openSession(String repository, String user, String password) {
        // Each call takes its own connector and deactivates it in finally, so a refused login does
        // not leave it active; the refusal comes out as an exception from openNet4jSession.
        IConnector connector = TCPUtil.getConnector(IPluginContainer.INSTANCE, "localhost:12036");
        try {
            CDONet4jSessionConfiguration configuration = CDONet4jUtil.createNet4jSessionConfiguration();
            configuration.setConnector(connector);
            configuration.setRepositoryName(repository);
            configuration.setCredentialsProvider(new PasswordCredentialsProvider(user, password));
            // The session is closed right after it opens, since only a successful login is
            // checked.
            configuration.openNet4jSession().close();
        } finally {
            LifecycleUtil.deactivate(connector);
        }
    }
}
