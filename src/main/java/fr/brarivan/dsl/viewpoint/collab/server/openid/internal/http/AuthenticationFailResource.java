package fr.brarivan.dsl.viewpoint.collab.server.openid.internal.http;

import fr.brarivan.dsl.viewpoint.collab.server.admin.internal.util.StringUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * A {@link HttpServlet} that flush the HTML page of the authentication fail case to the
 * {@link HttpServletResponse}.
 *
 */
public class AuthenticationFailResource extends AbstractAuthenticationResultResource {

    /**
     * The {@link HttpServlet} servlet alias.
     */
    public static final String ALIAS = "/auth/fail";

    private static final long serialVersionUID = -5880708405196385329L;

    private static final String CONNECTEDUSER_LOGOUT_ADDITION = "<div>You are connected as CONNECTED_USER. <span><a href=\"OIDC_SIGNOUT_REQUEST_URL\" shape=\"rect\">Log out</a></span></div>";

    private static final String NOT_ALLOWED_REPOSITORY_ADDITIONS = "<div>You are not allowed to access the repository \"REPOSITORY_NAME\".</div>";

    /**
     * The path of the HTML file for this {@link HttpServlet}.
     */
    @Override
    protected String getHtmlFileName() {
        return "resources/auth/fail.html";
    }

    /**
     * Add the prefix to the fail page that indicates if the user is browsing with a specific user or not.
     *
     * @param req
     *            the request
     * @param htmlLine
     *            the line that will be updated.
     * @return the updated version of the line containing the html page.
     */
    @Override
    protected String updateHTML(HttpServletRequest req, String htmlLine) {
        // The extra block is put just before the closing container marker, and only for requests
        // under this alias.
        if (req.getRequestURI().startsWith(ALIAS) && htmlLine.contains("</div><!--/.fluid-container-->")) {

            String userFromCookie = getUserFromCookie(req);
            // The block is added only when a user cookie gives a non-empty name, so anonymous
            // failures show the plain page.
            if (!StringUtil.isEmpty(userFromCookie)) {

                String additions = CONNECTEDUSER_LOGOUT_ADDITION;

                additions = replaceConnectedUser(req, additions);
                additions = replaceSignout(req, additions);

                String repositoryNameFromCookie = getRepositoryNameFromCookie(req);
                // The "not allowed" notice is added only when a repository name is known, which
                // avoids replaceRepositoryName failing on null.
                if (!StringUtil.isEmpty(repositoryNameFromCookie)) {
                    additions += replaceRepositoryName(req, NOT_ALLOWED_REPOSITORY_ADDITIONS);
                }
                // The additions come before the marker line, so they render inside the container.
                return additions + htmlLine;
            }
        }
        return htmlLine;
    }

}
