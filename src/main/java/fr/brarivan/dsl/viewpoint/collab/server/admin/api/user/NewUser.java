/*
 * The repository managers' validateNewUser rejects a null or empty name, and a null or empty
 * password when passwords are stored.
 */
package fr.brarivan.dsl.viewpoint.collab.server.admin.api.user;

/**
 * A user to add to a repository.
 */
public class NewUser {

    private final String name;

    private final String password;

    public NewUser(String name, String password) {
        this.name = name;
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }
}
