/*
 * Loads another pipeline from the file named by the SourceFile parameter and runs it as a child of
 * the current pipeline, with optional checks on its version and build. performAction creates the
 * child and pushes logging context for it. It then sets up the child's realm according to
 * PipelineRealmMode, hands it name/value pairs from PipelineVariables and, if asked, leaves only
 * exported modules enabled. Finally it executes the child and copies ModuleResult back unless the
 * realm is shared. Once the try block is entered, the finally block pops the logging context,
 * refreshes the caller's pipeline variables and closes the input. updateConfiguration maps the
 * InheritWorkflowRealm and WorkflowRealmMode parameters onto PipelineRealmMode, and the editor
 * panel is created lazily and reused.
 */
package de.lanrovia.upcast.modules.context;

import de.lanrovia.license.UpcastLicense;
import de.lanrovia.license.UpcastLicense.LicenseStatus;
import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.AbstractComponent.ExecutionResult;
import de.lanrovia.upcast.app.DomHelper;
import de.lanrovia.upcast.catalog.VariableResolver;
import de.lanrovia.upcast.c.c.resolve.IncludeResolver;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.modules.editor.ExternalPipelineEditorPanel;
import de.lanrovia.upcast.upl.ast.UPLException;
import de.lanrovia.util.Pair;
import de.lanrovia.util.Preferences;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.Utility;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.log.LogEvent;
import de.lanrovia.util.log.helpers.LoggingContextObject;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Stack;

import javax.swing.JComponent;

/**
 * <p>
 * Runs an external Pipeline.
 * </p>
 */
public class ExternalPipelineProcessor extends Module
{

	/**
	 * Template UPL source for a condition() function whose $result starts as true.
	 */
	public static final String kDefaultConditionCode =
		  "function condition() as Bool {\n"
		+ "  variable $result as Bool := true;\n"
		+ "\n"
		+ "  /* Return true when you want the external pipeline to be run. */\n"
		+ "\n"
		+ "  return $result;\n"
		+ "}\n";
	
    public ExternalPipelineProcessor(Pipeline pipelineObject)
    {
        super(pipelineObject);
    }

    public ExternalPipelineProcessor()
    {
        super();
    }
    
    @Override
    public int getVersion()
    {
        return 256;
    }

    @Override
    public String getDisplayedComponentClassName()
    {
        return "External Pipeline Processor";
    }
    
    @Override
    public String getModuleUIShorthand()
    {
        return "EPP";
    }

    @Override
    public String getInternalComponentClassName()
    {
        return "extpipeline";
    }

    /**
     * Any failure before the child executes yields CONTINUE. Once execute() has run, the child's
     * result is what gets returned, even if a later cleanup step throws.
     */
    @Override
    protected ExecutionResult performAction()
    {
        ExecutionResult returnValue = ExecutionResult.CONTINUE;
        Pipeline pipe = null;
        LoggingContextObject savedLco = null;
        LoggingContextObject savedPco = null;
        
        this.getPipeline().getPipelineBase();

        // Read filename to process, skip if there isn't one
        InputProxy ip = this.toInputProxy(this.getParameterObjectResolve("SourceFile", null));
        
        // A null proxy means the SourceFile expression could not be resolved. The message shows
        // the raw, unresolved parameter, and the method returns before the try block, so none of
        // the finally cleanup runs.
        if(ip == null)
        {
            this.issueError("cannot resolve the SourceFile expression >" + this.getParameterObject("SourceFile", "[not specified]") + "<.");
            return returnValue;
        }

        // Defaults to separate. Only share and copy are treated specially below; any other string
        // gets a new realm.
        String pipelineRealmMode = this.getParameterStringResolve("PipelineRealmMode", "separate");
        boolean onlyRunExportedModules = this.getParameterBooleanResolve("OnlyRunExportedModules", false);
        
        this.getProgressMeter().setStatusText("running external pipeline: " + ip.getSystemId());

        // run it.
        try
        {
            // The child is built from the resolved system id wrapped in a DiskFile, with this
            // module and the caller's run mode passed in.
            pipe = Pipeline.create
                (
                    this.getAppObject(),
                    this,
                    this.getPipeline().getRunMode(),
                    new DiskFile(ip.getSystemId()),
                    null
                );

            // Compare version and build in the subpipeline.
            String requiredVersion = (String) pipe.getVariant("de.lanrovia.upcast.pipeline.version");
            String requiredBuild =   (String) pipe.getVariant("de.lanrovia.upcast.pipeline.build");
            
            String declaredRequiredVersion = this.getParameterStringResolve("RequiredComponentVersion", "");
            String declaredRequiredBuild =   this.getParameterStringResolve("RequiredComponentBuild", "");

            // A declared value of * accepts anything. Otherwise the declared string must equal the
            // child's variant exactly, so a declared 2 against a child reporting 2.0 fails. A
            // mismatch, or a child with no variant at all, emits message -211 and returns without
            // running the child.
            if
            (
                !declaredRequiredVersion.equals("*") &&
                !declaredRequiredVersion.equals(requiredVersion)
            )
            {
                this.issueMessage(-211, new Object[]{new DiskFile(ip.getSystemId()), declaredRequiredVersion, requiredVersion});
                return returnValue;
            }

            if
            (
                !declaredRequiredBuild.equals("*") &&
                !declaredRequiredBuild.equals(requiredBuild)
            )
            {
                this.issueMessage(-211, new Object[]{new DiskFile(ip.getSystemId()), declaredRequiredBuild, requiredBuild});
                return returnValue;
            }

            // Be sure to prepare logging context
            savedLco = LogEvent.saveAndPushMDC("module", null);
            // Both saved values are restored in the finally block in reverse order, pipeline first
            // and then module.
            savedPco = LogEvent.saveAndPushMDC("pipeline", pipe);
                        
            // "share" reuses the caller's realm and keeps state, "copy" copies its preferences;
            // both take the caller's parameter definitions. Any other mode generates a new realm.
            pipe.initializePipelineObjectPerMode(pipelineRealmMode, this.getPipeline());
            // For share and copy, the child's variables are refreshed after the caller's parameter
            // definitions have been taken over.
            if(pipelineRealmMode.equals("share") || pipelineRealmMode.equals("copy"))
            {
                pipe.updatePipelineVariables();
            }

            
            // Allow per call parameters.
            String cmds = this.getParameterString("PipelineVariables", "");
            
            // resolve the parameters to issue with the external pipeline properly.
            cmds = VariableResolver.expandWith(createVariableResolutionContext(), new IncludeResolver(), cmds);
            
            this.issueDebug(1, "final source of parameter before name/value parsing is " + cmds);
            // Utility.resolveParameters splits the already expanded string into a Stack of Pair
            // name/value entries. Each value is then expanded a second time against this module's
            // context. A value that expands to null is logged and not set on the child.
            Stack pairs = Utility.resolveParameters(cmds);
            
            for(int i = 0; i < pairs.size(); i++)
            {
                Pair p = (Pair)pairs.elementAt(i);
                String expandedParameterValue = this.expandVariables(this.createVariableResolutionContext(), p.second().toString());
                if(expandedParameterValue == null)
                    this.getLogger().message(-1, new Object[]{"cannot determine value for " + p.first() + " with value " + p.second().toString()});
                else
                {
                    if(this.getLogger().isDebugEnabled())
                        this.issueDebug(4, "setting global parameter "+p.first() + " to value " + expandedParameterValue);
                    pipe.setPipelineVariable(p.first().toString(), expandedParameterValue);
                }
            }

            pipe.loadSavedParameters(false);


            // If onlyRunExportedModules is set, only modules that are exported and enabled stay enabled.
            if(onlyRunExportedModules)
            {
                ArrayList mods = pipe.getModules();

                for(int i = 0; i < mods.size(); i++)
                {
                    Module m = pipe.getModule(i);
                    // The bitwise & evaluates both operands. A module without ModuleExported
                    // counts as exported and keeps its current state, while exported=false with
                    // enabled=true gives false.
                    m.setParameter("ModuleEnabled", new Boolean(m.getParameterBoolean("ModuleExported", true) & m.isEnabled()));
                }
            }

            // ... then run it.
            pipe.updateConfiguration();
            // The order matters: configuration update, then init, then execute. The child's
            // execute result becomes this module's return value.
            pipe.init();
            returnValue = pipe.execute();
            
            // copy the module result back to the current pipeline and clean up.
			if (!pipelineRealmMode.equals("share")) {
				// In any mode other than share, the child's ModuleResult is copied back; if the
				// child has none, the caller's current ModuleResult is kept as the fallback.
				this.setPipelineVariable("ModuleResult", pipe.getPipelineVariable("ModuleResult", this
						.getPipelineVariable("ModuleResult", null)));
			}

			pipe.cleanup();

			// Remove references to local preferences.
			pipe.setLocalPreferences((Preferences)null);
			// Drops the child's references to its local preferences and DOM helper after cleanup.
			pipe.setDomHelper((DomHelper)null);
		}
		catch (UPLException e) {
			// A UPL error, an upcast exception (flushed to this module's logger) or any other
			// exception is reported, and the method returns whatever returnValue holds at that
			// point.
			this.issueMessage(-158,
					new Object[] { e.toString() });
			return returnValue;
		}
		catch (UpcastException ue) {
			ue.flushToLogger(this.getLogger());
			return returnValue;
		}
		catch (Exception e) {
			e.printStackTrace();
			this.issueMessage(-15, new Object[] { e.toString() });
			return returnValue;
		}
		finally {
			// Remove logging listener
			if (pipe != null) {
				// pipe is still null if Pipeline.create threw, in which case there is no listener
				// to detach.
				pipe.getLogEventCollector().removeLogListener(this.getLogEventCollector());
			}

			LogEvent.popAndRestoreMDC("pipeline", savedPco);
			LogEvent.popAndRestoreMDC("module", savedLco);
			
			// Runs on every exit from the try, including the version and build mismatch returns.
			this.getPipeline().updatePipelineVariables();
			
			ip.close();
		}

        return returnValue;
    }


    @Override
    public LicenseStatus getLicensingState(UpcastLicense license, ClientType ct)
    {
        // Reports full licensing whatever the license or client type.
        return LicenseStatus.FullyLicensed;
    }


    @Override
    public void initializeConfiguration()
    {
        // By default the source file comes from the pipeline-scoped SourceFile variable.
        this.setParameter("SourceFile", "${pipeline:SourceFile}");
        
        this.setParameter("Condition", "function condition() as Bool {\n  variable $result as Bool := true();\n\n  /* ...code to calculate result... */\n\n  return $result;\n}");
        
        this.setParameter("PipelineRealmMode",           "separate");
        this.setParameter("OnlyRunExportedModules",      Boolean.FALSE);
        this.setParameter("RequiredComponentVersion",    "*"); // match with any version!
        this.setParameter("RequiredComponentBuild",      "*"); // match with any build!
    }
    
    @Override
	public void updateConfiguration()
	{
		// InheritWorkflowRealm=true becomes share. If WorkflowRealmMode is present it is applied
		// second and overrides that value. Both keys are removed before super runs.
		if(this.getParameterBoolean("InheritWorkflowRealm", false))
		{
			this.setParameter("PipelineRealmMode", "share");
		}
		this.removeParameter("InheritWorkflowRealm");
		
		
		if(this.existsParameter("WorkflowRealmMode"))
		{
			this.setParameter("PipelineRealmMode", this.getParameterString("WorkflowRealmMode", "separate"));
			this.removeParameter("WorkflowRealmMode");
		}
		
		super.updateConfiguration();
	}

    private ExternalPipelineEditorPanel editorPanel = null;
    
    @Override
    public JComponent getEditorUI(Frame f)
    {
        // Built on the first request and reused afterwards, keeping the Frame passed the first
        // time.
        if(this.editorPanel == null)
        {
            this.editorPanel = new ExternalPipelineEditorPanel(f, this);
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
