/*
 * A module with the display name List Builder whose run only updates the progress status text and
 * lets the pipeline continue. Its licensing state combines the statuses of two licensed modules
 * when a license is given. Its editor hooks pass through to a SectionerUI field only when that
 * field is set.
 */
package de.lanrovia.upcast.modules.impl;

import de.lanrovia.license.UpcastLicense;
import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.AbstractComponent;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.modules.ui.SectionerUI;

import java.awt.Frame;

import javax.swing.JComponent;

/**
 * Creates nested section structures.
 * 
 */
public class ListBuilderProcessor extends Module {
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
	public UpcastLicense.LicenseStatus getLicensingState(UpcastLicense license, ClientType executionEnvironment) {
		if (license != null) {
			// Takes the lower ordinal of the rtfimport and upl statuses, caps it at
			// FullyLicensed's ordinal and maps it back through values(). For example, ordinals 2
			// and 1 give 1, which stays 1 unless FullyLicensed's ordinal is lower.
			return UpcastLicense.LicenseStatus.values()[Math.min(
				Math.min(
					license.getLicenseStatus(executionEnvironment, UpcastLicense.Module.rtfimport.toString()).ordinal(),
					license.getLicenseStatus(executionEnvironment, UpcastLicense.Module.upl.toString()).ordinal()
				), UpcastLicense.LicenseStatus.FullyLicensed.ordinal())];
		} else {
			// Without a license the base class decides the status.
			return super.getLicensingState(license, executionEnvironment);
		}
	}

	/**
	 * {@inheritDoc}
	 */
    @Override
    public void initializeConfiguration() {
    	// Only the base defaults are set; this module adds no parameters of its own.
    	super.initializeConfiguration();
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected AbstractComponent.ExecutionResult performAction() {
		getProgressMeter().setStatusText("creating section nesting");
		return AbstractComponent.ExecutionResult.CONTINUE;
	}

	/** the singleton instance of this module's ui */
	private SectionerUI editorUISingleton = null;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public JComponent getEditorUI(Frame parent) {
		// Returns the field as it stands; this class never creates the editor itself.
		return editorUISingleton;
	}
	
	/**
	 * {@inheritDoc}<br>
	 *
	 */
	@Override
	public void readCurrentUIValues() {
		super.readCurrentUIValues();
		// The null check keeps the base read working when no editor is set.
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
