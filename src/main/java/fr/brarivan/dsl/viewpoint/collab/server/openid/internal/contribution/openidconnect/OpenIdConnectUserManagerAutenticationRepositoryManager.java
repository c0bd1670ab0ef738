/*
 * Configures a repository that keeps its user list in a local file while authenticating through
 * OpenID Connect. The createPropertiesFile override writes three files in order. First comes
 * users.properties, built from the "users" entry of the authentication data. Next comes
 * usermanager-config.properties, which points to that users file and adds the OpenID Connect
 * settings. Last comes an empty technicalUsers.properties. shouldStorePassword returns false, and
 * canHandleAuthenticationType recognises a CollabFileUserManager that wraps an
 * OpenIDAuthenticator.
 */
package fr.brarivan.dsl.viewpoint.collab.server.openid.internal.contribution.openidconnect;

import fr.brarivan.dsl.viewpoint.collab.server.admin.api.CommonUtil;
import fr.brarivan.dsl.viewpoint.collab.server.admin.api.IRepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.server.admin.api.repository.RepositoryData;
import fr.brarivan.dsl.viewpoint.collab.server.admin.internal.OM;
import fr.brarivan.dsl.viewpoint.collab.server.admin.internal.contribution.UserManagerAuthenticationRepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.server.admin.internal.repository.CDORepositoryUtil;
import fr.brarivan.dsl.viewpoint.collab.server.openid.internal.OpenIdConnectUtil;
import fr.brarivan.dsl.viewpoint.collab.server.openid.internal.auth.OpenIDAuthenticator;
import fr.brarivan.dsl.viewpoint.collab.server.usermgmt.api.manager.CollabFileUserManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.emf.cdo.server.IRepository;
import org.eclipse.emf.cdo.server.ISessionManager;
import org.eclipse.emf.cdo.server.spi.security.InternalSecurityManager;
import org.eclipse.net4j.util.security.IAuthenticator;

public class OpenIdConnectUserManagerAutenticationRepositoryManager
		extends UserManagerAuthenticationRepositoryManager implements IRepositoryManager {

	/**
	 * Value returned by getKey to identify this manager type.
	 */
	private static final String KEY = "OPENIDC_FILE";
	private static final String USERS_PROPERTIES_CONFIG_PROPERTIES_FILE = "users.properties";

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected String createPropertiesFile(RepositoryData repositoryData) {
		// 1. Create properties file
		String repositoryName = repositoryData.getRepositoryName();
		Map<String, Object> authenticationData = repositoryData.getAuthenticationData();
		// For example, folder /srv/conf and repository repo1 give
		// /srv/conf/repo1/usermanager-config.properties.
		String authenticationConfigurationFilePath = repositoryData.getConfigurationFolderPath() + File.separator
				+ repositoryName + File.separator + "usermanager-config.properties";

		String userPropertiesFile = repositoryData.getConfigurationFolderPath() + File.separator + repositoryName
				+ File.separator + USERS_PROPERTIES_CONFIG_PROPERTIES_FILE;
		try {
			// The "users" entry is cast to a raw ArrayList, which is why the unchecked and
			// rawtypes warnings are suppressed. A value of another type throws ClassCastException,
			// which this IOException handler does not catch.
			Map<String, String> usersProperties = CDORepositoryUtil
					.convertCredentialsToProperties((ArrayList) authenticationData.get("users"));
			CommonUtil.createProperiesFileFromMap(userPropertiesFile, usersProperties);
		} catch (IOException e) {
			OM.LOG.error(String.format("The users properties file (%1$s) has not been created",
					USERS_PROPERTIES_CONFIG_PROPERTIES_FILE), e);
		}

		Map<String, String> usermanagerProperties = new LinkedHashMap<String, String>();
		// users.file.path holds the path of the users file written just above, which links the two
		// files.
		usermanagerProperties.put("users.file.path", userPropertiesFile);

		// OpenID Connect entries are added after users.file.path and would overwrite that key if
		// the util map contained it. LinkedHashMap keeps insertion order when iterated.
		usermanagerProperties.putAll(OpenIdConnectUtil.addOpenIdConnectPropertiesToMap(authenticationData, false));
		try {
			// Each file write is tried separately, so a failure here does not stop the technical
			// users file from being written.
			CommonUtil.createProperiesFileFromMap(authenticationConfigurationFilePath, usermanagerProperties);
		} catch (IOException e) {
			OM.LOG.error(String.format("The users manager properties file (%1$s) has not been created",
					USERS_PROPERTIES_CONFIG_PROPERTIES_FILE), e);
		}

		// 2. Create the technical users properties file
		String technicalUserPropertiesFile = repositoryData.getConfigurationFolderPath() + File.separator
				+ repositoryName + File.separator + "technicalUsers.properties";
		try {
			// The map is empty, so technicalUsers.properties is created with no entries.
			Map<String, String> technicalUsersProperties = new LinkedHashMap<String, String>();
			CommonUtil.createProperiesFileFromMap(technicalUserPropertiesFile, technicalUsersProperties);
		} catch (IOException e) {
			OM.LOG.error(String.format("The technical users properties file (%1$s) has not been created",
					"technicalUsers.properties"), e);
		}

		// Returns the user manager configuration path, not the users or technical users path.
		return authenticationConfigurationFilePath;
	}

	@Override
	public String getKey() {
		return KEY;
	}

	@Override
	public String validateData(Map<String, Object> data) {
		return OpenIdConnectUtil.validateOpenIdConnectAuthenticationData(data);
	}

	@Override
	protected boolean shouldStorePassword() {
		// Returning false tells the inherited logic that consults this hook not to store user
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

		// Matches only when no security manager is attached and the authenticator is a
		// CollabFileUserManager whose inner authenticator is an OpenIDAuthenticator. Short-circuit
		// && runs the cast only after the instanceof check succeeds.
		if (securityManager == null && authenticator instanceof CollabFileUserManager
				&& ((CollabFileUserManager) authenticator).getAuthenticator() instanceof OpenIDAuthenticator) {
			return true;
		}
		return false;
	}

}
