/*
 * Creates four repositories through RepositoryCreationExample before any test runs: one per
 * manager key and one with invalid data. It then starts an identity provider on port 19000 and the
 * server on the same folder, so the tests can check both the files that were written and the
 * repositories that run from them. The temp folder, provider and framework are static and shared,
 * so every test reads the state built once in createAndStart. Repositories are looked up by name
 * through PluginRepositoryProvider on the running server.
 */
package fr.brarivan.dsl.viewpoint.collab.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import fr.brarivan.dsl.viewpoint.collab.server.admin.api.IRepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.server.admin.api.user.NewUser;
import fr.brarivan.dsl.viewpoint.collab.server.openid.internal.OpenIdConnectUtil;
import fr.brarivan.dsl.viewpoint.collab.server.openid.internal.contribution.openidconnect.OpenIdConnectAuthenticationRepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.server.openid.internal.contribution.openidconnect.OpenIdConnectUserManagerAutenticationRepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.server.openid.internal.contribution.openidconnect.OpenIdConnectUserProfileRepositoryManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.emf.cdo.server.IRepository;
import org.eclipse.emf.cdo.spi.server.PluginRepositoryProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.launch.Framework;

import oidc.StandInIdentityProvider;

/**
 * The three repository managers, through the example that does the admin server's part, then the
 * server started on the configuration that they wrote.
 */
class RepositoryManagersTest {

    /**
     * The JSON is left without its closing brace so each create call can append its own fields;
     * the plain repository just closes it. The discovery URL points at the port the provider is
     * started on below.
     */
    private static final String DATA = "{\"discoveryURL\":\"http://localhost:19000/.well-known/openid-configuration\","
            + "\"clientID\":\"collab-server\",\"tenant\":\"common\"";

    @TempDir
    static Path folder;

    private static HttpServer provider;

    private static Framework framework;

    @BeforeAll
    static void createAndStart() throws Exception {
        // The create calls below write their authenticator elements into this file, and its TCP
        // acceptor on port 12036 is where ServerTestSupport.openSession connects.
        Files.writeString(folder.resolve("cdo-server.xml"),
                "<cdoServer><acceptor type=\"tcp\" listenAddr=\"localhost\" port=\"12036\"/></cdoServer>");
        create("plain", "OPENIDC", DATA + "}");
        // alice is listed without a password and carol with one; the file test checks that alice
        // is stored with an empty value in users.properties.
        create("file", "OPENIDC_FILE", DATA + ",\"users\":[{\"login\":\"alice\"},{\"login\":\"carol\",\"password\":\"x\"}]}");
        create("profile", "OPENIDC_USERPROFILE", DATA + ",\"administrators\":[{\"login\":\"admin\"}]}");
        // clientID is a number and the discovery URL and tenant are missing, so validation fails
        // and invalidDataCreatesNothing expects neither a folder nor an element named invalid.
        create("invalid", "OPENIDC", "{\"clientID\":3}");
        // The provider's claims name alice, the login listed in the file repository's users.
        provider = StandInIdentityProvider.start(19000, "{\"name\":\"alice\"}");
        // Started after every repository is created so the server reads the finished
        // configuration; true sets the OpenID Connect web setting on.
        framework = ServerTestSupport.startServer(folder.toString(), true);
    }

    @AfterAll
    static void stop() throws Exception {
        framework.stop();
        provider.stop(0);
    }

    /**
     * The data file goes next to the configuration, and the example gets the folder, repository
     * name, manager key and data file path as its four arguments.
     */
    private static void create(String repository, String key, String json) throws Exception {
        Path data = Files.writeString(folder.resolve(repository + ".json"), json);
        RepositoryCreationExample.main(new String[] { folder.toString(), repository, key, data.toString() });
    }

    private static String read(String path) throws Exception {
        return Files.readString(folder.resolve(path));
    }

    @Test
    void openidcManagerWritesARepositoryThatRuns() throws Exception {
        // The description is the absolute path of the repository's openidc.properties, built with
        // the platform separator because the folder is a temp path. Only the plain authentication
        // manager recognizes this repository, not the user-manager one.
        assertTrue(read("cdo-server.xml").contains("<authenticator description=\"" + folder + File.separator
                + "plain" + File.separator + "openidc.properties\" type=\"openidconnect\"/>"));
        assertTrue(read("plain/openidc.properties").contains("openIDConnect.clientID=collab-server"));
        assertTrue(Files.exists(folder.resolve("plain/technicalUsers.properties")));
        assertTrue(new OpenIdConnectAuthenticationRepositoryManager().canHandleAuthenticationType(repository("plain")));
        assertFalse(new OpenIdConnectUserManagerAutenticationRepositoryManager().canHandleAuthenticationType(repository("plain")));
    }

    @Test
    void fileManagerWritesARepositoryThatLetsInTheUsersOfItsFile() throws Exception {
        // This element points at the user manager's own properties, in which the OpenID Connect
        // keys carry the auth. prefix.
        assertTrue(read("cdo-server.xml").contains("/file/usermanager-config.properties\" type=\"collabfileusermanager\"/>"));
        assertTrue(read("file/users.properties").contains("alice=\n"));
        assertTrue(read("file/usermanager-config.properties").contains("auth.openIDConnect.clientID=collab-server"));
        assertTrue(Files.exists(folder.resolve("file/technicalUsers.properties")));
        assertTrue(new OpenIdConnectUserManagerAutenticationRepositoryManager().canHandleAuthenticationType(repository("file")));
        assertFalse(new OpenIdConnectAuthenticationRepositoryManager().canHandleAuthenticationType(repository("file")));

        ServerTestSupport browser = new ServerTestSupport();
        // Signing in at the file repository as the provider's alice reaches the success page, and
        // the id from the cookie then opens alice's session.
        assertEquals(ServerTestSupport.SERVER + "/auth/success", browser.signIn("file"));
        ServerTestSupport.openSession("file", "alice", browser.cookieId());
        // bob gets a registered authentication with id bob-id but is not in the repository's users
        // file, and opening his session throws, so the registry entry alone is not enough here.
        OpenIdConnectUtil.getOpenIdAuthenticator(repository("file")).orElseThrow().getConfig()
                .getUserAuthenticationRegistry().registerUser("bob-id", "bob");
        assertThrows(Exception.class, () -> ServerTestSupport.openSession("file", "bob", "bob-id"));
    }

    @Test
    void userProfileManagerWritesItsFilesAndElement() throws Exception {
        assertTrue(read("cdo-server.xml").contains("/profile/userprofile-config.properties\" type=\"collabuserprofile\"/>"));
        // The administrator from the data is written with an empty value, as alice is in the file
        // repository.
        assertTrue(read("profile/administrator.properties").contains("admin=\n"));
        assertTrue(read("profile/userprofile-config.properties").contains("realm.users.path=users.userprofile"));
        assertTrue(Files.exists(folder.resolve("profile/technicalUsers.properties")));
        // Without the server's security bundle, the repository runs without its security manager.
        assertFalse(new OpenIdConnectUserProfileRepositoryManager().canHandleAuthenticationType(repository("profile")));
    }

    @Test
    void invalidDataCreatesNothing() throws Exception {
        // A failed validation leaves both the server file and the folder untouched.
        assertFalse(read("cdo-server.xml").contains("invalid"));
        assertFalse(Files.exists(folder.resolve("invalid")));
    }

    @Test
    void newUsersAreValidatedByEachManager() {
        // The plain manager refuses any new user with its message formatted with the repository
        // name. The two other managers accept a null password and reject only an empty name.
        assertEquals(String.format(OpenIdConnectAuthenticationRepositoryManager.USERS_CANNOT_BE_CREATED, "plain"),
                new OpenIdConnectAuthenticationRepositoryManager().validateNewUser(new NewUser("dan", "pw"), "plain"));
        for (IRepositoryManager manager : new IRepositoryManager[] {
                new OpenIdConnectUserManagerAutenticationRepositoryManager(), new OpenIdConnectUserProfileRepositoryManager() }) {
            assertEquals(IRepositoryManager.NO_ISSUE_DIAGNOSTIC, manager.validateNewUser(new NewUser("dan", null), "file"));
            assertEquals("The user name is empty.", manager.validateNewUser(new NewUser("", "pw"), "file"));
        }
    }

    private static IRepository repository(String name) {
        // Finds the repository by name among those the started server runs; the lookup only works
        // while the framework is up.
        return PluginRepositoryProvider.INSTANCE.getRepository(name);
    }
}
