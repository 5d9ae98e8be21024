/*
 * Keeps the main GUI frame's geometry for the two view modes, simple and full, together with the
 * split divider position for the full view. The constructor loads the stored values through
 * loadBounds. They come from the global preferences when the pipeline's isParamSet is true and
 * from the pipeline's own parameters otherwise. restoreBounds copies the live frame geometry into
 * the field for the current mode, applyBounds pushes stored geometry back onto the frame according
 * to the "ViewSwitchBehaviour" preference, and saveBounds writes the fields out. saveBounds writes
 * only what the fields hold, so restoreBounds has to run first for the frame's latest geometry to
 * be stored.
 */
package de.lanrovia.upcast.modules.editor;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.modules.ui.PipelineUI;
import de.lanrovia.util.Preferences;
import de.lanrovia.util.Utility;

import java.awt.Rectangle;

public class ViewBoundsStore {
    /**
     * A null rectangle or a divider of -1 means no value is known; applyBounds skips those values
     * rather than applying them.
     */
    private Rectangle simpleBounds = null;
    private Rectangle fullBounds = null;
    private int dividerLocation = -1;

    private Pipeline application = null;

    public ViewBoundsStore(Pipeline nApp) {
        application = nApp;
        loadBounds();
    }

    private Pipeline getApplication() {
        return application;
    }

    /**
     * Gets the bounds of the current view into the corresponding field depending on current mode (simple or full).
     */
    public void restoreBounds() {
        // Copies the frame's current geometry into the field for the active mode, passing the
        // existing rectangle to getBounds; the divider is captured only in full mode. Nothing
        // happens when there is no GUI frame.
        boolean showSimpleUi = getApplication().getParameterBooleanResolve("ShowSimpleUI", false);
        if (getApplication().getGuiModuleFrame() != null) {
            PipelineUI gui = getApplication().getGuiModuleFrame();
            if (showSimpleUi) {
                simpleBounds = gui.getBounds(simpleBounds);
            } else {
                fullBounds = gui.getBounds(fullBounds);
                dividerLocation = gui.getSplitDividerLocation();
            }
        }
    }

    /**
     * Applies the stored bounds to the GUI module's frame according to the view switch preference.
     *
     * @param force apply the full stored bounds regardless of the preference
     */
    public void applyBounds(boolean force) {
        boolean showSimpleUi = getApplication().getParameterBooleanResolve("ShowSimpleUI", false);
        String guiResizeBehaviour = getApplication().getAppObject().getPreferenceAsString("ViewSwitchBehaviour", "keep");
        if (getApplication().getGuiModuleFrame() != null) {
            PipelineUI gui = getApplication().getGuiModuleFrame();
            // When isParamSet is true, only the simple-view bounds are applied, whatever the mode
            // and the force flag.
            if (getApplication().isParamSet()) {
                if (simpleBounds != null)
                    gui.setBounds(simpleBounds);
            } else {
                // "restore-size" sets only width and height and leaves the position alone; passing
                // force skips this branch and uses the restore-all behaviour instead.
                if (guiResizeBehaviour.equals("restore-size") && !force) {
                    if (showSimpleUi) {
                        if (simpleBounds != null)
                            gui.setSize((int) Math.round(simpleBounds.getWidth()), (int) Math.round(simpleBounds.getHeight()));
                    } else {
                        if (fullBounds != null)
                            gui.setSize((int) Math.round(fullBounds.getWidth()), (int) Math.round(fullBounds.getHeight()));
                        if (dividerLocation != -1) {
                            gui.setSplitDividerLocation(dividerLocation);
                        }
                    }
                } else if (guiResizeBehaviour.equals("restore-all") || force) {
                    if (showSimpleUi) {
                        if (simpleBounds != null)
                            gui.setBounds(simpleBounds);
                    } else {
                        if (fullBounds != null)
                            gui.setBounds(fullBounds);
                        if (dividerLocation != -1) {
                            gui.setSplitDividerLocation(dividerLocation);
                        }
                    }
                } else {
                    if (!showSimpleUi && dividerLocation != -1) {
                        gui.setSplitDividerLocation(dividerLocation);
                    }
                    return;
                }
            }
            // After new bounds are applied, the frame is moved to the bounds
            // Utility.ensureVisibleWindowPosition returns for its current bounds.
            gui.setBounds(Utility.ensureVisibleWindowPosition(gui.getBounds()));
        }
    }

    /**
     * Saves three params: <li> WindowBounds - the bounds of the full GUI <li> simpleview.bounds - the bounds of the GUI in simplified mode
     * <li> editviewdivider.location - the location of the divider bar. If the param is set, only the simple view bounds go to the global preferences.
     */
    public void saveBounds() {
        // In this case only the global "simpleview.bounds" preference is written, falling back to
        // the full bounds; nothing else is stored, and the divider is not saved.
        if (getApplication().isParamSet()) {
            if (simpleBounds != null)
                getApplication().getPipelineImpl().setPreference("global" + Preferences.kPrefpathSeparatorString + "simpleview.bounds",
                        simpleBounds);
            else if (fullBounds != null)
                getApplication().getPipelineImpl().setPreference("global" + Preferences.kPrefpathSeparatorString + "simpleview.bounds",
                        fullBounds);
        } else {
            if (fullBounds != null)
                getApplication().setParameter("WindowBounds", fullBounds);

            // Falls back to the full bounds so that the next loadBounds finds a simple-view value
            // even if simple mode was never used.
            if (simpleBounds != null)
                getApplication().setParameter("simpleview.bounds", simpleBounds);
            else if (fullBounds != null)
                getApplication().setParameter("simpleview.bounds", fullBounds);

            // Written unconditionally, so -1 is stored when no divider position was ever captured.
            getApplication().setParameter("editviewdivider.location", dividerLocation);
        }
    }

    /**
     * Writes the values of the module editor shown in the GUI frame back into its module.
     */
    public void commitEdits() {
        if (getApplication().getGuiModuleFrame() != null)
            getApplication().getGuiModuleFrame().storeEdits();
    }

    /**
     * In both branches the simple bounds default to a separate copy of the full bounds, so
     * changing one mutable Rectangle does not change the other. In the isParamSet branch the
     * divider is not loaded and keeps its current value.
     */
    public void loadBounds() {
        if (getApplication().isParamSet()) {
            fullBounds = getApplication().getPipelineImpl().getPreferenceAsRectangle("global" + Preferences.kPrefpathSeparatorString + "WindowBounds", null);
            simpleBounds = getApplication().getPipelineImpl().getPreferenceAsRectangle("global" + Preferences.kPrefpathSeparatorString + "simpleview.bounds",
                    fullBounds != null ? new Rectangle(fullBounds) : null);
        } else {
            fullBounds = getApplication().getParameterRectangle("WindowBounds", null);
            simpleBounds = getApplication().getParameterRectangle("simpleview.bounds", fullBounds != null ? new Rectangle(fullBounds) : null);
            dividerLocation = getApplication().getParameterInt("editviewdivider.location", -1);
        }
    }
}
