package fr.brarivan.dsl.viewpoint.collab.server;

import fr.brarivan.dsl.viewpoint.collab.server.admin.api.AdminServerConfigurationHelper;
import fr.brarivan.dsl.viewpoint.collab.server.openid.internal.OM;
import fr.brarivan.dsl.viewpoint.collab.server.openid.internal.auth.OpenIDAuthenticatorFactory;
import fr.brarivan.dsl.viewpoint.collab.server.openid.internal.security.openidconnect.OpenIdConnectSpecialUserAwareAuthenticatorFactory;
import fr.brarivan.dsl.viewpoint.collab.server.openid.internal.signal.OpenConnectServerProtocol;
import fr.brarivan.dsl.viewpoint.collab.server.usermgmt.api.manager.CollabFileUserManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.eclipse.emf.cdo.internal.server.mem.MEMStoreFactory;
import org.eclipse.emf.cdo.server.net4j.CDONet4jServerUtil;
import org.eclipse.emf.cdo.spi.server.RepositoryConfigurator;
import org.eclipse.emf.cdo.spi.server.RepositoryFactory;
import org.eclipse.net4j.Net4jUtil;
import org.eclipse.net4j.TransportConfigurator;
import org.eclipse.net4j.tcp.TCPUtil;
import org.eclipse.net4j.util.container.IManagedContainer;
import org.eclipse.net4j.util.container.IPluginContainer;
import org.eclipse.net4j.util.om.OMPlatform;
import org.eclipse.net4j.util.om.log.PrintLogHandler;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * Starts the model repository server with this plug-in: the repositories and the TCP acceptor of
 * &lt;configuration folder&gt;/cdo-server.xml, and an OSGi framework with the HTTP Whiteboard in
 * which this plug-in's bundle starts.
 */
public final class CollabServerLauncher {

    private CollabServerLauncher() {
        // Started by main.
    }

    /**
     * @param args
     *            the configuration folder
     */
    public static void main(String[] args) throws Exception {
        // args[0] is required. waitForStop(0) blocks with no timeout until the framework stops.
        start(new File(args[0])).waitForStop(0);
    }

    /**
     * @param configurationFolder
     *            the folder of cdo-server.xml
     * @return the started OSGi framework
     */
    public static Framework start(File configurationFolder) throws Exception {
        OMPlatform.INSTANCE.addLogHandler(PrintLogHandler.CONSOLE);
        IManagedContainer container = IPluginContainer.INSTANCE;
        // The containers are prepared before the configurators below, which look up factories by
        // the types written in cdo-server.xml.
        Net4jUtil.prepareContainer(container);
        TCPUtil.prepareContainer(container);
        CDONet4jServerUtil.prepareContainer(container);
        // What plugin.xml does in an Eclipse server.
        container.registerFactory(new OpenIDAuthenticatorFactory());
        // These registrations must come before configure, or the element types in cdo-server.xml
        // find no factory.
        container.registerFactory(new OpenIdConnectSpecialUserAwareAuthenticatorFactory());
        container.registerFactory(new OpenConnectServerProtocol.Factory());
        container.registerFactory(new CollabFileUserManager.Factory());

        File serverConfiguration = new File(configurationFolder, "cdo-server.xml");
        RepositoryConfigurator repositoryConfigurator = new RepositoryConfigurator(container);
        repositoryConfigurator.getRepositoryFactories().put(RepositoryFactory.TYPE, new RepositoryFactory());
        // The "mem" store type that RepositoryCreationExample writes maps here, so repository
        // contents live in memory only.
        repositoryConfigurator.getStoreFactories().put("mem", new MEMStoreFactory()); //$NON-NLS-1$
        // Both configurators read the same file: first the repositories, then the acceptors.
        repositoryConfigurator.configure(serverConfiguration);
        new TransportConfigurator(container).configure(serverConfiguration);

        Map<String, String> properties = new HashMap<>();
        // This plug-in and the servlet API come from the class path, shared with the server.
        properties.put(Constants.FRAMEWORK_BOOTDELEGATION, "javax.servlet,javax.servlet.*,fr.brarivan.*"); //$NON-NLS-1$
        // With the application loader as parent, the boot-delegated packages above resolve from
        // this class path.
        properties.put(Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_APP);
        // A new storage folder on each start, so no installed bundle carries over between runs.
        properties.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("osgi").toString()); //$NON-NLS-1$
        // The HTTP Whiteboard listens on admin.server.jetty.port, 8080 when unset.
        properties.put("org.osgi.service.http.port", //$NON-NLS-1$
                String.valueOf(AdminServerConfigurationHelper.getInstance().getHttpPort()));
        Framework framework = new FrameworkFactory().newFramework(properties);
        // The framework is started first, since bundles are installed through its context.
        framework.start();

        // The jar (or the classes folder) of this plug-in, with the bundles copied beside it.
        File plugin = new File(OM.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        BundleContext context = framework.getBundleContext();
        List<Bundle> bundles = new ArrayList<>();
        // The bundles folder must exist beside the plug-in, or listFiles gives null; every file in
        // it is installed as a bundle.
        for (File bundle : new File(plugin.getParentFile(), "bundles").listFiles()) { //$NON-NLS-1$
            bundles.add(context.installBundle(bundle.toURI().toString()));
        }
        // The reference: prefix installs in place, so a classes folder works as well as a jar.
        bundles.add(context.installBundle("reference:" + plugin.toURI())); //$NON-NLS-1$
        // All bundles are installed before any starts, so their dependencies resolve whatever the
        // install order.
        for (Bundle bundle : bundles) {
            bundle.start();
        }
        return framework;
    }
}
