package de.lanrovia.upcast.webserver.request;

import de.lanrovia.util.log.LogSource;

import org.simpleframework.http.Request;

public class AnalyzedRequestForPublic extends AnalyzedRequest
{



	public AnalyzedRequestForPublic(LogSource logger, Request request, SegmentManager segmentManager)
	{
		super(logger, request, segmentManager);
	}

	/**
	 * @return the analyzed request if the path starts with /public, else null
	 */
	public static AnalyzedRequestForPublic analyzeRequest(LogSource logger, Request request)
	{
		// This returns null for any path not starting with "public".
		AnalyzedRequestForPublic ret = null;
		SegmentManager segmentManager = new SegmentManager(logger, request);


		// The count is tested first, so getSegment(0) exists.
		if (segmentManager.getSegmentCount() > 0 && segmentManager.getSegment(0).equalsText("public"))
		{



			ret = new AnalyzedRequestForPublic(logger, request, segmentManager);

			// no session-info part: public files do not depend on a session
			segmentManager.setServerSegmentCount(1);
			segmentManager.analysisIsCompleted();

		}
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
		// This fixed directory in the jar does not depend on any session.
		return "jar:file:!/de/lanrovia/resources/server-assets/rootDir/public";
	}



	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("AnalyzedRequestForPublic:");
		builder.append(getSegmentManager().toString());
		return builder.toString();
	}

}
