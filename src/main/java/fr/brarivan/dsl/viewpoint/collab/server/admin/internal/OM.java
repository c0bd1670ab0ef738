/*
 * Holds the admin server's bundle identity, registers that bundle with the Net4j platform, and
 * shares the bundle's logger.
 */
package fr.brarivan.dsl.viewpoint.collab.server.admin.internal;

import org.eclipse.net4j.util.om.OMBundle;
import org.eclipse.net4j.util.om.OMPlatform;
import org.eclipse.net4j.util.om.log.OMLogger;

/**
 * Bundle-wide constants of the admin server.
 */
public abstract class OM {

    public static final String BUNDLE_ID = "fr.brarivan.dsl.viewpoint.collab.server.admin"; //$NON-NLS-1$

    public static final OMBundle BUNDLE = OMPlatform.INSTANCE.bundle(BUNDLE_ID, OM.class);

    /**
     * Declared after BUNDLE because static fields initialize in textual order, and BUNDLE must
     * already exist to supply the logger.
     */
    public static final OMLogger LOG = BUNDLE.logger();
}
