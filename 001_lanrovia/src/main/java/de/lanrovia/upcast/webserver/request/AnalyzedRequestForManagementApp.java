package de.lanrovia.upcast.webserver.request;

import de.lanrovia.upcast.webserver.session.Session;
import de.lanrovia.upcast.webserver.session.SessionsManager;
import de.lanrovia.util.log.LogSource;

import org.simpleframework.http.Cookie;
import org.simpleframework.http.Request;

public class AnalyzedRequestForManagementApp extends AnalyzedRequestForApp
{



	public AnalyzedRequestForManagementApp(LogSource logger, Request request, SegmentManager segmentManager, SessionsManager sessionsManager)
	{
		super(logger, request, segmentManager, sessionsManager);
	}


	/**
	 * @return the analyzed request if the path starts with /app/management, else null
	 */
	public static AnalyzedRequestForManagementApp analyzeRequest(LogSource logger, Request request, SessionsManager sessionsManager)
	{
		// Accepted path shapes are /app/management, /app/management/ssid-X[/...] and
		// /app/management/other[/...]. The first two segments are always the server part.
		AnalyzedRequestForManagementApp ret = null;
		SegmentManager segmentManager = new SegmentManager(logger, request);

		// The segment count is tested first, so getSegment(0) and getSegment(1) exist.
		if (segmentManager.getSegmentCount() >= 2 && segmentManager.getSegment(0).equalsText("app") && segmentManager.getSegment(1).equalsText("management"))
		{
			ret = new AnalyzedRequestForManagementApp(logger, request, segmentManager, sessionsManager);

			if (segmentManager.getSegmentCount() == 2)
			{ // Server-Site path is finished - no session-dir, no app-path given
				segmentManager.setServerSegmentCount(2);
				segmentManager.setSessioninfoSegmentCount(0);
				segmentManager.analysisIsCompleted();
			}
			else if (segmentManager.getSegment(2).startsWithText("ssid-"))
			{ // Server-Site path is finished - session-dir is given - no app-path given yet
				// A third segment starting with "ssid-" is the session part. For
				// /app/management/ssid-X/a.html the server part is 2 segments, the session part is
				// 1, and the rest is the app path.
				segmentManager.setServerSegmentCount(2);
				segmentManager.setSessioninfoSegmentCount(1);
				segmentManager.analysisIsCompleted();
				// The session counts as requested even when the ssid turns out to be unknown.
				ret.sessionIsSet(true);
				// test, if ssid exists
				if (sessionsManager.hasSessionWithSSID(segmentManager.getSegment(2).getBasename()))
				{
					// The ssid is stored only for a known session, so an unknown ssid leaves
					// getSSID null.
					ret.setSSID(segmentManager.getSegment(2).getBasename());

					// session exist
					Session session = sessionsManager.getSessionWithSSID(ret.getSsid());
					ret.setSession(session);

					// check SCID, SUUID cookies only once the connection is established
					if (session.isConnectionEstablished())
					{

						// Cookies are compared only once the session connection is established.
						// Until then both cookie flags keep their default false.
						Cookie scidCookie = request.getCookie("SCID");
						if (scidCookie != null && session.hasSCID(scidCookie.getValue()))
						{
							// client has matching SCID cookie
							ret.requiredScidCookieIsSet(true);
						}
						else
						{
							ret.requiredScidCookieIsSet(false);
						}
						// check SUUID cookie
						Cookie suuidCookie = request.getCookie("SUUID");
						if (suuidCookie != null)
						{
							if (suuidCookie.getValue().equals(session.getSUUID()))
							{
								ret.requiredSuuidCookieIsSet(true);
							}
							else
							{
								ret.requiredSuuidCookieIsSet(false);
							}
						}
						else
						{
							ret.requiredSuuidCookieIsSet(false);
						}
					}
				}
				else
				{  // the ssid is unknown
					ret.setSession(null);
				}
			}
			else
			{
				// A third segment without the "ssid-" prefix starts the app path, and there is no
				// session part.
				segmentManager.setServerSegmentCount(2);
				segmentManager.setSessioninfoSegmentCount(0);
				segmentManager.analysisIsCompleted();
			}

		}
		return ret;
	}


	/**
	 * @return the local root directory
	 * the root-directory of the local file-location
	 * server-assets files all located under this directory. 
	 * ends with yet another directory-level determining the AnalyzedRequest-Type
	 */
	public String getLocalRootDir()
	{
		// This fixed directory in the jar does not depend on the session.
		return "jar:file:!/de/lanrovia/resources/server-assets/rootDir/management";
	}



	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("AnalyzedRequestForManagementApp:");
		if (sessionExists())
		{
			// The ssid is printed only for an existing session, because it is null otherwise.
			builder.append(" ssid=" + getSsid() + " sessionExists:" + sessionExists() + " ");
		}
		builder.append(" requestPath=" + getRequest().getPath());
		builder.append(" serverPath=" + getSegmentManager().getServerPath());
		builder.append(" sessioninfoPath=" + getSegmentManager().getSessionInfoPath());
		builder.append(" appPath=" + getSegmentManager().getAppPath());
		return builder.toString();
	}

}
