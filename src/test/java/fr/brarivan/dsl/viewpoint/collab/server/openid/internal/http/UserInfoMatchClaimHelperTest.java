/*
 * Checks that UserInfoMatchClaimHelper.getUserInfoClaim returns the name claim when the configured
 * match claim (employee) is present in the user-info JSON but is a number or a JSON null. The
 * config gets a null folder, as no technical-users file is named.
 */
package fr.brarivan.dsl.viewpoint.collab.server.openid.internal.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.brarivan.dsl.viewpoint.collab.server.openid.internal.auth.OpenIDAuthenticatorConfig;

import java.util.Optional;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class UserInfoMatchClaimHelperTest {

    @Test
    void matchClaimThatIsNullOrNotAStringFallsBackToTheName() {
        Properties properties = new Properties();
        properties.setProperty("openIDConnect.userInfoMatchClaim", "employee");
        Optional<OpenIDAuthenticatorConfig> config = Optional.of(new OpenIDAuthenticatorConfig(properties, null));
        assertEquals("alice", UserInfoMatchClaimHelper.getUserInfoClaim(config, "{\"name\":\"alice\",\"employee\":42}"));
        assertEquals("alice", UserInfoMatchClaimHelper.getUserInfoClaim(config, "{\"name\":\"alice\",\"employee\":null}"));
    }
}
