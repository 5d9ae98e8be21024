package de.lanrovia.upcast.webserver.user;

/**
 * The users the server knows; the second version of {@link UserManager}.
 */
public class UserDatabase extends UserManager {

	public boolean
	hasUser(final String p_login)
	{
		return containsUser(p_login);
	}
}
