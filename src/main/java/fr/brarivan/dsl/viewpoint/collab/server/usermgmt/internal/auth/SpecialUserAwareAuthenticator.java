package fr.brarivan.dsl.viewpoint.collab.server.usermgmt.internal.auth;

import java.util.function.BiFunction;

/**
 * An authenticator that lets the server's special users in through the given function.
 */
public interface SpecialUserAwareAuthenticator {

    /**
     * The function gets the login and the password and answers whether they are those of a special
     * user.
     */
    void setSpecialUserAuthenticator(BiFunction<String, char[], Boolean> isSpecialUserAuthenticator);
}
