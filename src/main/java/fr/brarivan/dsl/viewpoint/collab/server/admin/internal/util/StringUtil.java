package fr.brarivan.dsl.viewpoint.collab.server.admin.internal.util;

/**
 * String helpers.
 */
public final class StringUtil {

    private StringUtil() {
        // Utility class.
    }

    /**
     * @return whether the text is null or has no character
     */
    public static boolean isEmpty(String text) {
        // Whitespace counts as content: " " is not empty.
        return text == null || text.isEmpty();
    }
}
