/*
 * Stand-in for CDO's security bundle (org.eclipse.emf.cdo.server.security), which is not served
 * with the repackaged CDO 4.7 jars. It holds only what this plug-in calls.
 */
package org.eclipse.emf.cdo.server.spi.security;

/**
 * The security manager of a repository.
 */
public interface InternalSecurityManager {
}
