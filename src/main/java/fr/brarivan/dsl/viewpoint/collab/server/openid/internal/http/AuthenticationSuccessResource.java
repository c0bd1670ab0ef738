/*
 * Renders the sign-in success page. For request URIs under the success alias, each template line
 * passes first through the inherited sign-out replacement and then through the inherited
 * connected-user replacement. Any other URI gets the line back unchanged.
 */
package fr.brarivan.dsl.viewpoint.collab.server.openid.internal.http;

import javax.servlet.http.HttpServletRequest;

public class AuthenticationSuccessResource extends AbstractAuthenticationResultResource {
	/**
	 * The resource URL alias.
	 */
	public static final String ALIAS = "/auth/success";

	/**
	 * This class version.
	 */
	private static final long serialVersionUID = 4120088003015651740L;

	@Override
	protected String getHtmlFileName() {
		return "resources/auth/success.html";
	}

	@Override
	protected String updateHTML(HttpServletRequest req, String htmlLine) {
		if (req.getRequestURI().startsWith("/auth/success")) {
			String returnedHtmlLine = htmlLine;
			returnedHtmlLine = replaceSignout(req, returnedHtmlLine);
			returnedHtmlLine = replaceConnectedUser(req, returnedHtmlLine);
			return returnedHtmlLine;
		}
		return htmlLine;
	}
}
