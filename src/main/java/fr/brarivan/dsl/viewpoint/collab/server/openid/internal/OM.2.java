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

/**
 * Object Management.
 *
 */
public abstract class OM {

   public static final String BUNDLE_ID = "fr.brarivan.dsl.viewpoint.collab.server.openidconnect"; //$NON-NLS-1$

   public static final String ADMIN_SERVER_JETTY_OPEN_ID_CONNECT_ENABLED = "admin.server.jetty.auth.openidconnect.enabled";

   public static final OMBundle BUNDLE = OMPlatform.INSTANCE.bundle(BUNDLE_ID, OM.class);

   public static final OMLogger LOG = BUNDLE.logger();

   /**
    * Activator.
    */
   public static class Activator extends OSGiActivator {

      /**
       * Set in doStart; stays null until the bundle has started, so getDefault and
       * getBundleContext must not be used before then.
       */
      private static Activator activator;

      /**
       * Null until setCustomDefaultRepositoryFilterMatchClaim is called; the getter wraps it in an
       * Optional so callers can tell "unset" apart from a value.
       */
      private String customDefaultRepositoryFilterMatchClaim;

      public Activator() throws IOException {
         super(BUNDLE);
      }

      @Override
      protected void doStart() throws Exception {
         // Assigned before servlet registration so that the getBundleContext call below already
         // sees this instance.
         activator = this;
         // Register Servlets
         AdminServerConfigurationHelper adminServerConfigurationHelper = AdminServerConfigurationHelper
            .getInstance();
         // Servlets are registered only when the admin server is started and the OpenID Connect
         // flag is true; otherwise the bundle starts without any /auth endpoints.
         if (adminServerConfigurationHelper.haveToStartAdminServer()) {
            // A missing or unreadable flag falls back to FALSE, so OpenID Connect must be enabled
            // explicitly.
            Boolean openIdConnectEnabled = CommonUtil.getBoolean(AdminServerConfigurationHelper.getInstance()
               .get(ADMIN_SERVER_JETTY_OPEN_ID_CONNECT_ENABLED), Boolean.FALSE);
            if (openIdConnectEnabled) {
               registerAuthenticationServlets(getBundleContext());
               LOG.info("REST Admin - Authentication with OpenID Connect Implicit Flow started.");
            }
         }
      }

      public static Activator getDefault() {
         return activator;
      }

      public static IManagedContainer getContainer() {
         return IPluginContainer.INSTANCE;
      }

      /**
       * @return the bundleContext
       */
      public static BundleContext getBundleContext() {
         // Throws NullPointerException if called before doStart has run.
         return activator.bundleContext;
      }

      /**
       * Register the authentication servlets for OpenID connect.
       * 
       * @param context
       *        the bundle context used to register the servlets
       */
      public static void registerAuthenticationServlets(BundleContext context) {
         // Each servlet gets its own Hashtable because the properties passed to registerService
         // belong to that registration; reusing one table would mix up the patterns.
         Dictionary<String, Object> authProperties = new Hashtable<>();
         // The trailing wildcard lets signin match sub-paths, while the other endpoints match
         // their exact path only.
         authProperties.put("osgi.http.whiteboard.servlet.pattern", "/auth/signin/*");
         context.registerService(Servlet.class, new AuthenticationSigninResource(), authProperties);

         authProperties = new Hashtable<>();
         authProperties.put("osgi.http.whiteboard.servlet.pattern", "/auth/success");
         context.registerService(Servlet.class, new AuthenticationSuccessResource(), authProperties);

         authProperties = new Hashtable<>();
         authProperties.put("osgi.http.whiteboard.servlet.pattern", "/auth/fail");
         context.registerService(Servlet.class, new AuthenticationFailResource(), authProperties);

         authProperties = new Hashtable<>();
         authProperties.put("osgi.http.whiteboard.servlet.pattern", "/auth/redirect");
         context.registerService(Servlet.class, new AuthenticationRedirectResource(), authProperties);

         authProperties = new Hashtable<>();
         authProperties.put("osgi.http.whiteboard.servlet.pattern", "/auth/style.css");
         context.registerService(Servlet.class, new AuthenticationStyleResource(), authProperties);
      }

      /**
       * Set a custom default repository filter match claim.
       * 
       * @param claimName
       *        the claim name
       */
      public void setCustomDefaultRepositoryFilterMatchClaim(String claimName) {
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
