package de.lanrovia.upcast.webserver.request;

import de.lanrovia.util.log.LogSource;

import org.simpleframework.http.Request;

/**
 * The segments of a request path under the names the request analyzers use; the same as
 * {@link SegmentManager}: skip() sets the server segments, setMode() the session segments
 * and finish() completes the analysis.
 */
public class RequestPath extends SegmentManager{

	public RequestPath(LogSource logSource,Request request){
		super(logSource,request);
	}

	@Override
	public PathSegment getSegment(int index){
		return new PathSegment(super.getSegment(index).getBasename());
	}
	public void skip(int serverSegmentCount){
		setServerSegmentCount(serverSegmentCount);
	}
	public void setMode(int sessionSegmentCount){
		setSessioninfoSegmentCount(sessionSegmentCount);
	}
	public void finish(){
		analysisIsCompleted();
	}
}
