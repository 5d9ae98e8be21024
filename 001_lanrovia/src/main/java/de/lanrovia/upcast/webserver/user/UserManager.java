/*
 * Keeps users in a map keyed by login and answers lookups and password checks against it.
 * Subclasses such as SimpleUserFileReader fill the map through addUser during construction, after
 * which testLogin compares a supplied password with the stored one.
 */
package de.lanrovia.upcast.webserver.user;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UserManager {

// -------------------------------------------------------------------------------------------------------------------
// Properties
// -------------------------------------------------------------------------------------------------------------------

	private HashMap<String, User> m_loginToUserMapping = null;

// -------------------------------------------------------------------------------------------------------------------
// Constructors and destructors
// -------------------------------------------------------------------------------------------------------------------

	public
	UserManager()
	{
		m_loginToUserMapping = new HashMap<String, User>();
	}

// -------------------------------------------------------------------------------------------------------------------
// Instance methods
// -------------------------------------------------------------------------------------------------------------------

	public void
	addUser(final User p_user)
	{
		// Keyed by getLogin(); adding a user whose login already exists replaces the earlier
		// entry.
		m_loginToUserMapping.put(p_user.getLogin(), p_user);
	}

	public boolean
	containsUser(final String p_login)
	{
		return m_loginToUserMapping.containsKey(p_login);
	}

	public User
	getUser(final String p_login)
	{
		// Returns null for an unknown login.
		return m_loginToUserMapping.get(p_login);
	}

	public boolean
	testLogin(final String p_login, final String p_password)
	{
		// Unknown logins and null passwords both yield false, and the caller cannot tell the two
		// cases apart.
		if (m_loginToUserMapping.containsKey(p_login)) {
			User l_user = m_loginToUserMapping.get(p_login);
			String l_storedPassword = l_user.getPassword();
			// Both strings are compared as UTF-8 bytes with MessageDigest.isEqual; the null check
			// comes first so that getBytes is never called on a null password.
			if ((p_password != null)
			    && MessageDigest.isEqual(l_storedPassword.getBytes(StandardCharsets.UTF_8),
			                             p_password.getBytes(StandardCharsets.UTF_8))) {
				return true;
			}
		}
		return false;
	}

	public String
	toString()
	{
		StringBuilder l_sb = new StringBuilder();

		Iterator<Map.Entry<String, User>> l_iter = m_loginToUserMapping.entrySet().iterator();
		while (l_iter.hasNext()) {
			Map.Entry l_entry = l_iter.next();
			// Each user is printed through its own toString on a separate line, in HashMap
			// iteration order.
			l_sb.append("\n" + l_entry.getValue());
		}

		return l_sb.toString();
	}

}
