/*
 * Fallback request type: create performs no path test and always returns a request, skipping no
 * segments and serving from a fixed root inside the jar.
 */
package de.lanrovia.upcast.webserver.request;

import de.lanrovia.util.log.LogSource;

import org.simpleframework.http.Request;

public class UnknownAnalyzedRequest extends AnalyzedRequest {

	public UnknownAnalyzedRequest(LogSource logSource,Request request,RequestPath requestPath){
		super(logSource,request,requestPath);
	}

	public static UnknownAnalyzedRequest create(LogSource logSource,Request request){
		RequestPath requestPath=null;
		requestPath=new RequestPath(logSource,request);

		requestPath.skip(0);
		requestPath.finish();

		return new UnknownAnalyzedRequest(logSource,request,requestPath);
	}

	@Override
	public String getRootLocation(){
		return "jar:file:!/de/lanrovia/resources/server-assets/rootDir/other";
	}
	@Override
	public String toString() {
		StringBuilder result=new StringBuilder();
		result.append("AnalyzedRequestForUnkown:");
		result.append(getRequestPath().toString());
		return result.toString();
	}
}
