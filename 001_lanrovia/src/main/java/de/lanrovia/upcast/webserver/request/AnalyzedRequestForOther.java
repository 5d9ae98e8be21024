package de.lanrovia.upcast.webserver.request;

import de.lanrovia.util.log.LogSource;

import org.simpleframework.http.Request;

public class AnalyzedRequestForOther extends AnalyzedRequest
{



	public AnalyzedRequestForOther(LogSource logger, Request request, SegmentManager segmentManager)
	{
		super(logger, request, segmentManager);
	}

	/**
	 * @return the analyzed request for any path not handled elsewhere
	 */
	public static AnalyzedRequestForOther analyzeRequest(LogSource logger, Request request)
	{
		// This never returns null, unlike the other analyzeRequest methods. It accepts any path.
		AnalyzedRequestForOther ret = null;
		SegmentManager segmentManager = new SegmentManager(logger, request);

		ret = new AnalyzedRequestForOther(logger, request, segmentManager);

		// no server part, no session part
		segmentManager.setServerSegmentCount(0);
		// Only the server count is set here. The session part is left as SegmentManager
		// initialises it.
		segmentManager.analysisIsCompleted();

		return ret;
	}


	/**
	 * @return the local root directory
	 * the root-directory of the local file-location
	 * server-assets files all located under this directory. 
	 * ends with yet another directory-level determining the AnalyzedRequest-Type
	 */
	public String getAppRootDir()
	{
		return "jar:file:!/de/lanrovia/resources/server-assets/rootDir/other";
	}



	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		// The label text differs from the class name and is kept as it stands.
		builder.append("AnalyzedRequestForUnkown:");
		builder.append(getSegmentManager().toString());
		return builder.toString();
	}

}
