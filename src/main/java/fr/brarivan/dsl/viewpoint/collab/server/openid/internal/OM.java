/*
 * Sets up the bundle-wide identity, logger and OSGi activator for the OpenID Connect part of the
 * admin server. On start, the activator stores itself in a static field and registers five
 * authentication servlets with the OSGi HTTP whiteboard, but only when the admin server is to be
 * started and the OpenID Connect flag is true. The static accessors read the stored activator, so
 * getBundleContext needs doStart to have run first. The activator also holds a settable claim name
 * that it returns as an Optional.
 */
package fr.brarivan.dsl.viewpoint.collab.server.openid.internal;

import fr.brarivan.dsl.viewpoint.collab.server.admin.api.AdminServerConfigurationHelper;
import fr.brarivan.dsl.viewpoint.collab.server.admin.api.CommonUtil;
import fr.brarivan.dsl.viewpoint.collab.server.openid.internal.http.AuthenticationFailResource;
import fr.brarivan.dsl.viewpoint.collab.server.openid.internal.http.AuthenticationRedirectResource;
import fr.brarivan.dsl.viewpoint.collab.server.openid.internal.http.AuthenticationSigninResource;
import fr.brarivan.dsl.viewpoint.collab.server.openid.internal.http.AuthenticationStyleResource;
import fr.brarivan.dsl.viewpoint.collab.server.openid.internal.http.AuthenticationSuccessResource;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Optional;

import javax.servlet.Servlet;

import org.eclipse.net4j.util.container.IManagedContainer;
import org.eclipse.net4j.util.container.IPluginContainer;
import org.eclipse.net4j.util.om.OMBundle;
import org.eclipse.net4j.util.om.OMPlatform;
import org.eclipse.net4j.util.om.OSGiActivator;
import org.eclipse.net4j.util.om.log.OMLogger;
import org.osgi.framework.BundleContext;

public abstract class OM {

    public static final String BUNDLE_ID = "fr.brarivan.dsl.viewpoint.collab.server.openidconnect"; //$NON-NLS-1$

    /**
     * Configuration key read in doStart; Boolean.FALSE is passed as its default, so a missing
     * value leaves the servlets unregistered.
     */
    public static final String ADMIN_SERVER_JETTY_OPEN_ID_CONNECT_ENABLED = "admin.server.jetty.auth.openidconnect.enabled"; //$NON-NLS-1$

    /**
     * Static initialisation runs in declaration order, so BUNDLE exists before LOG is derived from
     * it on the next line.
     */
    public static final OMBundle BUNDLE = OMPlatform.INSTANCE.bundle(BUNDLE_ID, OM.class);

    public static final OMLogger LOG = BUNDLE.logger();

    /**
     * The Class Activator.
     */
    public static class Activator extends OSGiActivator {

        /**
         * Null until doStart runs; getDefault returns it as is, and getBundleContext dereferences
         * it.
         */
        private static Activator activator;

        /**
         * Stays null until the setter is called; the getter maps null to an empty Optional.
         */
        private String customDefaultRepositoryFilterMatchClaim;

        /**
         * Instantiates a new activator
         *
         * @throws IOException Signals that an I/O exception has occurred.
         */
        public Activator() throws IOException {
            // Binds this activator to the shared BUNDLE, whose bundleContext is later read by
            // getBundleContext.
            super(BUNDLE);
        }

        /*
         * (non-Javadoc)
         *
         * @see org.eclipse.net4j.util.om.OSGiActivator#doStart()
         */
        @Override
        protected void doStart() throws Exception {
            activator = this;
            AdminServerConfigurationHelper adminServerConfigurationHelper = AdminServerConfigurationHelper.getInstance();
            // Both conditions must hold: the admin server has to be started and the flag must read
            // true, otherwise nothing is registered or logged.
            if (adminServerConfigurationHelper.haveToStartAdminServer()
                    && CommonUtil.getBoolean(AdminServerConfigurationHelper.getInstance()
                            .get(ADMIN_SERVER_JETTY_OPEN_ID_CONNECT_ENABLED), Boolean.FALSE)) {
                registerAuthenticationServlets(getBundleContext());
                OM.LOG.info("REST Admin - Authentication with Open Id Connect started."); //$NON-NLS-1$
            }
        }

        /**
         * Return the {@link Activator} object.
         *
         * @return the activator
         */
        public static Activator getDefault() {
            return activator;
        }

        /**
         * Return the {@link IManagedContainer} object.
         *
         * @return {@link IManagedContainer}
         */
        public static IManagedContainer getContainer() {
            // Returns the shared plugin container singleton, not a per-activator instance.
            return IPluginContainer.INSTANCE;
        }

        /**
         * Get the {@link BundleContext}
         *
         * @return the bundle context of the activator
         */
        public static BundleContext getBundleContext() {
            // Throws NullPointerException if called before doStart has set the static activator.
            return activator.bundleContext;
        }

        /**
         * If case of OpenID connect, Registers the resources that handle the authentication
         *
         * @param context
         */
        public static void registerAuthenticationServlets(BundleContext context) {
            Dictionary<String, Object> authProperties = new Hashtable<>();
            authProperties.put("osgi.http.whiteboard.servlet.pattern", "/auth/signin/*"); //$NON-NLS-1$ //$NON-NLS-2$

            context.registerService(Servlet.class, new AuthenticationSigninResource(), authProperties);

            authProperties = new Hashtable<>();
            authProperties.put("osgi.http.whiteboard.servlet.pattern", "/auth/success"); //$NON-NLS-1$ //$NON-NLS-2$
            context.registerService(Servlet.class, new AuthenticationSuccessResource(), authProperties);
            authProperties = new Hashtable<>();
            authProperties.put("osgi.http.whiteboard.servlet.pattern", "/auth/fail"); //$NON-NLS-1$ //$NON-NLS-2$
            context.registerService(Servlet.class, new AuthenticationFailResource(), authProperties);
            authProperties = new Hashtable<>();
            authProperties.put("osgi.http.whiteboard.servlet.pattern", "/auth/redirect"); //$NON-NLS-1$ //$NON-NLS-2$
            context.registerService(Servlet.class, new AuthenticationRedirectResource(), authProperties);
            authProperties = new Hashtable<>();
            authProperties.put("osgi.http.whiteboard.servlet.pattern", "/auth/style.css"); //$NON-NLS-1$ //$NON-NLS-2$
            context.registerService(Servlet.class, new AuthenticationStyleResource(), authProperties);
        }

        /**
         * Set a custom default repository filter match claim.
         *
         * @param claimName
         *            the claim name
         */
        public void setCustomDefaultRepositoryFilterMatchClaim(String claimName) {
            // Passing null clears the claim, after which the getter returns Optional.empty().
            customDefaultRepositoryFilterMatchClaim = claimName;
        }

        /**
         * @return the custom default repository filter match claim, if set
         */
        public Optional<String> getCustomDefaultRepositoryFilterMatchClaim() {
            return Optional.ofNullable(customDefaultRepositoryFilterMatchClaim);
        }

    }
}
