/*
 * Starts the server with the OpenID Connect setting off and checks that no /auth servlet is
 * registered and that the web server answers 404 for the style sheet. The framework is stopped in
 * finally even when a check fails.
 */
package fr.brarivan.dsl.viewpoint.collab.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;
import org.osgi.framework.launch.Framework;

/**
 * The bundle start with the OpenID Connect setting off.
 */
class ServerWithoutOpenIdTest {

    @Test
    void bundleStartRegistersNoServlet() throws Exception {
        Framework framework = ServerTestSupport.startServer("src/test/resources/server", false);
        try {
            // getServiceReferences returns null rather than an empty array when no service matches
            // the filter.
            assertNull(framework.getBundleContext().getServiceReferences("javax.servlet.Servlet",
                    "(osgi.http.whiteboard.servlet.pattern=/auth/*)"));
            assertEquals(404, new ServerTestSupport().get(ServerTestSupport.SERVER + "/auth/style.css").statusCode());
        } finally {
            framework.stop();
        }
    }
}
