package fr.brarivan.dsl.viewpoint.collab.server.admin.api.repository;

import java.util.Map;

/**
 * The data of a repository to create.
 */
public class RepositoryData {

    private final String repositoryName;

    private final Map<String, Object> authenticationData;

    private final String configurationFolderPath;

    /**
     * @param repositoryName
     *            the repository name
     * @param authenticationData
     *            the authentication data, as read from JSON
     * @param configurationFolderPath
     *            the server configuration folder, where the repository folder is written
     */
    public RepositoryData(String repositoryName, Map<String, Object> authenticationData, String configurationFolderPath) {
        // The map is kept as given, not copied, so changes by the caller show through.
        this.repositoryName = repositoryName;
        this.authenticationData = authenticationData;
        // The path is absolute when RepositoryCreationExample builds this object.
        this.configurationFolderPath = configurationFolderPath;
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    public Map<String, Object> getAuthenticationData() {
        return authenticationData;
    }

    public String getConfigurationFolderPath() {
        return configurationFolderPath;
    }
}
