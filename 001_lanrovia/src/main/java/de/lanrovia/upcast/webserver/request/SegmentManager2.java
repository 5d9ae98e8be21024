/*
 * Splits the request path into PathSegment objects, derives server, session and app-relative views
 * from them, and keeps navigation state in a SegmentStack. The constructor keeps every segment.
 * Callers then set the server and session counts, which only shift indices, before runAnalysis
 * pushes the remaining segments as the first navigation event. The leading-path getters answer
 * from the stack's current event, which runAnalysis and applyPending set.
 */
package de.lanrovia.upcast.webserver.request;

import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.log.LogSource;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import org.simpleframework.http.Request;

public class SegmentManager2 {
  
  private Request request = null;
  private ArrayList<PathSegment> segments = null;
  /**
   * Number of leading segments that belong to the server; it is 0 while the constructor runs, so
   * the whole path is copied.
   */
  private int serverSegmentCount = 0;
  private int sessionSegmentCount = 0;
  private SegmentStack segmentStack = null;
  private String pendingPath = null;
  private boolean pendingAbsolute = false;
  private String pendingTitle = null;
  
  public SegmentManager2(LogSource logger, Request request) {
    this.request = request;
    segments = new ArrayList<PathSegment>();
    segmentStack = new SegmentStack();
    
    final String[] segmentArray = request.getPath().getSegments();
    // serverSegmentCount is still 0 here, so later setServerSegmentCount calls only change
    // offsets, never the list.
    for (int index = serverSegmentCount; index < segmentArray.length; index++) {
      PathSegment segment = new PathSegment(segmentArray[index]);
      segments.add(segment);
    }
  }

  /*
   * Pushes the segments following the server and session segments
   * as the result of the analysis.
   */
  public void runAnalysis() {
    // Example: for /srv/s1/docs/a with server count 1 and session count 1, beginIndex is 2 and len
    // is 2, so the event gets [docs, a]; counts larger than the path make len negative and leave
    // the list empty.
    int beginIndex = serverSegmentCount+sessionSegmentCount;
    int len = segments.size()-serverSegmentCount-sessionSegmentCount;
    
    ArrayList<PathSegment> segList = new ArrayList<PathSegment>();
    
    for (int i = 0; i<len; i++)
      segList.add(segments.get(beginIndex+i));

    segmentStack.push("analysis", new NavigationEvent("analysis complete", null, segList, false));
  }
  
  public void enterScope(String scopeTitle) {
    segmentStack.enterScope(scopeTitle);
  }
  
  public void exitScope() {
    segmentStack.exitScope();
  }

  public void setPending(String path, String title, boolean absolute) {
    pendingPath = path;
    pendingAbsolute = absolute;
    pendingTitle = title;
  }

  /**
   * Replaces the current stack entry with an event built from the pending path, then clears
   * pendingPath so a repeat call returns false until setPending runs again.
   */
  public boolean applyPending() {
    if( pendingPath != null ) {
      String protocol = "";
      String authority = null;
      DiskFile diskFile = null;
  
      diskFile = new DiskFile(pendingPath);
      
      String defaultPath;
      if( !diskFile.getGProtocol().equals("") ) {
        protocol = diskFile.getGProtocol();
        defaultPath = diskFile.getGRawPath();
        authority = protocol+"://"+diskFile.getGAuthority();
        if( !diskFile.getGDevice().equals("") )
          authority = authority+"/"+diskFile.getGDevice();
      }
      else {
        defaultPath = pendingPath;
      }
      
      // relative paths reuse all but the last segment of the current leading path
      int existingSegsToInclude = 0;
      // Relative paths keep the current leading segments except the last. Example: leading [docs,
      // intro] with pending "guide/p1" yields [docs, guide, p1]. With no leading segments the
      // count is -1 and the copy loop is skipped.
      if( defaultPath.startsWith("/") || authority!=null )
        existingSegsToInclude = 0;
      else
        existingSegsToInclude = segmentStack.current().getLeadingCount()-1;
  
      if( defaultPath.startsWith("/") )
        defaultPath = defaultPath.substring(1);
      ArrayList<PathSegment> newSegmentList = new ArrayList<PathSegment>();
      // split drops trailing empty strings, so "a/b/" gives [a, b], while a pending "/" leaves an
      // empty path and one segment with an empty name.
      String[] defaultLeadingSegments = defaultPath.split("/");
      for (int i = 0; i<existingSegsToInclude; i++)
        newSegmentList.add(segmentStack.current().getLeadingSegment(i));
      for (int i = 0; i<defaultLeadingSegments.length; i++)
        newSegmentList.add(new PathSegment(defaultLeadingSegments[i]));
      segmentStack.replaceCurrent(null, new NavigationEvent(pendingTitle, authority, newSegmentList, pendingAbsolute));
      pendingPath = null;
      return true;
    }
    return false;
  }
  
  /**
   * Puts "?" before the first pair and "&" before each later one, URL-encoding key and value.
   * Example: {q: "a b"} gives "?q=a+b"; an empty query gives "". Pairs follow the map's iteration
   * order.
   */
  public String buildQueryString() {
    StringBuilder sb = new StringBuilder();
    int index = 0;
    for (Map.Entry<String, String> entry : request.getQuery().entrySet()) {
      if (index == 0)
        sb.append("?");
      else if (index > 0)
        sb.append("&");
      index++;
      sb.append(encodeQueryPart(entry.getKey()));
      sb.append("=");
      sb.append(encodeQueryPart(entry.getValue()));
    }
    return sb.toString();
  }

  /**
   * Every JVM must support UTF-8, so the checked exception is rethrown unchecked instead of being
   * declared.
   */
  private static String encodeQueryPart(String part) {
    try {
      return URLEncoder.encode(part, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  public int getSegmentCount() {
    return segments.size();
  }

  public PathSegment getSegment(int index) {
    return segments.get(index);
  }
  
  public void setServerSegmentCount(int count) {
    serverSegmentCount = count;
  }
  
  public int getServerSegmentCount() {
    return this.serverSegmentCount;
  }

  public PathSegment getSegmentByIndex(int index) {
    return segments.get(index);
  }

  public void setSessionSegmentCount(int count) {
    sessionSegmentCount = count;
  }

  public int getSessionSegmentCount() {
    return this.sessionSegmentCount;
  }

  /**
   * Session indices are relative: index 0 is the first segment after the server segments.
   */
  public PathSegment getSessionSegment(int index) {
    return segments.get(serverSegmentCount+index);
  }

  /**
   * Example: server count 2 over /a/b/c gives "/a/b"; a count of 0 gives "".
   */
  public String getServerPath() {
    StringBuilder sb = new StringBuilder();
    for (int index = 0; index < getServerSegmentCount(); index++) {
      sb.append("/");
      sb.append(getSegmentByIndex(index).getName());
    }
    return sb.toString();
  }
  
  public String getSessionInfoPath() {
    StringBuilder sb = new StringBuilder();
    for (int index = 0; index < getSessionSegmentCount(); index++) {
      sb.append("/");
      sb.append(getSessionSegment(index).getName());
    }
    return sb.toString();
  }
  
  /**
   * These delegates reflect runAnalysis or the last applyPending, not the raw path.
   */
  public String getLeading() { return segmentStack.current().getLeading(); }
  
  public boolean hasLeading() { return segmentStack.current().hasLeading(); }
  
  public int getLeadingCount() { return segmentStack.current().getLeadingCount(); }
  
  public PathSegment getLeadingSegment(int index) { return segmentStack.current().getLeadingSegment(index); }
  
  public String getAppPath() { return segmentStack.current().getAppPath(); }
  
  public String getLeadingPrefix() { return segmentStack.current().getLeadingPrefix(); }
  
  public String getLeadingSuffix() { return segmentStack.current().getLeadingSuffix(); }
  
  public String getPathPrefix() { return segmentStack.current().getPathPrefix(); }
  
  public String getPathSuffix() { return segmentStack.current().getPathSuffix(); }
  
  public String getFullPath() {
    StringBuilder sb = new StringBuilder();
    for (int index = 0; index < getSegmentCount(); index++) {
      sb.append("/");
      sb.append(getSegment(index).getName());
    }
    return sb.toString();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("SegmentManager:");
    sb.append(" segmentList="+segments);
    sb.append(" serverPath="+getServerPath());
    sb.append(" sessioninfoPath="+getSessionInfoPath());
    sb.append(" leading="+getLeading());
    sb.append(" appPath="+getAppPath());
    return sb.toString();
  }
}
