package fr.brarivan.dsl.viewpoint.collab.server.openid.internal.auth;

import fr.brarivan.dsl.viewpoint.collab.server.usermgmt.internal.auth.SpecialUserAwareAuthenticator;

import java.util.Arrays;
import java.util.function.BiFunction;

import org.eclipse.net4j.util.security.IAuthenticator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Open ID connect authenticator.
 *
 */
public class OpenIDAuthenticator implements IAuthenticator, SpecialUserAwareAuthenticator {

    /**
     * Public so callers can recognise this rejection by its message.
     */
    public static final String INVALID_PASSWORD_MESSAGE = "The password does not contains the required information."; //$NON-NLS-1$
    private static final String OPENID_SEARCH_USER_ERROR = "Error while looking up in authentication server. Search query returned no users."; //$NON-NLS-1$
    private static final String OPEN_ID_AUTHENTICATING_LOG_MESSAGE = "OpenID Connect - Authentication of '{}'"; //$NON-NLS-1$
    private static final String OPEN_ID_AUTHENTICATION_SUCCESSFUL_LOG_MESSAGE = "OpenID Connect - Authentication successful for '{}'"; //$NON-NLS-1$
    private static final String OPENID_AUTHENTICATION_FAILED = "OpenID Connect - Authentication failed for '{}' with error : '{}'"; //$NON-NLS-1$

    private OpenIDAuthenticatorConfig config;

    private BiFunction<String, char[], Boolean> authenticateSpecialUserFunction;

    /**
     * Instantiate an Open ID connect authenticator.
     *
     * @param config the Open ID connect authentication service configuration.
     */
    public OpenIDAuthenticator(OpenIDAuthenticatorConfig config) {
        this.config = config;
    }

    /**
     * Order: special user, then a non-blank password, then the registry of connected users, then
     * technical users. Success is returning normally; every failure throws SecurityException.
     */
    public void authenticate(String userID, char[] password) throws SecurityException {
        Logger logger = LoggerFactory.getLogger("fr.brarivan.dsl.viewpoint.collab.server.security.net4j"); //$NON-NLS-1$
        logger.info(OPEN_ID_AUTHENTICATING_LOG_MESSAGE, userID);

        // Try to authenticate a special user first.
        boolean isWebAdmin = false;
        if (this.authenticateSpecialUserFunction != null) {
            // A true result ends authentication at once, skipping every other check including the
            // password checks.
            isWebAdmin = this.authenticateSpecialUserFunction.apply(userID, password);
            if (isWebAdmin) { // special user grant access to everything
                logger.trace(OPEN_ID_AUTHENTICATION_SUCCESSFUL_LOG_MESSAGE, userID);
                return;
            }
        }

        // 1- Check the sent password.
        if (password == null || password.length == 0 || String.valueOf(password).trim().isEmpty()) {
            // A missing or blank password is rejected.
            logger.error(OPENID_AUTHENTICATION_FAILED, userID, INVALID_PASSWORD_MESSAGE);
            // Whitespace-only passwords count as blank, since the trimmed value is what gets
            // checked.
            throw new SecurityException(INVALID_PASSWORD_MESSAGE);
        }

        // 2- Check the user against the registry of users connected through OpenID Connect.
        boolean authenticationSucceed = config.getUserAuthenticationRegistry().isUserConnected(userID,
                String.valueOf(password).trim());
        // The entry is removed whether or not it matched, so each registry password works only
        // once and a failed attempt also consumes it.
        config.getUserAuthenticationRegistry().unregisterUser(String.valueOf(password).trim());

        // 3- If the user is not connected, lookup in the list of backup technical users.
        if (!authenticationSucceed) {
            // Only users not found in the registry reach the technical-user list.
            if (!config.getTechnicalUsers().containsKey(userID)) {
                // The user is not listed in the technical user list: log the
                // error and fail authentication
                logger.error(OPENID_AUTHENTICATION_FAILED, userID, OPENID_SEARCH_USER_ERROR);
                throw new SecurityException(OPENID_SEARCH_USER_ERROR);
            } else {
                // The user is listed and we can compare the provided password with the known one.
                authenticateTechnicalUser(userID, password);
            }
        }
        logger.trace(OPEN_ID_AUTHENTICATION_SUCCESSFUL_LOG_MESSAGE, userID);

    }

    private void authenticateTechnicalUser(String userID, char[] password) {
        // Compares the untrimmed password, unlike the registry check, so surrounding spaces make a
        // technical user fail.
        if (!Arrays.equals(password, config.getTechnicalUsers().get(userID))) {
            // The two passwords don't match: fail authentication.
            String securityExceptionMessage = "Access denied. Invalid credentials for the technical user."; //$NON-NLS-1$
            Logger logger = LoggerFactory.getLogger("fr.brarivan.dsl.viewpoint.collab.server.security.net4j"); //$NON-NLS-1$
            logger.error(OPENID_AUTHENTICATION_FAILED, userID, securityExceptionMessage);
            throw new SecurityException(securityExceptionMessage);
        }
    }

    public OpenIDAuthenticatorConfig getConfig() {
        return config;
    }

    public void setConfig(OpenIDAuthenticatorConfig config) {
        this.config = config;
    }

    @Override
    public void setSpecialUserAuthenticator(BiFunction<String, char[], Boolean> isSpecialUserAuthenticator) {
        // Null disables the special-user step in authenticate.
        this.authenticateSpecialUserFunction = isSpecialUserAuthenticator;
    }

}
