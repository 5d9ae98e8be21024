package de.lanrovia.upcast.webserver.request;

import de.lanrovia.util.log.LogSource;

import org.simpleframework.http.Request;

/**
 * Analyzer for every path the other analyzers leave; the second version of
 * {@link AnalyzedRequestForOther}.
 */
public class AnalyzedRequestForOther2 extends AnalyzedRequest {

    public AnalyzedRequestForOther2(final LogSource log, final Request request, final SegmentManager segmentManager) {
        super(log, request, segmentManager);
    }

    /**
     * Accepts any path, so it never returns null.
     */
    public static AnalyzedRequestForOther2 analyzeRequest(final LogSource log, final Request request) {
        SegmentManager segmentManager = new SegmentManager(log, request);
        AnalyzedRequestForOther2 analyzedRequestForOther = new AnalyzedRequestForOther2(log, request, segmentManager);

        // no server segment, no session segment
        segmentManager.setServerSegmentCount(0);
        segmentManager.setSessioninfoSegmentCount(0);
        segmentManager.analysisIsCompleted();

        return analyzedRequestForOther;
    }

    @Override
    public String getAppRootDir() {
        return "jar:file:" + "!" + "/de/lanrovia/resources/server-assets/rootDir/other";
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("AnalyzedRequestForUnkown:");
        sb.append(this.getSegmentManager().toString());
        return sb.toString();
    }
}
