package de.lanrovia.upcast.webserver.request;

import de.lanrovia.upcast.webserver.session.Session;
import de.lanrovia.upcast.webserver.session.SessionsManager;
import de.lanrovia.util.log.LogSource;

import org.simpleframework.http.Request;

/**
 * Represents AnalyzedRequest for App and holds two further informations:
 * <li>sessionIsSet : indicates, if a session is requested or not
 * <li>session: the session, or null, if sessionIsSet = false or sessionIsSet = true but the session with ssid does not exists
 */
public abstract class AnalyzedRequestForApp extends AnalyzedRequest
{

	// session informations
	private String ssid = null;
	private SessionsManager sessionsManager = null;

	/**
	 * requested means, a session info was given in the path. It does not ensure, that the session exists.
	 */
	private boolean sessionIsSet = false;
	/**
	 * hold the session, if given
	 */
	private Session session = null;

	/**
	 * status variable: the request carries a SCID cookie matching the session.
	 */
	private boolean requiredScidCookieIsSet = false;
	/**
	 * status variable: the request carries a SUUID cookie matching the session.
	 */
	private boolean requiredSuuidCookieIsSet = false;



	/**
	 * The session fields start empty. The static analyzeRequest of each subclass fills them after
	 * construction.
	 */
	public AnalyzedRequestForApp(LogSource logger, Request request, SegmentManager segmentManager, SessionsManager sessionsManager)
	{
		super(logger, request, segmentManager);
		this.sessionsManager = sessionsManager;
	}

	// access methods for AnalyzedRequestForApp objects
	/**
	 * @return true if the request refers to an existing session
	 */
	public boolean sessionExists()
	{
		// This can be false while isSessionSet is true, when the path names an ssid that the
		// SessionsManager does not know.
		return this.session != null;
	}
	/**
	 * @return the sessionIsSet
	 */
	public boolean isSessionSet()
	{
		return sessionIsSet;
	}

	// set by analyzeRequest when the path carries a session segment
	public void sessionIsSet(boolean sessionIsSet)
	{
		this.sessionIsSet = sessionIsSet;
	}
	/**
	 * @return the session, or null
	 */
	public Session getSession()
	{
		return session;
	}

	public void setSession(Session session)
	{
		this.session = session;
	}

	public void setSSID(String ssid)
	{
		this.ssid = ssid;
	}
	/**
	 * @return true if an ssid is set
	 */
	public boolean hasSSID()
	{
		// The subclasses shown set the ssid only when the session was found, so for their requests
		// this matches sessionExists.
		return this.ssid != null;
	}
	/**
	 * @return the ssid, or null if no existing session was given
	 */
	public String getSsid()
	{
		return ssid;
	}
	/**
	 * @return the sessionsManager
	 */
	public SessionsManager getSessionsManager()
	{
		return sessionsManager;
	}
	/**
	 * @param sessionsManager the sessionsManager to set
	 */
	public void setSessionsManager(SessionsManager sessionsManager)
	{
		this.sessionsManager = sessionsManager;
	}
	/**
	 * @return the requiredScidCookieIsSet
	 */
	public boolean requiredScidCookieIsSet()
	{
		// This stays false when no session exists or its connection is not yet established. So
		// false means either not checked or not matching.
		return requiredScidCookieIsSet;
	}
	/**
	 * @param requiredScidCookieIsSet the requiredScidCookieIsSet to set
	 */
	public void requiredScidCookieIsSet(boolean requiredScidCookieIsSet)
	{
		this.requiredScidCookieIsSet = requiredScidCookieIsSet;
	}
	/**
	 * @return the requiredSuuidCookieIsSet
	 */
	public boolean requiredSuuidCookieIsSet()
	{
		// This is false when the cookie is missing, differs from the session SUUID, or was not
		// checked.
		return requiredSuuidCookieIsSet;
	}
	/**
	 * @param requiredSuuidCookieIsSet the requiredSuuidCookieIsSet to set
	 */
	public void requiredSuuidCookieIsSet(boolean requiredSuuidCookieIsSet)
	{
		this.requiredSuuidCookieIsSet = requiredSuuidCookieIsSet;
	}


}
