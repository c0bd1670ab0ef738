package fr.brarivan.dsl.viewpoint.collab.common.internal.http.auth;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The information that the server gives a client that signed in through the browser: the id that
 * the client sends as its session password, and the user name. Its cookie value is the JSON of
 * both, Base64 URL encoded so that it is legal in a cookie.
 */
public class AuthInformationCookie {

    private String id;

    private String userName;

    public AuthInformationCookie(String id, String userName) {
        this.id = id;
        this.userName = userName;
    }

    public String getCookieValue() {
        // Gson writes the private fields by name, so renaming id or userName breaks cookies
        // already handed out.
        String json = new Gson().toJson(this);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @param cookieValue
     *            a value made by {@link #getCookieValue()}
     * @return the information, null when the value cannot be read
     */
    public static AuthInformationCookie getAuthInformationCookieFromCookieValue(String cookieValue) {
        // Any unreadable value ends in null, never an exception: a null value throws
        // NullPointerException, a character outside the URL Base64 alphabet throws
        // IllegalArgumentException, and bad JSON throws JsonParseException.
        try {
            // The URL decoder accepts the unpadded text that getCookieValue writes.
            String json = new String(Base64.getUrlDecoder().decode(cookieValue), StandardCharsets.UTF_8);
            AuthInformationCookie cookie = new Gson().fromJson(json, AuthInformationCookie.class);
            // Gson gives null for empty JSON. A cookie missing either field is treated as
            // unreadable, so callers only get cookies with both fields.
            return cookie == null || cookie.id == null || cookie.userName == null ? null : cookie;
        } catch (IllegalArgumentException | JsonParseException | NullPointerException e) {
            return null;
        }
    }

    public String getId() {
        return id;
    }

    public String getUserName() {
        return userName;
    }
}
