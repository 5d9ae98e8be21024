/*
 * Exports a source resource to RTF as a pipeline module, or to .doc through an RTF temp file.
 * performAction resolves the SourceFile and DestinationFile parameters into proxies and records
 * their display names. It then calls exportRtf, which picks the XSL-FO or XML converter by the
 * SourceFormat parameter. When the Office bridge route applies, exportRtf writes to a temporary
 * RTF file and hands it to postProcessDocumentToDoc, which deletes any existing target and asks
 * the Windows bridge to convert. Errors are reported as numbered messages and never stop the
 * pipeline.
 */
package de.lanrovia.upcast.modules.context;

import de.lanrovia.downcast.XmlToRtfHandler;
import de.lanrovia.downcast.XslFoToRtfHandler;
import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.AbstractComponent.ExecutionResult;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.modules.editor.ConversionSettingsPanel;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.inout.OutputProxy;
import de.lanrovia.util.sys.HostProperties;
import de.lanrovia.util.sys.bridges.OfficeBridge;

import java.awt.Frame;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JComponent;

public class RtfExporter extends Module {


    public enum OutputDetail {
        DISCARD,
        FILENAME,
        FILEPATH,
        DETAILS,
        IMAGE;
    }

    public RtfExporter(Pipeline parent) {
        super(parent);
    }

    public RtfExporter() {
    }

    public int getVersion() {
        return 0x200;
    }

    public String getDisplayedComponentClassName() {
        return "RTF Exporter (downCast)";
    }

    public String getModuleUIShorthand() {
        return ("RTFE");
    }

    public String getInternalComponentClassName() {
        return "rtfexport";
    }


    public int getNumberOfTasks() {
        return 3;
    }

    /**
     * Display names of the last run, used by the getters and the status text; "(n/a)" until
     * performAction gets past both proxy checks.
     */
    private String sourceFileName = "(n/a)";
    private String destFileName = "(n/a)";


    /**
     * An unresolvable source or destination is reported and the module returns CONTINUE without
     * exporting, so later pipeline modules still run.
     */
    protected ExecutionResult performAction() {
        InputProxy ip = toInputProxy(getParameterObjectResolve("SourceFile", null));
        OutputProxy op = toOutputProxy(getParameterObjectResolve("DestinationFile", null));
        if (ip == null) {
            issueError("cannot resolve the SourceFile expression >" + getParameterObject("SourceFile", "[not specified]") + "<.");
            return ExecutionResult.CONTINUE;
        }
        if (op == null) {
            issueError("cannot resolve the DestinationFile expression >" + getParameterObject("DestinationFile", "[not specified]") + "<.");
            return ExecutionResult.CONTINUE;
        }
        // file name variable based on the system id; if using a stream, decent alternate names:
        sourceFileName = ip.getSystemId();
        if (sourceFileName == null)
            sourceFileName = "(streamed source)";
        destFileName = op.getSystemId();
        if (destFileName == null)
            destFileName = "(streamed target)";

        getProgressMeter().setStatusText("exporting RTF to " + destFileName);
        // Runs for every export, not only for .doc targets.
        getPipeline().getAppObject().reestablishOfficeGateway();

        try {
            exportRtf(ip, op);

        } catch (UpcastException ue) {
            // Conversion errors are logged instead of propagating, and the run still ends with
            // CONTINUE.
            ue.flushToLogger(getLogger());
        }
        return ExecutionResult.CONTINUE;
    }

    /**
     * Returns false if the pipeline was aborted, if conversion threw anything, or if the .doc step
     * failed; otherwise true.
     */
    private boolean exportRtf(InputProxy ip, OutputProxy op) throws UpcastException {
        boolean ret = true;
        // on Windows with Office available, a .doc target is written as RTF first and converted afterwards
        boolean workaround = HostProperties.getHostPlatform() == 1 && getAppObject().getWindowsBridge().isOfficeAvailable() && op.getSystemId() != null && op.getSystemId().endsWith(".doc");
        // Set only on the workaround path; actualOp then points at this temp file instead of the
        // requested output.
        DiskFile tmpFile = null;
        OutputProxy actualOp = op;
        String fromResourceName = "(n/a)";
        String toResourceName = "(n/a)";

        // Checked before any stream is opened, so an aborted pipeline leaves the destination
        // untouched.
        if (getPipeline().isAborted()) {
            issueMessage(-142);
            return false;
        }
        InputStream is = null;
        try {
            // the actual processing:
            if (workaround) {
                getPipeline().getAppObject().reestablishOfficeGateway();
                // The temp folder comes from TemporaryItemsFolder, falling back to the application
                // temp directory, and the file gets an rtf extension.
                tmpFile = DiskFile.createTemporaryFile(getParameterStringResolve("TemporaryItemsFolder", HostProperties.getAppTmpDir()), "rtf");
                actualOp = new OutputProxy(tmpFile);
            }

            OutputStream os = actualOp.getByteStream(true);
            is = ip.getByteStream();
            // The converters receive URL forms of the system ids; streamed resources without an id
            // get an empty name.
            if (ip.getSystemId() != null)
                fromResourceName = new DiskFile(ip.getSystemId()).toURLString();
            else
                fromResourceName = "";
            if (actualOp.getSystemId() != null)
                toResourceName = new DiskFile(actualOp.getSystemId()).toURLString();
            else
                toResourceName = "";

            // "xslfo" in any case selects the XSL-FO converter. Every other value, including the
            // default "upcast", uses XmlToRtfHandler.
            if (getParameterString("SourceFormat", "upcast").equalsIgnoreCase("xslfo")) {
                XslFoToRtfHandler rtfConverter = new XslFoToRtfHandler(this);
                rtfConverter.reset();
                rtfConverter.convertFoToRtf(is, fromResourceName, os, toResourceName);
            } else {
                XmlToRtfHandler rtfConverter = new XmlToRtfHandler(this);
                rtfConverter.reset();
                rtfConverter.convert(is, fromResourceName, os, toResourceName);
            }

            // On success both streams are closed here; the catch block closes them again on any
            // failure, swallowing close errors.
            if (is != null)
                is.close();
            if (actualOp != null)
                actualOp.close();
        } catch (Throwable quarkquark) {
            try { if (is != null) is.close(); } catch (Throwable t) { }
            try { if (actualOp != null) actualOp.close(); } catch (Throwable t) { }
            quarkquark.printStackTrace();
            if (quarkquark instanceof OutOfMemoryError) {
                String memLimit = "<unknown>";
                if (HostProperties.getJREversion() >= 140) {
                    // Bytes are divided by 1024 twice, for example 536870912 becomes 512, giving
                    // "512 MB".
                    Long maxJVMmem = (Runtime.getRuntime().maxMemory());
                    maxJVMmem = maxJVMmem / 1024;
                    maxJVMmem = maxJVMmem / 1024;
                    memLimit = "" + maxJVMmem + " MB";
                }
                issueMessage(-152, ip, toResourceName, quarkquark.toString(), memLimit);
            } else
                issueMessage(-125, ip, toResourceName, quarkquark.toString());
            if (getLogger().isDebugEnabled())
                quarkquark.printStackTrace();
            ret = false;
        }
        // In the workaround path, once the RTF step succeeded, the result of the .doc conversion
        // replaces ret.
        if (workaround && ret) {
            // tmpFile is non-null here: with ret still true, the temp file creation above did not
            // throw.
            ret = postProcessDocumentToDoc(tmpFile.toLocalPathString(), op.getSystemId());
        }
        return ret;
    }


    /**
     * Returns false on a target that cannot be deleted, a missing temp file or a failed
     * conversion; true only on a CONVERSION_OK result.
     */
    public boolean postProcessDocumentToDoc(String tempResult, String finalOut) {
        issueInfo("converting " + tempResult + " to " + finalOut);
        boolean success = true;
        if (new DiskFile(finalOut).exists())
        // check if file is existent and try to delete it before converting to it
        {
            issueDebug(1, "destination file " + finalOut + " already exists");
            File dfile = new DiskFile(finalOut).getFile();
            // A target that cannot be deleted is reported as -95 and the conversion is not tried.
            boolean delete = dfile.delete();

            if (!delete) {
                issueMessage(-95, finalOut);
                return false;
            } else
                issueDebug(2, finalOut + " deleted");
        }
        if (new DiskFile(tempResult).exists()) {
            getAppObject().getWindowsBridge().setTimeout(300);
            int res = getAppObject().getWindowsBridge().convertToDoc(getLogger(), new DiskFile(tempResult).toLocalPathString(), new DiskFile(finalOut).toLocalPathString());
            // Only OfficeBridge.CONVERSION_OK counts as success; any other result code leads to
            // message -18.
            success = (res == OfficeBridge.CONVERSION_OK);

            // The temp RTF is kept after a successful conversion when the pipeline parameter
            // KeepTempItems is true, and always after a failure.
            if (success && !getPipeline().getParameterBoolean("KeepTempItems", false)) {
                try {
                    new File(new DiskFile(tempResult).toLocalPathString()).delete();
                } catch (Exception e) {
                    // Only an exception thrown during deletion reports -61 and returns false.
                    issueMessage(-61, tempResult);
                    return false;
                }
            }

            if (success) {
                issueDebug(2, "The destfile '" + finalOut + "' is " + new DiskFile(finalOut).getFile().length() + " bytes in size.");
            } else {
                issueMessage(-18, tempResult, finalOut);
                return false;
            }
        } else {
            // A missing temp file gives the same -18 message as a failed conversion.
            issueMessage(-18, tempResult, finalOut);
            return false;
        }
        return success;
    }

    public final String getDestFileName() {
        return destFileName;
    }

    public final String getSourceFileName() {
        return sourceFileName;
    }

    private ConversionSettingsPanel editorPanel = null;

    /**
     * Built on first request and reused; later Frame arguments are ignored.
     */
    public JComponent getEditorUI(Frame f) {
        if (editorPanel == null) {
            editorPanel = new ConversionSettingsPanel(f, this);
        }
        return editorPanel;
    }

    public void readCurrentUIValues() {
        super.readCurrentUIValues();
        if (editorPanel != null)
            editorPanel.loadSettings();
    }

    public void storeCurrentUIValues() {
        super.storeCurrentUIValues();
        if (editorPanel != null)
            editorPanel.saveSettings();
    }

    public void initializeConfiguration() {
        super.initializeConfiguration();
        // The default destination is an expression derived from the SourceFile parameter with
        // ".rtf" appended, resolved when performAction runs.
        setParameter("DestinationFile", "${local:SourceFile#localbasenamepath}.rtf");
        setParameter("SourceFile", "");
        setParameter("UserStylesheet", "");
        setParameter("OutputResolution", "96");
        setParameter("WhitespaceHandlerClass", "*");
        setParameter("FrameOverridesCells", Boolean.TRUE);
        // "upcast" selects the XmlToRtfHandler path in exportRtf.
        setParameter("SourceFormat", "upcast");
        setParameter("StyleNameFormat", "normal");
        setParameter("IDRenderMode", "surround");
    }

}
