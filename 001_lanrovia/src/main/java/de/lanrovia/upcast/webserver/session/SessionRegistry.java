/*
 * Tracks live sessions in two maps, one keyed by SSID and one by SUUID, which each create and
 * remove call updates together. createManagementSession builds a StandardSession and createSession
 * a PipelineSession2, and both are registered under their freshly generated ids. Lookups in this
 * class go through the SSID map only.
 */
package de.lanrovia.upcast.webserver.session;

import de.lanrovia.upcast.webserver.server.Server;
import de.lanrovia.upcast.webserver.user.User;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SessionRegistry {

// -------------------------------------------------------------------------------------------------------------------
// Properties
// -------------------------------------------------------------------------------------------------------------------

	private Server m_server = null;
	private HashMap<String, Session> m_sessionsForSUUID = null;
	private HashMap<String, Session> m_sessionsForSSID = null;

// -------------------------------------------------------------------------------------------------------------------
// Constructors and destructor
// -------------------------------------------------------------------------------------------------------------------

	public
	SessionRegistry(final Server p_server)
	{
		m_server = p_server;
		m_sessionsForSUUID = new HashMap<>();
		m_sessionsForSSID = new HashMap<>();
	}

// -------------------------------------------------------------------------------------------------------------------
// Instance methods
// -------------------------------------------------------------------------------------------------------------------

	public Collection<Session>
	getSessions()
	{
		// A live view of the SSID map's values: later additions and removals show through, and
		// removing an element through the view removes it from that map only.
		return m_sessionsForSSID.values();
	}

	public Session
	createManagementSession(final String p_displayname, final User p_user, final String p_request)
	{
		// Session assigns the SSID and SUUID in its constructor, so both keys are available
		// immediately for registering the new session.
		Session l_session = new StandardSession(m_server, p_displayname, p_user, p_request);
		m_sessionsForSUUID.put(l_session.getSUUID(), l_session);
		m_sessionsForSSID.put(l_session.getSsid(), l_session);
		return l_session;
	}

	public Session
	createSession(final String p_displayname, final User p_user, final String p_request)
	{
		Session l_session = new PipelineSession2(m_server, p_displayname, p_user, p_request);
		m_sessionsForSUUID.put(l_session.getSUUID(), l_session);
		m_sessionsForSSID.put(l_session.getSsid(), l_session);
		return l_session;
	}

	public boolean
	removeSession(final Session p_session)
	{
		// Presence is checked by SSID only, and the session is then removed from both maps; a null
		// session or one not registered here returns false.
		if ((p_session != null) && (hasSession(p_session.getSsid()))) {
			m_sessionsForSSID.remove(p_session.getSsid());
			m_sessionsForSUUID.remove(p_session.getSUUID());
			return true;
		} else {
			return false;
		}
	}

	public boolean
	hasSession(final String p_ssid)
	{
		return m_sessionsForSSID.containsKey(p_ssid);
	}

	public Session
	getSession(final String p_ssid)
	{
		// Returns null for an unknown or null SSID.
		return m_sessionsForSSID.get(p_ssid);
	}

	public String
	toString()
	{
		StringBuilder l_sb = new StringBuilder();
		l_sb.append("SessionManagers: " + m_sessionsForSSID.size() + " sessions");
		Iterator<Map.Entry<String, Session>> l_iter = m_sessionsForSSID.entrySet().iterator();
		while (l_iter.hasNext()) {
			Map.Entry l_entry = l_iter.next();
			l_sb.append("\n" + l_entry.getValue());
		}

		return l_sb.toString();
	}
}
