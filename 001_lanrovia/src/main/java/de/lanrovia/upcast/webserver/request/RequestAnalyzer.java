/*
 * Turns a raw HTTP request into an AnalyzedRequest and prepares its side data. analyzeRequest
 * tries the public, management, pipeline and fallback analyzers in that order and keeps the first
 * non-null result. It then appends a record of the request to a requests.txt log under rootDir and
 * assigns a temporary directory under tmpRootDir. Finally it copies all header names and values
 * and stores each uploaded file part in that temporary directory. The log writer and the upload
 * loop catch their own errors, so a failed write or copy does not stop the analysis.
 */
package de.lanrovia.upcast.webserver.request;

import de.lanrovia.upcast.webserver.session.SessionsManager;
import de.lanrovia.util.CustomURLEncoder;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.sys.HostProperties;

import java.io.IOException;
import java.io.InputStream;

import org.simpleframework.http.Part;
import org.simpleframework.http.Request;

public class RequestAnalyzer {
    /**
     * Strips any directory part from a client-supplied file name, splitting on both / and \, so
     * only the last component is used. Example: C:\docs\a.txt gives a.txt and x/../b gives b.
     * Names that end up empty, . or .. are rejected with an IOException, and a null name becomes
     * the text null via String.valueOf.
     */
    private static String baseFileName(final String fileName) throws IOException {
        String name = String.valueOf(fileName);
        name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        if (name.isEmpty() || name.equals(".") || name.equals("..")) {
            throw new IOException("Invalid file name '" + fileName + "'.");
        }
        return name;
    }

    /**
     * Synchronized on the class, so concurrent requests append their blocks to a shared
     * requests.txt one after another instead of interleaving. Requests with a session log under
     * rootDir/<ssid> and all others under rootDir/noSession. Any exception is printed and
     * swallowed.
     */
    private synchronized static void writeRequestLog(final String rootDir, final Request request,
            final AnalyzedRequest analyzedRequest) {
        try {
            DiskFile requestsTxt = null;
            if (analyzedRequest.sessionExists()) {
                requestsTxt = new DiskFile(rootDir + "/" + analyzedRequest.getSession().getSsid() + "/requests.txt");
            } else {
                requestsTxt = new DiskFile(rootDir + "/noSession/requests.txt");
            }
            requestsTxt.writeString("----------------------" + HostProperties.getLineSep(),
                    "UTF-8", true);
            requestsTxt.writeString(
                    "time    :" + request.getRequestTime() + HostProperties.getLineSep(),
                    "UTF-8", true);
            requestsTxt.writeString(
                    "UUID    :" + analyzedRequest.getRequestUuid() + HostProperties.getLineSep(),
                    "UTF-8", true);
            requestsTxt.writeString(
                    "original values: -----" + HostProperties.getLineSep(),
                    "UTF-8", true);
            requestsTxt.writeString(
                    "from    : " + request.getClientAddress() + HostProperties.getLineSep(),
                    "UTF-8", true);
            requestsTxt.writeString(
                    "do      : " + request.getMethod() + " " + request.getAddress().getPath()
                            + HostProperties.getLineSep(),
                    "UTF-8", true);
            requestsTxt.writeString(
                    "query   : " + CustomURLEncoder.decodeQuery(request.getQuery().toString()) + HostProperties.getLineSep(),
                    "UTF-8", true);
            requestsTxt.writeString(
                    "cookies : " + request.getCookies() + HostProperties.getLineSep(),
                    "UTF-8", true);
            requestsTxt.writeString(
                    "analyzed values: -----" + HostProperties.getLineSep(),
                    "UTF-8", true);
            requestsTxt.writeString(
                    analyzedRequest.toString() + HostProperties.getLineSep(),
                    "UTF-8", true);
            requestsTxt.writeString(
                    HostProperties.getLineSep(),
                    "UTF-8", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static AnalyzedRequest analyzeRequest(final LogSource log, final Request request,
            final SessionsManager sessionsManager, final String tmpRootDir, final String rootDir) {
        AnalyzedRequest analyzedRequest = null;

        // Order matters: the first analyzer that recognises the path wins, and the fallback
        // analyzer is reached only when all three before it return null.
        analyzedRequest = AnalyzedRequestForPublic.analyzeRequest(log, request);
        if (analyzedRequest == null) {
            analyzedRequest = AnalyzedRequestForManagementApp.analyzeRequest(log, request, sessionsManager);
            if (analyzedRequest == null) {
                analyzedRequest = AnalyzedRequestForPipelineApp.analyzeRequest(log, request, sessionsManager);
                if (analyzedRequest == null) {
                    analyzedRequest = AnalyzedRequestForOther.analyzeRequest(log, request);
                }
            }
        }

        // Logged before the temp directory and uploads are handled, so a failing upload never
        // prevents the log entry.
        writeRequestLog(rootDir, request, analyzedRequest);

        // App requests with an ssid get tmpRootDir/<ssid>/<request uuid>, and app requests without
        // one get no temp directory here. Every other kind of request gets tmpRootDir/<request
        // uuid>.
        if (analyzedRequest instanceof AnalyzedRequestForApp) {
            AnalyzedRequestForApp analyzedRequestForApp = (AnalyzedRequestForApp) analyzedRequest;
            if (analyzedRequestForApp.hasSSID()) {
                analyzedRequest.setTmpDir(tmpRootDir + "/" + analyzedRequestForApp.getSsid() + "/" + analyzedRequest.getRequestUuid());
            }
        } else {
            analyzedRequest.setTmpDir(tmpRootDir + "/" + analyzedRequest.getRequestUuid());
        }
        analyzedRequest.setNamesOfHttpHeaders(request.getNames());
        for (String name : request.getNames()) {
            analyzedRequest.setHttpHeaderValues(name, request.getValues(name));
        }
        // sent multiparts (externalize them)
        for (Part part : request.getParts()) {
            InputStream is = null;
            String sentFileName = null;
            try {
                is = part.getInputStream();
                part.getName();
                if (part.isFile()) {
                    // Only the last path component of the client's name is used, so the file lands
                    // directly inside the temp directory.
                    String origFileName = baseFileName(part.getFileName());
                    sentFileName = new DiskFile(analyzedRequest.getTmpDir() + "/"+origFileName).toURLString();

                    DiskFile.copyFile(is, new DiskFile(sentFileName).getFile());
                    analyzedRequest.addSentFileName(sentFileName);
                }
            } catch (IOException e) {
                // An IOException only skips this part. sentFileName is still null in the message
                // when the failure happened before the target path was built.
                log.error(8000, "Could not externalize sent file '" + sentFileName + "'.", e);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        }

        return analyzedRequest;
    }
}
