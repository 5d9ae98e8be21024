/*
 * A module marked as deprecated in its display name that groups by colors. On each run it builds a
 * Grouper for itself and calls groupAllColors, then lets the pipeline continue. Its configuration
 * adds an empty color list and an alphabetic color order on top of the base defaults. Its editor
 * UI is created lazily, and the UI value hooks consult it only once it exists.
 */
package de.lanrovia.upcast.modules.impl;

import de.lanrovia.license.UpcastLicense;
import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.AbstractComponent;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.modules.impl.util.Grouper;
import de.lanrovia.upcast.modules.ui.GrouperUI;

import java.awt.Frame;

import javax.swing.JComponent;

public class GrouperProcessor extends Module {
	private static final int kVersion = 0x0110;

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
		return "[DEPRECATED:] Grouper";
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getModuleUIShorthand() {
		return "GRP";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getInternalComponentClassName() {
		return "grouper";
	}
	
	public GrouperProcessor(Pipeline modulePipeline) {
		super(modulePipeline);
	}

	public GrouperProcessor() {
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
    	// Base defaults are set first; the grouping values follow, so they win over any base value
    	// with the same name.
    	super.initializeConfiguration();
    	setParameter("GroupingColors", "");
    	setParameter("GroupingColorOrder", "alphabetic");
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected AbstractComponent.ExecutionResult performAction() {
		(new Grouper(this, null)).groupAllColors();
		// The result is CONTINUE whatever the grouping does, as long as groupAllColors returns
		// normally.
		return AbstractComponent.ExecutionResult.CONTINUE;
	}

	/** the singleton instance of this module's ui */
	private GrouperUI editorUISingleton = null;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public JComponent getEditorUI(Frame parent) {
		if (editorUISingleton == null) {
			// Built on the first request and reused afterwards; the parent frame of later calls is
			// not used.
			editorUISingleton = new GrouperUI(parent, this);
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
		// The editor exists only after getEditorUI has been called, so before that only the base
		// class values are read.
		if (editorUISingleton != null) editorUISingleton.readCurrentUIValues();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void storeCurrentUIValues() {
		super.storeCurrentUIValues();
		// Same guard as the read hook: without an editor, only the base class stores its values.
		if (editorUISingleton != null) editorUISingleton.storeCurrentUIValues();
	}
}
