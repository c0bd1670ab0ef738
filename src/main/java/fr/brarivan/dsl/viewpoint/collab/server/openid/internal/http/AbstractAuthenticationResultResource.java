package fr.brarivan.dsl.viewpoint.collab.server.openid.internal.http;

import fr.brarivan.dsl.viewpoint.collab.common.internal.http.auth.AuthInformationCookie;
import fr.brarivan.dsl.viewpoint.collab.server.openid.internal.OM;
import fr.brarivan.dsl.viewpoint.collab.server.openid.internal.auth.OpenIDAuthenticatorConfig;

import java.util.Optional;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.LoggerFactory;

/**
 * An abstract {@link AbstractAuthenticationResource} that have some functions that allows to render HTML pages in
 * specific case for the authentication process.
 *
 */
public abstract class AbstractAuthenticationResultResource extends AbstractAuthenticationResource {

    private static final String PATTERN_OIDC_SIGNOUT_REQUEST_URI = "OIDC_SIGNOUT_REQUEST_URL";

    private static final String CONNECTED_USER = "CONNECTED_USER";

    private static final String REPOSITORY_NAME = "REPOSITORY_NAME";

    private static final String OIDC_AUTH_ERROR_SIGNOUT_URL_LOG_MESSAGE = "OpenID Connect - Authentication error: Error while retrieving the signout URL.";

    private static final String OIDC_AUTH_ERROR_USER_COOKIE_LOG_MESSAGE = "OpenID Connect - Authentication error: Error while retrieving the user from the cookie '{}'";

    private static final String OIDC_AUTH_ERROR_REPOSITORY_NAME_COOKIE_LOG_MESSAGE = "OpenID Connect - Authentication error: Error while retrieving the repository name from the cookie. Check that the client authorizes sending the cookies.";

    /**
     * Gives the signout URL for the given context. The context is used to determine the repository.
     *
     * @param servletCommonURL
     *            the common part of the URL of this server.
     * @param repositoryName
     *            the repository name from which the user logouts.
     * @return the signout URL.
     */
    private String getSignOutRequestURL(String servletCommonURL, String repositoryName) {
        // The sign-out URL ends with the repository name appended directly, for example
        // "<computed>" + "repo1"; with no config the result is an empty string.
        Optional<OpenIDAuthenticatorConfig> openIDConfigForRepository = getOpenIDConfigForRepository(repositoryName);
        if (openIDConfigForRepository.isPresent()) {
            return openIDConfigForRepository.get().computeSignOutRequestURL(servletCommonURL) + repositoryName;
        }
        return "";
    }

    /**
     * Replace the name of the connected user in the given html code line.
     *
     * @param req
     *            the request
     * @param htmlLine
     *            the line to update.
     * @return the updated line of html.
     */
    protected String replaceConnectedUser(HttpServletRequest req, String htmlLine) {
        String returnedHtmlLine = htmlLine;
        // Only lines that contain the placeholder pay for reading the cookie.
        if (htmlLine.contains(CONNECTED_USER)) {
            String user = getUserFromCookie(req);
            if (user != null && !user.isEmpty()) {
                // Every occurrence is replaced, and the user name is escaped because it comes from
                // a client cookie.
                returnedHtmlLine = returnedHtmlLine.replace(CONNECTED_USER, escapeHtml(user));
            } else {
                OM.LOG.error(
                        "Error while retrieving the user from the cookie fr.brarivan.dsl.viewpoint.collab.openidconnectInformation");
                LoggerFactory.getLogger("fr.brarivan.dsl.viewpoint.collab.server.security.net4j")
                        .error(OIDC_AUTH_ERROR_USER_COOKIE_LOG_MESSAGE,
                                "fr.brarivan.dsl.viewpoint.collab.openidconnectInformation");
            }
        }
        return returnedHtmlLine;
    }

    /**
     * Replace the sign-out url in htmlLine with a correct signout request for the given context.
     *
     * @param req
     *            the request
     * @param htmlLine
     *            the line that contains the magic 'OIDC_SIGNOUT_REQUEST_URL' string.
     * @return the updated line of html.
     */
    protected String replaceSignout(HttpServletRequest req, String htmlLine) {

        String returnedHtmlLine = htmlLine;

        if (htmlLine.contains(PATTERN_OIDC_SIGNOUT_REQUEST_URI)) {
            String repositoryName = getRepositoryNameFromCookie(req);

            // A missing name is only logged; processing goes on with null, so the sign-out lookup
            // runs with a null repository.
            if (repositoryName == null || repositoryName.isBlank()) {
                OM.LOG.error(
                        "Error while retrieving the repository name from the cookie. Check that the client authorizes sending the cookies");
                LoggerFactory.getLogger("fr.brarivan.dsl.viewpoint.collab.server.security.net4j")
                .error(OIDC_AUTH_ERROR_REPOSITORY_NAME_COOKIE_LOG_MESSAGE);
            }

            String servletCommonURL = getServerURL(req);
            String signoutRequestURL = getSignOutRequestURL(servletCommonURL, repositoryName);

            // On failure the placeholder stays in the line as is, and the error is logged.
            if (signoutRequestURL != null && !signoutRequestURL.isEmpty()) {
                returnedHtmlLine = returnedHtmlLine.replace(PATTERN_OIDC_SIGNOUT_REQUEST_URI,
                        escapeHtml(signoutRequestURL));
            } else {
                OM.LOG.error("Error while retrieving the signout URL");
                LoggerFactory.getLogger("fr.brarivan.dsl.viewpoint.collab.server.security.net4j")
                .error(OIDC_AUTH_ERROR_SIGNOUT_URL_LOG_MESSAGE, req.getRemoteUser());
            }
        }
        return returnedHtmlLine;
    }

    /**
     * Replace the name of the repository in the given html code line.
     *
     * @param req
     *            the request
     * @param htmlLine
     *            the line to update.
     * @return the updated line of html.
     */
    protected String replaceRepositoryName(HttpServletRequest req, String htmlLine) {
        String returnedHtmlLine = htmlLine;
        if (htmlLine.contains(REPOSITORY_NAME)) {
            String repositoryName = getRepositoryNameFromCookie(req);

            // A missing name is only logged; escapeHtml(null) returns null and String.replace then
            // throws a NullPointerException.
            if (repositoryName == null || repositoryName.isBlank()) {
                OM.LOG.error(
                        "Error while retrieving the repository name from the cookie. Check that the client authorizes sending the cookies");
                LoggerFactory.getLogger("fr.brarivan.dsl.viewpoint.collab.server.security.net4j")
                .error(OIDC_AUTH_ERROR_REPOSITORY_NAME_COOKIE_LOG_MESSAGE);
            }
            returnedHtmlLine = returnedHtmlLine.replace(REPOSITORY_NAME, escapeHtml(repositoryName));
        }
        return returnedHtmlLine;
    }

    /**
     * Encode the given text so that it is rendered as plain text inside HTML content or attribute values.
     *
     * @param value
     *            the text to encode, may be <code>null</code>.
     * @return the encoded text, or <code>null</code> if the given text is <code>null</code>.
     */
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        // Apostrophes are escaped along with double quotes, so the result can sit inside either
        // kind of quoted attribute.
        StringBuilder builder = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
            case '&':
                builder.append("&amp;");
                break;
            case '<':
                builder.append("&lt;");
                break;
            case '>':
                builder.append("&gt;");
                break;
            case '"':
                builder.append("&quot;");
                break;
            case '\'':
                builder.append("&#39;");
                break;
            default:
                builder.append(c);
                break;
            }
        }
        return builder.toString();
    }

    /**
     * Get the user name of the authenticated user from the cookie.
     *
     * @param req
     *            the request
     * @return the user name.
     */
    protected String getUserFromCookie(HttpServletRequest req) {
        // The default is "" rather than null, so callers can test for emptiness alone.
        String userFullName = "";
        Cookie[] cookies = req.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {

                if ("fr.brarivan.dsl.viewpoint.collab.openidconnectInformation".equals(cookie.getName())) {
                    AuthInformationCookie authInformationCookie = AuthInformationCookie
                            .getAuthInformationCookieFromCookieValue(cookie.getValue());
                    // A cookie value that cannot be parsed leaves the previous result in place;
                    // when several cookies match, the last parsable one wins.
                    if (authInformationCookie != null) {
                        userFullName = authInformationCookie.getUserName();
                    }
                }
            }
        }
        return userFullName;
    }
}
