package fr.brarivan.dsl.viewpoint.collab.server.admin.api.io;

/**
 * The JSON body of an error answer of the admin server.
 */
public class ErrorResponse {

    /**
     * Written as JSON by field name; renaming a field changes its key in the error body.
     */
    private final int status;

    private final String message;

    private final String error;

    public ErrorResponse(int status, String message, String error) {
        this.status = status;
        this.message = message;
        this.error = error;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getError() {
        return error;
    }
}
