package fr.brarivan.dsl.viewpoint.collab.server.openid.internal.http;

import fr.brarivan.dsl.viewpoint.collab.server.openid.internal.OM;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.FileLocator;

/**
 * A {@link javax.servlet.http.HttpServlet} that sends the style sheet of the authentication pages.
 */
public class AuthenticationStyleResource extends AbstractAuthenticationResource {

    /**
     * The resource URL alias.
     */
    public static final String ALIAS = "/auth/style.css";

    private static final long serialVersionUID = 6209823561877004213L;

    @Override
    protected String getHtmlFileName() {
        // The path inside this bundle, looked up with getResource.
        return "resources/auth/style.css";
    }

    /**
     * Sends the sheet as it is, lines and all.
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Set before the body is streamed; no charset is declared.
        resp.setContentType("text/css");
        // FileLocator.resolve turns the bundle entry URL into one that can be opened. Only the
        // input stream is closed here.
        try (InputStream input = FileLocator
                .resolve(OM.Activator.getBundleContext().getBundle().getResource(getHtmlFileName())).openStream()) {
            // The bytes are copied unchanged.
            input.transferTo(resp.getOutputStream());
        }
    }
}
