package fr.brarivan.dsl.viewpoint.collab.server.openid.internal;

import fr.brarivan.dsl.viewpoint.collab.server.admin.api.AdminServletValidator;
import fr.brarivan.dsl.viewpoint.collab.server.admin.internal.util.StringUtil;
import fr.brarivan.dsl.viewpoint.collab.server.openid.internal.auth.OpenIDAuthenticator;
import fr.brarivan.dsl.viewpoint.collab.server.usermgmt.api.auth.IAuthenticatorDelegate;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.eclipse.emf.cdo.server.IRepository;
import org.eclipse.emf.cdo.server.ISessionManager;
import org.eclipse.net4j.util.security.IAuthenticator;

/**
 * Utility class for Open Id Connect related capabilities.
 *
 */
public final class OpenIdConnectUtil {

    /**
     * File name stored as the technical users path in the generated configuration.
     */
    public static final String TECHNICAL_USERS_PROPERTIES = "technicalUsers.properties"; //$NON-NLS-1$

    /**
     * The OpenID Connect client ID is the public application (client) ID for your application
     * registration.
     */
    private static final String KEY_CLIENTID = "openIDConnect.clientID"; //$NON-NLS-1$

    /**
     * The OpenID Connect tenant is the directory (tenant) ID for your app registration.
     */
    private static final String KEY_TENANT = "openIDConnect.tenant"; //$NON-NLS-1$

    /**
     * Represents an OpenID Connect discovery URL.
     */
    private static final String KEY_DISCOVERY_URL = "openIDConnect.discoveryURL"; //$NON-NLS-1$

    /**
     * Represents an OpenID file path.
     */
    private static final String KEY_TECHNICAL_USERS_FILE_PATH = "openIDConnect.technicalUsers.file.path"; //$NON-NLS-1$

    /**
     * The OpenID Connect Web server URL is the URL where your application is hosted.
     */
    private static final String OPTIONAL_KEY_WEB_SERVER_URL = "openIDConnect.webServerURL"; //$NON-NLS-1$

    /**
     * The OpenID Connect User Info Match Claim is the name of the claim defined in the ID Token of
     * your application that will be used to try to match a user in the user base.
     */
    private static final String OPTIONAL_KEY_USER_INFO_MATCH_CLAIM = "openIDConnect.userInfoMatchClaim"; //$NON-NLS-1$

    /**
     * The OpenID Connect client ID.
     */
    private static final String PARAMETER_CLIENTID = "clientID"; //$NON-NLS-1$

    /**
     * The OpenID Connect client tenant.
     */
    private static final String PARAMETER_TENANT = "tenant"; //$NON-NLS-1$

    /**
     * The OpenID Connect discovery URL.
     */
    private static final String PARAMETER_DISCOVERY_URL = "discoveryURL"; //$NON-NLS-1$

    /**
     * The OpenID Connect Web server URL.
     */
    private static final String PARAMETER_WEB_SERVER_URL = "webServerURL"; //$NON-NLS-1$

    /**
     * The OpenID Connect User Info Match Claim.
     */
    private static final String PARAMETER_USER_INFO_MATCH_CLAIM = "userInfoMatchClaim"; //$NON-NLS-1$

    /**
     * The authentication type used.
     */
    private static final String AUTH_TYPE = "auth.type"; //$NON-NLS-1$

    private OpenIdConnectUtil() {
        // Prevent instantiation.
    }

    /**
     * Add Open ID connection properties to the platform configuration.
     *
     * @param openIdConnectAuthenticationData the data containg the necessary elements for the
     *            specified authentication system.
     * @param isOnlyOpenIdConnect true is the authentication kind is just Open ID connect.
     * @return the map representing the platform configuration.
     */
    public static Map<String, String> addOpenIdConnectPropertiesToMap(Map<String, Object> openIdConnectAuthenticationData,
            boolean isOnlyOpenIdConnect) {

        // LinkedHashMap keeps keys in insertion order, so the generated configuration lists them
        // in the order written below.
        Map<String, String> propertiesMap = new LinkedHashMap<>();

        String prefix = ""; //$NON-NLS-1$

        // With more than one authentication kind, keys are namespaced with "auth.", for example
        // "auth.openIDConnect.clientID" instead of "openIDConnect.clientID".
        if (!isOnlyOpenIdConnect) {
            // only if more than OpenIDConnect
            prefix = "auth."; //$NON-NLS-1$
        }

        // Add the authentication type open id connect.
        propertiesMap.put(AUTH_TYPE, "openidconnect"); //$NON-NLS-1$

        // Add the authentication key for the open id connect discovery url.
        propertiesMap.put(prefix + KEY_DISCOVERY_URL, String.valueOf(openIdConnectAuthenticationData.get(PARAMETER_DISCOVERY_URL)));

        // Add the authentication key for the open id connect client id.
        propertiesMap.put(prefix + KEY_CLIENTID, String.valueOf(openIdConnectAuthenticationData.get(PARAMETER_CLIENTID)));

        // Add the authentication key for the open id connect tenant.
        propertiesMap.put(prefix + KEY_TENANT, String.valueOf(openIdConnectAuthenticationData.get(PARAMETER_TENANT)));

        // Add the authentication key for the technical user file path.
        propertiesMap.put(prefix + KEY_TECHNICAL_USERS_FILE_PATH, TECHNICAL_USERS_PROPERTIES);

        // Add the authentication key for the open id connect Web server URL.
        if (openIdConnectAuthenticationData.get(PARAMETER_WEB_SERVER_URL) != null) {
            // Optional keys are written only when present with a value.
            propertiesMap.put(prefix + OPTIONAL_KEY_WEB_SERVER_URL,
                    String.valueOf(openIdConnectAuthenticationData.get(PARAMETER_WEB_SERVER_URL)));
        }

        // Add the authentication key for the open id connect User Info Match Claim.
        if (openIdConnectAuthenticationData.get(PARAMETER_USER_INFO_MATCH_CLAIM) != null) {
            propertiesMap.put(prefix + OPTIONAL_KEY_USER_INFO_MATCH_CLAIM,
                    String.valueOf(openIdConnectAuthenticationData.get(PARAMETER_USER_INFO_MATCH_CLAIM)));
        }

        return propertiesMap;
    }

    /**
     * Validate the Open ID connection authentication data.
     *
     * @param openIDConnectAttributesMap the map containing the Open ID connect authentication data.
     * @return if no issue is detected will return "NO_ISSUE_DIAGNOSTIC"
     *         else a diagnostic containing all issues.
     */
    public static String validateOpenIdConnectAuthenticationData(Map<String, Object> openIDConnectAttributesMap) {

        // Returned unchanged when no issue is found; callers compare against this exact text.
        String diagnostic = "NO_ISSUE_DIAGNOSTIC"; //$NON-NLS-1$
        StringBuilder detectedIssues = new StringBuilder();

        Object url = openIDConnectAttributesMap.get(PARAMETER_DISCOVERY_URL);
        // Null and empty strings give the same message, so the diagnostic does not tell a missing
        // key from a blank one.
        if (url == null) {
            AdminServletValidator.completeDiagnostic(detectedIssues, "The OpenID Connect discovery url is empty."); //$NON-NLS-1$
        } else if (!(url instanceof String)) {
            AdminServletValidator.completeDiagnostic(detectedIssues, "The OpenID Connect discovery url must be a string."); //$NON-NLS-1$
        } else {
            if (StringUtil.isEmpty(url.toString())) {
                AdminServletValidator.completeDiagnostic(detectedIssues, "The OpenID Connect discovery url is empty."); //$NON-NLS-1$
            }
        }

        Object clientId = openIDConnectAttributesMap.get(PARAMETER_CLIENTID);
        if (clientId == null) {
            AdminServletValidator.completeDiagnostic(detectedIssues, "The OpenID Connect client ID is empty."); //$NON-NLS-1$
        } else if (!(clientId instanceof String)) {
            AdminServletValidator.completeDiagnostic(detectedIssues, "The OpenID Connect client ID must be a string."); //$NON-NLS-1$
        } else {
            if (StringUtil.isEmpty(clientId.toString())) {
                AdminServletValidator.completeDiagnostic(detectedIssues, "The OpenID Connect client ID is empty."); //$NON-NLS-1$
            }
        }

        Object tenant = openIDConnectAttributesMap.get(PARAMETER_TENANT);
        if (tenant == null) {
            AdminServletValidator.completeDiagnostic(detectedIssues, "The OpenID Connect tenant is empty."); //$NON-NLS-1$
        } else if (!(tenant instanceof String)) {
            AdminServletValidator.completeDiagnostic(detectedIssues, "The OpenID Connect tenant must be a string."); //$NON-NLS-1$
        } else {
            if (StringUtil.isEmpty(tenant.toString())) {
                AdminServletValidator.completeDiagnostic(detectedIssues, "The OpenID Connect tenant is empty."); //$NON-NLS-1$
            }
        }

        // Web server URL and match claim are optional: absence is fine, but if given they must be
        // non-empty strings.
        Object webServerURL = openIDConnectAttributesMap.get(PARAMETER_WEB_SERVER_URL);
        if (webServerURL == null) {
            // Don't need to perform any validation
        } else if (!(webServerURL instanceof String)) {
            AdminServletValidator.completeDiagnostic(detectedIssues, "The OpenID Connect webServerURL must be a string."); //$NON-NLS-1$
        } else {
            if (StringUtil.isEmpty((String) webServerURL)) {
                AdminServletValidator.completeDiagnostic(detectedIssues, "The OpenID Connect webServerURL is empty."); //$NON-NLS-1$
            }
        }

        Object userInfoMatchClaim = openIDConnectAttributesMap.get(PARAMETER_USER_INFO_MATCH_CLAIM);
        if (userInfoMatchClaim == null) {
            // Don't need to perform any validation
        } else if (!(userInfoMatchClaim instanceof String)) {
            AdminServletValidator.completeDiagnostic(detectedIssues, "The OpenID Connect userInfoMatchClaim must be a string."); //$NON-NLS-1$
        } else {
            if (StringUtil.isEmpty((String) userInfoMatchClaim)) {
                AdminServletValidator.completeDiagnostic(detectedIssues, "The OpenID Connect userInfoMatchClaim is empty."); //$NON-NLS-1$
            }
        }

        // All issues are collected before returning, so one call reports every invalid field.
        if (detectedIssues.length() > 0) {
            diagnostic = detectedIssues.toString();
        }

        return diagnostic;
    }

    /**
     * Return the {@link OpenIDAuthenticator} related to the specified {@link IRepository}
     *
     * @param repository the repository having the {@link OpenIDAuthenticator}
     * @return the {@link OpenIDAuthenticator} related to the specified {@link IRepository}
     */
    public static Optional<OpenIDAuthenticator> getOpenIdAuthenticator(IRepository repository) {

        // Empty when the repository, its session manager or its authenticator is null, or when no
        // OpenID authenticator is found in the chain.
        return Optional.ofNullable(repository)
                .map(IRepository::getSessionManager).map(ISessionManager::getAuthenticator)
                .map(authenticator -> retrieveConcreteAuthenticator(authenticator));
    }

    /**
     * Unwraps at most two levels of IAuthenticatorDelegate; an OpenIDAuthenticator nested deeper
     * is not found and null is returned.
     */
    private static OpenIDAuthenticator retrieveConcreteAuthenticator(IAuthenticator authenticator) {

        OpenIDAuthenticator openIDAuthenticator = null;
        if (authenticator instanceof OpenIDAuthenticator) {
            openIDAuthenticator = (OpenIDAuthenticator) authenticator;
        } else if (authenticator instanceof IAuthenticatorDelegate) {
            IAuthenticator delegate = ((IAuthenticatorDelegate) authenticator).getAuthenticator();
            if (delegate instanceof OpenIDAuthenticator) {
                openIDAuthenticator = (OpenIDAuthenticator) delegate;
            } else if (delegate instanceof IAuthenticatorDelegate) {
                delegate = ((IAuthenticatorDelegate) delegate).getAuthenticator();

                if (delegate instanceof OpenIDAuthenticator) {
                    openIDAuthenticator = (OpenIDAuthenticator) delegate;
                }
            }
        }
        return openIDAuthenticator;
    }

}
