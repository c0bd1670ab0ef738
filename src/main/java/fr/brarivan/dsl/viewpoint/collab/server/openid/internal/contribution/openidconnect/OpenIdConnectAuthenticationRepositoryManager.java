/*
 * Sets up a repository that uses OpenID Connect only for authentication and does not manage users.
 * manage first writes openidc.properties and an empty technicalUsers.properties under the
 * repository's own configuration folder. It then appends an authenticator element of type
 * openidconnect whose description attribute holds the path of the first file. validateData hands
 * its checks to OpenIdConnectUtil, and validateNewUser returns a refusal message for every user.
 * canHandleAuthenticationType recognises an existing repository set up this way.
 */
package fr.brarivan.dsl.viewpoint.collab.server.openid.internal.contribution.openidconnect;

import fr.brarivan.dsl.viewpoint.collab.server.admin.api.AbstractRepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.server.admin.api.CommonUtil;
import fr.brarivan.dsl.viewpoint.collab.server.admin.api.IRepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.server.admin.api.repository.RepositoryData;
import fr.brarivan.dsl.viewpoint.collab.server.admin.api.user.NewUser;
import fr.brarivan.dsl.viewpoint.collab.server.admin.internal.OM;
import fr.brarivan.dsl.viewpoint.collab.server.openid.internal.OpenIdConnectUtil;
import fr.brarivan.dsl.viewpoint.collab.server.openid.internal.auth.OpenIDAuthenticator;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.emf.cdo.server.IRepository;
import org.eclipse.emf.cdo.server.ISessionManager;
import org.eclipse.emf.cdo.server.spi.security.InternalSecurityManager;
import org.eclipse.net4j.util.security.IAuthenticator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An OpenID Connect repository manager of type authentication.
 */
public class OpenIdConnectAuthenticationRepositoryManager extends AbstractRepositoryManager implements IRepositoryManager {

	/**
	 * Format pattern whose %1$s placeholder receives the repository name when validateNewUser
	 * builds its message.
	 */
	public static final String USERS_CANNOT_BE_CREATED = "User creation is not supported, repository %1$s does not manage users but only authentication with OpenID Connect. Contact your OpenID Connect administrator if you need to add a new user.";

	/**
	 * Value returned by getKey to identify this manager type.
	 */
	private static final String KEY = "OPENIDC";
	private static final String DESCRIPTION_XML_TAG_ATTRIBUTE = "description";
	private static final String TYPE_XML_TAG_ATTRIBUTE = "type";
	private static final String AUTHENTICATOR_XML_TAG = "authenticator";
	private static final String OPENIDC_CONFIG_PROPERTIES_FILE = "openidc.properties";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void manage(Document document, Element parentElement, RepositoryData repositoryData) {
		// 1. Create properties file
		String propertiesFilePath = createPropertiesFile(repositoryData);

		// 2. Create authenticator element
		Element element = document.createElement(AUTHENTICATOR_XML_TAG);

		// Set the element attributes
		element.setAttribute(TYPE_XML_TAG_ATTRIBUTE, "openidconnect");
		// The description attribute holds the path returned by createPropertiesFile, not free
		// text. It is set even when writing that file failed, because createPropertiesFile only
		// logs IOExceptions.
		element.setAttribute(DESCRIPTION_XML_TAG_ATTRIBUTE, propertiesFilePath);

		// Append the element to the parent element
		parentElement.appendChild(element);
	}

	/**
	 * Creates the properties file corresponding to the current data
	 * 
	 * @param repositoryData
	 * @return the path to the authentication configuration file
	 */
	private String createPropertiesFile(RepositoryData repositoryData) {
		// 1. Create properties file
		String repositoryName = repositoryData.getRepositoryName();
		Map<String, Object> authenticationData = repositoryData.getAuthenticationData();
		// The path is <configuration folder>/<repository name>/openidc.properties. For example,
		// folder /srv/conf and repository repo1 give /srv/conf/repo1/openidc.properties.
		String authenticationConfigurationFilePath = repositoryData.getConfigurationFolderPath() + File.separator
				+ repositoryName + File.separator + OPENIDC_CONFIG_PROPERTIES_FILE;
		// This manager passes true as the flag, while the user manager and user profile variants
		// pass false for the same call.
		Map<String, String> openIdConnectPropertiesToMap = OpenIdConnectUtil
				.addOpenIdConnectPropertiesToMap(authenticationData, true);
		// A write failure is logged and swallowed, so the method still returns the path and manage
		// still emits the element.
		try {
			CommonUtil.createProperiesFileFromMap(authenticationConfigurationFilePath, openIdConnectPropertiesToMap);
		} catch (IOException e) {
			OM.LOG.error(String.format("The OpenID Connect configuration properties file (%1$s) has not been created.",
					authenticationConfigurationFilePath), e);
		}

		// 2. Create the technical users properties file
		String technicalUserPropertiesFile = repositoryData.getConfigurationFolderPath() + File.separator
				+ repositoryName + File.separator + "technicalUsers.properties";
		try {
			// The map is empty, so technicalUsers.properties is written with no entries.
			Map<String, String> technicalUsersProperties = new LinkedHashMap<String, String>();
			CommonUtil.createProperiesFileFromMap(technicalUserPropertiesFile, technicalUsersProperties);
		} catch (IOException e) {
			// The message names only the file name, not its full path.
			OM.LOG.error(String.format("The technical users properties file (%1$s) has not been created",
					"technicalUsers.properties"), e);
		}

		// Returns the OpenID Connect file path, never the technical users path.
		return authenticationConfigurationFilePath;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getKey() {
		return KEY;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String validateData(Map<String, Object> data) {
		return OpenIdConnectUtil.validateOpenIdConnectAuthenticationData(data);
	}

	@Override
	public String validateNewUser(NewUser user, String repositoryName) {
		// Ignores the user's data and always returns the formatted message. For repository repo1
		// it reads "...repository repo1 does not manage users...".
		return String.format(USERS_CANNOT_BE_CREATED, repositoryName);
	}

	@Override
	public boolean canHandleAuthenticationType(IRepository repository) {
		// Stays null when the repository has no session manager. instanceof is false for null, so
		// the method then returns false.
		IAuthenticator authenticator = null;
		ISessionManager sessionManager = repository.getSessionManager();
		if (sessionManager != null) {
			authenticator = sessionManager.getAuthenticator();
		}
		// Looks up the repository's security manager through CDO's internal SecurityManager; null
		// means none is attached.
		InternalSecurityManager securityManager = org.eclipse.emf.cdo.server.internal.security.SecurityManager
				.get(repository);

		// Matches only when no security manager is attached and the session authenticator is
		// itself an OpenIDAuthenticator, not one wrapped inside a user manager.
		if (securityManager == null && authenticator instanceof OpenIDAuthenticator) {
			return true;
		}
		return false;
	}


}
