package fr.brarivan.dsl.viewpoint.collab.server.openid.internal.http;

import fr.brarivan.dsl.viewpoint.collab.common.internal.http.auth.AuthInformationCookie;
import fr.brarivan.dsl.viewpoint.collab.server.admin.api.io.ErrorResponse;
import fr.brarivan.dsl.viewpoint.collab.server.admin.api.io.JsonBodyWriter;
import fr.brarivan.dsl.viewpoint.collab.server.admin.api.io.ResponseFactory;
import fr.brarivan.dsl.viewpoint.collab.server.admin.internal.util.StringUtil;
import fr.brarivan.dsl.viewpoint.collab.server.openid.internal.OM;
import fr.brarivan.dsl.viewpoint.collab.server.openid.internal.auth.OpenIDAuthenticatorConfig;
import fr.brarivan.dsl.viewpoint.collab.server.openid.internal.jwt.JWTCheckResult;
import fr.brarivan.dsl.viewpoint.collab.server.openid.internal.jwt.JWTHelper;

import java.io.IOException;
import java.util.Optional;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.LoggerFactory;

/**
 * A {@link HttpServlet} that perform checking the access token and ID token of the user as well as registering the
 * authenticated user. The checking process is done during the authentication process.
 * <p>
 * At the end of the process, the user is redirected to the page '/auth/fail' if the authentication process has failed,
 * or the resource '/auth/success' if everything has been done successfully.
 *
 */
public class AuthenticationRedirectResource extends AbstractAuthenticationResource {

    /**
     * The {@link HttpServlet} servlet alias.
     */
    public static final String ALIAS = "/auth/redirect";

    private static final String ERROR_MESSAGE = "The user can not be authenticated.";

    private static final String HTTP_REQ_STATE_PARAMETER = "state";

    private static final String OPENID_REPOSITORYACCESS_FAILED = "OpenID Connect - Access not granted on repository '{}' for user '{}': no repository claim.";

    /**
     *
     * Check the ID and access tokens of the user, and register the authenticated user.
     *
     * @param req
     *            the request
     * @throws ServletException
     * @throws IOException
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // POST is handled the same way as GET, so the tokens and state can arrive as form
        // parameters or as query parameters.
        doGet(req, resp);
    }

    private static final long serialVersionUID = -4118973169902165544L;

    /**
     * Check the ID and access tokens of the user, and register the authenticated user.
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

        String repositoryName = getRepositoryNameFromCookie(req);
        // The config is looked up before the name is checked, so that error responses can still
        // use the web server URL when one is known.
        Optional<OpenIDAuthenticatorConfig> openIDConfigForRepository = getOpenIDConfigForRepository(repositoryName);

        if (repositoryName == null || repositoryName.isBlank()) {
            sendErrorResponse(resp,
                    "Repository information has been lost in the authentication process. Check that the client authorizes sending the cookies",
                    HttpServletResponse.SC_BAD_REQUEST, openIDConfigForRepository, req.getRemoteUser());
        } else {

            if (!openIDConfigForRepository.isPresent()) {
                sendErrorResponse(resp, "OpenIdConnect internal configuration information can not be retrieved",
                        HttpServletResponse.SC_INTERNAL_SERVER_ERROR, openIDConfigForRepository, req.getRemoteUser());
            } else {
                String configuredState = openIDConfigForRepository.get().getState();
                // Without a configured state, the expected one is the state of this browser's sign-in.
                String expectedState = configuredState != null ? configuredState : getCookieValue(req, STATE_COOKIE);
                boolean emptyExpectedState = StringUtil.isEmpty(expectedState);
                String stateReqParameter = req.getParameter(HTTP_REQ_STATE_PARAMETER);

                // Check http "state" parameter: it is accepted when the configured and actual ones are both empty, or
                // when the expected state is filled and equal to the actual one.

                if (emptyExpectedState && configuredState != null && StringUtil.isEmpty(stateReqParameter)
                        || !emptyExpectedState && expectedState.equals(stateReqParameter)) {
                    registerUserAndRedirect(req, resp, repositoryName, openIDConfigForRepository.get());
                } else {
                    sendErrorResponse(resp, "Invalid state for OpenIdConnect redirect call",
                            HttpServletResponse.SC_BAD_REQUEST, openIDConfigForRepository, req.getRemoteUser());
                }
            }
        }
    }

    private void registerUserAndRedirect(HttpServletRequest req, HttpServletResponse resp, String repositoryName,
            OpenIDAuthenticatorConfig openIDConfigForRepository) throws IOException {
        // Check the ID and access tokens of the request.
        JWTHelper jwtHelper = new JWTHelper(repositoryName, openIDConfigForRepository);
        JWTCheckResult result = jwtHelper.check(Optional.ofNullable(req.getParameter("id_token")),
                Optional.ofNullable(req.getParameter("access_token")));
        if (result.isAccessGranted()) {
            registerUserAndRedirect(req, resp, result.getUserInfoClaim(), repositoryName, openIDConfigForRepository);
        } else {
            // A status of OK with no grant means valid tokens but no repository claim. The user is
            // still named in a cookie so the fail page can show who is connected and offer a
            // log-out link.
            if (result.getStatus() == HttpServletResponse.SC_OK) {
                
                LoggerFactory.getLogger("fr.brarivan.dsl.viewpoint.collab.server.security.net4j")
                        .error(OPENID_REPOSITORYACCESS_FAILED, repositoryName, result.getUserInfoClaim());
                
                // A fresh id is used, but the user is not registered here, so this cookie grants
                // no access.
                String id = UUID.randomUUID().toString();
                AuthInformationCookie authInformationCookie = new AuthInformationCookie(id,
                        result.getUserInfoClaim());
                String cookieValue = authInformationCookie.getCookieValue();
                resp.addCookie(new Cookie("fr.brarivan.dsl.viewpoint.collab.openidconnectInformation", cookieValue));

                String authenticationRequestURL = getRedirectURL(AuthenticationFailResource.ALIAS,
                        Optional.of(openIDConfigForRepository));
                resp.sendRedirect(authenticationRequestURL);

            } else {

                sendErrorResponse(resp, result.getErrorMessage(), result.getStatus(), Optional.of(openIDConfigForRepository),
                        req.getRemoteUser());
            }
        }

    }

    /**
     * Register the user in the server database, and redirect to the good page :
     * {@link AuthenticationFailResource#ALIAS} in case of failure, {@link AuthenticationSuccessResource#ALIAS} if
     * everything is okay.
     *
     * @param req
     *            the request
     * @param resp
     *            the response
     * @throws IOException
     */
    private void registerUserAndRedirect(HttpServletRequest req, HttpServletResponse resp, String userInfoClaim,
            String repositoryName, OpenIDAuthenticatorConfig openIDConfigForRepository) throws IOException {
        // An empty user claim is rejected with 401 before anything is registered.
        if (StringUtil.isEmpty(userInfoClaim)) {
            sendErrorResponse(resp, "User information cannot be retrieved.", HttpServletResponse.SC_UNAUTHORIZED,
                    Optional.of(openIDConfigForRepository), req.getRemoteUser());
        } else {
            String id = UUID.randomUUID().toString();
            // Register the authenticated user.
            openIDConfigForRepository.getUserAuthenticationRegistry().registerUser(id, userInfoClaim);
            AuthInformationCookie authInformationCookie = new AuthInformationCookie(id, userInfoClaim);
            String cookieValue = authInformationCookie.getCookieValue();
            resp.addCookie(new Cookie("fr.brarivan.dsl.viewpoint.collab.openidconnectInformation", cookieValue));

            String authenticationRequestURL = getRedirectURL("/auth/success",
                    Optional.of(openIDConfigForRepository));
            resp.sendRedirect(authenticationRequestURL);
        }
    }

    private void sendErrorResponse(HttpServletResponse resp, String responseStr, int status,
            Optional<OpenIDAuthenticatorConfig> openIDConfigForRepository, String remoteUser)
            throws IOException {

        // The JSON body and the 302 redirect below are both written on one response; whether the
        // redirect still works depends on whether the body has already been committed.
        ErrorResponse response = ResponseFactory.createErrorResponse(ERROR_MESSAGE, status, responseStr);

        resp.setStatus(response.getStatus());
        OM.LOG.error(response.getMessage() + response.getError());
        JsonBodyWriter.write(resp, response.getClass(), response, remoteUser,
                "fr.brarivan.dsl.viewpoint.collab.server.security.net4j");

        String authenticationFailURL = getRedirectURL(AuthenticationFailResource.ALIAS, openIDConfigForRepository);
        resp.sendRedirect(authenticationFailURL);
    }

    /**
     * Returns the correct redirected URL : the correct host name if it is given, otherwise the relative URL.
     *
     * @param alias
     *            The page alias.
     * @param openIDConfigForRepository
     *            The configuration for a repository.
     * @return The redirect URL.
     */
    private String getRedirectURL(String alias, Optional<OpenIDAuthenticatorConfig> openIDConfigForRepository) {
        if (openIDConfigForRepository.isPresent()) {
            String webServerUrl = openIDConfigForRepository.get().getWebServerURL();
            if (webServerUrl != null && !webServerUrl.isEmpty()) {
                return webServerUrl + alias;
            }
        }
        return alias;
    }
    

}
