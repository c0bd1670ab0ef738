package fr.brarivan.dsl.viewpoint.collab.server.admin.api;

/**
 * Settings of the admin server (its embedded web server), read from the Java system properties as
 * an Eclipse server takes its -D settings.
 */
public final class AdminServerConfigurationHelper {

    /**
     * Whether the admin server, and so its web server, is started.
     */
    public static final String ADMIN_SERVER_ENABLED = "admin.server.jetty.enabled"; //$NON-NLS-1$

    /**
     * Also the OSGi HTTP port set by CollabServerLauncher.
     */
    public static final String HTTP_PORT = "admin.server.jetty.port"; //$NON-NLS-1$

    public static final String HTTPS_ENABLED = "admin.server.jetty.https.enabled"; //$NON-NLS-1$

    public static final String HTTPS_PORT = "admin.server.jetty.https.port"; //$NON-NLS-1$

    private static final AdminServerConfigurationHelper INSTANCE = new AdminServerConfigurationHelper();

    private AdminServerConfigurationHelper() {
        // Singleton.
    }

    public static AdminServerConfigurationHelper getInstance() {
        return INSTANCE;
    }

    /**
     * @param key
     *            the setting name
     * @return the setting value, null when it is not set
     */
    public String get(String key) {
        // Read on each call, so a property set after start takes effect.
        return System.getProperty(key);
    }

    public boolean haveToStartAdminServer() {
        // Only "true" in any case enables it; unset or other text means false.
        return CommonUtil.getBoolean(get(ADMIN_SERVER_ENABLED), Boolean.FALSE);
    }

    public boolean isHttpsEnabled() {
        return CommonUtil.getBoolean(get(HTTPS_ENABLED), Boolean.FALSE);
    }

    public int getHttpPort() {
        // A non-numeric value throws NumberFormatException; the range is not checked.
        return Integer.parseInt(System.getProperty(HTTP_PORT, "8080")); //$NON-NLS-1$
    }

    public int getHttpsPort() {
        return Integer.parseInt(System.getProperty(HTTPS_PORT, "8443")); //$NON-NLS-1$
    }
}
