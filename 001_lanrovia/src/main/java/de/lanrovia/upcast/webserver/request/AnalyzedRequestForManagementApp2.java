/*
 * Recognises requests whose path begins with /app/management and builds an analyzed request for
 * them. analyzeRequest splits the path with a SegmentManager and marks the first two segments as
 * the server path. An optional third ssid- segment becomes session info, and closing the analysis
 * turns the remaining segments into the app path. When the ssid names a registered session, that
 * session is attached and, for connected sessions, the SCID and SUUID cookies are checked against
 * it. The app root is a fixed location inside the packaged resources.
 */
package de.lanrovia.upcast.webserver.request;

import de.lanrovia.upcast.webserver.session.Session;
import de.lanrovia.upcast.webserver.session.SessionRegistry;
import de.lanrovia.util.log.LogSource;

import org.simpleframework.http.Cookie;
import org.simpleframework.http.Request;

public class AnalyzedRequestForManagementApp2 extends AnalyzedRequestForApp2 {

    public AnalyzedRequestForManagementApp2(final LogSource log, final Request request, final SegmentManager segmentManager,
            final SessionRegistry sessionsManager) {
        super(log, request, segmentManager, sessionsManager);

    }

    /**
     * Returns null when the path is not under /app/management, which lets the caller try the next
     * kind of analyzer.
     */
    public static AnalyzedRequestForManagementApp2 analyzeRequest(final LogSource log, final Request request,
            final SessionRegistry sessionsManager) {
        AnalyzedRequestForManagementApp2 analyzedRequestForManagementApp = null;

        SegmentManager segmentManager = new SegmentManager(log, request);
        // The size check guards both getSegment calls, so a path with fewer than two segments,
        // such as /app, yields null.
        if (segmentManager.getSegmentCount() >= 2 && segmentManager.getSegment(0).equalsText("app")
                && segmentManager.getSegment(1).equalsText("management")) {
            analyzedRequestForManagementApp = new AnalyzedRequestForManagementApp2(log, request, segmentManager, sessionsManager);

            // check for sessions
            if (segmentManager.getSegmentCount() == 2) {
                // no session segment
                segmentManager.setServerSegmentCount(2);
                segmentManager.setSessioninfoSegmentCount(0);
                segmentManager.analysisIsCompleted();
            } else if (segmentManager.getSegment(2).startsWithText("ssid-")) {
                // session segment
                segmentManager.setServerSegmentCount(2);
                // Example: /app/management/ssid-abc/index.html gives the server path
                // /app/management and the session info /ssid-abc. After analysisIsCompleted the
                // app path segments are [index.html].
                segmentManager.setSessioninfoSegmentCount(1);
                segmentManager.analysisIsCompleted();

                analyzedRequestForManagementApp.setSsidRequested(true);

                // check if session exists
                if (sessionsManager.hasSession(segmentManager.getSegment(2).getBasename())) {
                    // The ssid is the whole segment text including the ssid- prefix, because
                    // getBasename returns the segment unchanged.
                    analyzedRequestForManagementApp.setSSID(segmentManager.getSegment(2).getBasename());

                    // session stuff
                    Session session = sessionsManager.getSession(analyzedRequestForManagementApp.getSsid());
                    analyzedRequestForManagementApp.setSession(session);
                    // check for closed sessions
                    if (session.isConnected()) {
                        Cookie scidCookie = request.getCookie("SCID");
                        // A missing cookie counts as invalid. For a session that is not connected
                        // neither flag is set, so both stay false.
                        if (scidCookie != null  && session.hasSCID(scidCookie.getValue())) {
                            analyzedRequestForManagementApp.setScidValid(true);
                        } else {
                            analyzedRequestForManagementApp.setScidValid(false);
                        }
                        Cookie suuidCookie = request.getCookie("SUUID");
                        if (suuidCookie != null && suuidCookie.getValue().equals(session.getSUUID())) {
                            analyzedRequestForManagementApp.setSuuidValid(true);
                        } else {
                            analyzedRequestForManagementApp.setSuuidValid(false);
                        }
                    }
                } else {
                    // session does not exist
                    analyzedRequestForManagementApp.setSession((Session) null);
                }
            } else {
                // no session segment -> must be an app segment
                segmentManager.setServerSegmentCount(2);
                // Example: /app/management/index.html keeps both leading segments as the server
                // path and index.html as the first app segment.
                segmentManager.setSessioninfoSegmentCount(0);
                segmentManager.analysisIsCompleted();
            }
        }

        return analyzedRequestForManagementApp;
    }

    @Override
    public String getAppRootDir() {
        return "jar:file:" + "!" + "/de/lanrovia/resources/server-assets/rootDir/management";
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("AnalyzedRequestForManagementApp:");

        if (this.hasSession()) {
            sb.append(" ssid=" + this.getSsid() + " sessionExists:" + this.hasSession() + " ");
        }
        sb.append(" requestPath=" + this.getRequest().getPath());
        sb.append(" serverPath=" + this.getSegmentManager().getServerPath());
        sb.append(" sessioninfoPath=" + this.getSegmentManager().getSessionInfoPath());
        sb.append(" appPath=" + this.getSegmentManager().getAppPath());

        return sb.toString();
    }
}
