package de.lanrovia.upcast.modules;

import de.lanrovia.dialog.ProgressMonitor;
import de.lanrovia.license.UpcastLicense;
import de.lanrovia.license.UpcastLicense.LicenseStatus;
import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.AbstractComponent;
import de.lanrovia.upcast.app.UpcastApplicationBase;
import de.lanrovia.upcast.app.DomHelper;
import de.lanrovia.upcast.app.UpcastApplication;
import de.lanrovia.upcast.catalog.ResolverContext;
import de.lanrovia.upcast.catalog.VariableResolver;
import de.lanrovia.upcast.c.c.resolve.DefaultResolver;
import de.lanrovia.upcast.c.c.resolve.Resolver;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.upcast.modules.editor.ModuleEditor;
import de.lanrovia.upcast.upl.ast.UPLException;
import de.lanrovia.upcast.upl.compile.NodeContext;
import de.lanrovia.upcast.upl.compile.UPLRunner;
import de.lanrovia.util.Preferences;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.Utility;
import de.lanrovia.util.enc.UnicodeEncodingConverter;
import de.lanrovia.util.log.LogEvent;
import de.lanrovia.util.log.LogEventCollector;
import de.lanrovia.util.log.helpers.LoggingContextObject;

import java.awt.Frame;
import java.awt.datatransfer.StringSelection;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JComponent;

/**
 * A module is a primitive component in a Pipeline - i.e., a processing step in
 * the pipeline.
 */
public abstract class Module extends AbstractComponent
{
	/**
	 * The default finalization code.
	 */
	public final static String kCustomFinalizationCodeDefault = "#namespace module \"http://www.infinity-loop.de/namespace/upcast-realm/module\";\n"
																															+ "#namespace pipeline \"http://www.infinity-loop.de/namespace/upcast-realm/pipeline\";\n"
																															+ "\n"
																															+ "function finalize( $childFinalizationResult as Id ) as Id {\n"
																															+ "  variable $result as Id := $childFinalizationResult;\n"
																															+ "\n"
																															+ "  /* Return the Id TERMINATE when you want to terminate the pipeline, CONTINUE otherwise. */\n"
																															+ "\n" + "  return $result;\n" + "}\n";

	/**
	 * The default initialization code.
	 */
	public final static String kCustomInitializationCodeDefault = "#namespace module \"http://www.infinity-loop.de/namespace/upcast-realm/module\";\n"
																																+ "#namespace pipeline \"http://www.infinity-loop.de/namespace/upcast-realm/pipeline\";\n"
																																+ "\n"
																																+ "function initialize() as Id {\n"
																																+ "  variable $result as Id := EXECUTE;\n"
																																+ "\n"
																																+ "  /* Set parameter overrides.\n"
																																+ "     Return SKIP when you do not want to execute this module. */\n"
																																+ "\n"
																																+ "  return $result;\n"
																																+ "}\n";

	/**
	 * The pipeline containing this module.
	 */
	protected Pipeline pipeline = null;

	/**
	 * The kind of client for which the licensing state is determined.
	 */
	public static enum ClientType
	{
		unknown, GUI, API;
	};

	/**
	 * Creates a new module assigned to a pipeline.
	 * 
	 * @param thePipeline
	 *          The pipeline containing this module.
	 */
	public Module( Pipeline thePipeline )
	{
		setPipeline( thePipeline );
	}

	/**
	 * Creates a new, unassigned module.
	 * 
	 */
	public Module()
	{
	}

	/**
	 * Retrieves the pipeline owning this module.
	 * 
	 * @return The pipeline.
	 */
	@Override
	public Pipeline getPipeline()
	{
		return pipeline;
	}

	/**
	 * Retrieves the number of tasks the module performs. The number is helpful
	 * during progress estimation.
	 * 
	 * @return The number of tasks.
	 */
	public int getNumberOfTasks()
	{
		return 1;
	}

	/**
	 * Sets the pipeline the module runs in.
	 * 
	 * @param pipeline
	 *          The pipeline.
	 */
	public final void setPipeline( Pipeline pipeline )
	{
		// The pipeline also becomes the logical parent, which supplies the log filter and receives
		// forwarded log events; without one, nothing is forwarded.
		this.pipeline = pipeline;
		this.setLogicalParent( pipeline );
	}

	/**
	 * Retrieves the global preferences object.
	 * 
	 * @return Preferences
	 */
	public Preferences getApplicationPreferences()
	{
		return getPipeline().getAppObject().getPreferences();
	}

	/**
	 * Retrieves the DOM helper from the pipeline the module is running in.
	 * 
	 * @return The DOM helper.
	 */
	public DomHelper getDoc()
	{
		return getPipeline().getPipelineState();
	}

	/**
	 * Initializes the modules current configuration with the default parameter
	 * settings.
	 */
	@Override
	public void initializeConfiguration()
	{
		setParameter( "ModuleEnabled", Boolean.TRUE );
		setParameter( "ModuleExported", Boolean.TRUE );
		setParameter( "LogFilterSpec", LogEvent.getLevelName( -2 ) );
		setParameter( "FinalizationCode", "" ); //$NON-NLS-1$
		setParameter( "InitializationCode", "" ); //$NON-NLS-1$
		// "signal-error" matches the fallback used by finalizeResult.
		setParameter( "FinalizationMode", "signal-error" );
	}

	/**
	 * Updates the configuration of an existing module using a default procedure
	 * and applies the log filter of the logical parent.
	 */
	@Override
	public void updateConfiguration()
	{
		super.updateConfiguration();
		// Requires a logical parent, since its log filter is read here.
		updateLogFilter( getLogicalParent().getLogEventCollector().getFilter() );
	}

	/**
	 * Removes the module's configuration from the document.
	 */
	public final void removeConfiguration()
	{
		removeParameter( "" );
	}

	/**
	 * Retrieves the user preferences of the application for pipeline execution.
	 * 
	 * @return The storage for the user's preferences.
	 */
	@Override
	public Preferences getPreferences()
	{
		return getPipeline().getPreferences();
	}

	/**
	 * Prepare the module for execution. Does nothing by default.
	 */
	protected void prepare()
	{
	}

	/**
	 * Retrieves the progress meter of the pipeline.
	 * 
	 * @return A ProgressMonitor.
	 */
	public ProgressMonitor getProgressMeter()
	{
		return getPipeline().getProgress();
	}

	/**
	 * Initializes the module.
	 */
	@Override
	public void init()
	{
		super.init();
	}

	/**
	 * Checks if this module is in 'enabled' state, which is the default state
	 * after initialization.
	 * 
	 * @return 'true' if the module is in enabled state; 'false' if it is in disabled
	 *         state.
	 */
	public boolean isEnabled()
	{
		return getParameterBoolean( "ModuleEnabled", true );
	}

	/**
	 * Executes the module. If the module is enabled and licensed, it invokes the
	 * parent's version of execute() and finalizes the result.
	 * 
	 * @return The execution result.
	 */
	@Override
	public ExecutionResult execute()
	{
		// The MDC is pushed before the enabled and license checks, so every exit path below must
		// pop it.
		ExecutionResult lResult = ExecutionResult.CONTINUE;
		boolean lDelegateResult = false;
		LoggingContextObject lSavedMDC = LogEvent.saveAndPushMDC( "module", this );

		if( !isEnabled() )
		{
			issueInfo( "skipping execution because module is in disabled state" ); //$NON-NLS-1$
			LogEvent.popAndRestoreMDC( "module", lSavedMDC );
			// CONTINUE with no executed children forwards no log events.
			return finalizeResult( ExecutionResult.CONTINUE, lDelegateResult );
		}
		else if( getLicensingState( getPipeline().getEffectiveLicense(), getPipeline().getRunMode() ) == LicenseStatus.Unlicensed )
		{
			issueMessage( -40, new Object[] { "the supplied license does not include required feature for the module '"
																												+ getDisplayedComponentClassName() + "'" } );
			LogEvent.popAndRestoreMDC( "module", lSavedMDC );
			// A TERMINATE here forwards the collected log events, including the -40 message, to
			// the logical parent.
			return finalizeResult( ExecutionResult.TERMINATE, lDelegateResult );
		}

		try
		{
			lResult = super.execute();
			lDelegateResult = true;
		}
		catch( UpcastException ex )
		{
			lResult = ExecutionResult.TERMINATE;
			ex.flushToLogger( this.getLogger() );
		}
		catch( Exception e )
		{
			// The trace goes to standard error as well as to the fatal log entries below.
			e.printStackTrace();

			StringWriter sw = new StringWriter();
			e.printStackTrace( new PrintWriter( sw, true ) );

			issueFatal( e.toString() + " (You should never see this. Please report to <support@vendor.example> - thank you!)" ); //$NON-NLS-1$
			issueFatal( sw.toString() );
			lResult = ExecutionResult.TERMINATE;
		}
		finally
		{
			LogEvent.popAndRestoreMDC( "module", lSavedMDC );
			// A completed delegate run returns its result unchanged and skips finalizeResult in
			// this method.
			if( lDelegateResult )
				return lResult;

			// Only a failed or aborted run reaches finalizeResult here, with wereChildrenExecuted
			// false, so a TERMINATE forwards the collected log events. Returning from finally also
			// suppresses any Error thrown by super.execute().
			return finalizeResult( lResult, lDelegateResult );
		}
	}

	/**
	 * Runs the initialization code to determine the action to perform on the
	 * module.
	 * 
	 * @return The action to perform.
	 */
	@Override
	protected ActionMode getActionMode()
	{
		String lExpression = getParameterStringResolve( "InitializationCode", kCustomInitializationCodeDefault );
		UPLRunner lRunner = new UPLRunner( getPipeline().getPipelineBase(), UPLRunner.getOrCreateImporter( this ), getLogger() );

		try
		{
			NodeContext lContext = new NodeContext( getPipeline().getDocument(), this, lRunner, true );
			lRunner.execute( lExpression, lContext );
			ActionMode lActMode = lRunner.findRule( lContext );
			// Only EXECUTE refreshes the configuration and log filter; SKIP or any other mode
			// leaves them untouched.
			if( lActMode == ActionMode.EXECUTE )
				updateConfiguration();
			return lActMode;
		}
		catch( UPLException ex )
		{
			// Any UPL failure in the initialization code terminates the module instead of
			// executing it.
			getLogger().message( -158, ex.toString() );
			return ActionMode.TERMINATE;
		}
	}

	/**
	 * Finalizes the module after it has been executed. Based on the log entries it
	 * collected, a default finalization method decides if execution should be
	 * terminated or not. The behavior can be influenced by the FinalizationMode
	 * parameter.
	 * 
	 * @param fromChild
	 *          The finalization result issued by a child or module.
	 * @param wereChildrenExecuted
	 *          'true' if the children of this modules were executed, 'false' if
	 *          they were skipped.
	 * @return The overall result.
	 */
	@Override
	protected ExecutionResult finalizeResult( ExecutionResult fromChild, boolean wereChildrenExecuted )
	{
		ExecutionResult childFinalizeResult;

		if( wereChildrenExecuted )
		{
			// are we running in customized mode?
			String lMode = getParameterStringResolve( "FinalizationMode", "signal-error" );
			String lExpression = getParameterStringResolve( "FinalizationCode", kCustomFinalizationCodeDefault );
			// Custom mode lets finalize() decide the result, but it does not forward log entries
			// to the parent as the default branch does.
			if( lMode.equalsIgnoreCase( "custom" ) )
			{
				UPLRunner lRunner = new UPLRunner( getPipeline().getPipelineBase(), UPLRunner.getOrCreateImporter( this ), getLogger() );
				try
				{
					NodeContext lContext = new NodeContext( getPipeline().getDocument(), this, lRunner, true );
					lRunner.execute( lExpression, lContext );
					childFinalizeResult = lRunner.runFinalize( lContext, fromChild );
				}
				catch( Exception ex )
				{
					getLogger().message( -158, ex.toString() );
					// Recursing with wereChildrenExecuted false forwards the log entries,
					// including this -158 message, and returns TERMINATE.
					return finalizeResult( ExecutionResult.TERMINATE, false );
				}
			}
			else
			{
				// apply default finalization logic
				childFinalizeResult = fromChild;

				LogEventCollector lCollector = null;

				// Levels -1 and 0 trigger termination here; signal-error also counts level 1, and
				// signal-warning also counts level 2.
				if( lMode.equalsIgnoreCase( "signal-fatal" ) )
				{
					lCollector = getLogEventCollector().extractSignificantEntries( new int[] { -1, 0 }, null, null );
					if( lCollector.size() > 0 )
						childFinalizeResult = ExecutionResult.TERMINATE;
				}
				else if( lMode.equalsIgnoreCase( "signal-error" ) )
				{
					lCollector = getLogEventCollector().extractSignificantEntries( new int[] { -1, 0,
							1 }, null, null );
					if( lCollector.size() > 0 )
						childFinalizeResult = ExecutionResult.TERMINATE;
				}
				else if( lMode.equalsIgnoreCase( "signal-warning" ) )
				{
					lCollector = getLogEventCollector().extractSignificantEntries( new int[] { -1, 0,
							1, 2 }, null, null );
					if( lCollector.size() > 0 )
						childFinalizeResult = ExecutionResult.TERMINATE;
				}

				// Forward the log entries to the invoker.
				lCollector = getLogEventCollector().extractSignificantEntries( new int[] { -1, 0,
						1, 2 }, null, null );
				if( ( getLogicalParent() != null ) && ( lCollector != null ) )
				{
					for( int i = 0; i < lCollector.size(); i++ )
						getLogicalParent().getLogEventCollector().receiveLogEvent( lCollector.get( i ) );
				}
			}
		}
		else
		{
			// children were skipped for execution
			switch( fromChild )
			{
			// Skipped children with CONTINUE forward nothing.
			case CONTINUE:
				childFinalizeResult = ExecutionResult.CONTINUE;
				break;

			default:
				childFinalizeResult = fromChild;

				// forward all accumulated log events, if any...
				LogEventCollector lCollector = null;
				// The collector is assigned inside the condition, so events are forwarded only
				// when a parent exists and at least one entry matches.
				if( ( getLogicalParent() != null )
						&& ( lCollector = getLogEventCollector().extractSignificantEntries( new int[] { -1, 0, 1, 2 }, null, null ) ).size() > 0 )
				{
					for( int i = 0; i < lCollector.size(); i++ )
						getLogicalParent().getLogEventCollector().receiveLogEvent( lCollector.get( i ) );
				}

				break;
			}
		}

		return childFinalizeResult;
	}

	/**
	 * Resets the module.
	 */
	@Override
	public void reset()
	{
		super.reset();
	}

	/**
	 * Return a textual representation of the given license state, if applicable.
	 * 
	 * @return A short textual description of the given license status.
	 */
	public String getLicensingStateText( LicenseStatus aLicenseStatus )
	{
		switch( aLicenseStatus )
		{
		case RestrictedlyLicensed:
			return "(with functional restrictions)";
		case Unlicensed:
			return "(not licensed)";
		default:
		{
			return "";
		}
		}

	}

	/**
	 * A null license counts as Unlicensed, which makes execute() terminate.
	 */
	public LicenseStatus getLicensingState( UpcastLicense aUpcastLicense, ClientType aClientType )
	{
		if( aUpcastLicense != null )
			return aUpcastLicense.getLicenseStatus( aClientType, getInternalComponentClassName() );
		return LicenseStatus.Unlicensed;
	}

	public String getModuleClassNameWithLicensingInfo( UpcastLicense aUpcastLicense, ClientType aClientType )
	{
		// trim() drops the trailing space when the status text is "". The class name is
		// concatenated as is, so the default null shows up as "null".
		return ( getDisplayedComponentClassName() + " " + getLicensingStateText( getLicensingState( aUpcastLicense, aClientType ) ) ).trim();
	}

	/**
	 * Retrieve the version of the module.
	 * 
	 * @return The version.
	 */
	public abstract int getVersion();

	@Override
	public UpcastApplication getAppObject()
	{
		return getPipeline().getAppObject();
	}

	/**
	 * Marks the pipeline as modified and lets the cached editor, if any, store
	 * its values.
	 */
	public void storeCurrentUIValues()
	{
		// The pipeline is marked modified even when no editor is cached.
		getPipeline().setModified( true );
		if( getCachedConstructedEditor() != null )
			getCachedConstructedEditor().storeValues();
	}

	/**
	 * Reads the current configuration values into the editor UI. Does nothing
	 * by default.
	 */
	public void readCurrentUIValues()
	{
	}

	/**
	 * Get an edit-panel for the module. There is none by default.
	 */
	public JComponent getEditorUI( Frame inWhichFrame )
	{
		return null;
	}

	/**
	 * Retrieves a module-specific name to be shown when the module is displayed in
	 * the UI.
	 * 
	 * @return The name.
	 */
	public abstract String getModuleUIShorthand();

	/**
	 * Returns a name for the class implementing the component to display in
	 * the user interface.
	 * 
	 * @return A short name for the class, or null by default.
	 */
	@Override
	public String getDisplayedComponentClassName()
	{
		return null;
	}

	/**
	 * Returns the internal name for the class implementing the component. It is
	 * used to look up the licensing state.
	 * 
	 * @return A short name for the class, or null by default.
	 */
	@Override
	public String getInternalComponentClassName()
	{
		return null;
	}



	/**
	 * Translates a text into a form that can safely put into a text area,
	 * preventing that the text is being interpreted as (X)HTML. This takes into
	 * account the current serialization encoding.
	 * 
	 * @param mTextToEscape
	 *          The text to escape.
	 * @return An escaped representation of the text.
	 */
	protected String escapeForText( String mTextToEscape )
	{
		// The text must be non-null. A character is XML-escaped only when the translator returns
		// it unchanged, so translated output is appended raw, e.g. "a<b" becomes "a&lt;b". Quotes
		// and line breaks are kept.
		StringBuffer lEscapeBuffer = new StringBuffer( 128 );

		for( int i = 0; i < mTextToEscape.length(); i++ )
		{
			char lOriginalChar = mTextToEscape.charAt( i );
			String lCharToAdd = getUnicodeTranslator().getCharRef( lOriginalChar, false );
			if( lCharToAdd.length() == 1 && lCharToAdd.charAt( 0 ) == lOriginalChar )
			{
				switch( lOriginalChar )
				{
				case '<':
					lCharToAdd = "&lt;"; //$NON-NLS-1$
					break;
				case '>':
					lCharToAdd = "&gt;"; //$NON-NLS-1$
					break;
				case '&':
					lCharToAdd = "&amp;"; //$NON-NLS-1$
					break;
				case '\t':
					lCharToAdd = "&#9;";
					break;
				}
			}
			lEscapeBuffer.append( lCharToAdd );
		}
		return lEscapeBuffer.toString();
	}

	/**
	 * Converts special characters in a text value into escape sequences. This
	 * method is used for generating parameter values to be used in Start tags. It
	 * also escapes tabs, newlines and carriage returns.
	 * 
	 * @param mTextToEscape
	 *          The value to be escaped.
	 * @return An "attribute"-escaped text.
	 */
	public String makePCDATAAttr_XML( String mTextToEscape )
	{
		// Also escapes quotes and line breaks, e.g. a quote, a letter b and a newline become
		// "&quot;b&#10;". Null input logs message -91 and yields "".
		StringBuilder lEscapeBuffer = new StringBuilder( 1024 );

		if( mTextToEscape == null )
		{
			issueMessage( -91, (Object[])null );
			return ""; //$NON-NLS-1$
		}
		int l = mTextToEscape.length();
		UnicodeEncodingConverter lTrans = getUnicodeTranslator();
		for( int i = 0; i < l; i++ )
		{
			char lOriginalChar = mTextToEscape.charAt( i );
			String lCharToAdd = lTrans.getCharRef( lOriginalChar, true );
			if( lCharToAdd.length() == 1 && lCharToAdd.charAt( 0 ) == lOriginalChar )
			{
				switch( lOriginalChar )
				{
				case '&':
					lCharToAdd = "&amp;"; //$NON-NLS-1$
					break;
				case '<':
					lCharToAdd = "&lt;"; //$NON-NLS-1$
					break;
				case '>':
					lCharToAdd = "&gt;"; //$NON-NLS-1$
					break;
				case '\"':
					lCharToAdd = "&quot;"; //$NON-NLS-1$
					break;
				case '\'':
					lCharToAdd = "&apos;"; //$NON-NLS-1$
					break;
				case '\t':
					lCharToAdd = "&#9;"; //$NON-NLS-1$
					break;
				case '\n':
					lCharToAdd = "&#10;"; //$NON-NLS-1$
					break;
				case '\r':
					lCharToAdd = "&#13;"; //$NON-NLS-1$
					break;
				}
			}
			lEscapeBuffer.append( lCharToAdd );
		}

		return lEscapeBuffer.toString();
	}

	/**
	 * A convenience method that applies escapeForText() to a string.
	 * 
	 * @param mTextToEscape
	 *          The value to be escaped.
	 * @return An "escaped" text.
	 */
	protected final String escapeText( String mTextToEscape )
	{
		return escapeForText( mTextToEscape );
	}

	/**
	 * Replaces every space by a non-breaking space.
	 */
	protected final String replaceSpaces( String mTextToEscape )
	{
		// Only U+0020 is replaced; tabs and other whitespace pass through. Null input logs message
		// -91 and yields "".
		StringBuffer lEscapeBuffer = new StringBuffer( 128 );

		if( mTextToEscape == null )
		{
			issueMessage( -91, (Object[])null );
			return ""; //$NON-NLS-1$
		}

		for( int i = 0; i < mTextToEscape.length(); i++ )
		{
			char lOriginalChar = mTextToEscape.charAt( i );
			switch( lOriginalChar )
			{
			case ' ':
				lOriginalChar = (char)0x00A0;
				break;
			}

			lEscapeBuffer.append( lOriginalChar );
		}
		return lEscapeBuffer.toString();
	}

	/**
	 * Creates a resolver context for this module, its pipeline and application.
	 * 
	 * @return The resolution context.
	 */
	@Override
	public ResolverContext createVariableResolutionContext()
	{
		return new ResolverContext( getAppObject(), getPipeline(), this );
	}

	public String expandVariables( ResolverContext aResolverContext, String aString )
	{
		return expandVariables( aResolverContext, new DefaultResolver(), aString );
	}

	public String expandVariables( ResolverContext aResolverContext, Resolver mResolver, String aString )
	{
		VariableResolver lResolver = new VariableResolver( mResolver, this.getLogger() );
		return lResolver.expand( aResolverContext, aString );
	}

	// creates a transferable holding the module's BCF fragment
	public StringSelection createTransferable()
	{
		StringWriter lSW = new StringWriter();
		try
		{
			// An IOException is ignored, so the selection holds whatever was written before it,
			// possibly nothing.
			UpcastApplicationBase.createBCFFragmentFromModule( lSW, 0, "  ", this );
		}
		catch( IOException ex )
		{
		}
		StringSelection lSS = new StringSelection( lSW.toString() );
		return lSS;

	}

	/**
	 * Retrieves the RTF importer stored as a pipeline variable. It is created and
	 * stored on the pipeline on first use.
	 * 
	 * @return The filter as requested.
	 */
	public final RtfImporter getFilter()
	{
		// One RtfImporter is shared per pipeline under this variable key. The recursive call ends
		// only if the stored object is returned on the next lookup.
		RtfImporter lFilter = (RtfImporter)getPipelineVariable( "rtfimport:ImporterObject", null );
		if( lFilter == null )
		{
			setPipelineVariable( "rtfimport:ImporterObject", new RtfImporter( getPipeline() ) );
			return getFilter();
		}
		else
			return lFilter;
	}

	public final ModuleEditor getCachedConstructedEditor()
	{
		return cachedEditor;
	}

	public final void setCachedConstructedEditor( ModuleEditor cachedEditor )
	{
		this.cachedEditor = cachedEditor;
	}

	private ModuleEditor cachedEditor = null;

	private UnicodeEncodingConverter unicodeTranslator = null;

	/**
	 * The converter is cached on first use, so later calls ignore aCodePageCode. Calling with 1250
	 * after getUnicodeTranslator() still returns the 1252 converter.
	 */
	public UnicodeEncodingConverter getUnicodeTranslator( int aCodePageCode )
	{
		if( unicodeTranslator == null )
		{
			unicodeTranslator = new UnicodeEncodingConverter( getLogger(), aCodePageCode );
		}
		return unicodeTranslator;
	}

	public UnicodeEncodingConverter getUnicodeTranslator()
	{
		return getUnicodeTranslator( 1252 );
	}

	public String getHumanReadableLoggingContextRepresentation()
	{
		// Positions are one-based, e.g. the first module is named "1_" plus its user instance
		// name.
		return "" + ( getPipeline().indexOfModule( this ) + 1 ) + "_" + getModuleInstanceNameUser();
	}

	@Override
	protected ExecutionResult performAction()
	{
		return null;
	}

	@Override
	protected String getComponentVersionBuild()
	{
		return Utility.makeVersionString( getVersion() );
	}
}
