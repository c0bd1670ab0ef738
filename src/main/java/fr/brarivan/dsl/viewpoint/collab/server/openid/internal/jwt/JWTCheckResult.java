/*
 * Carries the outcome of a token check out of JWTHelper.check. The success constructor sets status
 * 200 and keeps the empty message, so a false grant there means the tokens passed but the
 * repository filter refused. The error constructor always denies and stores the given message and
 * status. Both constructors overwrite the 500 and name defaults.
 */
package fr.brarivan.dsl.viewpoint.collab.server.openid.internal.jwt;

import javax.servlet.http.HttpServletResponse;

/**
 * Holding the result of the validation and verification of IdToken and AccessToken.
 *
 */
public class JWTCheckResult {
	private boolean accessGranted;

	private String userInfoClaim = "name";
	private String errorMessage = "";
	private int status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;

	public JWTCheckResult(String userInfoClaim, boolean accessGranted) {
		this.accessGranted = accessGranted;
		this.userInfoClaim = userInfoClaim;
		status = HttpServletResponse.SC_OK;
	}

	public JWTCheckResult(String userInfoClaim, String errorMessage, int errorStatus) {
		this.accessGranted = false;
		this.userInfoClaim = userInfoClaim;
		this.errorMessage = errorMessage;
		this.status = errorStatus;
	}

	public boolean isAccessGranted() {
		return accessGranted;
	}

	public String getUserInfoClaim() {
		return userInfoClaim;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public int getStatus() {
		return status;
	}

}
