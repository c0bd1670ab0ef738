package fr.brarivan.dsl.viewpoint.collab.server.admin.api;

/**
 * Helpers used to validate the data sent to the admin server.
 */
public final class AdminServletValidator {

    private AdminServletValidator() {
        // Utility class.
    }

    /**
     * Adds an issue to the diagnostic, one issue per line.
     *
     * @param diagnostic
     *            the issues found so far
     * @param issue
     *            the issue to add
     */
    public static void completeDiagnostic(StringBuilder diagnostic, String issue) {
        // The separator goes only between issues: "a" then "b" gives "a\nb", with no trailing
        // newline.
        if (diagnostic.length() > 0) {
            diagnostic.append('\n');
        }
        diagnostic.append(issue);
    }
}
