/*
 * Publishes configuration values as pipeline variables so that later steps can read them. When
 * performAction runs, it resolves five fixed folder and file parameters and then the free-form
 * PipelineVariables text. That text is include-expanded, split into name/value pairs, and
 * variable-expanded before each value is stored. initializeConfiguration supplies placeholder
 * defaults and updateConfiguration migrates the old GlobalValues name. The panel built by
 * getEditorUI is the one that readCurrentUIValues and storeCurrentUIValues move values through.
 */
package de.lanrovia.upcast.modules.context;

import de.lanrovia.license.UpcastLicense;
import de.lanrovia.license.UpcastLicense.LicenseStatus;
import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.catalog.VariableResolver;
import de.lanrovia.upcast.c.c.resolve.IncludeResolver;
import de.lanrovia.upcast.app.AbstractComponent.ExecutionResult;
import de.lanrovia.upcast.modules.Module.ClientType;
import de.lanrovia.upcast.modules.editor.FolderSettingsPanel;
import de.lanrovia.util.Utility;

import java.awt.Frame;
import java.util.Stack;

import javax.swing.JComponent;

public class PipelineVariablesModule extends de.lanrovia.upcast.modules.Module {

	public PipelineVariablesModule() {
    }

    public PipelineVariablesModule(Pipeline pipe) {
        super(pipe);
    }

    @Override
    public int getVersion() {
        return 256;
    }

    @Override
    public String getDisplayedComponentClassName() {
        return "Pipeline Variables";
    }

    @Override
    public String getModuleUIShorthand() {
        return "PVAR";
    }

    @Override
    public String getInternalComponentClassName() {
        return "pipelinevars";
    }

    @Override
    public LicenseStatus getLicensingState(UpcastLicense license, ClientType clientType) {
   		// The module reports full licensing for every license and client type, including a null
   		// license.
   		return LicenseStatus.FullyLicensed;
    }

    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();

		// The defaults are placeholders resolved when read, so the actual folders are only decided
		// at run time by the JVM properties or the pipeline.
		setParameter("TemporaryItemsFolder", "${javaproperty:java.io.tmpdir}");
		setParameter("DestinationFolder", "${javaproperty:user.dir}");
		// By default image output follows DestinationFolder; performAction publishes
		// DestinationFolder before resolving this parameter, so the reference can see the value
		// set there.
		setParameter("ImageDestinationFolder", "${pipeline:DestinationFolder}");
    }

    @Override
    public void updateConfiguration() {

		// migrate the old parameter name
		if (existsParameter("GlobalValues")) {
			// The old value is copied under the new name and the old name is then dropped, and
			// this happens before the superclass update runs, so that step only ever sees
			// PipelineVariables.
			setParameter("PipelineVariables", getParameterString("GlobalValues", ""));
			removeParameter("GlobalValues");
		}

		super.updateConfiguration();
    }

    @Override
    protected ExecutionResult performAction() {
		getProgressMeter().setDetail("setting global variables");

        String tmp;

   		// A parameter that is missing, null or only whitespace is skipped, so any pipeline
   		// variable of that name keeps whatever value it already had.
   		if (((tmp = getParameterStringResolve("SourceFile", null)) != null) && (tmp.toString().trim().length()>0)) {
            setPipelineVariable("SourceFile", tmp);
   		}

   		if (((tmp = getParameterStringResolve("TemporaryItemsFolder", null)) != null) && (tmp.toString().trim().length()>0)) {
            setPipelineVariable("TemporaryItemsFolder", tmp);
   		}

   		if (((tmp = getParameterStringResolve("DestinationFolder", null)) != null) && (tmp.toString().trim().length()>0)) {
            setPipelineVariable("DestinationFolder", tmp);
   		}

   		if (((tmp = getParameterStringResolve("DebugFolder", null)) != null) && (tmp.toString().trim().length()>0)) {
            setPipelineVariable("DebugFolder", tmp);
   		}

   		if (((tmp = getParameterStringResolve("ImageDestinationFolder", null)) != null) && (tmp.toString().trim().length()>0)) {
            setPipelineVariable("ImageDestinationFolder", tmp);
   		}

		// now retrieve the configured name/value pairs and set them as pipeline variables

        String gv = getParameterString("PipelineVariables", "");

        // resolve includes before parsing the name/value pairs

        gv = VariableResolver.expandWith(createVariableResolutionContext(), new IncludeResolver(), gv);

		// Includes are expanded first, so pairs pulled in from an included source are parsed
		// together with the inline ones.
		issueDebug(1, "final source of parameter before name/value parsing is " + gv);

		// Each stack element is a Pair of name and raw value, and they are visited in index order.
		Stack parms = Utility.resolveParameters(gv);

		for (int i = 0; i < parms.size(); i++) {
			de.lanrovia.util.Pair par = (de.lanrovia.util.Pair) parms.elementAt(i);

			String v = expandVariables(createVariableResolutionContext(), par.second().toString());

			// A value that cannot be expanded is logged and skipped while the remaining pairs are
			// still processed.
			if (v == null) {
				getLogger().message(-1, new Object[] {"cannot determine value for " + par.first() + " with value " + par.second().toString()});
			} else {
				if (getLogger().isDebugEnabled()) {
					issueDebug(4, "setting global parameter " + par.first() + " to value " + v);
				}
				setPipelineVariable(par.first().toString(), v);
			}
		}

        // The module never stops the pipeline; problems with single pairs only produce log
        // messages.
        return ExecutionResult.CONTINUE;
    }

	/**
	 * The editor is created lazily on the first getEditorUI call and then reused for every later
	 * call.
	 */
	private de.lanrovia.upcast.modules.editor.FolderSettingsPanel editor = null;

	@Override
	public JComponent getEditorUI(Frame frame) {
		if (editor == null) editor = new FolderSettingsPanel(frame, this);
		return editor;
	}


	/**
	 Loads the configuration values into the editor.
	 */

	@Override
	public void readCurrentUIValues() {
		super.readCurrentUIValues();
		// The editor field is only assigned in getEditorUI, so that method must have run before
		// this one or before storeCurrentUIValues.
		editor.loadSettings();
	}


	/**
	 Stores the values of the editor into the configuration.
	 */

	@Override
	public void storeCurrentUIValues() {
		super.storeCurrentUIValues();
		editor.saveSettings();
	}


}
