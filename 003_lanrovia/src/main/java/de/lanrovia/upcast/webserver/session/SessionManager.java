package de.lanrovia.upcast.webserver.session;

import de.lanrovia.upcast.webserver.server.Server;

/**
 * The sessions of a server under the names the request analyzers use; the same as
 * {@link SessionsManager}.
 */
public class SessionManager extends SessionsManager{

	public SessionManager(Server server){
		super(server);
	}

	public boolean containsSession(String ssid){
		return hasSessionWithSSID(ssid);
	}
	public Session getSession(String ssid){
		return getSessionWithSSID(ssid);
	}
}
