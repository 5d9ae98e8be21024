/*
 * Classifies an incoming HTTP request with the public analyzer, the registry-backed management and
 * pipeline analyzers and the fallback analyzer, taking the first that returns non-null. It then
 * appends a request record to requests.txt, sets the request's temporary directory, copies the
 * header names and values, and writes each uploaded file into the temporary directory. Session
 * lookups go through a SessionRegistry, and log records and temp paths are keyed by the request's
 * uuid.
 */
package de.lanrovia.upcast.webserver.request;

import de.lanrovia.upcast.webserver.session.SessionRegistry;
import de.lanrovia.util.CustomURLEncoder;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.sys.HostProperties;

import java.io.IOException;
import java.io.InputStream;

import org.simpleframework.http.Part;
import org.simpleframework.http.Request;

public class RequestAnalyzerAlt {
    /**
     * Keeps only the text after the last / or \, so the stored file always lands directly in the
     * temp directory. Example: a/b/c.txt gives c.txt. A name ending in a separator gives an empty
     * result and is rejected, as are . and ..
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
     * Class-level synchronization serializes appends from concurrent requests. hasSession decides
     * the folder: rootDir/<ssid> for a resolved session and rootDir/noSession otherwise. A request
     * naming an unknown ssid- segment is therefore logged under noSession.
     */
    private synchronized static void writeRequestLog(final String rootDir, final Request request,
            final AnalyzedRequest analyzedRequest) {
        try {
            DiskFile requestsTxt = null;
            if (analyzedRequest.hasSession()) {
                requestsTxt = new DiskFile(rootDir + "/" + analyzedRequest.getSession().getSsid() + "/requests.txt");
            } else {
                requestsTxt = new DiskFile(rootDir + "/noSession/requests.txt");
            }
            // Prepares the log file's path before the appends below. A failure here, like any
            // other in this method, is printed and ignored.
            requestsTxt.ensurePath();
            requestsTxt.writeString("----------------------" + HostProperties.getLineSep(),
                    "UTF-8", true);
            requestsTxt.writeString(
                    "time    :" + request.getRequestTime() + HostProperties.getLineSep(),
                    "UTF-8", true);
            requestsTxt.writeString(
                    "UUID    :" + analyzedRequest.getUuid() + HostProperties.getLineSep(),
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
            final SessionRegistry sessionRegistry, final String tmpRootDir, final String rootDir) {
        AnalyzedRequest analyzedRequest = null;

        // Each analyzer returns null for paths it does not recognise, so the chain stops at the
        // first match and the fallback analyzer handles everything else.
        analyzedRequest = AnalyzedRequestForPublic.analyzeRequest(log, request);
        if (analyzedRequest == null) {
            analyzedRequest = AnalyzedRequestForManagementApp2.analyzeRequest(log, request, sessionRegistry);
            if (analyzedRequest == null) {
                analyzedRequest = AnalyzedRequestForPipelineApp2.analyzeRequest(log, request, sessionRegistry);
                if (analyzedRequest == null) {
                    analyzedRequest = AnalyzedRequestForOther.analyzeRequest(log, request);
                }
            }
        }
        writeRequestLog(rootDir, request, analyzedRequest);

        // Example: an app request with ssid ssid-7 and uuid U gets tmpRootDir/ssid-7/U, and a
        // public request gets tmpRootDir/U. An app request without an ssid is not assigned a temp
        // directory here.
        if (analyzedRequest instanceof AnalyzedRequestForApp2) {
            AnalyzedRequestForApp2 analyzedRequestForApp = (AnalyzedRequestForApp2) analyzedRequest;
            if (analyzedRequestForApp.hasSSID()) {
                analyzedRequest.setTmpDir(tmpRootDir + "/" + analyzedRequestForApp.getSsid() + "/" + analyzedRequest.getUuid());
            }
        } else {
            analyzedRequest.setTmpDir(tmpRootDir + "/" + analyzedRequest.getUuid());
        }

        // Header names are stored first and then each name's values, so every stored name has its
        // value list set.
        analyzedRequest.setNamesOfHttpHeaders(request.getNames());
        for (String name : request.getNames()) {
            analyzedRequest.setHttpHeaderValues(name, request.getValues(name));
        }
        // sent multiparts (externalize them)
        for (Part part : request.getParts()) {
            InputStream is = null;
            String sentFileName = null;
            // The stream is opened for every part, file or not, and is closed in the finally
            // block.
            try {
                is = part.getInputStream();
                part.getName();
                if (part.isFile()) {
                    String origFileName = baseFileName(part.getFileName());
                    // The target path is built from the temp directory and the cleaned file name
                    // and converted to URL form. This same string is recorded by addSentFileName.
                    sentFileName = new DiskFile(analyzedRequest.getTmpDir() + "/"+origFileName).toURLString();

                    DiskFile.copyFile(is, new DiskFile(sentFileName).getFile());
                    analyzedRequest.addSentFileName(sentFileName);
                }
            } catch (IOException e) {
                // Logging with code 8000 and moving on means one bad upload does not stop the
                // remaining parts from being stored.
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
