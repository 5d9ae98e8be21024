/*
 * Writes variables of the current pipeline when it runs. First come five fixed ones, SourceFile,
 * TemporaryItemsFolder, DestinationFolder, DebugFolder and ImageDestinationFolder, each from its
 * resolved parameter. Then every name/value pair parsed from the PipelineVariables text is
 * written. updateConfiguration renames the legacy GlobalValues parameter before the base update,
 * and the editor UI is created lazily and mirrors parameter reads and stores.
 */
package de.lanrovia.upcast.modules.impl;

import de.lanrovia.license.UpcastLicense;
import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.AbstractComponent;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.modules.ui.PipelineVariablesProcessorUI;
import de.lanrovia.upcast.catalog.VariableResolver;
import de.lanrovia.upcast.c.c.resolve.IncludeResolver;
import de.lanrovia.util.Pair;
import de.lanrovia.util.Utility;

import java.awt.Frame;
import java.util.Stack;

import javax.swing.JComponent;

public class PipelineVariablesProcessor extends Module {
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
		return "Pipeline Variables";
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getModuleUIShorthand() {
		return "PVAR";
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getInternalComponentClassName() {
		return "pipelinevars";
	}

	public PipelineVariablesProcessor(Pipeline modulePipeline) {
		super(modulePipeline);
	}

	public PipelineVariablesProcessor() {
		super();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public UpcastLicense.LicenseStatus getLicensingState(UpcastLicense license, ClientType executionEnvironment) {
		return UpcastLicense.LicenseStatus.FullyLicensed;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void initializeConfiguration() {
		super.initializeConfiguration();
		
        // initialize component
        setParameter("TemporaryItemsFolder", "${javaproperty:java.io.tmpdir}");
        setParameter("DestinationFolder", "${javaproperty:user.dir}");
        // The default is a reference to the DestinationFolder pipeline variable rather than a
        // fixed path.
        setParameter("ImageDestinationFolder", "${pipeline:DestinationFolder}");
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateConfiguration() {
		// rename the legacy GlobalValues parameter
		if (this.existsParameter("GlobalValues")) {
			// The legacy value replaces any existing PipelineVariables value, and the rename
			// happens before the base update runs.
			this.setParameter("PipelineVariables", this.getParameterString("GlobalValues", ""));
			this.removeParameter("GlobalValues");
		}
		
		super.updateConfiguration();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected AbstractComponent.ExecutionResult performAction() {
		getProgressMeter().setStatusText("setting global variables");

		String tmp;
		// A fixed variable is written only when its parameter resolves to something non-blank. A
		// null or whitespace result, for example a DebugFolder of "  ", leaves that pipeline
		// variable as it was.
		if ((tmp = getParameterStringResolve("SourceFile", null)) != null) {
			if (tmp.toString().trim().length() > 0) {
				setPipelineVariable("SourceFile", tmp);
			}
		}
		
		if ((tmp = getParameterStringResolve("TemporaryItemsFolder", null)) != null) {
			if (tmp.toString().trim().length() > 0) {
				setPipelineVariable("TemporaryItemsFolder", tmp);
			}
		}

		if ((tmp = getParameterStringResolve("DestinationFolder", null)) != null) {
			if (tmp.toString().trim().length() > 0) {
				setPipelineVariable("DestinationFolder", tmp);
			}
		}

		if ((tmp = getParameterStringResolve("DebugFolder", null)) != null) {
			if (tmp.toString().trim().length() > 0) {
				setPipelineVariable("DebugFolder", tmp);
			}
		}

		// Resolved only after DestinationFolder has been written in the step above.
		if ((tmp = getParameterStringResolve("ImageDestinationFolder", null)) != null) {
			if (tmp.toString().trim().length() > 0) {
				setPipelineVariable("ImageDestinationFolder", tmp);
			}
		}

		// Read unresolved and expanded once with include support; the expanded text is logged at
		// debug level 1 and then parsed as is into name/value pairs.
		String countedPipelineVariables = getParameterString("PipelineVariables", "");
		String resolveredPipelineVariables = 
			VariableResolver.expandWith(createVariableResolutionContext(), new IncludeResolver(), countedPipelineVariables);
		issueDebug(1, "final source of parameter before name/value parsing is " + resolveredPipelineVariables);
		
		Stack rtp = Utility.resolveParameters(resolveredPipelineVariables);
		// Pairs are applied in parsed order after the fixed variables, so an entry named
		// DestinationFolder here is written after the value set above. A value that cannot be
		// expanded logs message -1 and skips only that pair.
		for (int i = 0; i < rtp.size(); i++) {
			Pair parCurrent = (Pair) rtp.elementAt(i);
			String value = expandVariables(createVariableResolutionContext(), parCurrent.second().toString());
			if (value == null) {
				getLogger().message(-1,
						    new Object[] {"cannot determine value for " + parCurrent.first()+" with value " + parCurrent.second().toString()});
				continue;
			} else {
				if (getLogger().isDebugEnabled()) { issueDebug(4, "setting global parameter " + parCurrent.first()+" to value " + value); }
				setPipelineVariable(parCurrent.first().toString(), value);
			}
		}

		// Always CONTINUE, even when some pairs were skipped.
		return AbstractComponent.ExecutionResult.CONTINUE;
	}

	/** the singleton instance of this module's ui */
	private PipelineVariablesProcessorUI editorUISingleton = null;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public JComponent getEditorUI(Frame parent) {
		if (editorUISingleton == null) {
			// Created once on the first request; the parent frame passed on later calls is
			// ignored.
			editorUISingleton = new PipelineVariablesProcessorUI(parent, this);
		}
		return editorUISingleton;
	}
	
	/**
	 * {@inheritDoc}<br>
	 *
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
}
