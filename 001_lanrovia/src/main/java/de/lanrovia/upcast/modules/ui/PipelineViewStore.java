/*
 * Keeps the window bounds for the simple and edit views of a pipeline window, plus the edit view's
 * split-divider position. The constructor loads them, from global preferences for a param set or
 * from pipeline parameters otherwise. rememberCurrentState copies the live PipelineUI geometry for
 * the current mode, and recallStateForCurrentMode reapplies it according to the
 * "ViewSwitchBehaviour" preference. saveStateToPrefs writes the values back to the same storage
 * they were read from. Typically rememberCurrentState runs before a mode switch and
 * recallStateForCurrentMode after it.
 */
package de.lanrovia.upcast.modules.ui;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.util.Preferences;
import de.lanrovia.util.Utility;

import java.awt.Rectangle;

/**
 * Utility class that manages stored data about the bounds and splitter position of the
 * currently open pipeline document.
 *
 */

public class PipelineViewStore {
    public static final String kPipelineWindowBoundsParamName = "WindowBounds";
    public static final String kPipelineSimpleViewWindowBoundsParamName = "simpleview.bounds";
    public static final String kPipelineDividerLocationParamName = "editviewdivider.location";

    /**
     * null means no bounds are known for that view yet; every apply step checks for null before
     * using it.
     */
    private Rectangle simpleViewBounds = null;
    private Rectangle editViewBounds = null;
    /**
     * -1 means no divider position is known, and recall skips setting the divider in that case.
     */
    private int editViewDividerPosition = -1;

    private Pipeline pipeline = null;

    public PipelineViewStore(Pipeline pipeline) {
        this.pipeline = pipeline;
        readStateFromPrefs();
    }

    private Pipeline getPipeline()
    {
        return pipeline;
    }

    /**
     * Captures only the mode currently shown, judged by the "ShowSimpleUI" parameter; nothing
     * happens while no PipelineUI exists.
     */
    public void rememberCurrentState()
    {
        boolean simpleUI = getPipeline().getParameterBooleanResolve("ShowSimpleUI", false);
        if (getPipeline().getPipelineUI() != null) {
            PipelineUI pui = getPipeline().getPipelineUI();
            if ( simpleUI ) {
                // getBounds(Rectangle) fills and returns the passed rectangle when it is non-null,
                // so the stored object is updated in place.
                simpleViewBounds = pui.getBounds(simpleViewBounds);
            } else {
                editViewBounds = pui.getBounds(editViewBounds);
                editViewDividerPosition = pui.getSplitDividerLocation();
            }
        }
    }

    /**
     * considerPref true forces the full restore of position and size, whatever the
     * "ViewSwitchBehaviour" preference says.
     */
    public void recallStateForCurrentMode(boolean considerPref)
    {
        boolean simpleUI = getPipeline().getParameterBooleanResolve("ShowSimpleUI", false);
        String behaviour = getPipeline().getAppObject().getPreferenceAsString("ViewSwitchBehaviour", 
                "keep" );
        if (getPipeline().getPipelineUI() != null) {
            PipelineUI pui = getPipeline().getPipelineUI();
            // Param sets always apply the simple bounds, even in edit mode, and never restore the
            // divider.
            if (getPipeline().isParamset()) {
                // prefer simple bounds even in detailed mode
                if ( simpleViewBounds != null )
                    pui.setBounds(simpleViewBounds);
            } else {
                // "restore-size" keeps the window's position and changes only its size, e.g.
                // stored bounds (100, 50, 800, 600) lead to setSize(800, 600).
                if (behaviour.equals("restore-size") && !considerPref) {
                    if ( simpleUI ) {
                        if ( simpleViewBounds != null ) {
                            pui.setSize((int)Math.round(simpleViewBounds.getWidth()),
                                    (int)Math.round(simpleViewBounds.getHeight()));
                        }
                    } else {
                        if ( editViewBounds != null ) {
                            pui.setSize((int) Math.round(editViewBounds.getWidth()),
                                    (int) Math.round(editViewBounds.getHeight()));
                        }
                        if ( editViewDividerPosition != -1 ) {
                            pui.setSplitDividerLocation(editViewDividerPosition);
                        }
                    }
                } else if (behaviour.equals("restore-all") || considerPref) {
                    // restore position and size
                    if ( simpleUI ) {
                        if ( simpleViewBounds != null ) {
                            pui.setBounds(simpleViewBounds);
                        }
                    } else {
                        if ( editViewBounds != null ) {
                            pui.setBounds(editViewBounds);
                        }
                        if ( editViewDividerPosition != -1 ) {
                            pui.setSplitDividerLocation(editViewDividerPosition);
                        }
                    }
                } else {
                    // setting KEEP
                    // do nothing - keep view
                    // but set splitter location
                    if ( !simpleUI && editViewDividerPosition != -1 ) {
                        pui.setSplitDividerLocation(editViewDividerPosition);
                    }
                    // The early return skips the visibility clamp below, since the bounds were not
                    // changed.
                    return;
                }
            }
            // Pulls restored bounds back on screen in case they were saved on a display that is no
            // longer available.
            pui.setBounds(Utility.ensureVisibleWindowPosition(pui.getBounds()));
        }
    }
    
    public void saveStateToPrefs()
    {
        // For param sets only the global simple-bounds preference is written, with the edit bounds
        // used when no simple bounds exist; the divider is not saved.
        if (getPipeline().isParamset()) {
            if (simpleViewBounds != null) {
                getPipeline().getParamSet().setPreference(
                            "global" + Preferences.kPrefpathSeparatorString + 
                            kPipelineSimpleViewWindowBoundsParamName, 
                            simpleViewBounds
                );
            } else if (editViewBounds != null) {
                // then set the edit view bounds as simple bounds (in order to be complete)
                getPipeline().getParamSet().setPreference(
                            "global" + Preferences.kPrefpathSeparatorString + 
                            kPipelineSimpleViewWindowBoundsParamName, 
                            editViewBounds
                );
            }
        } else {
            // for pipelines, link simple view bounds and edit view bounds
            if ( editViewBounds != null ) {
                getPipeline().setParameter(kPipelineWindowBoundsParamName, editViewBounds);
            }
            if ( simpleViewBounds != null ) {
                getPipeline().setParameter(kPipelineSimpleViewWindowBoundsParamName, simpleViewBounds);
            } else if ( editViewBounds != null ) {
                // if no simple view bounds exist yet, use the edit view bounds as an
                // initial value for the simple view bounds
                getPipeline().setParameter(kPipelineSimpleViewWindowBoundsParamName, editViewBounds);
            }
            // store editviewdivider location in actual pipeline
            getPipeline().setParameter(kPipelineDividerLocationParamName, editViewDividerPosition);
        }
    }

    public void readStateFromPrefs()
    {
        // The divider position is not read for param sets, so it stays at its initial -1.
        if (getPipeline().isParamset()) {
            editViewBounds = getPipeline().getParamSet().getPreferenceAsRectangle("global" + Preferences.kPrefpathSeparatorString +
                    kPipelineWindowBoundsParamName, null);
            // The fallback is a copy of the edit bounds, so the later in-place getBounds updates
            // on one view do not change the other.
            simpleViewBounds = getPipeline().getParamSet().getPreferenceAsRectangle("global" + Preferences.kPrefpathSeparatorString + 
                    kPipelineSimpleViewWindowBoundsParamName, editViewBounds!= null ? new Rectangle(editViewBounds) : null);
        } else {
            // read from pipeline
            editViewBounds = getPipeline().getParameterRectangle(kPipelineWindowBoundsParamName, null);
            simpleViewBounds = getPipeline().getParameterRectangle(kPipelineSimpleViewWindowBoundsParamName,
                    editViewBounds!= null ? new Rectangle(editViewBounds) : null);
            // Only plain pipelines restore the divider, with -1 when the parameter is absent.
            editViewDividerPosition = getPipeline().getParameterInt(kPipelineDividerLocationParamName, -1);
        }
    }

}
