/*
 * Session subtype for management use that adds nothing to Session: its constructor passes the
 * server, display name, user and entry request straight through, so all state and identifiers come
 * from Session's constructor.
 */
package de.lanrovia.upcast.webserver.session;

import de.lanrovia.upcast.webserver.server.Server;
import de.lanrovia.upcast.webserver.user.User;

public class ManagementSession extends Session {

// -------------------------------------------------------------------------------------------------------------------
// Constructors and destructor
// -------------------------------------------------------------------------------------------------------------------

	public
	ManagementSession(final Server p_server, final String p_displayName, final User p_user, final String p_initialRequest) {
		super(p_server, p_displayName, p_user, p_initialRequest);
	}

}
