/*
 * Checks that UserDatabase finds a user by login name and accepts a login only with that user's
 * exact password, both through testLogin and through the stored User's checkPassword.
 */
package de.lanrovia.upcast.webserver.user;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The login check of the web server's user database. */
class UserDatabaseTest {

    @Test
    void loginNeedsKnownUserAndItsPassword() {
        UserDatabase users = new UserDatabase();
        users.addUser(new User("jdoe", "secret", "John Doe", User.Roles.ADMIN));

        assertTrue(users.hasUser("jdoe"));
        assertFalse(users.hasUser("nobody"));
        assertTrue(users.testLogin("jdoe", "secret"));
        // Passwords are compared exactly, so a different capital fails, and a null password gives
        // false.
        assertFalse(users.testLogin("jdoe", "Secret"));
        assertFalse(users.testLogin("jdoe", null));
        assertFalse(users.testLogin("nobody", "secret"));
        assertTrue(users.getUser("jdoe").checkPassword("secret"));
        assertFalse(users.getUser("jdoe").checkPassword("secre"));
    }
}
