package de.lanrovia.upcast.webserver.session;

import de.lanrovia.upcast.webserver.server.Server;
import de.lanrovia.upcast.webserver.user.User;

/**
 * The pipeline session as the second version of the server names it; the same as
 * {@link PipelineSession}.
 */
public class PipelineSession2 extends PipelineSession {

// -------------------------------------------------------------------------------------------------------------------
// Constructors and destructor
// -------------------------------------------------------------------------------------------------------------------

	public
	PipelineSession2(final Server p_server, final String p_displayName, final User p_user, final String p_initialRequest) {
		super(p_server, p_displayName, p_user, p_initialRequest);
	}

}
