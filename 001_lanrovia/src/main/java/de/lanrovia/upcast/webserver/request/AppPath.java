/*
 * Holds the app part of a request path as a list of Segments, plus a leading string, a cause label
 * and a flag for calling the rewrite initializer/finalizer. getAppPath and getAppPathTo rebuild
 * slash-joined paths from segment basenames, while the basename, filename and extension getters
 * read only the last segment. The copy constructor lets AppPathStack push a modifiable copy of its
 * head.
 */
package de.lanrovia.upcast.webserver.request;

import java.util.ArrayList;

public class AppPath
{
	private String leading = null;
	private ArrayList<Segment> segmentList = null;
	private boolean callRewriteInitializerFinalizer = false;
	private String cause = null;
	
	
	
	/**
	 * The list is stored as given, not copied, so later changes to it by the caller show through
	 * this object.
	 */
	public AppPath(String cause, String leading, ArrayList<Segment> appSegmentList, boolean callRewriteInitializerFinalizer)
	{
		this.segmentList = appSegmentList;
		this.callRewriteInitializerFinalizer = callRewriteInitializerFinalizer;
		this.leading = leading;
		this.cause = cause;
	}
	
	/**
	 * Builds new Segments from each basename, so the copy and the source share no Segment objects;
	 * cause is not copied and stays null until setCause is called.
	 */
	public AppPath(AppPath copyThis)
	{
		this.leading = copyThis.leading;
		ArrayList<Segment> pathList = new ArrayList<Segment>();
		for (int i=0; i<copyThis.getSegmentCount(); i++) 
		{
			pathList.add(new Segment(copyThis.getAppSegment(i).getBasename()));
		}
		this.segmentList = pathList;
		this.callRewriteInitializerFinalizer = copyThis.callRewriteInitializerFinalizer;
	}

	
	public void setCause(String cause)
	{
		this.cause = cause;
	}


	
	public String getLeading()
	{
		return this.leading;
	}
	
	/**
	 * @return the callRewriteInitializerFinalizer
	 */
	public boolean callRewriteInitializerFinalizer()
	{
		return callRewriteInitializerFinalizer;
	}
	
	/**
	 * @param callRewriteInitializerFinalizer the callRewriteInitializerFinalizer to set
	 */
	public void setCallRewriteInitializerFinalizer(boolean callRewriteInitializerFinalizer)
	{
		this.callRewriteInitializerFinalizer = callRewriteInitializerFinalizer;
	}
	
	public int getSegmentCount()
	{
		return this.segmentList.size();
	}
	
	public Segment getAppSegment(int index)
	{
		return this.segmentList.get(index);
	}

	/**
	 * @return a String with all appPathSegementes concatenated as filepath segment by segment
	 */
	public String getAppPath() 
	{
		StringBuilder builder = new StringBuilder();
		// Each segment gets a leading slash: segments a and b.html give /a/b.html; an empty list
		// gives the empty string.
		for (int i=0; i<getSegmentCount(); i++)
		{
			builder.append("/");
			builder.append(getAppSegment(i).getBasename());
		}
		return builder.toString();
	}
	
	public String getAppPathTo()
	{
		StringBuilder builder = new StringBuilder();
		// Stops before the last segment and always ends with a slash: a and b.html give /a/, one
		// segment gives /, and an empty list also gives /.
		for (int i=0; i<getSegmentCount()-1; i++)
		{
			builder.append("/");
			builder.append(getAppSegment(i).getBasename());
		}
		builder.append("/");
		return builder.toString();
	}
	
	
	/**
	 * @return basename of last AppSegment or empty string if none
	 */
	public String getAppPathBasename()
	{
		String ret = "";
		if (segmentList.size()>0)
		{
			ret = getAppSegment(getSegmentCount()-1).getBasename();
		}
		return ret;
	}
	
	/**
	 * @return filename of last AppSegment or empty string if none
	 */
	public String getAppPathFilename()
	{
		String ret = "";
		if (segmentList.size()>0)
		{
			ret = getAppSegment(getSegmentCount()-1).getFilename();
		}
		return ret;
	}
	
	/**
	 * @return extension of last AppSegment or empty string if none
	 */
	public String getAppPathExtension()
	{
		// Same last-segment rule as the basename and filename getters, here indexed by the list
		// size.
		String ret = "";
		if (segmentList.size()>0)
		{
			ret = getAppSegment(segmentList.size()-1).getExtension();
		}
		return ret;
	}

	public String toString() 
	{
		StringBuilder builder = new StringBuilder();
		builder.append("AppPath(" + this.cause);
		builder.append("[appPath:");
		builder.append(this.getAppPath());
		builder.append("]");
		builder.append("[appPathTo:");
		builder.append(this.getAppPathTo());
		builder.append("]");
		builder.append("[appPathBasename:");
		builder.append(this.getAppPathBasename());
		builder.append("]");
		builder.append("[appPathFilename:");
		builder.append(this.getAppPathFilename());
		builder.append("]");
		builder.append("[appPathExtension:");
		builder.append(this.getAppPathExtension());
		builder.append("]");
		
		// Unlike cause, which is printed even when null, leading is only shown when it is set.
		if (this.leading!=null)
		{
			builder.append("[leading:");
			builder.append(this.getLeading());
			builder.append("]");
		}
		builder.append("[callRewriteInitializerFinalizer:");
		builder.append(this.callRewriteInitializerFinalizer());
		builder.append("]");
		builder.append(")");
		return builder.toString();
	}
	
	
}
