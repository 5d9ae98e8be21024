/*
 * Represents an application path as a list of segments plus a leading string and a call-rewrite
 * flag. From the segments it derives the joined path, the parent path, and the last segment's
 * basename, filename and extension.
 */
package de.lanrovia.upcast.webserver.request;

import java.util.ArrayList;

public class AppPath {
	private String leading;
	private ArrayList<PathSegment> segments=null;
	private boolean callRewrite=false;
	private String path=null;

	public AppPath(String path,String leading,ArrayList<PathSegment> segments,boolean callRewrite){
		this.segments=segments;
		this.callRewrite=callRewrite;
		this.leading=leading;
		this.path=path;
	}
	/**
	 * Copy constructor: builds new segments from each source segment's basename only, copies
	 * leading and the flag, and leaves path null until setPath is called.
	 */
	public AppPath(AppPath from){
		this.leading=from.leading;
		ArrayList<PathSegment> segments=new ArrayList<PathSegment>();
		for (int i=0;i<from.getSegmentCount();i++){
			segments.add(new PathSegment(from.getSegment(i).getBasename()));
		}
		this.segments=segments;
		this.callRewrite=from.callRewrite;
	}
	public void setPath(String path){
		this.path=path;
	}
	public String getLeading(){
		return leading;
	}
	public boolean getCallRewrite(){
		return callRewrite;
	}
	public void setCallRewrite(boolean callRewrite){
		this.callRewrite=callRewrite;
	}
	public int getSegmentCount(){
		return segments.size();
	}
	public PathSegment getSegment(int i){
		return segments.get(i);
	}
	public String getAppPath(){
		StringBuilder path=new StringBuilder();
		// Prefixes each segment with a slash, e.g. segments a and b give "/a/b"; no segments give
		// an empty string.
		for (int i=0;i<getSegmentCount();i++) {
			path.append("/");
			path.append(getSegment(i).getBasename());
		}
		return path.toString();
	}
	public String getParentPath(){
		StringBuilder path=new StringBuilder();
		// Stops before the last segment and always ends with a slash: segments a and b give "/a/",
		// while a single segment or none gives "/".
		for (int i=0;i<getSegmentCount()-1;i++) {
			path.append("/");
			path.append(getSegment(i).getBasename());
		}
		path.append("/");
		return path.toString();
	}
	public String getBasename(){
		// Basename, filename and extension all come from the last segment and are empty strings
		// when there are no segments.
		if (segments.size()>0){
			return getSegment(getSegmentCount()-1).getBasename();
		}
		return "";
	}
	public String getFilename(){
		if (segments.size()>0){
			return getSegment(getSegmentCount()-1).getFilename();
		}
		return "";
	}
	public String getExtension(){
		if (segments.size()>0){
			return getSegment(getSegmentCount()-1).getExtension();
		}
		return "";
	}
	@Override
	public String toString(){
		StringBuilder result=new StringBuilder();
		result.append("AppPath("+path);
		result.append("[appPath:");
		result.append(getAppPath());
		result.append("]");
		result.append("[appPathTo:");
		result.append(getParentPath());
		result.append("]");
		result.append("[appPathBasename:");
		result.append(getBasename());
		result.append("]");
		result.append("[appPathFilename:");
		result.append(getFilename());
		result.append("]");
		result.append("[appPathExtension:");
		result.append(getExtension());
		result.append("]");
		// Leading is printed only when set.
		if (leading!=null){
			result.append("[leading:");
			result.append(getLeading());
			result.append("]");
		}
		result.append("[callRewriteInitializerFinalizer:");
		result.append(getCallRewrite());
		result.append("]");
		result.append(")");
		return result.toString();
	}
}
