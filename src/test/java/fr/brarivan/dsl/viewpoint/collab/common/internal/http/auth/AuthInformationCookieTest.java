/*
 * Checks that AuthInformationCookie turns an id and a user name into a cookie value and back
 * again, and that a value it cannot read yields null instead of an exception.
 */
package fr.brarivan.dsl.viewpoint.collab.common.internal.http.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AuthInformationCookieTest {

    @Test
    void idAndUserNameRoundTripThroughACookieSafeValue() {
        String value = new AuthInformationCookie("6f1c-id", "Zoé \"Z\"; Doe, Jr").getCookieValue();
        // The name holds quotes, a semicolon, a comma, spaces and a non-ASCII letter, none of
        // which may appear raw in a cookie, so the value may only use letters, digits, underscore
        // and dash, with no padding sign.
        assertTrue(value.matches("[A-Za-z0-9_-]+"), value);
        AuthInformationCookie cookie = AuthInformationCookie.getAuthInformationCookieFromCookieValue(value);
        assertEquals("6f1c-id", cookie.getId());
        assertEquals("Zoé \"Z\"; Doe, Jr", cookie.getUserName());
    }

    @Test
    void unreadableValueGivesNull() {
        // The three cases are characters outside that alphabet, a second value the class cannot
        // turn back into a cookie, and null.
        assertNull(AuthInformationCookie.getAuthInformationCookieFromCookieValue("not base64!"));
        assertNull(AuthInformationCookie.getAuthInformationCookieFromCookieValue("bm90IGpzb24"));
        assertNull(AuthInformationCookie.getAuthInformationCookieFromCookieValue(null));
    }
}
