package fr.brarivan.dsl.viewpoint.collab.server.admin.internal.contribution;

import fr.brarivan.dsl.viewpoint.collab.server.admin.api.AbstractRepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.server.admin.api.AdminServletValidator;
import fr.brarivan.dsl.viewpoint.collab.server.admin.api.repository.RepositoryData;
import fr.brarivan.dsl.viewpoint.collab.server.admin.api.user.NewUser;
import fr.brarivan.dsl.viewpoint.collab.server.admin.internal.util.StringUtil;
import fr.brarivan.dsl.viewpoint.collab.server.usermgmt.api.manager.CollabFileUserManager;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A repository manager whose repositories have a user manager configured by a properties file.
 */
public abstract class UserManagerAuthenticationRepositoryManager extends AbstractRepositoryManager {

    private final String elementName;

    private final String elementType;

    /**
     * The repositories get the authenticator of {@link CollabFileUserManager}.
     */
    public UserManagerAuthenticationRepositoryManager() {
        // By default the element is "authenticator", typed with CollabFileUserManager's factory.
        this("authenticator", CollabFileUserManager.Factory.TYPE); //$NON-NLS-1$
    }

    /**
     * @param elementName
     *            the name of the element added to the repository element
     * @param elementType
     *            its type attribute
     */
    protected UserManagerAuthenticationRepositoryManager(String elementName, String elementType) {
        // UserProfileRepositoryManager passes "securityManager" here instead.
        this.elementName = elementName;
        this.elementType = elementType;
    }

    /**
     * Writes the files, then adds the element that points at the configuration file.
     */
    @Override
    public void manage(Document document, Element parentElement, RepositoryData repositoryData) {
        // Files are written first; if that throws, no element is added. The returned path is
        // stored in the description attribute.
        String configurationFilePath = createPropertiesFile(repositoryData);
        Element element = document.createElement(elementName);
        element.setAttribute("type", elementType); //$NON-NLS-1$
        element.setAttribute("description", configurationFilePath); //$NON-NLS-1$
        parentElement.appendChild(element);
    }

    /**
     * Writes the files of the repository.
     *
     * @return the path of the configuration file
     */
    protected abstract String createPropertiesFile(RepositoryData repositoryData);

    /**
     * @return whether the users' passwords are kept by the server, and so required
     */
    protected boolean shouldStorePassword() {
        // Subclasses return false when passwords are not kept; an empty password is then accepted.
        return true;
    }

    @Override
    public String validateNewUser(NewUser user, String repositoryName) {
        // Every issue is collected, one per line. A user with both fields empty gives "The user
        // name is empty.\nThe user password is empty."
        StringBuilder issues = new StringBuilder();
        if (StringUtil.isEmpty(user.getName())) {
            AdminServletValidator.completeDiagnostic(issues, "The user name is empty."); //$NON-NLS-1$
        }
        if (shouldStorePassword() && StringUtil.isEmpty(user.getPassword())) {
            AdminServletValidator.completeDiagnostic(issues, "The user password is empty."); //$NON-NLS-1$
        }
        return issues.length() > 0 ? issues.toString() : NO_ISSUE_DIAGNOSTIC;
    }
}
