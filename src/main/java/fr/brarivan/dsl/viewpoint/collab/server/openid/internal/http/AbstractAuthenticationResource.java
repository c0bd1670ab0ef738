package fr.brarivan.dsl.viewpoint.collab.server.openid.internal.http;

import fr.brarivan.dsl.viewpoint.collab.server.admin.api.io.ErrorResponse;
import fr.brarivan.dsl.viewpoint.collab.server.admin.api.io.JsonBodyWriter;
import fr.brarivan.dsl.viewpoint.collab.server.admin.api.io.ResponseFactory;
import fr.brarivan.dsl.viewpoint.collab.server.openid.internal.OM;
import fr.brarivan.dsl.viewpoint.collab.server.openid.internal.OpenIdConnectUtil;
import fr.brarivan.dsl.viewpoint.collab.server.openid.internal.auth.OpenIDAuthenticator;
import fr.brarivan.dsl.viewpoint.collab.server.openid.internal.auth.OpenIDAuthenticatorConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.Scanner;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.emf.cdo.server.IRepository;
import org.eclipse.emf.cdo.spi.server.PluginRepositoryProvider;
import org.osgi.framework.Bundle;

/**
 * An abstract {@link HttpServlet} that have some functions that allows to render HTML pages in
 * specific case for the authentication process.
 *
 */
public abstract class AbstractAuthenticationResource extends HttpServlet {

    /**
     * The cookie name containing repository information.
     */
    protected static final String REPOSITORY_NAME_COOKIE = "fr.brarivan.dsl.viewpoint.collab.openidconnectRepositoryInformation";

    /**
     * The cookie name containing the state of the browser's last sign-in.
     */
    protected static final String STATE_COOKIE = "fr.brarivan.dsl.viewpoint.collab.openidconnectState";

    /**
     * The error message used when the HTML file cannot be read.
     */
    private static final String ERROR_MESSAGE = "The file cannot be retrieved.";

    private static final long serialVersionUID = 2983028536339182677L;

    /**
     * Get the file name of the resource HTML. By default it throws an {@link UnsupportedOperationException} and is
     * intended to be redefined in inheritors.
     *
     * @return the HTML template file name
     */
    protected String getHtmlFileName() {
        throw new UnsupportedOperationException("The path of the HTML file for this servlet has not been provided");
    }

    /**
     * Update the html content that will be displayed.
     *
     * @param req
     *            the request
     * @param htmlLine
     *            the line that will be updated.
     * @return the updated version of the line containing the html page.
     */
    protected String updateHTML(HttpServletRequest req, String htmlLine) {

        return htmlLine;
    }

    /**
     * Read the HTML template readlines it, and send it to the output stream. To change the HTML template, redefine the
     * {@link #updateHTML(HttpServletRequest, String)} method.
     *
     * @param req
     *            the request
     * @param resp
     *            The response to modify in case of error.
     * @throws ServletException
     * @throws IOException
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        // The output stream is taken before any reading, so a later failure still has this stream
        // claimed when the JSON error body is written.
        ServletOutputStream outputStream = resp.getOutputStream();
        String htmlFileName = getHtmlFileName();
        Bundle bundle = OM.Activator.getBundleContext().getBundle();

        URL resourceBaseUrl = bundle.getResource(htmlFileName);

        // A null resource URL (file absent from the bundle) makes this throw outside the try
        // block, so it is not turned into the 404 response below.
        URL resolvedURL = FileLocator.resolve(resourceBaseUrl);
        try (InputStream input = resolvedURL.openStream();
                Scanner scanner = new Scanner(input, StandardCharsets.UTF_8.name());) {

            // Set before the body, which may commit the response.
            resp.setContentType("text/html");

            // The template is processed one line at a time, so updateHTML only ever sees a single
            // line and a placeholder split across lines is never replaced.
            while (scanner.hasNextLine()) {
                final String line = scanner.nextLine();
                // nextLine drops the line terminator, which is written back.
                outputStream.write((updateHTML(req, line) + "\n").getBytes(StandardCharsets.UTF_8));
            }
            // The scanner hides read errors, report them explicitly.
            if (scanner.ioException() != null) {
                throw scanner.ioException();
            }

        } catch (IOException | IllegalArgumentException | NullPointerException e) {
            String errorMessage = String.format("The file %s has not been found.",
                    resolvedURL != null ? resolvedURL.getFile() : htmlFileName);
            ErrorResponse errorResponse = ResponseFactory.createNotFoundErrorResponse(ERROR_MESSAGE, errorMessage);
            resp.setStatus(errorResponse.getStatus());
            JsonBodyWriter.write(resp, errorResponse.getClass(), errorResponse, req.getRemoteUser(),
                    "fr.brarivan.dsl.viewpoint.collab.server.security.net4j");
        }
    }

    /**
     * Return the {@link OpenIDAuthenticatorConfig} of the given repository.
     *
     * @param repositoryName
     *            the repository name.
     * @return the {@link OpenIDAuthenticatorConfig} of the given repository.
     */
    protected Optional<OpenIDAuthenticatorConfig> getOpenIDConfigForRepository(String repositoryName) {
        // A null or unknown repository name is passed through as given; the result then depends on
        // what OpenIdConnectUtil does with that repository.
        IRepository repository = PluginRepositoryProvider.INSTANCE.getRepository(repositoryName);
        Optional<OpenIDAuthenticator> openIDAuthenticator = OpenIdConnectUtil.getOpenIdAuthenticator(repository);
        return openIDAuthenticator.map(OpenIDAuthenticator::getConfig);
    }

    /**
     *
     * Return the repository name from the cookie.
     *
     * @param req
     *            the request
     * @return the repository name.
     */
    protected String getRepositoryNameFromCookie(HttpServletRequest req) {
        return getCookieValue(req, REPOSITORY_NAME_COOKIE);
    }

    /**
     * Return the value of the given cookie.
     *
     * @param req
     *            the request
     * @param cookieName
     *            the cookie name
     * @return the cookie value, or null if the request has no such cookie.
     */
    protected String getCookieValue(HttpServletRequest req, String cookieName) {
        String value = null;
        Cookie[] cookies = req.getCookies();
        if (cookies != null) {
            // When several cookies have this name, the last one wins because the loop does not
            // stop at the first match.
            for (Cookie cookie : cookies) {

                if (cookieName.equals(cookie.getName())) {
                    value = cookie.getValue();
                }
            }
        }
        return value;
    }

    /**
     * Return the common part of the URL of this server.
     *
     * @param req
     *            the request
     * @return the common part of the URL of this server.
     */
    protected String getServerURL(HttpServletRequest req) {
        return req.getScheme() + "://" + req.getServerName() + ":" + req.getServerPort();
    }

}
