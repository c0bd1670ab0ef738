package fr.brarivan.dsl.viewpoint.collab.server.admin.internal.contribution;

import java.util.Map;

/**
 * A repository manager whose repositories have the user-profile security manager, configured by a
 * properties file.
 */
public abstract class UserProfileRepositoryManager extends UserManagerAuthenticationRepositoryManager {

    public static final String SECURITY_MANAGER_TYPE = "collabuserprofile"; //$NON-NLS-1$

    public UserProfileRepositoryManager() {
        // Repositories get a securityManager element of type collabuserprofile instead of an
        // authenticator.
        super("securityManager", SECURITY_MANAGER_TYPE); //$NON-NLS-1$
    }

    @Override
    public String validateData(Map<String, Object> data) {
        // Subclasses only supply the authentication data check.
        return validateAuthenticationData(data);
    }

    /**
     * @return {@link #NO_ISSUE_DIAGNOSTIC} or the issues of the authentication data
     */
    protected abstract String validateAuthenticationData(Map<String, Object> data);
}
