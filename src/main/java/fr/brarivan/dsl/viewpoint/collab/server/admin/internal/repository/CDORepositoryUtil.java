package fr.brarivan.dsl.viewpoint.collab.server.admin.internal.repository;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers for the repositories that the admin server creates.
 */
public final class CDORepositoryUtil {

    private CDORepositoryUtil() {
        // Utility class.
    }

    /**
     * @param credentials
     *            the credentials, each a map with a "login" and an optional "password"
     * @return the properties of a users file: login to password, empty when no password is given
     */
    public static Map<String, String> convertCredentialsToProperties(List<Map<String, Object>> credentials) {
        // LinkedHashMap keeps the credentials' order.
        Map<String, String> properties = new LinkedHashMap<>();
        // A null list gives an empty map.
        if (credentials != null) {
            for (Map<String, Object> credential : credentials) {
                Object password = credential.get("password"); //$NON-NLS-1$
                // A missing login becomes the key "null", and a repeated login keeps its last
                // password. A password that Gson read as the number 1234 becomes "1234.0".
                properties.put(String.valueOf(credential.get("login")), password == null ? "" : password.toString()); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        return properties;
    }
}
