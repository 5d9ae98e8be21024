/*
 * Recognises requests whose path begins with /app/pipeline, in the same way as the management
 * analyzer, and also carries the Pipeline of the resolved session. analyzeRequest assigns two
 * server segments and at most one ssid- session-info segment, then closes the segment analysis. It
 * looks the ssid up in the session registry and copies the session and its pipeline onto the
 * result. The app root directory comes from the session, so requests without a known session have
 * none.
 */
package de.lanrovia.upcast.webserver.request;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.webserver.session.Session;
import de.lanrovia.upcast.webserver.session.SessionRegistry;
import de.lanrovia.util.log.LogSource;

import org.simpleframework.http.Cookie;
import org.simpleframework.http.Request;

public class AnalyzedRequestForPipelineApp2 extends AnalyzedRequestForApp2 {
    /**
     * Stays null unless the path named an existing session. It is copied from that session during
     * analysis.
     */
    private Pipeline pipeline = null;

    public AnalyzedRequestForPipelineApp2(final LogSource log, final Request request, final SegmentManager segmentManager,
            final SessionRegistry sessionsManager) {
        super(log, request, segmentManager, sessionsManager);
    }

    /**
     * Returns null for any path not under /app/pipeline, so the caller can fall through to the
     * next analyzer.
     */
    public static AnalyzedRequestForPipelineApp2 analyzeRequest(final LogSource log, final Request request,
            final SessionRegistry sessionsManager) {
        AnalyzedRequestForPipelineApp2 analyzedRequestForPipelineApp = null;

        SegmentManager segmentManager = new SegmentManager(log, request);
        if (segmentManager.getSegmentCount() >= 2 && segmentManager.getSegment(0).equalsText("app")
                && segmentManager.getSegment(1).equalsText("pipeline")) {
            analyzedRequestForPipelineApp = new AnalyzedRequestForPipelineApp2(log, request, segmentManager, sessionsManager);

            // check for sessions
            if (segmentManager.getSegmentCount() == 2) {
                // no session segment
                segmentManager.setServerSegmentCount(2);
                segmentManager.setSessioninfoSegmentCount(0);
                segmentManager.analysisIsCompleted();
            } else if (segmentManager.getSegment(2).startsWithText("ssid-")) {
                // session segment
                segmentManager.setServerSegmentCount(2);
                // Example: /app/pipeline/ssid-42/data/x.json gives the server path /app/pipeline,
                // the session info /ssid-42 and the app segments [data, x.json].
                segmentManager.setSessioninfoSegmentCount(1);
                segmentManager.analysisIsCompleted();

                analyzedRequestForPipelineApp.setSsidRequested(true);

                // check if session exists
                if (sessionsManager.hasSession(segmentManager.getSegment(2).getBasename())) {
                    analyzedRequestForPipelineApp.setSSID(segmentManager.getSegment(2).getBasename());

                    // session stuff
                    Session session = sessionsManager.getSession(analyzedRequestForPipelineApp.getSsid());
                    // The pipeline reference is copied into this object here, so getPipeline
                    // returns the pipeline the session held at analysis time.
                    analyzedRequestForPipelineApp.setSession(session);
                    // pipeline stuff
                    analyzedRequestForPipelineApp.setPipeline(session.getPipeline());
                    // check for closed sessions
                    if (session.isConnected()) {
                        Cookie scidCookie = request.getCookie("SCID");
                        // SCID passes when session.hasSCID accepts the cookie value, and SUUID
                        // passes only when the cookie equals the session's SUUID. Without a
                        // cookie, or for a session that is not connected, the flag stays false.
                        if (scidCookie != null && session.hasSCID(scidCookie.getValue())) {
                            analyzedRequestForPipelineApp.setScidValid(true);
                        } else {
                            analyzedRequestForPipelineApp.setScidValid(false);
                        }
                        Cookie suuidCookie = request.getCookie("SUUID");
                        if (suuidCookie != null && suuidCookie.getValue().equals(session.getSUUID())) {
                            analyzedRequestForPipelineApp.setSuuidValid(true);
                        } else {
                            analyzedRequestForPipelineApp.setSuuidValid(false);
                        }
                    }
                } else {
                    // session does not exist
                    analyzedRequestForPipelineApp.setSession((Session) null);
                }
            } else {
                // no session segment -> must be an app segment
                segmentManager.setServerSegmentCount(2);
                // A third segment without the ssid- prefix belongs to the app path. For example,
                // /app/pipeline/index.html yields the app segments [index.html].
                segmentManager.setSessioninfoSegmentCount(0);
                segmentManager.analysisIsCompleted();
            }
        }

        return analyzedRequestForPipelineApp;
    }

    @Override
    public String getAppRootDir() {
        // Returns null whenever no session was resolved, including when the ssid- segment named an
        // unknown session.
        if (hasSession()) {
            return getSession().getRootDir();
        } else {
            return null;
        }
    }

    public Pipeline getPipeline() {
        return pipeline;
    }

    public void setPipeline(final Pipeline pipeline) {
        this.pipeline = pipeline;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("AnalyzedRequestForPipelineApp:");
        if (this.hasSession()) {
            sb.append(" ssid=" + this.getSsid() + " sessionExists:" + this.hasSession());
        }
        // pipeline prints as null for requests without a session.
        sb.append(" pipeline=" + pipeline);
        sb.append(" requestPath=" + this.getRequest().getPath());
        sb.append(" serverPath=" + this.getSegmentManager().getServerPath());
        sb.append(" sessioninfoPath=" + this.getSegmentManager().getSessionInfoPath());
        sb.append(" appPath=" + this.getSegmentManager().getAppPath());

        return sb.toString();
    }
}
