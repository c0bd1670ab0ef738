/*
 * Configures a repository that combines a user profile security manager with OpenID Connect
 * authentication. The createPropertiesFile override writes three files in order. First comes
 * administrator.properties, built from the "administrators" entry of the authentication data. Next
 * comes userprofile-config.properties, which holds the realm path, the administrators file path
 * and the OpenID Connect settings. Last comes an empty technicalUsers.properties. Authentication
 * data checks go to OpenIdConnectUtil, passwords are not stored, and canHandleAuthenticationType
 * checks both the security manager and the authenticator chain.
 */
package fr.brarivan.dsl.viewpoint.collab.server.openid.internal.contribution.openidconnect;

import fr.brarivan.dsl.viewpoint.collab.server.admin.api.CommonUtil;
import fr.brarivan.dsl.viewpoint.collab.server.admin.api.IRepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.server.admin.api.repository.RepositoryData;
import fr.brarivan.dsl.viewpoint.collab.server.admin.internal.OM;
import fr.brarivan.dsl.viewpoint.collab.server.admin.internal.contribution.UserProfileRepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.server.admin.internal.repository.CDORepositoryUtil;
import fr.brarivan.dsl.viewpoint.collab.server.openid.internal.OpenIdConnectUtil;
import fr.brarivan.dsl.viewpoint.collab.server.openid.internal.auth.OpenIDAuthenticator;
import fr.brarivan.dsl.viewpoint.collab.server.usermgmt.api.auth.IAuthenticatorDelegate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.emf.cdo.server.IRepository;
import org.eclipse.emf.cdo.server.ISessionManager;
import org.eclipse.emf.cdo.server.spi.security.InternalSecurityManager;
import org.eclipse.net4j.util.security.IAuthenticator;

public class OpenIdConnectUserProfileRepositoryManager extends UserProfileRepositoryManager
		implements IRepositoryManager {

	/**
	 * Value returned by getKey to identify this manager type.
	 */
	private static final String KEY = "OPENIDC_USERPROFILE";

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected String createPropertiesFile(RepositoryData repositoryData) {
		// 1. Create properties file
		String repositoryName = repositoryData.getRepositoryName();
		Map<String, Object> authenticationData = repositoryData.getAuthenticationData();
		// For example, folder /srv/conf and repository repo1 give
		// /srv/conf/repo1/userprofile-config.properties.
		String authenticationConfigurationFilePath = repositoryData.getConfigurationFolderPath() + File.separator
				+ repositoryName + File.separator + "userprofile-config.properties";
		String administratorsPropertiesFile = repositoryData.getConfigurationFolderPath() + File.separator
				+ repositoryName + File.separator + "administrator.properties";

		try {
			// The "administrators" entry is cast to a raw ArrayList, hence the suppressed
			// warnings. A value of another type throws ClassCastException, which the IOException
			// handler does not catch.
			Map<String, String> adminProperties = CDORepositoryUtil
					.convertCredentialsToProperties((ArrayList) authenticationData.get("administrators"));
			CommonUtil.createProperiesFileFromMap(administratorsPropertiesFile, adminProperties);
		} catch (IOException e) {
			// Unlike the other messages in this method, this one logs the full path of the file.
			OM.LOG.error(String.format("The administrator properties file (%1$s) has not been created",
					administratorsPropertiesFile), e);
		}

		// The variable is declared as HashMap, but the LinkedHashMap instance keeps insertion
		// order when iterated.
		HashMap<String, String> userProfileProperties = new LinkedHashMap<String, String>();
		// The realm path is the fixed value users.userprofile, whatever the authentication data
		// holds.
		userProfileProperties.put("realm.users.path", "users.userprofile");
		userProfileProperties.put("administrators.file.path", administratorsPropertiesFile);

		// OpenID Connect entries are added last, with the flag false as in the user manager
		// variant. Matching keys from the util map would overwrite the two entries above.
		userProfileProperties.putAll(OpenIdConnectUtil.addOpenIdConnectPropertiesToMap(authenticationData, false));
		try {
			CommonUtil.createProperiesFileFromMap(authenticationConfigurationFilePath, userProfileProperties);
		} catch (IOException e) {
			OM.LOG.error(String.format("The user profile configuration properties file (%1$s) has not been created",
					authenticationConfigurationFilePath), e);
		}

		// 2. Create the technical users properties file
		String technicalUserPropertiesFile = repositoryData.getConfigurationFolderPath() + File.separator
				+ repositoryName + File.separator + "technicalUsers.properties";
		try {
			Map<String, String> technicalUsersProperties = new LinkedHashMap<String, String>();
			// The map is empty, so technicalUsers.properties is written with no entries.
			CommonUtil.createProperiesFileFromMap(technicalUserPropertiesFile, technicalUsersProperties);
		} catch (IOException e) {
			OM.LOG.error(String.format("The technical users properties file (%1$s) has not been created",
					"technicalUsers.properties"), e);
		}

		// Returns the user profile configuration path, not the administrators or technical users
		// path.
		return authenticationConfigurationFilePath;
	}

	@Override
	public String getKey() {
		return KEY;
	}

	@Override
	protected String validateAuthenticationData(Map<String, Object> data) {
		// Only the authentication part of validation is overridden here, using the same OpenID
		// Connect check as the other managers.
		return OpenIdConnectUtil.validateOpenIdConnectAuthenticationData(data);
	}

	@Override
	protected boolean shouldStorePassword() {
		// Returning false tells the inherited logic that consults this hook not to store
		// passwords.
		return false;
	}

	@Override
	public boolean canHandleAuthenticationType(IRepository repository) {
		IAuthenticator authenticator = null;
		ISessionManager sessionManager = repository.getSessionManager();
		if (sessionManager != null) {
			authenticator = sessionManager.getAuthenticator();
		}
		InternalSecurityManager securityManager = org.eclipse.emf.cdo.server.internal.security.SecurityManager
				.get(repository);

		// The security manager is matched by a substring of its simple class name, so any class
		// whose simple name contains CollabUserProfileManager qualifies. The authenticator must be
		// an IAuthenticatorDelegate wrapping an OpenIDAuthenticator, and the instanceof check runs
		// before the cast.
		if (securityManager != null
				&& securityManager.getClass().getSimpleName().contains("CollabUserProfileManager")
				&& authenticator instanceof IAuthenticatorDelegate
				&& ((IAuthenticatorDelegate) authenticator)
						.getAuthenticator() instanceof OpenIDAuthenticator) {
			return true;
		}
		return false;
	}

}
