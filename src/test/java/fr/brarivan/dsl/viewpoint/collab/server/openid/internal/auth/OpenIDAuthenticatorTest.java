/*
 * Tests how OpenIDAuthenticator checks passwords against a config built over a temporary folder.
 * Before each test, setUp writes a technical-users properties file and names it in the config by a
 * path relative to that folder, then builds a new config and authenticator. The authenticator is
 * expected to let a user in three ways: a one-time id stored in the config's user authentication
 * registry, a technical user's fixed password read from the file, or a special-user function set
 * on it. Blank passwords and unknown users must be refused with SecurityException.
 */
package fr.brarivan.dsl.viewpoint.collab.server.openid.internal.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import fr.brarivan.dsl.viewpoint.collab.server.openid.internal.security.openidconnect.OpenIdConnectSpecialUserAwareAuthenticator;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OpenIDAuthenticatorTest {

    @TempDir
    File folder;

    private OpenIDAuthenticatorConfig config;

    private OpenIDAuthenticator authenticator;

    @BeforeEach
    void setUp() throws Exception {
        // Two entries: robot with password secret, and empty with a blank value, which
        // technicalUserIsAcceptedOnItsExactPasswordOnly expects the config to drop.
        Files.writeString(new File(folder, "technicalUsers.properties").toPath(), "robot=secret\nempty=\n");
        Properties properties = new Properties();
        properties.setProperty("openIDConnect.technicalUsers.file.path", "technicalUsers.properties");
        config = new OpenIDAuthenticatorConfig(properties, folder);
        // The authenticator and the test share this config, so ids registered through config in a
        // test are seen by the authenticator.
        authenticator = new OpenIDAuthenticator(config);
    }

    @Test
    void blankPasswordIsRefused() {
        // A null array, an empty array and whitespace only (a space and a tab) must all give the
        // same refusal, even for robot, which does have a password.
        for (char[] password : new char[][] { null, {}, " \t".toCharArray() }) {
            SecurityException refusal = assertThrows(SecurityException.class, () -> authenticator.authenticate("robot", password));
            assertEquals(OpenIDAuthenticator.INVALID_PASSWORD_MESSAGE, refusal.getMessage());
        }
    }

    @Test
    void registeredIdWorksOnceAndOnlyForItsUser() {
        config.getUserAuthenticationRegistry().registerUser("id-1", "alice");
        // The id belongs to alice, so bob's try must fail.
        assertThrows(SecurityException.class, () -> authenticator.authenticate("bob", "id-1".toCharArray()));
        // The failed attempt used the id up.
        assertThrows(SecurityException.class, () -> authenticator.authenticate("alice", "id-1".toCharArray()));

        config.getUserAuthenticationRegistry().registerUser("id-2", "alice");
        // The surrounding spaces are accepted, so the id is trimmed before lookup, unlike a
        // technical password (see " secret" below); the next line shows that a successful use also
        // spends the id.
        authenticator.authenticate("alice", " id-2 ".toCharArray());
        assertThrows(SecurityException.class, () -> authenticator.authenticate("alice", "id-2".toCharArray()));
    }

    @Test
    void technicalUserIsAcceptedOnItsExactPasswordOnly() {
        authenticator.authenticate("robot", "secret".toCharArray());
        // A second success in a row shows that technical passwords, unlike registered ids, are not
        // used up.
        authenticator.authenticate("robot", "secret".toCharArray());
        // A leading space makes it fail: technical passwords are compared without trimming.
        assertThrows(SecurityException.class, () -> authenticator.authenticate("robot", " secret".toCharArray()));
        assertThrows(SecurityException.class, () -> authenticator.authenticate("robot", "other".toCharArray()));
        // A technical user without password is not read.
        assertEquals(List.of("robot"), List.copyOf(config.getTechnicalUsers().keySet()));
    }

    @Test
    void unknownUserIsRefused() {
        SecurityException refusal = assertThrows(SecurityException.class, () -> authenticator.authenticate("nobody", "pw".toCharArray()));
        assertEquals("Error while looking up in authentication server. Search query returned no users.", refusal.getMessage());
    }

    @Test
    void specialUserFunctionLetsItsUsersInWithBothAuthenticators() {
        for (OpenIDAuthenticator special : List.of(new OpenIDAuthenticator(config),
                new OpenIdConnectSpecialUserAwareAuthenticator(config))) {
            // The function admits only admin, whatever the password; admin gets in with a null
            // password, so this function is consulted before the blank-password refusal.
            special.setSpecialUserAuthenticator((user, password) -> "admin".equals(user));
            special.authenticate("admin", null);
            // A user the function rejects still fails, rather than going on with a null password.
            assertThrows(SecurityException.class, () -> special.authenticate("bob", null));
            // The function does not shut out the other ways in: robot still logs in with its file
            // password.
            special.authenticate("robot", "secret".toCharArray());
            special.setSpecialUserAuthenticator(null);
            // After the function is cleared with null, admin with no password falls back to the
            // blank-password refusal.
            assertThrows(SecurityException.class, () -> special.authenticate("admin", null));
        }
    }
}
