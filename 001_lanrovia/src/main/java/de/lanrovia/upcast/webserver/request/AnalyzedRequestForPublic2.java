package de.lanrovia.upcast.webserver.request;

import de.lanrovia.util.log.LogSource;

import org.simpleframework.http.Request;

/**
 * Analyzer for paths below /public; the second version of {@link AnalyzedRequestForPublic}.
 */
public class AnalyzedRequestForPublic2 extends AnalyzedRequest {

    public AnalyzedRequestForPublic2(final LogSource log, final Request request, final SegmentManager segmentManager) {
        super(log, request, segmentManager);
    }

    /**
     * Returns null for paths not starting with public, so the caller tries the next analyzer.
     */
    public static AnalyzedRequestForPublic2 analyzeRequest(final LogSource log, final Request request) {
        AnalyzedRequestForPublic2 analyzedRequestForPublic = null;

        SegmentManager segmentManager = new SegmentManager(log, request);
        if (segmentManager.getSegmentCount() > 0 && segmentManager.getSegment(0).equalsText("public")) {
            analyzedRequestForPublic = new AnalyzedRequestForPublic2(log, request, segmentManager);

            // no session segment: public files do not depend on a session
            segmentManager.setServerSegmentCount(1);
            segmentManager.setSessioninfoSegmentCount(0);
            segmentManager.analysisIsCompleted();
        }

        return analyzedRequestForPublic;
    }

    @Override
    public String getAppRootDir() {
        return "jar:file:" + "!" + "/de/lanrovia/resources/server-assets/rootDir/public";
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("AnalyzedRequestForPublic:");
        sb.append(this.getSegmentManager().toString());
        return sb.toString();
    }
}
