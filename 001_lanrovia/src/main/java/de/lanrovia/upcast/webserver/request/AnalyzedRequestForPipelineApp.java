package de.lanrovia.upcast.webserver.request;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.webserver.session.Session;
import de.lanrovia.upcast.webserver.session.SessionsManager;
import de.lanrovia.util.log.LogSource;

import org.simpleframework.http.Cookie;
import org.simpleframework.http.Request;

public class AnalyzedRequestForPipelineApp extends AnalyzedRequestForApp
{

	private Pipeline pipeline = null;

	public AnalyzedRequestForPipelineApp(LogSource logger, Request request, SegmentManager segmentManager, SessionsManager sessionsManager)
	{
		super(logger, request, segmentManager, sessionsManager);
	}


	/**
	 * @return the analyzed request if the path starts with /app/pipeline, else null
	 */
	public static AnalyzedRequestForPipelineApp analyzeRequest(LogSource logger, Request request, SessionsManager sessionsManager)
	{
		// Accepted path shapes and segment splits are the same as for the management app. In
		// addition, the pipeline of a found session is recorded.
		AnalyzedRequestForPipelineApp ret = null;
		SegmentManager segmentManager = new SegmentManager(logger, request);


		// The segment count is tested first, so getSegment(0) and getSegment(1) exist.
		if (segmentManager.getSegmentCount() >= 2 && segmentManager.getSegment(0).equalsText("app") && segmentManager.getSegment(1).equalsText("pipeline"))
		{
			
			
			
			ret = new AnalyzedRequestForPipelineApp(logger, request, segmentManager, sessionsManager);


			if (segmentManager.getSegmentCount() == 2)
			{ // Server-Site path is finished - no session-dir, no app-path given
				segmentManager.setServerSegmentCount(2);
				segmentManager.setSessioninfoSegmentCount(0);
				segmentManager.analysisIsCompleted();
			}
			else if (segmentManager.getSegment(2).startsWithText("ssid-"))
			{ // Server-Site path is finished - session-dir is given - no app-path given yet
				// For /app/pipeline/ssid-X/a.html the server part is 2 segments, the session part
				// is 1, and the rest is the app path.
				segmentManager.setServerSegmentCount(2);
				segmentManager.setSessioninfoSegmentCount(1);
				segmentManager.analysisIsCompleted();
				ret.sessionIsSet(true);
				// test, if ssid exists
				if (sessionsManager.hasSessionWithSSID(segmentManager.getSegment(2).getBasename()))
				{
					ret.setSSID(segmentManager.getSegment(2).getBasename());

					// session exist
					Session session = sessionsManager.getSessionWithSSID(ret.getSsid());
					ret.setSession(session);
					// The pipeline comes only from a found session. Otherwise it stays null, and
					// toString prints "pipeline=null".
					ret.setPipeline(session.getPipeline());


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
	 * @return the local root directory of the session, or null if no session exists
	 */
	public String getLocalRootDir()
	{
		// Unlike the other request types, the root directory comes from the session. Callers get
		// null when no ssid is given or the ssid is unknown.
		if (this.sessionExists())
		{
			return getSession().getRootDir();
		}
		else
		{
			return null;
		}
	}

	/**
	 * @return the pipeline
	 */
	public Pipeline getPipeline()
	{
		return pipeline;
	}
	/**
	 * @param pipeline the pipeline to set
	 */
	public void setPipeline(Pipeline pipeline)
	{
		this.pipeline = pipeline;
	}




	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("AnalyzedRequestForPipelineApp:");
		if (sessionExists())
		{
			builder.append(" ssid=" + getSsid() + " sessionExists:" + sessionExists());
		}
		builder.append(" pipeline=" + this.pipeline);
		builder.append(" requestPath=" + getRequest().getPath());
		builder.append(" serverPath=" + getSegmentManager().getServerPath());
		builder.append(" sessioninfoPath=" + getSegmentManager().getSessionInfoPath());
		builder.append(" appPath=" + getSegmentManager().getAppPath());
		return builder.toString();
	}

}
