/*
 * Both methods build an ErrorResponse; the not-found one fixes the status to 404 and delegates,
 * reordering arguments to match the ErrorResponse constructor.
 */
package fr.brarivan.dsl.viewpoint.collab.server.admin.api.io;

import javax.servlet.http.HttpServletResponse;

/**
 * Creates the answers of the admin server.
 */
public final class ResponseFactory {

    private ResponseFactory() {
        // Utility class.
    }

    public static ErrorResponse createNotFoundErrorResponse(String message, String error) {
        return createErrorResponse(message, HttpServletResponse.SC_NOT_FOUND, error);
    }

    public static ErrorResponse createErrorResponse(String message, int status, String error) {
        return new ErrorResponse(status, message, error);
    }
}
