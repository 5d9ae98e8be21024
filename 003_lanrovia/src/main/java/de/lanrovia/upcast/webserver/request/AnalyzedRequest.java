/*
 * Collects what the web server learns about one HTTP request while handling it: a unique id, a
 * UUID and a creation timestamp, resolved paths and file names, path parts and parameter values,
 * HTTP header data, names of files sent, UPL call details, and a store for request-scoped UPL
 * variables. Subclasses supply the root directory and may override the session hooks, which here
 * report no session. Setters fill the fields during analysis and getters read them back later.
 * Nothing here enforces an order, so most getters return null until the matching setter has run.
 */
package de.lanrovia.upcast.webserver.request;

import de.lanrovia.upcast.upl.prg.UPLException;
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

	/**
	 * Shared by all instances; the first request gets id 1, and each construction takes the next
	 * value under a lock on the class.
	 */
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
	private SegmentManager segmentManager;
	private String uuid=null;
	private String tmpDir=null;
	private String uplCall=null;
	private String functionCall=null;
	private String functionName=null;
	private String nodeId=null;
	private boolean exceptionOccurred=false;
	private List<String> namesOfHttpHeaders=null;
	private HashMap<String,List<String>> httpHeaderValues=new HashMap<String,List<String>>();
	private ArrayList<String> sentFileNames=new ArrayList<String>();

	private boolean processed=false;
	private Vector<Pair<String,String>> parameters=null;

	private ArrayList<String> pathParts=null;
	private ArrayList<String> remainingParts=null;
	private HashMap<String,ArrayList<String>> parameterMap=null;

	public AnalyzedRequest(LogSource logSource,Request request,SegmentManager segmentManager){
		// Each request gets its own variable store, created with the name "request".
		variables=new UPLVariableStore("request");
		this.logSource=logSource;
		this.request=request;
		this.segmentManager=segmentManager;
		synchronized(AnalyzedRequest.class){
			requestId=nextId++;
		}
		uuid=Utility.generateUUID();
		// The timestamp is taken at construction time in the JVM's default time zone.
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
		// Returns the live list, so changes made by the caller alter this request's path parts.
		return pathParts;
	}
	public void setRemainingParts(List<String> list){
		// Copies the list, so later changes to the argument do not affect this request.
		remainingParts=new ArrayList<String>(list);
	}
	public ArrayList<String> getRemainingParts(){
		return remainingParts;
	}
	public void putParameterValues(String parameterName,List<String> values){
		// The values are copied; a second call with the same name replaces the earlier list.
		parameterMap.put(parameterName,new ArrayList<String>(values));
	}
	public ArrayList<String> getParameterValues(String parameterName){
		// Returns null for a parameter name that was never put.
		return parameterMap.get(parameterName);
	}

	/**
	 * @return the pairs of regular expression and replacement applied to files delivered with placeholders
	 */
	public Vector<Pair<String,String>> getReplacements(){
		// Returns the live vector, created empty in the constructor, so additions made by the
		// caller stay in this request.
		return parameters;
	}

	public abstract String getAppRootDir();
	public long getRequestId(){
		return requestId;
	}
	public String getUuid(){
		return uuid;
	}
	public String getTimeStamp(){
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

	public SegmentManager getSegmentManager(){
		return segmentManager;
	}
	public String getTmpDir(){
		return tmpDir;
	}
	public void setTmpDir(String tmpDir){
		this.tmpDir=tmpDir;
	}
	public void setNamesOfHttpHeaders(List<String> names){
		namesOfHttpHeaders=names;
	}
	public void setHttpHeaderValues(String name,List<String> values){
		// Stores the given list itself without copying; a repeated name replaces the earlier
		// values.
		httpHeaderValues.put(name,values);
	}
	public void addSentFileName(String fileName){
		sentFileNames.add(fileName);
	}
	public List<String> getNamesOfHttpHeaders(){
		return namesOfHttpHeaders;
	}
	/**
	 * @return the values of the header, or null when the request has no header of that name
	 */
	public List<String> getHttpHeaderValues(String name){
		return httpHeaderValues.get(name);
	}
	public ArrayList<String> getSentFileNames(){
		// Live list, in the order in which addSentFileName was called.
		return sentFileNames;
	}
	public String getUplCall(){
		return uplCall;
	}
	public void setUplCall(String uplCall){
		this.uplCall=uplCall;
	}
	public String getFunctionCall(){
		return functionCall;
	}
	public void setFunctionCall(String functionCall){
		this.functionCall=functionCall;
	}
	public String getFunctionName(){
		return functionName;
	}
	public void setFunctionName(String functionName){
		this.functionName=functionName;
	}
	public String getNodeId(){
		return nodeId;
	}
	public void setNodeId(String nodeId){
		this.nodeId=nodeId;
	}
	public boolean isExceptionOccurred(){
		return exceptionOccurred;
	}
	public void setExceptionOccurred(boolean exceptionOccurred){
		this.exceptionOccurred=exceptionOccurred;
	}
	public Request getRequest(){
		return request;
	}
	public boolean hasSession(){
		// Base default; SessionAnalyzedRequest overrides this and getSession to report its stored
		// session.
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

	public boolean existsVariable(QualifiedName varName){
		// All variable access delegates to the per-request store.
		return variables.containsVariable(varName);
	}

	public int getVariableType(QualifiedName varName) throws UPLException{
		return variables.getVariableType(varName);
	}
	public void setVariableValue(QualifiedName varName,int varType,UPLValue value) throws UPLException{
		variables.setVariable(varName,varType,value);
	}
	public UPLValue getVariableValue(QualifiedName varName){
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
