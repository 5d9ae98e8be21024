package de.lanrovia.upcast.modules;

import de.lanrovia.gui.ProgressMeter;
import de.lanrovia.security.UpcastLicense;
import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.core.AppFacelessLayer;
import de.lanrovia.upcast.app.UpcastApplicationBase;
import de.lanrovia.upcast.core.ComponentCore;
import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.upcast.modules.ui.ModuleEditorPanel;
import de.lanrovia.upcast.upl.prg.PrgBase;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.util.UPLRunner;
import de.lanrovia.upcast.upl.util.UPLVariableStore;
import de.lanrovia.upcast.util.variable.VariableExpander;
import de.lanrovia.upcast.util.variable.VariableResolutionContext;
import de.lanrovia.upcast.util.variable.resolver.DefaultChainVariableResolver;
import de.lanrovia.upcast.util.variable.resolver.VariableResolver;
import de.lanrovia.util.Preferences;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.Utility;
import de.lanrovia.util.enc.UnicodeTranslator;
import de.lanrovia.util.log.LogEvent;
import de.lanrovia.util.log.LogEventCollector;
import de.lanrovia.util.log.helpers.LoggingContextObject;

import java.awt.Frame;
import java.awt.datatransfer.StringSelection;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JComponent;

import org.apache.xml.resolver.tools.CatalogResolver;

/**
 *
 * <p>
 * ModuleBase.
 * </p>
 *
 */
public abstract class ModuleBase extends ComponentCore {

  /**
   * The default finalizer returns the child result unchanged, so custom mode with this code
   * behaves like passing the result through.
   */
  public static final String kCustomFinalizationCodeDefault =
      "#namespace module \"http://www.infinity-loop.de/namespace/upcast-realm/module\";\n"
          + "#namespace pipeline \"http://www.infinity-loop.de/namespace/upcast-realm/pipeline\";\n"
          + "\n"
          + "function finalize( $childFinalizationResult as Id ) as Id {\n"
          + "  variable $result as Id := $childFinalizationResult;\n"
          + "\n"
          + "  /* Return the Id TERMINATE when you want to terminate the pipeline, CONTINUE otherwise. */\n"
          + "\n" + "  return $result;\n" + "}\n";

  /**
   * The default initializer returns EXECUTE, so custom initialization with this code runs the
   * module normally.
   */
  public static final String kCustomInitializationCodeDefault =
      "#namespace module \"http://www.infinity-loop.de/namespace/upcast-realm/module\";\n"
          + "#namespace pipeline \"http://www.infinity-loop.de/namespace/upcast-realm/pipeline\";\n"
          + "\n"
          + "function initialize() as Id {\n"
          + "  variable $result as Id := EXECUTE;\n"
          + "\n"
          + "  /* Set parameter overrides.\n"
          + "     Return SKIP when you do not want to execute this module. */\n"
          + "\n" + "  return $result;\n" + "}\n";

  /**
   *
   * <p>
   * ExecutionEnvironment.
   * </p>
   *
   */
  public enum ExecutionEnvironment {

    /** Constant <code>unknown</code> */
    unknown,
    /** Constant <code>GUI</code> */
    GUI,
    /** Constant <code>API</code> */
    API
  }

  protected Pipeline pipeline = null;

  private ModuleEditorPanel cachedConstructedEditor = null;

  private UnicodeTranslator unicodeTranslator = null;

  /**
   * <p>
   * Constructor for ModuleBase.
   * </p>
   *
   * @param pPipeline
   *          the logical parent of the module
   */
  public ModuleBase(Pipeline pPipeline) {
    setPipeline(pPipeline);
  }

  /**
   * <p>
   * Constructor for ModuleBase.
   * </p>
   */
  public ModuleBase() {
  }


  /** {@inheritDoc} */
  @Override
  public Pipeline getPipeline() {
    return pipeline;
  }

  /** {@inheritDoc} */
  @Override
  public Pipeline getRootPipeline() {

    ComponentCore lParent = this;

    // Walks up to the topmost logical ancestor. The result is null when that ancestor is not a
    // Pipeline.
    while ((lParent).getLogicalParent() != null) {
      lParent = (lParent).getLogicalParent();
    }

    if ((lParent instanceof Pipeline) == true) {
      return (Pipeline) lParent;
    }
    return null;
  }

  /**
   * <p>
   * getNumberOfTasks.
   * </p>
   *
   * @return the number of tasks.
   */
  public int getNumberOfTasks() {
    return 1;
  }

  /**
   * <p>
   * Setter for the field <code>pipeline</code>.
   * </p>
   *
   * @param pPipeline
   *          the pipeline to set
   */
  public final void setPipeline(Pipeline pPipeline) {
    // Keeps the pipeline field and the logical parent in step. It is final because the constructor
    // calls it, so a subclass cannot alter it.
    this.pipeline = pPipeline;
    setLogicalParent( pPipeline );
  }

  /**
   * Get the application preferences.
   * 
   * @return prefs
   */
  public Preferences getApplicationPreferences() {
    return getPipeline().getAppObject().getPreferences();
  }

  public UpcastDocument getDoc() {
    return getPipeline().getDocument();
  }

  /** {@inheritDoc} */
  @Override
  public void initializeConfiguration() {

    setParameter("ModuleEnabled", Boolean.TRUE);
    setParameter("ModuleExported", Boolean.TRUE);
    setParameter("LogFilterSpec", LogEvent.getLevelName(-2));

    setParameter("FinalizationCode", "");
    setParameter("InitializationCode", "");
    // Same default that finishAction falls back to when the parameter is absent.
    setParameter("FinalizationMode", "signal-error");
  }

  /** {@inheritDoc} */
  @Override
  public void updateConfiguration() {

    super.updateConfiguration();

    // Requires a logical parent: the module's log filter is derived from the parent collector's
    // filter.
    updateLogFilter( getLogicalParent().getLogEventCollector().getFilter() );
  }

  public final void removeConfiguration() {
    removeParameter("");
  }

  /** {@inheritDoc} */
  @Override
  public Preferences getPreferences() {
    return getPipeline().getPreferences();
  }

  /**
   * <p>
   * getProgressMeter.
   * </p>
   *
   * @return a {@link de.lanrovia.gui.ProgressMeter} object.
   */
  public ProgressMeter getProgressMeter() {
    return getPipeline().getProgressMeter();
  }

  /** {@inheritDoc} */
  @Override
  public void init() {
    super.init();
  }

  /**
   * <p>
   * isEnabled.
   * </p>
   *
   * @return a boolean.
   */
  public boolean isEnabled() {
    return getParameterBoolean("ModuleEnabled", true);
  }

  /** {@inheritDoc} */
  @Override
  public ActionResult execute() {
    ActionResult lResult = ActionResult.CONTINUE;
    boolean lSkipFinishing = false;

    // Every exit from execute must pop this MDC entry, so each early return pops it before
    // returning.
    LoggingContextObject lLoggingContextObject = LogEvent.saveAndPushMDC("module", this);

    // A disabled module reports CONTINUE and does not stop the pipeline.
    if( !isEnabled() ) {
      issueInfo( "skipping execution because module is in disabled state" );
      LogEvent.popAndRestoreMDC("module", lLoggingContextObject);
      return finishAction( ActionResult.CONTINUE, lSkipFinishing );
    }

    if( getLicensingState(getPipeline().getLicense(), getPipeline().getExecutionEnvironment())
        == UpcastLicense.LicensingState.Unlicensed ) {
      issueMessage( -40, new Object[] {
          "the supplied license does not include required feature for the module '"
          + getDisplayedComponentClassName() + "'"
      } );
      LogEvent.popAndRestoreMDC("module", lLoggingContextObject);
      return finishAction( ActionResult.TERMINATE, lSkipFinishing );
    }

    try {

      lResult = super.execute();
      // Set only after super.execute() returns normally. In that case its result is returned as
      // is. On an exception, finishAction runs with pActionPerformed false so the collected log
      // entries still reach the parent.
      lSkipFinishing = true;

    }
    catch( UpcastException an ) {
      lResult = ActionResult.TERMINATE;
      an.flushToLogger( getLogger() );

    }
    catch( Exception e ) {

      e.printStackTrace();

      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter( sw, true );
      e.printStackTrace( pw );

      issueFatal( e.toString()
          + " (You should never see this. Please report to <support@vendor.example> - thank you!)" );
      issueFatal( sw.toString() );

      lResult = ActionResult.TERMINATE;
    }
    finally {
      // Because this finally block returns, its value replaces any exception or Error still
      // propagating out of the try.
      LogEvent.popAndRestoreMDC("module", lLoggingContextObject);
      if (lSkipFinishing) {
        return lResult;
      }
      else {
        return finishAction( lResult, lSkipFinishing );
      }
    }
  }


  /** {@inheritDoc} */
  @Override
  protected ActionResult performAction() {
    return null;
  }



  /** {@inheritDoc} */
  @Override
  protected InitializationResult checkInitialization() {

    String ucode = getParameterStringResolve(
        "InitializationCode",
        kCustomInitializationCodeDefault);

    UPLRunner runner = new UPLRunner(
        getPipeline().getUPLEnvironment(),
        getPipeline().getCatalogResolver(),
        UPLRunner.createScope(this), getLogger());
    try {
      
      Context lContext = new Context(getPipeline().getExecutionContext(), this, runner, true);         
      runner.load(ucode, lContext);
      
      InitializationResult lResult = runner.runInitialize(lContext);
      // Configuration is refreshed only for EXECUTE, so skipped or terminated modules keep their
      // current settings.
      if (lResult == InitializationResult.EXECUTE) {
        updateConfiguration();
      }
      return lResult;
      
    }
    catch (PrgBase e) {
      getLogger().message(-158, e.toString());
      return InitializationResult.TERMINATE;
    }
  }



  /** {@inheritDoc} */
  @Override
  protected ActionResult finishAction( ActionResult pResult, boolean pActionPerformed ) {
    ActionResult lResult = pResult;

    // Finalization mode applies only when the action actually ran. Otherwise the result is kept
    // and log entries are forwarded only when it is not CONTINUE.
    if( pActionPerformed ) {

      String lFinalizationMode = getParameterStringResolve( "FinalizationMode", "signal-error" );
      String lFC =
          getParameterStringResolve( "FinalizationCode", kCustomFinalizationCodeDefault );

      if( lFinalizationMode.equalsIgnoreCase( "custom" ) ) {

        UPLRunner lRunner = new UPLRunner(
            getPipeline().getUPLEnvironment(),
            getPipeline().getCatalogResolver(),
            UPLRunner.createScope(this), getLogger() );

        try {
          
          Context lContext = new Context(getPipeline().getExecutionContext(), this, lRunner, true);                   
          lRunner.load(lFC, lContext);
          
          lResult =
              lRunner.runFinalize( lContext,
                  lResult );
        }
        catch( Exception e ) {
          getLogger().message( -158, e.toString() );
          // A failing finalizer is treated as not performed, so the recursive call forwards the
          // log entries and returns TERMINATE.
          return finishAction( ActionResult.TERMINATE, false );
        }
      }
      else {
        LogEventCollector lLSE = null;
        // Levels -1 and 0 count as fatal, 1 as error and 2 as warning. Each mode terminates on its
        // level or anything more severe. An unrecognized mode leaves the result unchanged but
        // still forwards entries.
        if( lFinalizationMode.equalsIgnoreCase( "signal-fatal" ) ) {

          /* Check for each significant entry to match one of our filters. */
          if( (lLSE =
              getLogEventCollector().extractSignificantEntries( new int[] {
                  -1, 0
              }, null, null ))
              .size()
              > 0 )
          {
            /* There is one entry of type fatal: terminate the pipeline. */
            lResult = ActionResult.TERMINATE;
          }

        }
        else if( lFinalizationMode.equalsIgnoreCase( "signal-error" ) ) {

          /* Check for each significant entry to match one of our filters. */
          if( (lLSE =
              getLogEventCollector().extractSignificantEntries( new int[] {
                  -1, 0, 1
              }, null, null ))
              .size()
              > 0 )
          {
            /* There is one entry of type error or fatal: terminate the pipeline. */
            lResult = ActionResult.TERMINATE;
          }

        }
        else if( lFinalizationMode.equalsIgnoreCase( "signal-warning" ) ) {

          /* Check for each significant entry to match one of our filters. */
          if( (lLSE =
              getLogEventCollector().extractSignificantEntries( new int[] {
                  -1, 0, 1, 2
              }, null, null ))
              .size()
              > 0 )
          {
            /* There is one entry of type warning, error or fatal: terminate the pipeline. */
            lResult = ActionResult.TERMINATE;
          }

        }
        
        // pass the significant log entries on to the logical parent
        LogEventCollector lTransferLSE =
                getLogEventCollector().extractSignificantEntries( new int[] {
                        -1, 0, 1, 2
                    }, null, null );
        // In custom mode nothing is forwarded to the parent. In the built-in modes, entries from
        // level -1 to 2 are copied to the parent's collector whether or not the result changed.
        if ((getLogicalParent() != null) && (lTransferLSE != null)) {
          for (int i = 0; i < lTransferLSE.size(); i++) {
            ((ComponentCore)getLogicalParent()).getLogEventCollector().receiveLogEvent(lTransferLSE.get(i));
          } 
        }
      }
    }
    else {
      switch (pResult) {
      case CONTINUE:
        // nothing to do
        break;
      default:
        // pass the significant log entries on to the logical parent
        LogEventCollector lTransferLSE;
        // The && short-circuits, so entries are extracted only when a logical parent exists.
        if ((getLogicalParent() != null) && ((lTransferLSE =
                getLogEventCollector().extractSignificantEntries( new int[] {
                        -1, 0, 1, 2
                    }, null, null )).size() > 0)) {
          for (int i = 0; i < lTransferLSE.size(); i++) {
            ((ComponentCore)getLogicalParent()).getLogEventCollector().receiveLogEvent(lTransferLSE.get(i));
          } 
        }
        break;
      }
    }

    return lResult;
  }



  /** {@inheritDoc} */
  @Override
  public void reset() {

    super.reset();
  }

  /** {@inheritDoc} */
  @Override
  public void cleanup() {
    super.cleanup();

    // A fresh store named after the concrete class, so UPL variables from one run do not carry
    // into the next.
    setComponentUPLVariableStore( new UPLVariableStore( getClass().getName() ) );
  }


  /**
   * <p>
   * getLicensingStateText.
   * </p>
   *
   * @param pState
   *          a {@link de.lanrovia.security.UpcastLicense.LicensingState} object.
   * @return a {@link java.lang.String} object.
   */
  public String getLicensingStateText( UpcastLicense.LicensingState pState ) {
    String lResult = "";

    switch( pState ) {
    case RestrictedlyLicensed:
      lResult = "(with functional restrictions)";
      break;
    case Unlicensed:
      lResult = "(not licensed)";
      break;
    default:
      break;
    }

    return lResult;
  }

  /**
   * <p>
   * getModuleClassNameWithLicensingInfo.
   * </p>
   *
   * @param pLicense
   *          a {@link de.lanrovia.security.UpcastLicense} object.
   * @param pExecutionEnvironment
   *          a {@link de.lanrovia.upcast.modules.ModuleBase.ExecutionEnvironment} object.
   * @return a {@link java.lang.String} object.
   */
  public String getModuleClassNameWithLicensingInfo( UpcastLicense pLicense,
      ExecutionEnvironment pExecutionEnvironment ) {
    // Unlicensed modules get the "(not licensed)" suffix. Other states produce an empty suffix,
    // and trim() then drops the separating space, so "X " becomes "X".
    return (getDisplayedComponentClassName() + " " + getLicensingStateText( getLicensingState(
        pLicense, pExecutionEnvironment ) ))
        .trim();
  }

  /**
   * <p>
   * getVersion.
   * </p>
   *
   * @return a int.
   */
  public abstract int getVersion();

  /** {@inheritDoc} */
  @Override
  public AppFacelessLayer getAppObject() {
    return getPipeline() != null ? getPipeline().getAppObject() : null;
  }

  /** {@inheritDoc} */
  @Override
  public ModuleBase getModule() {
    return this;
  }

  /**
   * <p>
   * storeCurrentUIValues.
   * </p>
   */
  public void storeCurrentUIValues() {

    // The pipeline is marked modified even when no editor is cached and nothing is stored.
    getPipeline().setModified( true );

    if( getCachedConstructedEditor() != null ) {
      getCachedConstructedEditor().storeValues();
    }
  }

  /**
   * <p>
   * readCurrentUIValues.
   * </p>
   */
  public void readCurrentUIValues() {
  }

  /**
   * <p>
   * getEditorUI.
   * </p>
   *
   * @param main
   *          a {@link java.awt.Frame} object.
   * @return a {@link javax.swing.JComponent} object.
   */
  public JComponent getEditorUI( Frame main ) {
    return null;
  }

  /**
   * <p>
   * getModuleUIShorthand.
   * </p>
   *
   * @return a {@link java.lang.String} object.
   */
  public abstract String getModuleUIShorthand();

  /** {@inheritDoc} */
  @Override
  public String getDisplayedComponentClassName() {
    return null;
  }

  /** {@inheritDoc} */
  @Override
  public String getInternalComponentClassName() {
    return null;
  }

  /**
   * <p>
   * makePCDATAAttr_XML.
   * </p>
   *
   * @param pXMLString
   *          a {@link java.lang.String} object.
   * @param pEncoding
   *          a {@link java.lang.String} object.
   * @return a {@link java.lang.String} object.
   */
  public String makePCDATAAttr_XML( String pXMLString, String pEncoding ) {

    int i, l;
    String lType;

    StringBuilder pRCSB = new StringBuilder( 1024 );
    String pXMLString_loc;

    // Null input is reported and yields an empty string rather than throwing.
    if( pXMLString == null ) {

      issueMessage( -91, ( Object[] ) null );
      return "";
    }

    pXMLString_loc = pXMLString;

    l = pXMLString_loc.length();

    for( i = 0; i < l; i++ ) {
      char c = pXMLString_loc.charAt( i );

      lType =
          getUnicodeTranslator().translate( c, true, pEncoding );

      // Only characters the translator returns unchanged are escaped. Translated characters are
      // appended as returned. For example, '<' becomes "&lt;" and a newline becomes "&#10;", so
      // XML attribute-value normalization does not turn it into a space.
      if( (lType.length() == 1) && (lType.charAt( 0 ) == c) ) {

        switch( c ) {
        case '&':
          lType = "&amp;";
          break;
        case '\"':
          lType = "&quot;";
          break;
        case '\'':
          lType = "&apos;";
          break;
        case '>':
          lType = "&gt;";
          break;
        case '<':
          lType = "&lt;";
          break;
        case '\n':
          lType = "&#10;";
          break;
        case '\r':
          lType = "&#13;";
          break;
        case '\t':
          lType = "&#9;";
          break;
        default:
          // nothing needs to be done
        }
      }

      pRCSB.append( lType );
    }

    return pRCSB.toString();
  }

  /**
   * <p>
   * createVariableResolutionContext.
   * </p>
   *
   * @return a
   *         {@link de.lanrovia.upcast.util.variable.VariableResolutionContext}
   *         object.
   */
  @Override
  public VariableResolutionContext createVariableResolutionContext() {

    return new VariableResolutionContext( getAppObject(), getPipeline(), this );
  }

  /**
   * <p>
   * expandVariables.
   * </p>
   *
   * @param pContext
   *          a
   *          {@link de.lanrovia.upcast.util.variable.VariableResolutionContext}
   *          object.
   * @param pToResolve
   *          a {@link java.lang.String} object.
   * @return a {@link java.lang.String} object.
   */
  public String expandVariables( VariableResolutionContext pContext,
      String pToResolve )
  {
    return expandVariables( pContext, new DefaultChainVariableResolver(), pToResolve );
  }

  /**
   * <p>
   * expandVariables.
   * </p>
   *
   * @param pContext
   *          a
   *          {@link de.lanrovia.upcast.util.variable.VariableResolutionContext}
   *          object.
   * @param pResolverInstance
   *          a
   *          {@link de.lanrovia.upcast.util.variable.resolver.VariableResolver}
   *          object.
   * @param pToResolve
   *          a {@link java.lang.String} object.
   * @return a {@link java.lang.String} object.
   */
  public String expandVariables( VariableResolutionContext pContext,
      VariableResolver pResolverInstance, String pToResolve )
  {

    return new VariableExpander( pResolverInstance, getLogger() )
        .resolve( pContext, pToResolve, true );
  }


  /**
   * <p>
   * createTransferable.
   * </p>
   *
   * @return a {@link java.awt.datatransfer.StringSelection} object.
   */
  public StringSelection createTransferable() {
    StringWriter lSW = new StringWriter();
    try {
      
      UpcastApplicationBase.createBCFFragmentFromModule( lSW, 0, "  ", this );
      
    } catch( IOException e ) {
      
      // ignored, whatever was written so far is used
      
    }

    return new StringSelection( lSW.toString() );
  }
  
  /**
   * <p>
   * getFilter.
   * </p>
   *
   * @return a
   *         {@link de.lanrovia.upcast.modules.context.RtfImporter}
   *         object.
   */
  public final RtfImporter getFilter() {

    // One importer per pipeline is shared through a pipeline variable and created on first use.
    // The recursive call returns the instance as stored in the variable.
    RtfImporter lFilter = ( RtfImporter ) getPipelineVariable( "rtfimport:ImporterObject", null );

    if( lFilter == null ) {

      setPipelineVariable( "rtfimport:ImporterObject", new RtfImporter( getPipeline() ) );

      return getFilter();
    }

    return lFilter;
  }



  /**
   * <p>
   * Getter for the field <code>cachedConstructedEditor</code>.
   * </p>
   *
   * @return a {@link de.lanrovia.upcast.modules.ui.ModuleEditorPanel}
   *         object.
   */
  public final ModuleEditorPanel getCachedConstructedEditor() {
    return cachedConstructedEditor;
  }

  /**
   * <p>
   * Setter for the field <code>cachedConstructedEditor</code>.
   * </p>
   *
   * @param pCachedConstructedEditor
   *          a {@link de.lanrovia.upcast.modules.ui.ModuleEditorPanel}
   *          object.
   */
  public final void setCachedConstructedEditor(
      ModuleEditorPanel pCachedConstructedEditor )
  {
    this.cachedConstructedEditor = pCachedConstructedEditor;
  }

  /**
   * <p>
   * Getter for the field <code>unicodeTranslator</code>.
   * </p>
   *
   * @param codepage
   *          a int.
   * @return a {@link de.lanrovia.util.enc.UnicodeTranslator} object.
   */
  public UnicodeTranslator getUnicodeTranslator( int codepage ) {
    // The codepage matters only on the first call. Later calls return the cached translator
    // whatever codepage they pass.
    if( unicodeTranslator == null ) {
      unicodeTranslator = new UnicodeTranslator( getLogger(), codepage );
    }
    return unicodeTranslator;
  }

  /**
   * <p>
   * Getter for the field <code>unicodeTranslator</code>.
   * </p>
   *
   * @return a
   *         {@link de.lanrovia.util.enc.UnicodeTranslator}
   *         object.
   */
  public UnicodeTranslator getUnicodeTranslator() {
    return getUnicodeTranslator( 1252 );
  }

  /** {@inheritDoc} */
  @Override
  public String getHumanReadableLoggingContextRepresentation() {

    // The module index is shown 1-based, so the first module named "import" gives "1_import".
    return "" + (getPipeline().indexOfModule(this) + 1) + "_" + getModuleInstanceNameUser();
  }

  /** {@inheritDoc} */
  @Override
  protected String getVersionString() {
    return Utility.makeVersionString(getVersion());
  }


  /**
   * <p>
   * getResolver.
   * </p>
   *
   * @return a {@link org.apache.xml.resolver.tools.CatalogResolver} object.
   */
  @Override
  public CatalogResolver getResolver() {
    // The pipeline's catalog resolver takes precedence over the global one.
    if( getPipeline() != null ) {
      return getPipeline().getCatalogResolver();
    }
    else {
      return AppFacelessLayer.getGlobalEntityResolver();
    }
  }



}
