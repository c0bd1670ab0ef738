package fr.brarivan.dsl.viewpoint.collab.server.admin.api;

/**
 * Base class of the repository managers.
 */
public abstract class AbstractRepositoryManager implements IRepositoryManager {
}
