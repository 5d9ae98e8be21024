/*
 * Runs user-written UPL code as one step of a pipeline. initializeConfiguration seeds the
 * "UPLCode" parameter with a template that declares five namespace prefixes and an empty main
 * function. performAction builds a root NodeContext over the pipeline document, loads code into
 * it, and then evaluates main through the component's UPL runner; main's value becomes the module
 * result. Failures are logged, and the pipeline always continues. An editor panel is created on
 * first request and is then used to move parameters between the UI and the component.
 */
package de.lanrovia.upcast.modules.context;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.AbstractComponent.ExecutionResult;
import de.lanrovia.upcast.rtf.RtfStyle;
import de.lanrovia.upcast.modules.editor.UplCodePanel;
import de.lanrovia.upcast.upl.compile.NodeContext;
import de.lanrovia.upcast.upl.val.UPLVoid;
import de.lanrovia.util.UpcastException;

import java.awt.Frame;

import javax.swing.JComponent;

// This component enables the usage of UPL code within a pipeline.
public class UplProcessor extends UplModule
{
    /**
     * Starts empty and is replaced by the same template in both constructors, so it is never empty
     * once an instance exists.
     */
    private String defaultCode = "";

    public UplProcessor(Pipeline pipe)
    {
        super(pipe);
        // The template binds the uci, pipeline, css, cssc and csso prefixes and defines a main
        // that returns 0; initializeConfiguration copies it into "UPLCode" and performAction loads
        // it.
        defaultCode
        = "#namespace uci \"http://www.infinity-loop.de/namespace/2006/upcast-internal\";\n"
          + "#namespace pipeline \"http://www.infinity-loop.de/namespace/upcast-realm/pipeline\";\n"
          + "#namespace css \"http://www.infinity-loop.de/namespace/2006/upcast-css\";\n"
          + "#namespace cssc \"http://www.infinity-loop.de/namespace/2006/upcast-cssclass\";\n"
          + "#namespace csso \"http://www.infinity-loop.de/namespace/2006/upcast-cssoverride\";\n"
          + "\nfunction main() as Value {\n\n"
          + "  /* place your code here */\n\n"
          + "  return 0;\n}\n";
    }

    public UplProcessor()
    {
        super();
        defaultCode
        = "#namespace uci \"http://www.infinity-loop.de/namespace/2006/upcast-internal\";\n"
          + "#namespace pipeline \"http://www.infinity-loop.de/namespace/upcast-realm/pipeline\";\n"
          + "#namespace css \"http://www.infinity-loop.de/namespace/2006/upcast-css\";\n"
          + "#namespace cssc \"http://www.infinity-loop.de/namespace/2006/upcast-cssclass\";\n"
          + "#namespace csso \"http://www.infinity-loop.de/namespace/2006/upcast-cssoverride\";\n"
          + "\nfunction main() as Value {\n\n"
          + "  /* place your code here */\n\n"
          + "  return 0;\n}\n";
    }

    @Override
    public int getVersion()
    {
        return 256;
    }

    // This method should initialize any parameters expected
    @Override
    public void initializeConfiguration()
    {
        super.initializeConfiguration();
        // Parameters are set after super.initializeConfiguration(), so these values take
        // precedence over any the superclass sets under the same keys.
        this.setParameter("RespectParOutlineLevel", Boolean.TRUE);
        this.setParameter("UPLParameters", "");
        this.setParameter("UPLCode", defaultCode);
    }

    @Override
    public String getInternalComponentClassName()
    {
        return "uplcode";
    }

    @Override
    public String getDisplayedComponentClassName()
    {
        return "UPL Processor";
    }

    @Override
    public String getModuleUIShorthand()
    {
        return "UPL";
    }

    @Override
    public void reset()
    {
        super.reset();
        // Each reset restores the pipeline's CSS units map to the RtfStyle defaults.
        getPipeline().setCssUnitsMap(RtfStyle.getDefaultUnitsMap());
    }

    // This method is called by the pipeline in order to "run" this component
    @Override
    protected ExecutionResult performAction()
    {
        try
        {
            this.getProgressMeter().setStatus("initializing UPL");
            // Build the initial context - note that we explicitly don't execute the
            // VariableResolver on the code.
            NodeContext rootNodeContext = new NodeContext(this.getDoc().getDocument(), this, this.getUPLRunner(), true);
            // load the code into the root context
            runUplCode(this.defaultCode, rootNodeContext);

            // The status text includes the user-visible instance name, so several UPL steps can be
            // told apart in the progress display.
            this.getProgressMeter().setStatus("running UPL (" + getModuleInstanceNameUser() + ")");
            try
            {
                // evaluateMain has to follow runUplCode, because main only exists in
                // rootNodeContext after the code has been loaded.
                this.setModuleResult(this.getUPLRunner().evaluateMain(rootNodeContext));
            }
            catch (de.lanrovia.upcast.upl.ast.UPLException e)
            {
                // An exception thrown inside main is reported with its text, and the result
                // becomes a UPLVoid, so a module result is set even on failure.
                this.issueMessage(- 158, new Object[] {e.toString()});
                this.setModuleResult(new UPLVoid("Exception occurred in main."));
            }
        }
        catch (UpcastException e)
        {
            // UpcastExceptions raised while building the context or loading code end up here, and
            // no module result is set in that case.
            e.flushToLogger(this.getLogger());
        }
        catch (Exception e)

        {
            e.printStackTrace();
            new UpcastException(e).flushToLogger(this.getLogger());
        }
        // CONTINUE is returned on every path, so a failing UPL step never stops the pipeline.
        return ExecutionResult.CONTINUE;
    }

    private UplCodePanel editorUI = null;

    @Override
    public JComponent getEditorUI(Frame parent)
    {
        // Created lazily on first request, with the same instance reused afterwards;
        // readCurrentUIValues and storeCurrentUIValues use this field directly.
        if (this.editorUI == null)
            this.editorUI = new UplCodePanel(parent, this);
        return this.editorUI;
    }

    @Override
    public void readCurrentUIValues()
    {
        super.readCurrentUIValues();
        // The panel pulls the component's parameters into its widgets after the superclass has
        // done its own part.
        this.editorUI.loadParameters();
    }

    @Override
    public void storeCurrentUIValues()
    {
        super.storeCurrentUIValues();
        // The panel writes its widget values back into the component's parameters.
        this.editorUI.saveParameters();
    }
}
