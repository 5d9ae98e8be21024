/*
 * Runs a pass of UPL rules over the pipeline document, then optionally groups and splits elements.
 * performAction builds a Context on the document, clears node flags and runs the main entry. The
 * effective boolean of that entry's result decides what follows: false means the root is
 * processed, true means tree processing is skipped. Finalize then runs, or error-finalize when the
 * runner reports failure, and its value becomes the module result. Every path returns CONTINUE, so
 * failures show up as messages and module results and never stop the pipeline.
 */
package de.lanrovia.upcast.modules.impl;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.AbstractComponent;
import de.lanrovia.upcast.modules.impl.util.ElementSplitter;
import de.lanrovia.upcast.modules.impl.util.Grouper;
import de.lanrovia.upcast.modules.ui.UPLTreeProcessorUI;
import de.lanrovia.upcast.rtf.RtfStyle;
import de.lanrovia.upcast.upl.prg.UPLEvalException;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLValueException;
import de.lanrovia.upcast.upl.val.UPLVoid;

import java.awt.Frame;

import javax.swing.JComponent;

public class UPLTreeProcessor extends UPLProcessorBase {

    private static final int kVersion = 0x0100;
    
    /**
     * Built-in UPL rules, installed as the default UPLCode parameter and handed to initializeBasic
     * on each run. Each rule matches a uci:par paragraph whose outline level is 1 through 9 and
     * sets the same heading level. A paragraph at outline level 3 becomes a level-3 heading, and
     * levels outside 1..9 match no rule.
     */
    private String upCastDefaultUPLCode =
        "#namespace uci \"http://www.infinity-loop.de/namespace/2006/upcast-internal\";\n"
        + "#namespace pipeline \"http://www.infinity-loop.de/namespace/upcast-realm/pipeline\";\n"
        + "#namespace css \"http://www.infinity-loop.de/namespace/2006/upcast-css\";\n"
        + "#namespace cssc \"http://www.infinity-loop.de/namespace/2006/upcast-cssclass\";\n"
        + "#namespace csso \"http://www.infinity-loop.de/namespace/2006/upcast-cssoverride\";\n\n"
        + "// upCast default UPL code, which sets the heading level based on the outline property of each paragraph.\n"
        + "// Extend or replace this code by your own as desired.\n\n"
        + "[element(uci:par) and (get-outline-level()=1)]{set-heading-level(1);}\n"
        + "[element(uci:par) and (get-outline-level()=2)]{set-heading-level(2);}\n"
        + "[element(uci:par) and (get-outline-level()=3)]{set-heading-level(3);}\n"
        + "[element(uci:par) and (get-outline-level()=4)]{set-heading-level(4);}\n"
        + "[element(uci:par) and (get-outline-level()=5)]{set-heading-level(5);}\n"
        + "[element(uci:par) and (get-outline-level()=6)]{set-heading-level(6);}\n"
        + "[element(uci:par) and (get-outline-level()=7)]{set-heading-level(7);}\n"
        + "[element(uci:par) and (get-outline-level()=8)]{set-heading-level(8);}\n"
        + "[element(uci:par) and (get-outline-level()=9)]{set-heading-level(9);}\n";
    
    public UPLTreeProcessor(Pipeline owner) {
        super(owner);
    }

    public UPLTreeProcessor() {
        super();
    }
    
    @Override
    public int getVersion() {
        return kVersion;
    }

    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();
        setParameter("RespectParOutlineLevel", true);       
        setParameter("UPLParameters", "");
        setParameter("UPLCode", upCastDefaultUPLCode);
        setParameter("GroupingColors", "");
        setParameter("GroupingColorOrder", "alphabetic");
        setParameter("RunGrouper", false);
        setParameter("RunSplitter", false);
    }

    @Override
    public String getInternalComponentClassName() {
        return "upl";
    }

    @Override
    public String getDisplayedComponentClassName() {
        return "UPL Tree Processor";
    }

    @Override
    public String getModuleUIShorthand() {
        return "UPLTP";
    }

    @Override
    public void reset() {
        super.reset();
        // Restores the pipeline's CSS units map to the RTF default on each reset, so a map left by
        // an earlier run does not carry over.
        this.getPipeline().setCssUnitsMap(RtfStyle.getDefaultUnitsMap());
    }

    @Override
    protected AbstractComponent.ExecutionResult performAction() {

        try {

            // Initialize UPL
            this.getProgressMeter().setStatusText("initializing UPL");
            Context uplc =
                new Context(this.getDoc().getDocument(), this, this.getUPLRunner(), true);
            initializeBasic(this.upCastDefaultUPLCode, uplc);

            // Run UPL rules
            this.getProgressMeter().setStatusText("applying UPL (" + this.getModuleInstanceNameUser() + ")");
            UPLValue batchControlValue = null;
            try {

                batchControlValue = null;

                // Node flags are cleared from the context node before runMain, so flags left on
                // the tree by an earlier pass do not affect this one.
                this.getUPLRunner().clearNodeFlags(uplc.getContextNode());
                batchControlValue = this.getUPLRunner().runMain(uplc);

            } catch (UPLEvalException uebui) {

                // A failure in the main entry skips tree processing and normal finalize, and only
                // error-finalize runs. If that also throws, a void value with an explanatory text
                // becomes the module result.
                this.issueMessage(-158, new Object[] { uebui.toString() });
                try {
                    this.setModuleResult(this.getUPLRunner().runErrorFinalize(uplc));
                } catch (UPLEvalException uefe) {
                    this.issueMessage(-158, new Object[] { uefe.toString() });
                    this.setModuleResult(new UPLVoid("Exception occurred in error-finalize."));
                }
                return AbstractComponent.ExecutionResult.CONTINUE;
            }

            try {

                // A false effective boolean means continue. Any true value, such as a non-zero
                // number, skips the tree work, but finalize below still runs.
                if (!batchControlValue.getEffectiveBooleanValue()) {

                    if (this.getDoc() != null && this.getDoc().getRootElement() != null) {

                        // Run UPL main rules on pipeline document XML tree, if the DocTree XML has at least 1
                        // (document) node
                        if (this.getUPLRunner().hasPendingBlocks()) {
                            this.getUPLRunner().processNode(this, this.getDoc().getRootElement());
                        }

                        // Run grouping
                        if (this.getParameterBooleanResolve("RunGrouper", false)) {
                            Grouper pcg =
                                new Grouper(this, this.getUPLRunner().getDefaultQualifiedName());
                            pcg.groupAllColors();
                        }
                        
                        // Run topic file splitting
                        if (this.getParameterBooleanResolve("RunSplitter", false)) {
                            ElementSplitter ts = new ElementSplitter(this, this.getUPLRunner());
                            ts.run();
                        }

                    } else {
                        this.issueDebug(1, "NOTE: running UPL processor on empty document");
                    }
                } else {
                    // no more rule evaluation, abort processing
                    this
                        .issueInfo("skipping UPL tree processing since initialize() returned a value != 0: " + batchControlValue.toString());
                }

            } catch (UPLValueException uve) {
                this.issueMessage(-158, new Object[] { uve.toString() });
                this.setModuleResult(new UPLVoid("Exception occurred while processing initialize() or traversing tree."));
            }

            try {

                // The runner's failure state chooses between finalize and error-finalize; an
                // exception here replaces the module result with a void value.
                if (!this.getUPLRunner().hasFailed()) {
                    this.setModuleResult(this.getUPLRunner().runFinalize(uplc));
                } else {
                    this.setModuleResult(this.getUPLRunner().runErrorFinalize(uplc));
                }
            } catch (UPLEvalException uefe) {
                this.issueMessage(-158, new Object[] { uefe.toString() });
                this.setModuleResult(new UPLVoid("Exception occured in finalize or error-finalize."));
            }

        } catch (Exception e) {
            this.issueError(e.toString());
        }

        return AbstractComponent.ExecutionResult.CONTINUE;
    }

    private UPLTreeProcessorUI editorUISingleton = null;

    @Override
    public JComponent getEditorUI(Frame owner) {
        // The editor is created on the first request and reused afterwards; the owner frame passed
        // on later calls is ignored.
        if (this.editorUISingleton == null)
            this.editorUISingleton = new UPLTreeProcessorUI(owner, this);
        return this.editorUISingleton;
    }

    @Override
    public void readCurrentUIValues() {
        // Expects getEditorUI to have run first, because editorUISingleton is only assigned there;
        // the same holds for storeCurrentUIValues below.
        super.readCurrentUIValues();
        this.editorUISingleton.readCurrentUIValues();
    }

    @Override
    public void storeCurrentUIValues() {
        super.storeCurrentUIValues();
        this.editorUISingleton.storeCurrentUIValues();
    }

}
