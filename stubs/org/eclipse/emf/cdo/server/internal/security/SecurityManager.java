/*
 * Stand-in for CDO's security bundle (org.eclipse.emf.cdo.server.security), which is not served
 * with the repackaged CDO 4.7 jars. It holds only what this plug-in calls.
 */
package org.eclipse.emf.cdo.server.internal.security;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.emf.cdo.server.IRepository;
import org.eclipse.emf.cdo.server.spi.security.InternalSecurityManager;

/**
 * A security manager, known by the repository that it secures.
 */
public abstract class SecurityManager implements InternalSecurityManager {

    private static final Map<IRepository, InternalSecurityManager> MANAGERS = Collections
            .synchronizedMap(new WeakHashMap<>());

    protected SecurityManager(IRepository repository) {
        MANAGERS.put(repository, this);
    }

    /**
     * @return the security manager of the repository, null when it has none
     */
    public static InternalSecurityManager get(IRepository repository) {
        return MANAGERS.get(repository);
    }
}
