package fr.brarivan.dsl.viewpoint.collab.server.admin.api;

import fr.brarivan.dsl.viewpoint.collab.server.admin.api.repository.RepositoryData;
import fr.brarivan.dsl.viewpoint.collab.server.admin.api.user.NewUser;

import java.util.Map;

import org.eclipse.emf.cdo.server.IRepository;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A repository manager, that the admin server uses to create the repositories of one
 * authentication kind (its key).
 */
public interface IRepositoryManager {

    /**
     * The diagnostic of data without issue.
     */
    String NO_ISSUE_DIAGNOSTIC = "NO_ISSUE_DIAGNOSTIC"; //$NON-NLS-1$

    /**
     * Writes the files of the repository and adds its elements to its repository element of the
     * server configuration.
     */
    void manage(Document document, Element parentElement, RepositoryData repositoryData);

    /**
     * Compared with equals against the key the caller asks for, so keys must differ between
     * managers. It also tells which manager handles a repository.
     */
    String getKey();

    /**
     * @return {@link #NO_ISSUE_DIAGNOSTIC} or the issues of the authentication data
     */
    String validateData(Map<String, Object> data);

    /**
     * @return {@link #NO_ISSUE_DIAGNOSTIC} or the reason why the user cannot be created
     */
    String validateNewUser(NewUser user, String repositoryName);

    /**
     * @return whether the running repository uses the authentication kind of this manager
     */
    boolean canHandleAuthenticationType(IRepository repository);
}
