package de.lanrovia.upcast.util;

import de.lanrovia.gui.CustomizableDialog;
import de.lanrovia.upcast.AppUI;
import de.lanrovia.upcast.core.AppFacelessLayer;
import de.lanrovia.upcast.modules.ui.FlexDialog;
import de.lanrovia.upcast.modules.ui.PipelineUI;
import de.lanrovia.util.Preferences;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.InputProxy;

import java.io.IOException;
import java.util.Vector;
import java.util.zip.DataFormatException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.xml.sax.InputSource;

/**
 * A parameter set for a pipeline, stored in upCast Preferences file format.
 */

public class ParameterSet extends Preferences {

	AppFacelessLayer app;

	public ParameterSet(AppFacelessLayer app) throws DataFormatException {
		super("upcast-parameterset", 1);
		this.app = app;
	}

	/**
	 * Returns the pipeline document associated with this parameter set. The
	 * association is made by looking up the UUID: It must match the
	 * PipelineUUID property of the pipeline in the .ucdoc file content.
	 *
	 * If the associated pipeline (i.e. with the right UUID) cannot be found,
	 * a dialog offers to re-associate the parameter set with a different
	 * pipeline.
	 */
	public DiskFile getAssociatedPipelineDoc(PipelineUI pUI) {
		// Both IDs are null when the parameter set holds no entry; they go to the resolver
		// unchanged.
		String targetPubID = getAssociatedPipelinePublicId();
		String targetSysID = getAssociatedPipelineSystemId();
		try {
			// public ID and system ID may be used to map to DiskFiles via the
			// entity catalog. If this fails, check if the system ID points to
			// an existing file in the filesystem of the client. If this is
			// also not the case, notify the user and allow to repair this
			// situation.
			InputSource resEntity = AppFacelessLayer.getGlobalEntityResolver().resolveEntity(targetPubID, targetSysID);

			// No catalog mapping: fall back to treating the stored system ID as a file location.
			if (resEntity == null) {
				// The unique ID could not be resolved to an existing pipeline
				// doc.
				// Last we try to use the SystemID as specified in this Parameter
				// Set.
				if (targetSysID != null && targetSysID.trim().length() > 0) {
					DiskFile diskDoc = new DiskFile(targetSysID);

					if (diskDoc.exists()) {
						// Sanity check: Is the entry really an upCast
						// Pipelinefile?
						Preferences pipeline = new Preferences("upcast-pipeline", 4);

						// A failed read throws an IOException that the outer catch reports (dialog
						// if a UI is given, log code -6).
						if (pipeline.read(new InputProxy(diskDoc))) {
							// A missing UUID entry reads as "", so it matches only an empty public
							// ID and never a null one.
							String myUUID =
								pipeline.getPreferenceAsString(
									calcPathFromComponents(
										new String[] {
											"pipeline",
											"1",
											"PipelineUUID" }),
									"");

							if (myUUID.equals(targetPubID)) {
								// document was found, return it.
								return diskDoc;
							}
							// UUID does not match, report to user.
							else {
								if (pUI != null) {
									// Exit codes 1 and 2 belong to the second and third buttons;
									// any other code ends in return null.
									CustomizableDialog cust =
										new CustomizableDialog(
											pUI,
											"ERROR",
											"Parameter Set: UUID mismatch",
											"The UID ("
												+ pipeline.getPreferenceAsString(
													calcPathFromComponents(
														new String[] {
															"pipeline",
															"1",
															"PipelineUUID" }),
													"")
												+ ") of the referenced pipeline\n  "
												+ diskDoc.toLocalPathString()
												+ " \ndoes not match the required one ("
												+ targetPubID
												+ ").",
											"*Cancel|Locate…|Update UUID in Parameter Set");
									cust.show();

									if (cust.getExitCode() == 1) { // Locate...
										Vector filter = new Vector();
										filter.add(new AppFacelessLayer.UpcastDocumentFilter());

										DiskFile pipelineDoc = DiskFile.PickFileOpen(new JFrame(), "Locate pipeline for UUID \"" + targetPubID + "\"", "configurations", filter, AppUI.applicationInstanceSingleton.getPreferences());

										if(pipelineDoc != null) {
											setAssociatedPipelineDoc(targetPubID, pipelineDoc.toURLString());
											// The new system ID is stored in this parameter set
											// and the whole lookup reruns. A file that still
											// mismatches brings the dialog up again until the user
											// cancels or the UUIDs agree.
											return getAssociatedPipelineDoc(pUI);
										}
										else {
											app.getLogger().message(
												-1,
												"cannot open Parameter Set: the UID of the referenced pipeline does not match the required one ("
													+ targetPubID
													+ ") - it is probably not the associated pipeline!");
											return null;
										}
									}

									else {
										if (cust.getExitCode() == 2) { // update
											// UUID
											setAssociatedPipelineDoc(pipeline.getPreferenceAsString(
                       	calcPathFromComponents(new String[] { "pipeline","1","PipelineUUID" }),								targetPubID), diskDoc.toURLString());
											return getAssociatedPipelineDoc(pUI);
										}
									}
									return null;
								}
								else {
									app.getLogger().message(
										-1,
										"cannot open Parameter Set: the UID of the referenced pipeline does not match the required one ("
											+ targetPubID
											+ ") - it is probably not the associated pipeline!");
									return null;
								}
							}
						}
						else {
							throw new IOException(
								"The file "
									+ diskDoc.toLocalPathString()
									+ " cannot be read or is not an upCast pipeline file (.ucdoc).");
						}
					}
					// Report to the user if the pipeline doc does not exist.
					else {
						// Manual re-Association needed by user!
						if (pUI != null) {

							CustomizableDialog cust =
								new CustomizableDialog(
									pUI,
									"ERROR",
									"Parameter Set: associated Pipeline not found",
									"The referenced pipeline implementation (.ucdoc) could not be found or is not readable:\n"
										+ diskDoc.toLocalPathString(),
									"*Cancel|Re-associate with…");
							cust.show();

							if (cust.getExitCode() == 1) { // Re-associate
								Vector filter = new Vector();
								filter.add(new AppFacelessLayer.UpcastDocumentFilter());

								DiskFile projectFile = DiskFile.PickFileOpen(new JFrame(), "Open pipeline implementation", "configurations", filter,	AppUI.applicationInstanceSingleton.getPreferences());

								if (projectFile != null) {
									setAssociatedPipelineDoc(targetPubID, projectFile.toURLString());
									return getAssociatedPipelineDoc(pUI);
								}
							}
						}
						// Reached without a UI, after Cancel, or when no file was picked; all of
						// these are logged with code -39.
						app.getLogger().message(-39, diskDoc);
						return null;
					}
				}

				// all other attempts failed
				else {
					// With neither a resolvable ID nor a system ID, only the dialog reports the
					// problem; nothing is logged.
					if (pUI != null) {
						new FlexDialog(
							pUI.getRootPane(),
							JOptionPane.ERROR_MESSAGE,
							JOptionPane.DEFAULT_OPTION,
							"Cannot open Parameter Set: UID cannot be resolved",
							"The specified UID in this parameter set ("
								+ targetPubID
								+ ") cannot be resolved\nand no fallback system ID was specified.")
							.handleDialog();
					}
				}

				return null;
			}
			else {
				// Catalog hit: the resolved entity's system ID names the pipeline file.
				DiskFile diskDoc = new DiskFile(resEntity.getSystemId());

				if (!diskDoc.exists()) {
					if(pUI != null) new FlexDialog(pUI.getRootPane(), JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, "Cannot open Parameter Set: associated Pipeline does not exist", "The referenced pipeline does not exist or is not readable:\n" + diskDoc.toLocalPathString()).handleDialog();
					app.getLogger().message(-39, diskDoc);
					return null;
				}
				else {
					// opening the pipeline on the client system was possible.
					// sanity-check the pipeline
					Preferences pipeline = new Preferences(
						"upcast-pipeline",
						4);
					boolean success = pipeline.read(new InputProxy(diskDoc));

					if (success) {
						String myUUID =
							pipeline.getPreferenceAsString(
								calcPathFromComponents(
									new String[] { "pipeline", "1", "PipelineUUID" }),
								"");

						if (myUUID.equals(targetPubID)) {
							// document was found, return it.
							return diskDoc;
						}

						else {
							app.getLogger().message(
								-1,
								"cannot open Parameter Set: the UID of the referenced pipeline does not match the required one ("
									+ targetPubID
									+ ").");
							if(pUI != null) {
								new FlexDialog(
									pUI.getRootPane(),
									JOptionPane.ERROR_MESSAGE,
									JOptionPane.DEFAULT_OPTION,
									"Cannot open Parameter Set: UID mismatch",
									"The UID of the referenced pipeline "
										+ diskDoc.toLocalPathString()
										+ " \ndoes not match the required one ("
										+ targetPubID
										+ ").")
										.handleDialog();
							}
							return null;
						}
					}
				}
			}
		}
		 catch (Exception ex) {
			 // Catches resolver errors and the IOException above alike, so every failure path here
			 // returns null.
			 if(pUI != null) new FlexDialog(pUI.getRootPane(), JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, "Cannot open Parameter Set: associated Pipeline not found", "The referenced pipeline could not be found due to an error:\n" + ex.toString()).handleDialog();
			 app.getLogger().message(-6, ex);
			 return null;
		}
		// Reached when the resolved pipeline file exists but cannot be read as a pipeline.
		return null;
	}

	/**
	 * Stores the public ID (UUID) and the system ID of the associated pipeline.
	 */
	public void setAssociatedPipelineDoc(String uuid, String systemID) {
		// Both values live under global/linked-pipeline; the two getters read the same paths with
		// a null default.
		setPreference(calcPathFromComponents(new String[] { "global", "linked-pipeline", "public-id" }), uuid);
		setPreference(calcPathFromComponents(new String[] { "global", "linked-pipeline", "system-id" }), systemID);
	}

	/**
	 * Get the unique ID (UUID) of the associated pipeline document.
	 */
	public String getAssociatedPipelinePublicId() {
		return getPreferenceAsString(calcPathFromComponents(new String[] { "global", "linked-pipeline", "public-id" }), null);
	}

	/**
	 * Get the system ID of the associated pipeline document.
	 */
	public String getAssociatedPipelineSystemId() {
		return getPreferenceAsString(calcPathFromComponents(new String[] { "global", "linked-pipeline", "system-id" }), null);
	}

	/**
	 * Puts an persistent parameter into the paramset.
	 */
	public void setParameterValue(PipelineParameterDescription pi, Object aVal) {
		// Non-persistent parameters are not stored. For persistent ones the metadata is rewritten
		// on every call, next to the value under parameters/<name>/.
		if (pi.isPersistent()) {
			setPreference("parameters" + kPrefpathSeparatorString + pi.getParamName() + kPrefpathSeparatorString + "required", Boolean.valueOf(pi.isRequired()));
			setPreference("parameters" + kPrefpathSeparatorString + pi.getParamName() + kPrefpathSeparatorString + "type", Long.valueOf(pi.getType()));
			setPreference("parameters" + kPrefpathSeparatorString + pi.getParamName() + kPrefpathSeparatorString + "description", pi.getDescription(null));
			// Without a default property, any default stored earlier is left as is.
			if (pi.getProperty("default") != null) {
				setPreference(
					"parameters" + kPrefpathSeparatorString + pi.getParamName() + kPrefpathSeparatorString + "default",
					pi.getProperty("default").toStringCSS());
			}
			setPreference("parameters" + kPrefpathSeparatorString + pi.getParamName() + kPrefpathSeparatorString + "value", aVal);
		}
	}

	/**
	 * valueType selects the sub-entry, e.g. "p" with "value" reads parameters, p, value joined by
	 * the path separator. def is passed on as the fallback.
	 */
	public Object getParameterValue(String paramName, String valueType, Object def) {
		return getPreference("parameters" + kPrefpathSeparatorString + paramName + kPrefpathSeparatorString + valueType, def);
	}
}
