/*
 * Recognises requests whose first path segment is public, skips that segment, and serves them from
 * a fixed root inside the application jar.
 */
package de.lanrovia.upcast.webserver.request;

import de.lanrovia.util.log.LogSource;

import org.simpleframework.http.Request;

public class PublicAnalyzedRequest extends AnalyzedRequest {

	public PublicAnalyzedRequest(LogSource logSource,Request request,RequestPath requestPath){
		super(logSource,request,requestPath);
	}

	public static PublicAnalyzedRequest create(LogSource logSource,Request request){
		RequestPath requestPath=null;
		PublicAnalyzedRequest result=null;
		boolean process=false;
		requestPath=new RequestPath(logSource,request);
		// A path with no segments fails the count test first, so getSegment(0) is never called on
		// it.
		process |= (requestPath.getSegmentCount()>0)
			&& requestPath.getSegment(0).isNamed("public");
		if (!process) return null;
		result=new PublicAnalyzedRequest(logSource,request,requestPath);
		requestPath.skip(1);
		requestPath.finish();
		return result;
	}

	@Override
	public String getRootLocation(){
		return "jar:file:!/de/lanrovia/resources/server-assets/rootDir/public";
	}
	@Override
	public String toString(){
		StringBuilder result=new StringBuilder();
		result.append("AnalyzedRequestForPublic:");
		result.append(getRequestPath().toString());
		return result.toString();
	}
}
