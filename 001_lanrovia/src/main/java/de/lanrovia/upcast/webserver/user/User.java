package de.lanrovia.upcast.webserver.user;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * A user of the web server, read from a line "login:password:name:role" of the user file.
 */
public class User {

	/** The roles a user file names (upper-cased). */
	public enum Roles {
		ADMIN,
		USER
	}

// -------------------------------------------------------------------------------------------------------------------
// Properties
// -------------------------------------------------------------------------------------------------------------------

	private String m_login = null;
	private String m_password = null;
	private String m_name = null;
	private Roles m_role = null;

// -------------------------------------------------------------------------------------------------------------------
// Constructors and destructor
// -------------------------------------------------------------------------------------------------------------------

	public
	User(final String p_login, final String p_password, final String p_name, final Roles p_role)
	{
		m_login = p_login;
		m_password = p_password;
		m_name = p_name;
		m_role = p_role;
	}

// -------------------------------------------------------------------------------------------------------------------
// Instance methods
// -------------------------------------------------------------------------------------------------------------------

	public String
	getLogin()
	{
		return m_login;
	}

	public String
	getPassword()
	{
		return m_password;
	}

	public String
	getName()
	{
		return m_name;
	}

	public boolean
	checkPassword(final String p_password)
	{
		return (p_password != null)
		    && MessageDigest.isEqual(m_password.getBytes(StandardCharsets.UTF_8), p_password.getBytes(StandardCharsets.UTF_8));
	}

	public String
	toString()
	{
		return "User(" + m_login + ", " + m_name + ", " + m_role + ")";
	}
}
