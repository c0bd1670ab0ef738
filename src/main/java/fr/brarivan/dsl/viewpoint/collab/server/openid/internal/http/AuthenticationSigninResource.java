package fr.brarivan.dsl.viewpoint.collab.server.openid.internal.http;

import fr.brarivan.dsl.viewpoint.collab.server.openid.internal.OM;
import fr.brarivan.dsl.viewpoint.collab.server.openid.internal.auth.OpenIDAuthenticatorConfig;

import java.io.IOException;
import java.util.Optional;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.LoggerFactory;

public class AuthenticationSigninResource extends AbstractAuthenticationResource {
	/**
	 * The resource URL alias.
	 */
	public static final String ALIAS = "/auth/signin";

	/**
	 * The {@code OPENID_AUTHORISATION_REQUEST_URI} pattern to replace from the template file.
	 */
	private static final String PATTERN_OPENID_AUTHORISATION_REQUEST_URI = "OPENID_AUTHORISATION_REQUEST_URI";

	/**
	 * The property indicating the addition of the home page for OpenID Connect authentication activated or not.
	 */
	private static final String OPENID_CONNECT_HOMEPAGE = "collab.authentication.openid.homepage";

	/**
	 * This class version.
	 */
	private static final long serialVersionUID = -4118973169902165544L;

	/**
	 * The first part of the log message displayed when a user tries to reach the
	 * {@code OPENID_AUTHORISATION_REQUEST_URI} page on repository X.
	 */
	private static final String OPEN_ID_AUTHENTICATING_LOG_MESSAGE = "OpenID Connect - Authentication on repository '{}'";

	/**
	 * The log message displayed when the {@code OPENID_AUTHORISATION_REQUEST_URI} URL cannot be retrieved.
	 */
	private static final String OPEN_ID_CONNECT_AUTHENTICATION_ERROR_LOG_MESSAGE = "OpenID Connect - Authentication error: Error while retrieving the authentication URL.";

	@Override
	protected String getHtmlFileName() {
		return "resources/auth/signin.html";
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Stylesheet requests skip this block; otherwise the last path segment "style.css" would
		// overwrite the repository cookie and a new state would replace the one issued for the
		// page.
		if (!req.getRequestURI().endsWith("style.css")) {
			Cookie cookie = new Cookie("fr.brarivan.dsl.viewpoint.collab.openidconnectRepositoryInformation",
					getRepositoryNameFromURI(req.getRequestURI()));
			// Scoped to "/auth" so the browser sends both cookies back to the other /auth
			// resources handling the provider's answer.
			cookie.setPath("/auth");
			resp.addCookie(cookie);
			// A fresh state for each sign-in, kept in this browser so that the redirect only takes
			// back the answer to its own request.
			Cookie stateCookie = new Cookie(STATE_COOKIE, UUID.randomUUID().toString());
			stateCookie.setPath("/auth");
			resp.addCookie(stateCookie);
			// A cookie added to the response is not visible through req.getCookies() in this same
			// request, so the state is passed to getAuthenticationRequestURL as an attribute.
			req.setAttribute(STATE_COOKIE, stateCookie.getValue());
		}

		// parseBoolean is false for an absent property, so by default the page is skipped and the
		// browser goes straight to the provider; an empty URL means the repository has no OpenID
		// configuration and leads to the fail page.
		if (!Boolean.parseBoolean(System.getProperty(OPENID_CONNECT_HOMEPAGE))
				&& req.getRequestURI().startsWith("/auth/signin")) {
			String authenticationRequestURL = getAuthenticationRequestURL(req);
			resp.sendRedirect(authenticationRequestURL.isEmpty() ? AuthenticationFailResource.ALIAS : authenticationRequestURL);
		} else {
			super.doGet(req, resp);
		}
	}

	@Override
	protected String updateHTML(HttpServletRequest req, String htmlLine) {
		String requestURI = req.getRequestURI();
		if (requestURI.startsWith("/auth/signin")) {
			if (htmlLine.contains(PATTERN_OPENID_AUTHORISATION_REQUEST_URI)) {
				String authenticationRequestURL = getAuthenticationRequestURL(req);
				if (authenticationRequestURL != null && !authenticationRequestURL.isEmpty()) {
					htmlLine = htmlLine.replace(PATTERN_OPENID_AUTHORISATION_REQUEST_URI, authenticationRequestURL);
				} else {
					OM.LOG.error("Error while retrieving the authentication URL");
					LoggerFactory.getLogger("fr.brarivan.dsl.viewpoint.collab.server.security.net4j")
							.error(OPEN_ID_CONNECT_AUTHENTICATION_ERROR_LOG_MESSAGE);
				}
			}
		}

		return htmlLine;
	}

	/**
	 * Takes the last path segment, e.g. "/auth/signin/repo1" gives "repo1"; split drops trailing
	 * empty strings, so "/auth/signin/repo1/" also gives "repo1".
	 */
	private String getRepositoryNameFromURI(String requestURI) {
		String[] split = requestURI.split("/");
		return split[split.length - 1];
	}

	/**
	 * Returns "" rather than null when no OpenID configuration exists for the repository; callers
	 * treat empty as failure. The state is null when doGet skipped the cookie block.
	 */
	private String getAuthenticationRequestURL(HttpServletRequest req) {
		// Retrieve the repository part from the request URI.
		String repositoryName = getRepositoryNameFromURI(req.getRequestURI());
		LoggerFactory.getLogger("fr.brarivan.dsl.viewpoint.collab.server.security.net4j")
				.info(OPEN_ID_AUTHENTICATING_LOG_MESSAGE, repositoryName);
		Optional<OpenIDAuthenticatorConfig> openIDConfigForRepository = getOpenIDConfigForRepository(repositoryName);
		if (openIDConfigForRepository.isPresent()) {
			String serverURL = getServerURL(req);
			return openIDConfigForRepository.get().computeAuthenticationRequestURI(serverURL,
					(String) req.getAttribute(STATE_COOKIE));
		} else {
			return "";
		}
	}
}
