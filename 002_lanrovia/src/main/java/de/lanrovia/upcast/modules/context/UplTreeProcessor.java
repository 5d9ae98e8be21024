/*
 * Runs UPL rules over the module's document and can follow up with color grouping and element
 * splitting. performAction builds one NodeContext, loads the uplCode source and calls the runner's
 * initialize. Only when initialize returns a false value does it walk the tree from the root
 * element. Afterwards finalize runs, or errorFinalize if the runner reports failure, and that
 * result becomes the module result. Every path returns CONTINUE, so UPL errors are reported as
 * messages and never stop the pipeline. The default rules turn a paragraph's outline level 1 to 9
 * into the same heading level.
 */
package de.lanrovia.upcast.modules.context;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.AbstractComponent.ExecutionResult;
import de.lanrovia.upcast.modules.editor.UplSettingsPanel;
import de.lanrovia.upcast.modules.process.grouping.ColorGrouper;
import de.lanrovia.upcast.modules.process.grouping.ElementSplitter;
import de.lanrovia.upcast.upl.ast.UPLExecutionException;
import de.lanrovia.upcast.upl.compile.NodeContext;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLValueException;
import de.lanrovia.upcast.upl.val.UPLVoid;

import java.awt.Frame;

import javax.swing.JComponent;

/**
 * <p>
 * Runs the given UPL code against the document tree.
 * </p>
 */
public class UplTreeProcessor extends UplModule
{
    /**
     * Default rule set. It declares the internal namespace prefixes, then has one rule per outline
     * level from 1 to 9 that sets the matching heading level, so a uci:par with outline level 3
     * gets heading level 3. It also seeds the UPLCode parameter.
     */
    private String uplCode = "#namespace uci \"http://www.infinity-loop.de/namespace/2006/upcast-internal\";\n#namespace pipeline \"http://www.infinity-loop.de/namespace/upcast-realm/pipeline\";\n#namespace css \"http://www.infinity-loop.de/namespace/2006/upcast-css\";\n#namespace cssc \"http://www.infinity-loop.de/namespace/2006/upcast-cssclass\";\n#namespace csso \"http://www.infinity-loop.de/namespace/2006/upcast-cssoverride\";\n\n// upCast default UPL code, which sets the heading level based on the outline property of each paragraph.\n// Extend or replace this code by your own as desired.\n\n[element(uci:par) and (get-outline-level()=1)]{set-heading-level(1);}\n[element(uci:par) and (get-outline-level()=2)]{set-heading-level(2);}\n[element(uci:par) and (get-outline-level()=3)]{set-heading-level(3);}\n[element(uci:par) and (get-outline-level()=4)]{set-heading-level(4);}\n[element(uci:par) and (get-outline-level()=5)]{set-heading-level(5);}\n[element(uci:par) and (get-outline-level()=6)]{set-heading-level(6);}\n[element(uci:par) and (get-outline-level()=7)]{set-heading-level(7);}\n[element(uci:par) and (get-outline-level()=8)]{set-heading-level(8);}\n[element(uci:par) and (get-outline-level()=9)]{set-heading-level(9);}\n";
    
    public UplTreeProcessor(Pipeline pipelineObject)
    {
        super(pipelineObject);
    }

    public UplTreeProcessor()
    {
        super();
    }

    @Override
    public int getVersion()
    {
        return 256;
    }

    @Override
    public void initializeConfiguration()
    {
        super.initializeConfiguration();
        
        // RunGrouper and RunSplitter are off by default; performAction reads both with variable
        // resolution.
        this.setParameter("RespectParOutlineLevel", Boolean.TRUE);
        this.setParameter("UPLParameters", "");
        this.setParameter("UPLCode", this.uplCode);
        this.setParameter("GroupingColors", "");
        this.setParameter("GroupingColorOrder", "alphabetic");
        this.setParameter("RunGrouper", Boolean.FALSE);
        this.setParameter("RunSplitter", Boolean.FALSE);
    }

    @Override
    public String getInternalComponentClassName()
    {
        return "upl";
    }

    @Override
    public String getDisplayedComponentClassName()
    {
        return "UPL Tree Processor";
    }
    
    @Override
    public String getModuleUIShorthand()
    {
        return "UPLTP";
    }
    
    @Override
    public void reset()
    {
        super.reset();
        
        // Every reset puts the RTF default CSS units map back on the pipeline.
        this.getPipeline().setCssUnitsMap(de.lanrovia.upcast.rtf.RtfStyle.getDefaultUnitsMap());
    }

    @Override
    protected ExecutionResult performAction()
    {
        try
        {
            this.getProgressMeter().setStatusText("initializing UPL");
            // This one context is reused for initialize, finalize and errorFinalize.
            NodeContext initCtxt = new NodeContext(this.getDoc().getDocument(), this, this.getUPLRunner(), true);

            // Hands the uplCode source and the context to runUplCode before initialize is called.
            this.runUplCode(uplCode, initCtxt);

            this.getProgressMeter().setStatusText("applying UPL (" + this.getModuleInstanceNameUser() + ")");
            
            de.lanrovia.upcast.upl.val.UPLValue returnValue = null;
            try
            {
                returnValue = this.getUPLRunner().initialize(initCtxt);
            }
            catch(UPLExecutionException e)
            {
                // When initialize throws, the error is reported, errorFinalize supplies the module
                // result and the tree is never traversed. If errorFinalize fails too, a UPLVoid
                // describing that failure is stored instead.
                this.issueMessage(-158, new Object[]{e.toString()});
                
                // Run the error finalize.
                try
                {
                    this.setModuleResult(this.getUPLRunner().errorFinalize(initCtxt));
                }
                catch(UPLExecutionException e1)
                {
                    this.issueMessage(-158, new Object[]{e1.toString()});
                    this.setModuleResult(new UPLVoid("Exception occurred in error-finalize."));
                }
                return ExecutionResult.CONTINUE;
            }
            
            try
            {
                // Traverse the tree only if initialize() returned a false value
                if(!returnValue.getEffectiveBooleanValue())
                {
                    // The document or its root element may be missing; in that case it is not touched.
                    if(this.getDoc() != null && this.getDoc().getRootElement() != null)
                    {
                        // The root is processed only when the runner has active structures, but
                        // grouping and splitting below still run when it has none.
                        if(this.getUPLRunner().hasActiveStructures())
                        {
                                this.getUPLRunner().processNode(this, this.getDoc().getRootElement());
                        }
                        
                        if(this.getParameterBooleanResolve("RunGrouper", false))
                        {
                            // The grouper runs before the splitter, and both work on the tree as
                            // the rules left it.
                            ColorGrouper cg = new ColorGrouper(this);
                            cg.group();
                        }
            
                        if(this.getParameterBooleanResolve("RunSplitter", false))
                        {
                            ElementSplitter sp = new ElementSplitter(this, this.getUPLRunner());
                            sp.process();
                        }
                    }
                    else
                    {
                        this.issueDebug(1, "NOTE: running UPL processor on empty document");
                    }
                }
                else
                {
                    // A true result from initialize skips traversal, grouping and splitting, but
                    // the finalize step below still runs.
                    this.issueInfo("skipping UPL tree processing since initialize() returned a value != 0: " + returnValue.toString());
                }
            }
            catch(UPLValueException e)
            {
                // The UPLVoid stored here is replaced by the finalize step below if that succeeds.
                this.issueMessage(-158, new Object[]{e.toString()});

                this.setModuleResult(new UPLVoid("Exception occurred while processing initialize() or traversing tree."));
            }
            
            // isFailed chooses between finalize and errorFinalize, so a runner that reports
            // failure gets errorFinalize even when no exception reached this method.
            try
            {
                // Run the finalize rule 
                if(!this.getUPLRunner().isFailed())
                {
                    // No exception occurred
                    this.setModuleResult(this.getUPLRunner().finalize(initCtxt));
                }
                else
                {
                    // There was an error, so call error-finalize
                    this.setModuleResult(this.getUPLRunner().errorFinalize(initCtxt));
                }
            }
            catch(UPLExecutionException e1)
            {
                this.issueMessage(-158, new Object[]{e1.toString()});
                this.setModuleResult(new UPLVoid("Exception occured in finalize or error-finalize."));
            }
        }
        catch(Exception e)
        {
            // Any other exception, including one raised while building the context, is printed and
            // reported, and the method still returns CONTINUE.
            e.printStackTrace();
            this.issueError(e.toString());
        }
        return ExecutionResult.CONTINUE;
    }
    
    private UplSettingsPanel editorPanel = null;

    @Override
    public JComponent getEditorUI(Frame f)
    {
        // Built on the first request and reused afterwards.
        if(this.editorPanel == null)
        {
            this.editorPanel = new UplSettingsPanel(f, this);
        }
        return this.editorPanel;
    }

    @Override
    public void readCurrentUIValues()
    {
        super.readCurrentUIValues();
        // Expects getEditorUI to have created the panel already.
        this.editorPanel.loadParameters();
    }
    
    @Override
    public void storeCurrentUIValues()
    {
        super.storeCurrentUIValues();
        this.editorPanel.saveParameters();
    }
}
