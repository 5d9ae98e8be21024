package de.lanrovia.upcast.modules.impl;

import de.lanrovia.security.UpcastLicense;
import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.core.ComponentCore;
import de.lanrovia.upcast.modules.ModuleBase;
import de.lanrovia.upcast.modules.ui.SectionerUI;

import java.awt.Frame;

import javax.swing.JComponent;

/**
 * Creates nested section structures.
 * 
 */
public class ListBuilderProcessor extends ModuleBase {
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
		return "List Builder";
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getModuleUIShorthand() {
		return "LIST";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getInternalComponentClassName() {
		return "listbuilder";
	}
	
	public ListBuilderProcessor(Pipeline modulePipeline) {
		super(modulePipeline);
	}

	public ListBuilderProcessor() {
		super();
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public UpcastLicense.LicensingState getLicensingState(UpcastLicense license, ExecutionEnvironment executionEnvironment) {
		if (license != null) {
			// The result is the lower ordinal of the rtfimport and upl states, capped at
			// FullyLicensed's ordinal. Example: ordinals 2 and 0 give values()[0].
			return UpcastLicense.LicensingState.values()[Math.min(
				Math.min(
					license.getLicensingState(executionEnvironment, UpcastLicense.FeatureBase.rtfimport.toString()).ordinal(),
					license.getLicensingState(executionEnvironment, UpcastLicense.FeatureBase.upl.toString()).ordinal()
				), UpcastLicense.LicensingState.FullyLicensed.ordinal())];
		} else {
			// Without a license the base class decides.
			return super.getLicensingState(license, executionEnvironment);
		}
	}

	/**
	 * {@inheritDoc}
	 */
    @Override
    public void initializeConfiguration() {
    	super.initializeConfiguration();
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected ComponentCore.ActionResult performAction() {
		getProgressMeter().setLabel("creating section nesting");
		return ComponentCore.ActionResult.CONTINUE;
	}

	/** the singleton instance of this module's ui */
	private SectionerUI editorUISingleton = null;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public JComponent getEditorUI(Frame parent) {
		return editorUISingleton;
	}
	
	/**
	 * {@inheritDoc}<br>
	 *
	 */
	@Override
	public void readCurrentUIValues() {
		super.readCurrentUIValues();
		// Null when no editor UI has been assigned.
		if (editorUISingleton != null) editorUISingleton.readCurrentUIValues();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void storeCurrentUIValues() {
		super.storeCurrentUIValues();
		if (editorUISingleton != null) editorUISingleton.storeCurrentUIValues();
	}
}
