/*
 * Recognises requests whose path starts with the segments app and pipeline, builds a session-aware
 * request for them, and resolves an optional "ssid-" segment to a session. It also takes the
 * session's pipeline and, for secured sessions, checks the SCID and SUUID cookies.
 */
package de.lanrovia.upcast.webserver.request;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.webserver.session.Session;
import de.lanrovia.upcast.webserver.session.SessionManager;
import de.lanrovia.util.log.LogSource;

import org.simpleframework.http.Cookie;
import org.simpleframework.http.Request;

public class PipelineAnalyzedRequest extends SessionAnalyzedRequest{
	private Pipeline pipeline=null;

	public PipelineAnalyzedRequest(LogSource logSource,Request request,RequestPath requestPath,SessionManager sessionManager){
		super(logSource,request,requestPath,sessionManager);
	}

	public static PipelineAnalyzedRequest create(LogSource logSource,Request request,SessionManager sessionManager){
		RequestPath requestPath=null;
		PipelineAnalyzedRequest result=null;
		boolean process=false;
		requestPath=new RequestPath(logSource,request);
		// Matches only when at least two segments exist and they are app and pipeline; otherwise
		// create returns null.
		process |= (requestPath.getSegmentCount()>=2)
			&& requestPath.getSegment(0).isNamed("app")
			&& requestPath.getSegment(1).isNamed("pipeline");
		if (!process) return null;
		result=new PipelineAnalyzedRequest(logSource,request,requestPath,sessionManager);
		switch (requestPath.getSegmentCount()){
		case 2: // app/pipeline
			requestPath.skip(2);
			requestPath.setMode(0);
			requestPath.finish();
			break;
		default: // app/pipeline/ssid-123
			// E.g. app/pipeline/ssid-42/x uses mode 1 and a session lookup, while app/pipeline/x
			// uses mode 0 like the two-segment path.
			if (!requestPath.getSegment(2).startsWith("ssid-")){
				requestPath.skip(2);
				requestPath.setMode(0);
				requestPath.finish();
			} else {
				requestPath.skip(2);
				requestPath.setMode(1);
				requestPath.finish();
				result.setSsidPresent(true);
				if (sessionManager.containsSession(requestPath.getSegment(2).getBasename())){
					result.setSsid(requestPath.getSegment(2).getBasename());
					Session session=sessionManager.getSession(result.getSsid());
					result.setSession(session);
					// The pipeline is taken only when the session exists; otherwise it stays null.
					result.setPipeline(session.getPipeline());
					if (session.isSecured()){
						Cookie scidCookie=request.getCookie("SCID");
						// SCID is validated by the session, while SUUID must equal the session's
						// value exactly; a missing cookie fails either check.
						if (scidCookie!=null && session.isValidScid(scidCookie.getValue())){
							result.setScidValid(true);
						} else {
							result.setScidValid(false);
						}
						Cookie suuidCookie=request.getCookie("SUUID");
						if (suuidCookie!=null && suuidCookie.getValue().equals(session.getSuuid())){
							result.setSuuidValid(true);
						} else {
							result.setSuuidValid(false);
						}
					}
				} else {
					// The ssid stays null although ssidPresent is true, so hasSsid and
					// getSsidPresent disagree for an unknown id.
					result.setSession(null);
				}
			}
		}
		return result;
	}


	@Override
	public String getRootLocation(){
		// Without a session there is no root location, and null is returned.
		if (hasSession()){
			return getSession().getRootPath();
		}
		return null;
	}
	public Pipeline getPipeline(){
		return pipeline;
	}
	public void setPipeline(Pipeline pipeline){
		this.pipeline=pipeline;
	}
	@Override
	public String toString(){
		StringBuilder result=new StringBuilder();
		result.append("AnalyzedRequestForPipelineApp:");
		if (hasSession()){
			result.append(" ssid="+getSsid()+" sessionExists:"+hasSession());
		}
		// Printed even when null.
		result.append(" pipeline="+pipeline);
		result.append(" requestPath="+getRequest().getPath());
		result.append(" serverPath="+getRequestPath().getServerPath());
		result.append(" sessioninfoPath="+getRequestPath().getSessionInfoPath());
		result.append(" appPath="+getRequestPath().getAppPath());
		return result.toString();
	}

}
