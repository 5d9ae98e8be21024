package de.lanrovia.upcast.webserver.request;

import de.lanrovia.upcast.upl.util.UPLVariableStore;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.util.namespace.QualifiedName;
import de.lanrovia.upcast.webserver.session.Session;
import de.lanrovia.util.Pair;
import de.lanrovia.util.Utility;
import de.lanrovia.util.log.LogSource;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import org.simpleframework.http.Request;

public abstract class AnalyzedRequest{

	private static long nextId=1L;

	private long requestId=0;
	private String timestamp=null;
	private String resourcePath=null;
	private String virtualPath=null;
	private String filePath=null;
	private String fileName=null;
	private String subPath=null;
	private UPLVariableStore variables=null;
	private LogSource logSource=null;

	private Request request=null;
	private RequestPath requestPath;

	private boolean processed=false;
	private Vector<Pair<String,String>> parameters=null;

	private ArrayList<String> pathParts=null;
	private ArrayList<String> remainingParts=null;
	private HashMap<String,ArrayList<String>> parameterMap=null;

	public AnalyzedRequest(LogSource logSource,Request request,RequestPath requestPath){
		variables=new UPLVariableStore("request");
		this.logSource=logSource;
		this.request=request;
		this.requestPath=requestPath;
		requestId=nextId++;
		timestamp=Utility.makeISODateString(new GregorianCalendar(TimeZone.getDefault()));
		parameters=new Vector<Pair<String,String>>();

		pathParts=new ArrayList<String>();
		remainingParts=new ArrayList<String>();
		parameterMap=new HashMap<String,ArrayList<String>>();
	}

	public void addPathPart(String pathPart){
		pathParts.add(pathPart);
	}
	public ArrayList<String> getPathParts(){
		return pathParts;
	}
	public void setRemainingParts(List<String> list){
		remainingParts=new ArrayList<String>(list);
	}
	public ArrayList<String> getRemainingParts(){
		return remainingParts;
	}
	public void putParameterValues(String parameterName,List<String> values){
		parameterMap.put(parameterName,new ArrayList<String>(values));
	}
	public ArrayList<String> getParameterValues(String parameterName){
		return parameterMap.get(parameterName);
	}

	public Vector<Pair<String,String>> getParameters(){
		return parameters;
	}

	public abstract String getRootLocation();
	public long getRequestId(){
		return requestId;
	}
	public String getTimestamp(){
		return timestamp;
	}
	public String getResourcePath(){
		return resourcePath;
	}
	public void setResourcePath(String path){
		resourcePath=path;
	}
	public void setVirtualPath(String path){
		virtualPath=path;
	}
	public String getVirtualPath(){
		return virtualPath;
	}
	public void setFilePath(String path){
		filePath=path;
	}
	public String getFilePath(){
		return filePath;
	}
	public void setFileName(String path){
		fileName=path;
	}
	public String getFileName(){
		return fileName;
	}
	public String getSubPath(){
		return subPath;
	}
	public void setSubPath(String path){
		subPath=path;
	}

	public RequestPath getRequestPath(){
		return requestPath;
	}
	public Request getRequest(){
		return request;
	}
	public boolean hasSession(){
		return false;
	}

	public Session getSession(){
		return null;
	}

	public boolean getProcessed(){
		return processed;
	}
	public void setProcessed(boolean processed){
		this.processed=processed;
	}

	public boolean hasVariable(QualifiedName varName){
		return variables.containsVariable(varName);
	}

	public int getIntVariable(QualifiedName varName) throws de.lanrovia.upcast.upl.prg.UPLException{
		return variables.getVariableType(varName);
	}
	public void setVariable(QualifiedName varName,int varType,UPLValue value) throws de.lanrovia.upcast.upl.prg.UPLException{
		variables.setVariable(varName,varType,value);
	}
	public UPLValue getVariable(QualifiedName varName){
		return variables.getVariable(varName);
	}
	@Override
	public String toString(){
		StringBuilder result=new StringBuilder();
		result.append("AnalyzedRequest:");
		result.append(" requestPath="+getRequest().getPath());
		return result.toString();
	}
}
