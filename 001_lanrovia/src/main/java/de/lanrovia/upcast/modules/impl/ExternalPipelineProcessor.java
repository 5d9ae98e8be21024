/*
 * Runs another pipeline, loaded from the file named by SourceFile, as one step of the current
 * pipeline. performAction builds the inner pipeline with the outer run mode and rejects it when
 * its version or build does not match the required values. It then sets up the inner variables
 * from PipelineRealmMode and the PipelineVariables list, optionally disables modules that are not
 * exported, and initializes and executes the inner pipeline. The inner result becomes this
 * module's result, and ModuleResult is copied back unless realms are shared. The finally block
 * restores the logging context, refreshes the outer pipeline's variables and closes the source.
 */
package de.lanrovia.upcast.modules.impl;

import de.lanrovia.license.UpcastLicense;
import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.AbstractComponent;
import de.lanrovia.upcast.app.DomHelper;
import de.lanrovia.upcast.catalog.VariableResolver;
import de.lanrovia.upcast.c.c.resolve.IncludeResolver;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.modules.ui.ExternalPipelineProcessorUI;
import de.lanrovia.upcast.upl.prg.UPLException;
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

public class ExternalPipelineProcessor extends Module {
	private static final int kVersion = 0x0100;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getVersion() {
		return kVersion;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDisplayedComponentClassName() {
		return "External Pipeline Processor";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getModuleUIShorthand() {
		return "EPP";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getInternalComponentClassName() {
		return "extpipeline";
	}

	public ExternalPipelineProcessor(Pipeline modulePipeline) {
		super(modulePipeline);
	}

	public ExternalPipelineProcessor() {
		super();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected AbstractComponent.ExecutionResult performAction() {
		// Only the inner execute changes this. An unresolved source, a version rejection or a
		// caught exception before execute leaves the outer pipeline continuing.
		AbstractComponent.ExecutionResult result = AbstractComponent.ExecutionResult.CONTINUE;

		LoggingContextObject lcoModule = null;
		LoggingContextObject lcoPipeline = null;
		
		Pipeline inner = null;
		getPipeline().getPipelineBase();
		
        InputProxy sourceIP = toInputProxy(getParameterObjectResolve("SourceFile", null));
        // Returning here skips the try block and its finally, which closes sourceIP and would
        // throw a NullPointerException on null.
        if (sourceIP == null) {
        	issueError("cannot resolve the SourceFile expression >" + getParameterObject("SourceFile", "[not specified]") + "<.");
        	return result;
        }
        
        // the realm mode determines whether the pipeline values are shared, copied or kept separate.
		String realmMode = getParameterStringResolve("PipelineRealmMode", "separate");
        // When true, each inner module runs only if it is both enabled and exported, as applied in
        // the loop below.
        boolean exportModulesOnly = getParameterBooleanResolve("OnlyRunExportedModules", false);

        getProgressMeter().setStatusText("running external pipeline: " + sourceIP.getSystemId());

		try {
			// instantiate pipeline
			// use the outer pipeline's exec env.
			inner = Pipeline.create(getAppObject(), this, getPipeline().getRunMode(), new DiskFile(sourceIP.getSystemId()), null);
			
			// check pipeline import constraints
            String innerPipelineVersion = (String)inner.getVariant("de.lanrovia.upcast.pipeline.version");
            String innerPipelineBuild = (String)inner.getVariant("de.lanrovia.upcast.pipeline.build");
            String requiredInnerPipelineVersion = getParameterStringResolve("RequiredComponentVersion", "");
            String requiredIInnerPipelineBuild = getParameterStringResolve("RequiredComponentBuild", "");
            // A required value of "*" accepts any version; otherwise the strings must be equal.
            // For example, required "2" against an inner "3" issues message -211 with the file,
            // the required value and the found value, then returns CONTINUE without running
            // anything. The return is inside try, so the finally still closes the source.
            if (!(requiredInnerPipelineVersion.equals("*") || (requiredInnerPipelineVersion.equals(innerPipelineVersion)))) {
            	issueMessage(-211, new Object[] { new DiskFile(sourceIP.getSystemId()), requiredInnerPipelineVersion, innerPipelineVersion});
            	return result;
            }
            // The build is checked the same way, and only after the version has passed, so at most
            // one -211 message is issued per run.
            if (!(requiredIInnerPipelineBuild.equals("*") || (requiredIInnerPipelineBuild.equals(innerPipelineBuild)))) {
            	issueMessage(-211, new Object[] { new DiskFile(sourceIP.getSystemId()), requiredIInnerPipelineBuild, innerPipelineBuild});
            	return result;
            }

            // push current log event collector down
			lcoModule = LogEvent.saveAndPushMDC("module", null);
			// The module context is pushed before the pipeline one, and the finally pops them in
			// reverse order; both are still null when a version check returns first.
			lcoPipeline = LogEvent.saveAndPushMDC("pipeline", inner);

			// build i/os and variables
            if (realmMode.equals("share")) {
            	// reset global variables where necessary
            	inner.initializePipelineObjectPerMode(realmMode, getPipeline());
            	// Share and copy both refresh the inner variables after initialization. Any mode
            	// string other than those two, not just "separate", falls to the last branch,
            	// which only initializes.
            	inner.updatePipelineVariables();
            } else if (realmMode.equals("copy")) {
                // i/o realms are copied
            	inner.initializePipelineObjectPerMode(realmMode, getPipeline());
            	inner.updatePipelineVariables();
            } else {
                // i/o realms are separate (reset everything)
                inner.initializePipelineObjectPerMode(realmMode, getPipeline());
            }
			
            // pipeline vars have "global value"-like behavior
            String countedPipelineVariables = getParameterString("PipelineVariables", "");
            // The list is read unresolved, so the whole text is expanded once here with include
            // support before it is parsed into name/value pairs.
            String resolveredPipelineVariables = 
                VariableResolver.expandWith(
                    createVariableResolutionContext(),
                    new IncludeResolver(),
                    countedPipelineVariables);
            // Splits the expanded text into lines and rejoins them through makeStringFromList,
            // giving the flat form that is logged and then parsed by resolveParameters.
            String countedPipelineVariablesFlat =
                Utility.makeStringFromList(Utility.splitTextToLines(resolveredPipelineVariables, false, true));
            issueDebug(1, "final source of parameter before name/value parsing is " + countedPipelineVariablesFlat);
            
            Stack rtp = de.lanrovia.util.Utility.resolveParameters(countedPipelineVariablesFlat);
            // Each pair's value is expanded against this module's context, not the inner
            // pipeline's. A value that cannot be expanded logs message -1 and skips only that
            // pair, while the remaining pairs are still set as inner pipeline variables.
            for (int i = 0; i < rtp.size(); i++) {
            	Pair parCurrent = (Pair) rtp.elementAt(i);
            	String value = expandVariables(createVariableResolutionContext(), parCurrent.second().toString());
            	if (value == null) {
            		getLogger().message(-1,
            				    new Object[] {"cannot determine value for " + parCurrent.first()+" with value " + parCurrent.second().toString()});
            		continue;
            	} else {
            		if (getLogger().isDebugEnabled()) { issueDebug(4, "setting global parameter " + parCurrent.first()+" to value " + value); }
                	inner.setPipelineVariable(parCurrent.first().toString(), value);
            	}
            }
            inner.loadSavedParameters(false);

            if (exportModulesOnly) {
            	// NOTE: the ModuleEnabled settings for all modules in the imported pipeline
            	// are now replaced with the '(module is enabled) AND (module is exported)' combination.
            	// since the imported pipeline is discarded anyway, we don't care about the final ModuleEnabled values left behind.
            	ArrayList modules = inner.getModules();
            	// ModuleExported defaults to true, so a module without it keeps its enabled state.
            	// An enabled module with ModuleExported false ends up disabled, and a disabled one
            	// stays disabled either way.
            	for (int i = 0; i < modules.size(); i++) {
            		Module currentModule = inner.getModule(i);
            		currentModule.setParameter("ModuleEnabled", new Boolean(currentModule.getParameterBoolean("ModuleExported", true) & currentModule.isEnabled()));
            	}
            }
            
            // init pipeline
            inner.updateConfiguration();
            // Configuration is updated before init, and init runs before execute; the value
            // execute returns becomes this module's result.
            inner.init();
            
            // run pipeline.
            result = inner.execute();
            
            // With share, ModuleResult is already common to both pipelines, so only the other
            // modes copy it. The inner value is read with the outer pipeline's current
            // ModuleResult passed as the lookup default.
            if (!realmMode.equals("share")) {
            	// only propagate module result in case a share is not desired. It's already set in that case.  
                setPipelineVariable("ModuleResult", inner.getPipelineVariable("ModuleResult", getPipelineVariable("ModuleResult", null)));
            }

            inner.cleanup();
            // clear all references of some sort to the outer pipeline.
            inner.setLocalPreferences((Preferences)null);
            // Cleanup and these two setters run only after a normal run. They leave the inner
            // pipeline without local preferences or a DOM helper.
            inner.setDomHelper((DomHelper)null);
            
		} catch (UPLException e) {
			// Script errors become message -158. An UpcastException flushes its collected errors
			// to this module's logger, and any other exception prints a stack trace and issues
			// -15. In every case result keeps the value it already had.
			issueMessage(-158, new Object[]{e.toString()});
			
		} catch (UpcastException e) {
			// flush the collected errors to the logger
			e.flushToLogger(getLogger());
			
		} catch (Exception e) {
			// print the stack trace for any other exception.
			e.printStackTrace();
			issueMessage(-15, new Object[]{e.toString()});
		}

		finally {
			// inner is null only when Pipeline.create threw, so the listener removal is guarded;
			// it still runs after a version rejection.
			if (inner != null) inner.getLogEventCollector().removeLogListener(getLogEventCollector());
			
			// pop log event collector
			LogEvent.popAndRestoreMDC("pipeline", lcoPipeline);
			LogEvent.popAndRestoreMDC("module", lcoModule);
            // The outer variables are refreshed on every path through the try: a successful run, a
            // rejection or a caught failure.
            getPipeline().updatePipelineVariables();

			// cleanup
            InputProxy tmp = null; sourceIP.close(); sourceIP = tmp;

            inner = null;
		}

		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public UpcastLicense.LicenseStatus getLicensingState(UpcastLicense license, ClientType executionEnvironment) {
		// No license is checked; every license, including null, yields FullyLicensed.
		return UpcastLicense.LicenseStatus.FullyLicensed;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void initializeConfiguration() {
		// initialize component
        setParameter("SourceFile", "${pipeline:SourceFile}");
        setParameter("Condition", "function condition() as Bool {\n  variable $result as Bool := true();\n\n  /* ...code to calculate result... */\n\n  return $result;\n}");
        // "separate" is also the default that performAction uses when the parameter is missing.
        setParameter("PipelineRealmMode", "separate");
        setParameter("OnlyRunExportedModules", Boolean.FALSE);
        // Together with the build default below, "*" makes both version checks in performAction
        // accept any inner pipeline.
        setParameter("RequiredComponentVersion", "*");
        setParameter("RequiredComponentBuild", "*");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateConfiguration() {
		// convert inheritworkflowrealm parameter: if TRUE, then all realms become shared.
		if (this.getParameterBoolean("InheritWorkflowRealm", false)) this.setParameter("PipelineRealmMode", "share");
		// InheritWorkflowRealm is removed whatever its value; a true value only sets the mode to
		// share.
		this.removeParameter("InheritWorkflowRealm");
		
		// convert workflow realm mode to pipeline realm mode (rename)
		if (this.existsParameter("WorkflowRealmMode")) {
			// This runs after the InheritWorkflowRealm step, so it wins: InheritWorkflowRealm true
			// together with WorkflowRealmMode copy ends as copy.
			this.setParameter("PipelineRealmMode", this.getParameterString("WorkflowRealmMode", "separate"));
			this.removeParameter("WorkflowRealmMode");
		}
			
		// invoke superclass
		super.updateConfiguration();
	}

	/** the singleton instance of this module's ui */
	private ExternalPipelineProcessorUI editorUISingleton = null;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public JComponent getEditorUI(Frame parent) {
		if (editorUISingleton == null) {
			// Created on the first request and reused afterwards, so the parent frame passed on
			// later calls is ignored.
			editorUISingleton = new ExternalPipelineProcessorUI(parent, this);
		}
		return editorUISingleton;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void readCurrentUIValues() {
		super.readCurrentUIValues();
		editorUISingleton.readCurrentUIValues();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void storeCurrentUIValues() {
		super.storeCurrentUIValues();
		editorUISingleton.storeCurrentUIValues();
	}

   /**
    * The default condition script.
    */
   public static final String kDefaultConditionCode = 
"function condition() as Bool {" + "\n" +
"  variable $result as Bool := true;"+ "\n" + 
"\n" + 		     
"  /* Return true when you want the external pipeline to be run. */" + "\n" + 
"\n" + 		     
"  return $result;" + "\n" + 
"}" + "\n";    

}
