package de.lanrovia.upcast.webserver.request;

/**
 * The path of an analyzed request as the server reads it: its segments are those of the app path
 * (after the server and session segments), and a rewrite set on the {@link SegmentManager} is
 * applied level by level between pushState() and popState().
 */
public class RequestPath{

	private SegmentManager segmentManager;
	private boolean rewritten=false;

	public RequestPath(SegmentManager segmentManager){
		this.segmentManager=segmentManager;
	}

	public int getSegmentCount(){
		return segmentManager.getAppSegmentCount();
	}
	public PathSegment getSegment(int index){
		return new PathSegment(segmentManager.getAppSegment(index).getBasename());
	}
	public String getOriginalPath(){
		return segmentManager.getOrigPath();
	}
	public String getQueryString(){
		return segmentManager.getQuery();
	}
	public String getServerPath(){
		return segmentManager.getServerPath();
	}
	public String getSessionInfoPath(){
		return segmentManager.getSessionInfoPath();
	}
	public String getAppPath(){
		return segmentManager.getAppPath();
	}
	public String getAppPathTo(){
		return segmentManager.getAppPathTo();
	}
	public String getAppPathBasename(){
		return segmentManager.getAppPathBasename();
	}
	public String getAppPathFilename(){
		return segmentManager.getAppPathFilename();
	}
	public String getAppPathExtension(){
		return segmentManager.getAppPathExtension();
	}
	/**
	 * @return the protocol and authority a rewrite to an absolute URL has set, or null
	 */
	public String getOverrideRootDir(){
		return segmentManager.getLeading();
	}
	public void pushState(String cause){
		segmentManager.pushForRewrite(cause);
	}
	public void popState(){
		segmentManager.popForRewrite();
	}
	/**
	 * @return whether a pending rewrite was applied; isRewritten() tells the same until the next call
	 */
	public boolean applyRewrite(){
		rewritten=segmentManager.useRewrite();
		return rewritten;
	}
	public boolean isRewritten(){
		return rewritten;
	}
	@Override
	public String toString(){
		return segmentManager.toString();
	}
}
