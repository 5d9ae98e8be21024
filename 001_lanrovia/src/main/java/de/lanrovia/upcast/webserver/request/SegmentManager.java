/*
 * Splits a request path into segments and divides them into three consecutive runs: server
 * segments, session-info segments and the app path. The analyzer sets the first two counts and
 * then calls analysisIsCompleted, which pushes the remaining segments as the first entry of an
 * AppPathStack. All app-path getters, getLeading and toString read the top of that stack. Rewrites
 * take two steps: setRewrite stores a pending target and useRewrite turns it into a new app path.
 * pushForRewrite and popForRewrite add and remove stack levels around rewrites.
 */
package de.lanrovia.upcast.webserver.request;

import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.log.LogSource;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

import org.simpleframework.http.Request;

public class SegmentManager {
    private Request request = null;

    private ArrayList<Segment> segmentList = null; // assigned segments
    private int serverSegmentCount = 0; // count of server segments
    private int sessioninfoSegmentCount = 0; // count of session segments

    private AppPathStack appPathStack = null;
    /**
     * Pending rewrite target. It is non-null only between setRewrite and the next useRewrite.
     */
    private String rewritePath = null;
    private boolean callInitializerFinalizer = false;
    private String cause = null;

    public SegmentManager(final LogSource log, final Request request) {
        this.request = request;
        segmentList = new ArrayList<Segment>();
        appPathStack = new AppPathStack();

        // Splits path into segments
        String[] files = request.getPath().getSegments();
        // serverSegmentCount is still 0 here, so every segment of the path is kept. The counts
        // only partition the list later.
        for (int i = serverSegmentCount; i < files.length; i++) {
            Segment segment = new Segment(files[i]);
            segmentList.add(segment);
        }
    }

    public void analysisIsCompleted() {
        // create basic app-segments replacing the custom segments
        int customSegmentCount = segmentList.size() - serverSegmentCount - sessioninfoSegmentCount;
        ArrayList<Segment> customSegmentList = new ArrayList<Segment>();
        for (int i = 0; i < customSegmentCount; i++) {
            customSegmentList.add(segmentList.get(serverSegmentCount + sessioninfoSegmentCount + i));
        }
        // The first entry has no leading part and does not ask for the initializer/finalizer
        // calls.
        appPathStack.push("analysis", new AppPath("analysis complete", null, customSegmentList, false));
    }

    public void pushForRewrite(final String cause) {
        appPathStack.push(cause);
    }

    public void popForRewrite() {
        appPathStack.pop();
    }

    public void setRewrite(final String rewritePath, final String cause, final boolean callInitializerFinalizer) {
        this.rewritePath = rewritePath;
        this.callInitializerFinalizer = callInitializerFinalizer;
        this.cause = cause;
    }

    /**
     * Returns true and installs a new app path when a rewrite is pending, and false otherwise. The
     * pending value is consumed, so a second call without a new setRewrite returns false.
     */
    public boolean useRewrite() {
        // --> should work only one time per request (you can set only one rewrite)
        // --> you can rewrite multiple times by using pushForRewrite() and popForRewrite()
        if (rewritePath != null) {
            // rewrite
            ArrayList<Segment> appSegments = null;
            // extract protocol, authority and device parts from rewritePath
            String protocol = null;
            String device = null;
            String authority = null;
            DiskFile rpDiskFile = new DiskFile(rewritePath);
            // For a target with a protocol, rewritePath is reduced to its raw path. The protocol,
            // authority and optional device are kept to form the leading part of the new app path.
            if (!rpDiskFile.getGProtocol().equals("")) {
                rewritePath = rpDiskFile.getGRawPath();
                protocol = rpDiskFile.getGProtocol();
                authority = rpDiskFile.getGAuthority();
                if (!rpDiskFile.getGDevice().equals("")) {
                    device = rpDiskFile.getGDevice();
                }
            }
            // Splits rewritePath filename into segments
            String remainingPath = null;
            if (protocol != null) {
                remainingPath = protocol + "://" + authority;
                if (device != null) {
                    remainingPath = remainingPath + "/" + device;
                }
            }

            int beginningSegments = 0;
            // Only a relative target without a protocol keeps the current prefix. With app
            // segments [docs, a.html], rewriting to b.html yields [docs, b.html], while /b.html
            // yields [b.html].
            if (!rewritePath.startsWith("/") && (remainingPath == null)) {
                // relative file
                // replace last file
                beginningSegments = appPathStack.peek().getSegmentCount() - 1;
            }
            if (rewritePath.startsWith("/")) {
                rewritePath = rewritePath.substring(1);
            }
            appSegments = new ArrayList<Segment>();
            // String.split drops trailing empty strings, so x/ gives [x]. An empty path still
            // gives one empty segment.
            String[] files2 = rewritePath.split("/");
            for (int i = 0; i < beginningSegments; i++) {
                appSegments.add(appPathStack.peek().getAppSegment(i));
            }
            for (int i = 0; i < files2.length; i++) {
                appSegments.add(new Segment(files2[i]));
            }
            // The cause and the initializer/finalizer flag come from the last setRewrite call.
            appPathStack.update(null, new AppPath(cause, remainingPath, appSegments, callInitializerFinalizer));

            // --> allow only one rewrite ending!
            rewritePath = null;
            return true;
        } else {
            return false;
        }
    }

    /*****************************************************************************/

    public String getQuery() {
        // Rebuilds the query string from the parsed parameters: ? before the first pair and &
        // between the rest, with keys and values URL-encoded in UTF-8 so that a space becomes +.
        // Returns an empty string when there are no parameters. Pair order follows the request's
        // query map.
        StringBuilder path = new StringBuilder();
        int queryCount = 0;
        for (Map.Entry<String, String> nextEntry : request.getQuery().entrySet()) {
            if (queryCount == 0) {
                path.append("?");
            } else if (queryCount > 0) {
                path.append("&");
            }
            queryCount++;
            path.append(URLEncoder.encode(nextEntry.getKey(), StandardCharsets.UTF_8));
            path.append("=");
            path.append(URLEncoder.encode(nextEntry.getValue(), StandardCharsets.UTF_8));
        }
        return path.toString();
    }

    /*****************************************************************************/

    public int getSegmentCount() {
        return segmentList.size();
    }

    public Segment getSegment(final int i) {
        return segmentList.get(i);
    }

    /*****************************************************************************/

    public void setServerSegmentCount(final int serverCount) {
        this.serverSegmentCount = serverCount;
    }

    public int getServerSegmentCount() {
        return serverSegmentCount;
    }

    public Segment getServerSegment(final int i) {
        return segmentList.get(i);
    }

    public String getServerPath() {
        StringBuilder path = new StringBuilder();
        // Example: [app, pipeline, ssid-x, a.html] with two server segments gives /app/pipeline.
        // With zero server segments it gives an empty string.
        for (int i = 0; i < getServerSegmentCount(); i++) {
            path.append("/");
            path.append(getServerSegment(i).getBasename());
        }
        return path.toString();
    }

    /*****************************************************************************/

    public void setSessioninfoSegmentCount(final int sessioncount) {
        this.sessioninfoSegmentCount = sessioncount;
    }

    public int getSessioninfoSegmentCount() {
        return sessioninfoSegmentCount;
    }

    public Segment getSessioninfoSegment(final int i) {
        // Session-info segments follow the server segments, so index i maps to serverSegmentCount
        // + i. In the example above, one session-info segment gives /ssid-x.
        return segmentList.get(serverSegmentCount + i);
    }

    public String getSessionInfoPath() {
        StringBuilder path = new StringBuilder();
        for (int i = 0; i < getSessioninfoSegmentCount(); i++) {
            path.append("/");
            path.append(getSessioninfoSegment(i).getBasename());
        }
        return path.toString();
    }

    /*****************************************************************************/

    public String getLeading() {
        // Reads the top of the app path stack, so this and the app path getters below need
        // analysisIsCompleted to have run.
        return appPathStack.peek().getLeading();
    }

    public boolean callRewriteInitializerFinalizer() {
        return appPathStack.peek().callRewriteInitializerFinalizer();
    }

    /*****************************************************************************/

    public int getAppSegmentCount() {
        return appPathStack.peek().getSegmentCount();
    }

    public Segment getAppSegment(final int i) {
        return appPathStack.peek().getAppSegment(i);
    }

    public String getAppPath() {
        return appPathStack.peek().getAppPath();
    }

    public String getAppPathTo() {
        return appPathStack.peek().getAppPathTo();
    }

    public String getAppPathBasename() {
        return appPathStack.peek().getAppPathBasename();
    }

    public String getAppPathFilename() {
        return appPathStack.peek().getAppPathFilename();
    }

    public String getAppPathExtension() {
        return appPathStack.peek().getAppPathExtension();
    }

    /*****************************************************************************/

    public String getOrigPath() {
        // Joins every segment regardless of counts or rewrites, for example
        // /app/pipeline/ssid-x/a.html. An empty path gives an empty string.
        StringBuilder path = new StringBuilder();
        for (int i = 0; i < getSegmentCount(); i++) {
            path.append("/");
            path.append(getSegment(i).getBasename());
        }
        return path.toString();
    }

    /*****************************************************************************/

    @Override
    public String toString() {
        // Calls getLeading and getAppPath, so it also depends on analysisIsCompleted having run.
        StringBuilder sb = new StringBuilder();
        sb.append("SegmentManager:");

        sb.append(" segmentList=" + segmentList);
        sb.append(" serverPath=" + getServerPath());
        sb.append(" sessioninfoPath=" + getSessionInfoPath());
        sb.append(" leading=" + getLeading());
        sb.append(" appPath=" + getAppPath());

        return sb.toString();
    }
}
