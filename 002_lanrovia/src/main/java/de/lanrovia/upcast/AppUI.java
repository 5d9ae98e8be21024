package de.lanrovia.upcast;

import com.install4j.api.launcher.StartupNotification;

import de.lanrovia.common.LicenseChooser;
import de.lanrovia.dialog.MessageDialog;
import de.lanrovia.license.UpcastLicense;
import de.lanrovia.upcast.app.UpcastApplication;
import de.lanrovia.upcast.pipeline.PipelineUuidRemover;
import de.lanrovia.upcast.gui.TemplateAssistantUI;
import de.lanrovia.upcast.catalog.ResolverContext;
import de.lanrovia.upcast.catalog.VariableResolver;
import de.lanrovia.upcast.menu.LicenseDialog;
import de.lanrovia.upcast.menu.LicenseViewer;
import de.lanrovia.upcast.menu.LogWindow;
import de.lanrovia.upcast.menu.MainMenuBar;
import de.lanrovia.upcast.menu.PasswordDialog;
import de.lanrovia.upcast.menu.PreferencesDialog;
import de.lanrovia.upcast.menu.SystemInfoWindow;
import de.lanrovia.upcast.modules.Module.ClientType;
import de.lanrovia.upcast.modules.editor.OptionDialog;
import de.lanrovia.upcast.modules.ui.PipelineUI;
import de.lanrovia.util.CustomURLEncoder;
import de.lanrovia.util.HexEncoder;
import de.lanrovia.util.Preferences;
import de.lanrovia.util.UpdateChecker;
import de.lanrovia.util.Utility;
import de.lanrovia.util.gui.editor.syntax.SyntaxTokenMakerFactory;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.inout.OutputProxy;
import de.lanrovia.util.log.LogEvent;
import de.lanrovia.util.log.filter.LogEventFilter;
import de.lanrovia.util.log.helpers.BrowserLauncherCallbackLogger;
import de.lanrovia.util.sys.HostProperties;
import de.lanrovia.util.sys.WindowsReopenHandler;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.Stack;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.JTextComponent;

import org.fife.ui.rsyntaxtextarea.TokenMakerFactory;

/** the main upCast GUI application class. it implements application-level services like
 *  document management and the central logger.
 */
public class AppUI extends UpcastApplication {

    /** menu entry listener - responds to gui events from all pipelines */
    public ActionListener menuListener = new ActionListener()
    {
      public void actionPerformed(ActionEvent event)
      {
        // Passes no source window, so handleAction skips the log and system info dispatch and the
        // document-only actions. "new" then opens at the default position.
        handleAction(event,null);
      }
    };

    /** a path constant for the application preferences file */
    public static final String STATS_START_DATE_PATH		   = Preferences.calcPathFromComponents(new String[] { "stats","StartDate" });

    /** a path constant for the application preferences file */
    public static final String STATS_CHARACTER_COUNTER_PATH = Preferences.calcPathFromComponents(new String[] { "stats","CharacterCounter" });

    /** a path constant for the application preferences file */
    public static final String STATS_CONVERSION_COUNTER_PATH = Preferences.calcPathFromComponents(new String[] { "stats","ConversionCounter" });

    /* /////////////////////////////////////////////////////////////////////////////////////////
									   Instance Data
	///////////////////////////////////////////////////////////////////////////////////////////*/

	/** a collection of all open (maybe empty, unsaved) document windows. */
	private ArrayList<PipelineUI> openDocuments = new ArrayList<PipelineUI>();
	
	/** stores a placeholder frame if no document is open. this frame gives the user
	 *  access to the menu bar.
	 */
	private JFrame placeholderFrame = null;

	/** the os'es default font */
	public static String defaultFontName = "SansSerif";

    /** flag that signifies that we're running, i.e. the initialization process is completed */
    private boolean running = false;

    /** events waiting for processing during initialization process */
    private ArrayList pendingEvents = new ArrayList();

    /** a list of recently opened documents as URL strings */
	private LinkedList recentDocuments = new LinkedList();

	/** a list of files to open on launch as given on the commandline */
	private ArrayList<DiskFile> startupFiles = new ArrayList<DiskFile>();

	/** the application services instance */
	private net.a.a.a_2 services = null;
	
	/** Access method for the embedded application services instance. */
	protected net.a.a.a_2 getServices() {
		// Null until the constructor creates the instance.
		return services;
	}

    /** main startup method, called once the application object has been created. */
    private void startup()
    {
		checkSettings();
    }

    /** sets up the look and feel, the menu bar, preferences, license and the initial
     *  document windows.
     */
    @Override
    public void initialize()
    {
		// use the native menu bar on Mac OS X:
		System.setProperty("com.apple.macos.useScreenMenuBar","true");
		System.setProperty("apple.laf.useScreenMenuBar","true");

		// use the system LAF, for better OS integration:
		try {
            // The look and feel must be set before the first component is built, namely the menu
            // bar below, and before Label.font is read. Otherwise those keep the previous look and
            // feel's settings.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
		    // ignored, the default LAF stays in place
		}

		// make tooltips stay a bit longer:
		ToolTipManager.sharedInstance().setDismissDelay(30*1000);

		// setting up menu bar actions:
		getServices().a("upCast RT");
		// These items report through menuListener and therefore reach handleAction with a null
		// source.
		getServices().e().addActionListener(menuListener);
		getServices().d().addActionListener(menuListener);
		getServices().c().addActionListener(menuListener);

		// push menu bar instance:
		MainMenuBar mm = new MainMenuBar(this, null);
		getServices().a(mm);

		// store away the font name for later use with PipelineVars dialogs:
		defaultFontName = ((Font)UIManager.get("Label.font")).getFontName();

		// let the base class initialize itself:
		super.initialize();

		// load application preferences:
		loadPreferences(getPath(27));
		// Depends on the preferences loaded just above; a missing entry yields an empty list.
		recentDocuments = getPreferenceAsList("RecentDocumentsPaths",new LinkedList());

		// load license or check eval license:
		UpcastLicense l = new UpcastLicense();

		try {
			setApplicationLicense(l);

			// Both attempts read the LicenseFile preference first, so once it is set the same file
			// is tried twice. The bundled licenses are the fallbacks only when no preference
			// exists. savePreferences writes this preference from the license in use.
			if (l.load(new InputProxy(getPreferenceAsString("LicenseFile","jar:!"+getPath(14,appLicense))))) {
				// License looks good!
			} else if (l.load(new InputProxy(getPreferenceAsString("LicenseFile","jar:!"+getPath(14,appEvalLicense))))) {
				log.info("using license "+getApplicationLicense().getUrl());
			} else {
				log.warn("no valid license found - running unlicensed");
				// When neither load succeeds, the application goes on with no license set.
				setApplicationLicense(null);
			}
		} catch(Exception e) {
			log.error(e.toString());
		}

		// make sure we have all directories we need:
		(new DiskFile(DiskFile.makePathString(HostProperties.getAppSupportDir()))).ensurePath();
		(new DiskFile(DiskFile.makePathString(HostProperties.getAppPreferencesDir()))).ensurePath();

		try {
			// check the build and quit if expired:
			while (isBinaryExpired()) {
				MessageDialog md = new MessageDialog(null);

				md.setFirstOption("Quit");
				md.setSecondOption("Import License...");
				md.setTitle("Application Binary Expired!");
				md.setErrorType();

				md.setMessageText("This release of the upCast application has expired.\n\nPlease visit <www.vendor.example> for an up-to-date release,\nor import a valid, full license for this application.");

				md.show();

				if (md.getResult() == 1) {
					setApplicationLicense(chooseLicenseFile(null));
				} else {
					System.exit(-4);
				}
			}

			// The "version" preference is written by savePreferences, so the agreement is shown
			// once per version. A missing preferences file reads as 0 and always triggers it.
			if (getPreferenceAsInt("version",0) != this.getVersion()) {
				logStartup(0L,"first launch of this specific version detected");

				LicenseDialog ld = new LicenseDialog(null);

				try {
					ld.loadAgreement();
					ld.show();
				} catch (Exception ex) {
					log.error("Error while trying to display License Agreement Window - exiting.");

					// log the failure:
					logStartup(8L,"user did not accept License Agreement -> quitting");

					// Failing to load or show the agreement ends the application before any
					// document window opens.
					System.exit(0);
				}
			}

			// if we don't have any pipeline configuration files from the command line,
			// let's reopen the ones that were open the last time the user was using us:
			ArrayList docs		   = getPreferenceAsArray("documents",new ArrayList());
			boolean openLastDocs   = getPreferenceAsBoolean("OpenLastOpenDocsOnLaunch",true);
			boolean openNewDoc	   = getPreferenceAsBoolean("OpenNewDocOnLaunch",true);

			// Command-line files suppress restoring the last session. The constructor collected
			// them before calling initialize, and they are opened only after initialize returns.
			if ((startupFiles.size() == 0) && (docs.size() > 0) && openLastDocs) {
				logStartup(0L,"re-instate conversion windows saved to preferences...");

				// Saved lists are built with add(0, ...) in closing order, so they hold the
				// windows newest-first. Walking from the end reopens them in their original order:
				// windows A, B, C are saved as [C, B, A] and come back as A, B, C.
				for (int ii=(docs.size() - 1); ii >= 0; ii--) {
					String docpath = docs.get(ii).toString();

					try {
						// A document that fails to load is logged and skipped; the others still
						// open.
						PipelineUI pv = new PipelineUI(docpath,AppUI.this);

						AppUI.this.addDocument(pv);

						pv.setVisible(true);
					} catch(Exception ex) {
						log.error("could not restore document "+docpath+" from preferences - skipping: "+ex.toString());
					}
				}
			}

			// check if we have a document loaded, and create an "untitled"
			// one if we don't:
			if ((openDocuments.size() == 0) && ((startupFiles.size() == 0)) && openNewDoc) {
				try {
					PipelineUI pv = new PipelineUI(null,this);

					addDocument(pv);

					pv.setVisible(true);
				} catch(Exception ex) {
					log.error("could not create an empty new document");
					ex.printStackTrace();
				}
			}

			// if we have no document loaded so far, create a placeholder window
			// that gives us access to the menu bar:
			if ((openDocuments.size() == 0) && (HostProperties.getHostOS() != 6)) {
				placeholderFrame = new JFrame();
				placeholderFrame.setJMenuBar(new MainMenuBar(this, null));
				placeholderFrame.setBounds(20,20,300,120);
				placeholderFrame.setTitle("upCast RT");

				// not available on every platform:
				try {
					placeholderFrame.setIconImage(Toolkit.getDefaultToolkit().getImage(ClassLoader.getSystemResource("de/lanrovia/upcast/resources/images/upcast.png")));
				} catch(Throwable t) {
					// ignored
				}

				placeholderFrame.setVisible(true);

				// closing the placeholder frame quits the application:
				placeholderFrame.addWindowListener(new WindowAdapter()
				{
					@Override
					public void windowClosing(WindowEvent e)
					{
						if (confirmQuit())
						{
							placeholderFrame.setVisible(false);
							placeholderFrame.dispose();

							System.exit(0);
						}
					}
				});
			}

			// check for updates if the version check user preferences item is selected:
			if (getPreferenceAsBoolean("CheckVersionOnLaunch",false)) {
				if (new UpdateChecker(this).performUpdateCheckWithUI(false)) {
					log.info("checking for updates: a newer build "+new UpdateChecker(this).getLatestBuild()+" is available, the current build is "+getBuild());
				} else {
					log.info("checking for updates: the application is up-to-date, "+getBuild()+" is the latest build available.");
				}
			} // if

			// Set before draining the queue, so from now on open-document events are handled
			// directly by the listener registered in the constructor instead of being queued.
			running = (true);

			// and check if we have added some events while we were
			// initializing the app:
			for (int ii=0; ii < pendingEvents.size(); ii++) {
				// Events are replayed in arrival order; only events whose a() is 5 are ever
				// queued.
				net.a.d.a_2 event = (net.a.d.a_2)pendingEvents.get(ii);

				if (event.a() == 5) {
					openDocument(event.b().getAbsolutePath());
				}
			}

			// Cleared so the queued events cannot be replayed a second time.
			pendingEvents.clear();

			logStartup(8L,"application start finished");
		} catch (Exception ex) {
			// Any exception escaping startup ends the process with status -1.
			ex.printStackTrace();
			System.exit(-1);
		}
	} // initialize

	/** Runnable that creates and starts the application. */
	public static class AppLauncher implements Runnable {
		String[] args = null;

		public AppLauncher(String args[]) {
			this.args = args;
		}

		public void run() {
			// The constructor already runs initialize, so startup happens once the application is
			// up.
			new AppUI(args).startup();
		}
	} // class AppLauncher

	public static void main(String[] aargs) {
		// Creates the application on the event dispatch thread, as Swing requires for building
		// components. The whole constructor, including initialize, runs there.
		SwingUtilities.invokeLater(new AppLauncher(aargs));
	}

	public AppUI(String[] aargs)
	{
		// try to disable application quitting on system shutdown:
		try {
			StartupNotification.setHandleQuit(false);
		} catch (Throwable t) {
            // not supported on every platform
		}

		// make a service instance:
		services = net.a.a.a_2.a();

		// push own token maker factory to the RSyntaxTextArea:
        TokenMakerFactory.setDefaultInstance(new SyntaxTokenMakerFactory());

		// receive open document events:
		getServices().a(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				net.a.d.a_2 odocEvent = (net.a.d.a_2)event;

				if (odocEvent.a() == 5) {
					getLogger().debug("received odoc event in state "+((running == true) ? "running" : "startup")+" for file "+odocEvent.b().getAbsolutePath());

					if (running) {
						openDocument(odocEvent.b().getAbsolutePath());
					} else {
						// queue this up for later processing:
						pendingEvents.add(odocEvent);
					}
				}
			}
		});

		// register the reopen handler:
        try {
            new WindowsReopenHandler(this);
        } catch (Throwable t) {
            // not supported on every platform
        }

		// parse command line args:
		ArrayList dbgroups   = null;

		// -version and benchmark are recognized only as the sole argument, and both run the full
		// initialize first, including any startup dialogs.
		if ((aargs.length == 1) && (aargs[0].equals("-version"))) {
			initialize();
			System.out.println("upCast "+Utility.makeVersionString(getVersion())+"\n"+
								"Build "+getBuildID()+" dated "+getBuildTimestamp()+"\n"+
								"System info:\n"+
								collectSystemValues(" | ","\n"));
			System.exit(0);
		} else if ((aargs.length == 1) && (aargs[0].startsWith("benchmark"))) {
			initialize();
			// The count is the text after "benchmark": "benchmark5" runs Utility.benchmark(5).
			// "benchmark" alone, or a non-numeric suffix, throws NumberFormatException out of the
			// constructor.
			Utility.benchmark(Integer.parseInt(aargs[0].substring("benchmark".length())));
			System.exit(0);
		} else {
			for (int ii=0; ii < aargs.length; ii++) {
				// Plain arguments are files; ones that do not exist are dropped without a message.
				if (!aargs[ii].startsWith("-")) {
					DiskFile f = (new DiskFile(aargs[ii])).makeAbsolute(null);

					if (f.exists()) {
						startupFiles.add(f);
					}
				} else if (aargs[ii].equalsIgnoreCase("-catalog")) {
					ii++;

					// A later -catalog replaces the list from an earlier one rather than adding to
					// it. Values end at the first argument starting with "-", so a path beginning
					// with a dash cannot be given here.
					dbgroups = new ArrayList();

					while ((ii < aargs.length) && !aargs[ii].startsWith("-")) {
						dbgroups.add((new DiskFile(aargs[ii++])).makeAbsolute(null).toLocalPathString());
					}

					if (dbgroups.size() == 0) {
						dbgroups = null;

						System.err.println("the -catalog option requires as its value argument a (list of) absolute path(s) to catalog file(s)");
					}

					// Steps back one so the loop's ii++ lands on the argument that ended the value
					// scan. For "-catalog a b -x", a and b are taken and ii stops at "-x"; the
					// decrement makes the next pass handle "-x" instead of skipping it.
					ii--;
				} else {
					// Unknown options are reported, but parsing goes on.
					System.err.println("unknown commandline option: "+aargs[ii]);
				}
			}

			// Runs after parsing so initialize sees startupFiles. Catalogs are set up and files
			// opened only after it returns.
			initialize();

			if (dbgroups != null) {
				initializeCatalogs(dbgroups);
			}

			// open pipeline configuration files on the command line:
			for (int ii=0; ii < startupFiles.size(); ii++) {
				openDocument(((DiskFile)startupFiles.get(ii)).toURLString());
			}
		}
	}

	/** opens a pipeline or license document unless it is already open */
	public boolean openDocument(String path) {
		// Returns false both when the file is already open, in which case its window is brought to
		// front, and when opening fails. License files open in a viewer and are not added to the
		// open documents.
		DiskFile f = new DiskFile(path);

		if (!activateIfOpen(f)) {
            try {
                // The extension check ignores case.
                if (f.getExtension().equalsIgnoreCase("uclicense")) {
                    LicenseViewer lv = new LicenseViewer(new InputProxy(f));

                    lv.setVisible(true);
                } else {
                    PipelineUI pv = new PipelineUI(path,AppUI.this);

                    addDocument(pv);

                    pv.setVisible(true);
                }
			} catch(Exception ex) {
				log.error("could not open document "+path+" received via OPEN_DOCUMENT event: "+ex.toString());
				ex.printStackTrace();

				return false;
			}
		} else {
            return false;
        }

		return true;
	}

    public void createFromTemplate(String templateFolder,boolean readOnly)
    {
		DiskFile f = DiskFile.PickFileSave(new JFrame(),"Choose location and base name for the new "+((readOnly) ? "pipeline" : "parameter set"),"pipeline",null,getPreferences());

		if (f != null) {
			// Strips a typed .ucdoc or .ucpar extension, so picking "Report.ucdoc" yields the base
			// name "Report".
			if (f.getExtension().equalsIgnoreCase("ucdoc") || f.getExtension().equalsIgnoreCase("ucpar") ) {
				f = new DiskFile(f.getPathOnly().toURLString()+f.getBaseNameURL());
			}

			String fname = f.getNameURLEncoded();
			File   nfile = f.getPathOnly().getFile();
			DiskFile created = null;

			if (readOnly) {
                File finalFile = f.getFile();

                try {
                    // Copies the whole template folder to the chosen location, which becomes a
                    // folder of that name, passing PipelineUuidRemover to the copy.
                    DiskFile.copyFiles((new DiskFile(templateFolder)).getFile(),finalFile, new PipelineUuidRemover());
                } catch (IOException ioe) {
                    getLogger().message(-151,templateFolder,finalFile, ioe.toString());

                    (new OptionDialog(null,0,-1,"File Copy Error","While copying\n\n" + templateFolder + "\n  to\n" + finalFile.toString() + "\n\nthe following error occurred:\n" + ioe.toString())).showDialog();

                    return;
                }

                // The copied template.ucdoc is renamed after the chosen name, so
                // Report/template.ucdoc becomes Report/Report.ucdoc.
                created = new DiskFile(f.toURLStringNoTrailingSeparator()+"/"+fname+"."+"ucdoc");

				DiskFile.moveFile(new DiskFile(f.toURLStringNoTrailingSeparator()+"/"+"template.ucdoc"),
									created);
			} else {
                DiskFile srcf = new DiskFile((new DiskFile(templateFolder)).toURLString()+"/"+"template.ucdoc");
                DiskFile destg = null;

                try {
                    // For a parameter set, the template pipeline is loaded and saved as
                    // <base>.ucpar beside the chosen location. created stays null if saving
                    // returns false or throws.
                    Pipeline pl = Pipeline.create(this,null,ClientType.API,srcf,null);

                    OutputProxy s = new OutputProxy(destg = new DiskFile(""+f.getPathOnly()+f.getBaseName()+"."+"ucpar"));

                    if (pl.saveParameterSet(s)) {
                        created = destg;
                    }
                } catch(Exception ex) {
                    getLogger().error("error creating parameter set "+destg+" from template "+(new DiskFile(templateFolder)).toURLString()+"/"+"template.ucdoc",ex);
                }
			}

			// Only a successful result is opened.
			if (created != null) {
				openDocument(created.toURLString());
			}
		}
	} // createFromTemplate

	/** check if this version should expire **/
	private boolean isBinaryExpired() {
		// no automatic expiration mechanism in upCast!
		return false;
	} // isBinaryExpired

	/** save the settings hashtable to a given file path.
	 *  @param configPath the name of the configuration file to write to
	 */
	public void savePreferences(String configPath)
	{
        // set name and version number to current ones:
		setPreference("name",getApplicationName());
		// initialize compares this value on the next launch to decide whether to show the
		// agreement.
		setPreference("version",new Integer(getVersion()));
		setPreference(STATS_START_DATE_PATH,Utility.makeRFCDateString(getStartDate()));
		setPreference(STATS_CHARACTER_COUNTER_PATH,new Long(getCharacterCounter()));
		setPreference(STATS_CONVERSION_COUNTER_PATH,new Integer(getConversionCounter()));

		// Written only when the license has a URL. The next launch reads it as LicenseFile before
		// the bundled ones.
		if ((getApplicationLicense() != null) && (getApplicationLicense().getUrl() != null)) {
			setPreference("LicenseFile",getApplicationLicense().getUrl());
		}

		prefs.write(new OutputProxy(new DiskFile(configPath)));
	}

	/** checks for still-running pipelines and let the user terminate the problem children or
	 *  cancel the quit */
	private boolean confirmQuit() {
		for (int ii=0; ii < openDocuments.size(); ii++) {
			// Each running pipeline prompts in turn. Result 1 cancels the quit; any other answer
			// goes on.
			if (openDocuments.get(ii).isRunning()) {
				int result = (new OptionDialog(openDocuments.get(ii).getRootPane(),0,0,
								"Pipeline \""+openDocuments.get(ii).getPipeline().getModuleInstanceNameUser()+"\" and possibly others are still running. Quit anyway?",
								"Quitting upCast RT now will force-terminate any running pipelines.\n"+
								"You should stop them properly by first clicking their 'Stop' button and "+
								"then quit the application.")).showDialog();

				switch(result)
				{
				case 1: return false;
				}
			}
		}

		removePreference("documents");

		// steadily close open pipeline windows:
		ArrayList docs = new ArrayList();

		while (openDocuments.size() > 0) {
			// Always takes the first entry, because removeDocument below shrinks the list.
			PipelineUI ppp = openDocuments.get(0);

			// If a save is declined or fails, the quit stops here.
			if (!ppp.doSave(2)) {
                return false;
            }

			// save away this parameter file:
			if (ppp.getPipeline().getParamFile() != null) {
				docs.add(0,ppp.getPipeline().getParamFile().toLocalPathString());
			}

			// Removed before disposal so the path goes into the recent list. Closing the last
			// window also creates a placeholder frame, which the caller's System.exit then ends.
			removeDocument(ppp);

			ppp.setVisible(false);
			ppp.dispose();
		}

		// save open pipelines names to preferences:
		setPreference("documents",docs);

		// save recent documents to preferences:
		removePreference("RecentDocumentsPaths");
		setPreference("RecentDocumentsPaths",recentDocuments);

		// save the preferences:
		savePreferences(getPath(27));

		return true;
	} // confirmQuit

	/** load the settings hashtable from a given file path.
	 *	@param configPath the name of the configuration file to load from
	 */
	public boolean loadPreferences(String configPath)
	{
		// A null or empty path returns false without touching the current preferences.
		if ((configPath == null) || (configPath.length() == 0)) {
			return false;
		}

		boolean success = false;

		try {
			prefs.read(new InputProxy(new DiskFile(configPath)));

			// Any read or conversion error makes the whole load count as failed, and none of the
			// settings below are applied.
			prefs = prefs.convertPreferencesFormat("upcast-prefs",1,gApplicationPreferencesFormatConverters);

			success = true;
		} catch(Exception ex) {
			success = false;
		}

		if (success) {
			// there are preferences to work with, make the most of it:
			if (existsPreference(STATS_START_DATE_PATH)) {
				Calendar newstartdate = Utility.parseRFCDateString(getPreferenceAsString(STATS_START_DATE_PATH,Utility.makeRFCDateString(new GregorianCalendar())));

				// this may not be the same preferences file that the application
				// booted with, so take the older start date:
				if (newstartdate.before(getStartDate())) {
					setStartDate(newstartdate);
					setCharacterCounter(getPreferenceAsLong(STATS_CHARACTER_COUNTER_PATH,getCharacterCounter()));
					setConversionCounter(getPreferenceAsInt(STATS_CONVERSION_COUNTER_PATH,getConversionCounter()));
				}
			}

			updateXMLCatalogInfoFromPreferences();
			updateExternalLoggerFilter(LogEventFilter.calcEffectiveLogfilterspec(
				getPreferenceAsString("LogFilterSpec",LogEvent.getLevelName(LogEvent.INFO))
									));

			// check if log size limit has changed after loading from preferences file:
			int logFileSizeLimit = getPreferenceAsInt("LogfileSizeLimit",-1);

            try {
                // The system property de.lanrovia.application.logsize overrides the preference
                // when it parses as an integer. Otherwise the preference value stays, or -1 when
                // neither is set.
                logFileSizeLimit = Integer.parseInt(System.getProperty("de.lanrovia.application.logsize", ""+logFileSizeLimit));
            } catch (Exception ex) {
                // no usable system property setting for log file size has been found...
            }

			getExternalLogger().reconfigure(null,getExternalLogger().getFilterspec(),logFileSizeLimit);
		}

		return success;
	}

	/** create a new, empty document window, offset from the source window if given */
	private void newDocument(JFrame source)
	{
		try {
            PipelineUI pv = new PipelineUI(null,AppUI.this);

            // pre-select the pipeline vars:
            ((PipelineUI.ModuleListModel)pv.ModulesList.getModel()).select("pipelinevars");

            addDocument(pv);

            // place the new window offset from the source window:
            if (source != null) {
                // Places the new window 20 pixels right of and below the source, at its preferred
                // size: a source at (100, 80) gives (120, 100). Without a source, the window keeps
                // its default placement.
                Rectangle  r = source.getBounds();
                Point	   p = r.getLocation();
                p.setLocation(p.getX() + 20.0,p.getY() + 20.0);
                r.setSize(pv.getPreferredSize());
                r.setLocation(p);

                pv.setBounds(Utility.ensureVisibleWindowPosition(r));
            }

            pv.setVisible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
	} // newDocument

	/** open existing document - pop up the FileDialog, based on the content dir from preferences */
	public void openPipelineFile()
	{
		Vector filters = new Vector();

		filters.add(new PipelineFileFilter());
		filters.add(new LicenseFileFilter());

        DiskFile f = (DiskFile.PickFileOpen(new JFrame(),"Open pipeline","configurations",filters,getPreferences()));

        if ((f != null) && !activateIfOpen(f)) {
            try {
                if (f.getExtension().equalsIgnoreCase("uclicense")) {
                    LicenseViewer lv = new LicenseViewer(new InputProxy(f));

                    lv.setVisible(true);
                } else {
                    PipelineUI pv = new PipelineUI(f.toLocalPathString(),AppUI.this);

                    addDocument(pv);

                    pv.setVisible(true);
                }
            } catch(Exception ex) {
                log.error("could not open document "+f+": "+ex.toString());
                ex.printStackTrace();
            }
		}
	}

    /** brings the window of an already open document to front; returns whether one was found */
    private boolean activateIfOpen(DiskFile f) {
		boolean activated = false;

		for (int ii=0; ii < openDocuments.size(); ii++) {
			PipelineUI pv = (PipelineUI)openDocuments.get(ii);

			// Matches by local path string. Untitled documents have no parameter file and never
			// match, and only the first match is brought to front.
			if ((pv.getPipeline().getParamFile() != null) && pv.getPipeline().getParamFile().toLocalPathString().equals(f.toLocalPathString())) {
                pv.toFront();

                activated = true;

                break;
            }
		}

        return activated;
    }

	/** handle menu entry activities. our menu listener simply calls handleAction().
	 */
	public void handleAction(ActionEvent e,JFrame source)
	{
		String action = e.getActionCommand();

		// window-specific dispatch:
		if (source != null) {
            // dispatch known actions if this is the log or system info window:
			if (source instanceof LogWindow) {
				if (action.equals("saveas")) {
					((LogWindow)source).saveAsText(e);
					
					return;
				} else if (action.equals("close")) {
					((LogWindow)source).onWindowClosing(null);
					
					return;
				}
			} else if (source instanceof SystemInfoWindow) {
				if (action.equals("saveas")) {
					((SystemInfoWindow)source).saveAsText(e);
					
					return;
				} else if (action.equals("close")) {
					((SystemInfoWindow)source).onCloseClicked(e);
					
					return;
				}
			}
		}

		if (action.equals("new")) {
			newDocument(source);
		} else if (action.equals("newfromtemplate")) {
			new TemplateAssistantUI(this).setVisible(true);
		} else if (action.equals("prefs")) {
			PreferencesDialog pd = new PreferencesDialog(this,null,true);

			pd.show();
		} else if (action.equals("open")) {
			openPipelineFile();
		} else if (action.equals("logfile")) {
            try {
                LogWindow logWindow = new LogWindow(this,false);

                logWindow.setVisible(true);
            } catch (Exception ex) {
                log.error(ex.toString());
		 	}
        } else if (action.equals("sysinfo")) {
        	try {
                SystemInfoWindow sysInfoWindow = new SystemInfoWindow(this,source);
                
                sysInfoWindow.setVisible(true);
            } catch (Exception ex) {
                log.error(ex.toString());
            }
	 	} else if (action.equals("eula")) {
            try {
                LicenseDialog ld = new LicenseDialog(null);
                
                ld.setVisible(true);
            } catch (Exception ex) {
                log.error(ex.toString());
            }
		} else if (action.equals("about")) {
			net.a.c.g wa = new net.a.c.g("upCast RT",Utility.makeVersionString(1895));

			wa.a(new ImageIcon(Toolkit.getDefaultToolkit().getImage(ClassLoader.getSystemResource("de/lanrovia/upcast/resources/images/upcast-small.png"))));

			wa.a("1752");
			wa.b("(c) 1999-2014  Example Software GmbH");
			wa.a("<html><body style=\"text-align: center; font-family: sans-serif;\">"+
						"<b>upCast RT "+Utility.makeVersionString(1895,"1752")+"</b>"+
						"<br><br><br>"+
						"Website: <a href=\"http://www.product.example/\">www.product.example</a>"+
						"<br>"+
						"<br>"+
						"Email: <a href=\"mailto:support@product.example\">support@product.example</a>"+
						"</body></html>","text/html");

			wa.a(new HyperlinkListener()
			{
				public void hyperlinkUpdate(HyperlinkEvent e)
				{
					if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
						try {
							net.a.b.b_2.a(e.getURL().toString());
						} catch(Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			});

			wa.show();
		} else if (e.getSource() instanceof net.a.a.d) {
            if (confirmQuit()) {
                System.exit(0);
            }
        } else if (action.equals("documentation")) {
			try {
                BrowserLauncherCallbackLogger logger = new BrowserLauncherCallbackLogger(log);
				BrowserLauncher launcher = new BrowserLauncher(logger,logger);
				launcher.openURLinBrowser((new DiskFile(getPath(20))).toURLString());
			} catch(Exception ex) {
				log.error("could not open documentation URL "+(new DiskFile(getPath(20))).toURLString());
			}
		} else if (action.equals("upldoc")) {
			try {
                BrowserLauncherCallbackLogger logger = new BrowserLauncherCallbackLogger(log);
				BrowserLauncher launcher = new BrowserLauncher(logger,logger);
				launcher.openURLinBrowser((new DiskFile(getPath(30))).toURLString());
			} catch(Exception ex) {
				log.error("could not open documentation URL "+(new DiskFile(getPath(30))).toURLString());
			}
		} else if (action.equals("javadoc")) {
			try {
                BrowserLauncherCallbackLogger logger = new BrowserLauncherCallbackLogger(log);
				BrowserLauncher launcher = new BrowserLauncher(logger,logger);
				launcher.openURLinBrowser((new DiskFile(getPath(33))).toURLString());
			} catch(Exception ex) {
				log.error("could not open documentation URL "+(new DiskFile(getPath(33))).toURLString());
			}
		} else if (action.equals("feedback")) {
			StringBuffer mtString = new StringBuffer(1024);

			try {
                // Each added piece is URL-encoded so line breaks and special characters survive in
                // the mailto link. A document window adds its pipeline settings; any other source
                // adds the system values.
                mtString.append("mailto:support@vendor.example?subject=upCast%207%20Feedback%20(");

                mtString.append(CustomURLEncoder.encode(Utility.makeVersionString(1895,"1752")));
                mtString.append(")");
                mtString.append("&body=");
                mtString.append(CustomURLEncoder.encode("############# Insert your feedback below: #############\n \n \n"));
                mtString.append(CustomURLEncoder.encode("############# upCast RT System Info ###################\n"));

                if (source instanceof PipelineUI) {
                    mtString.append(CustomURLEncoder.encode(((PipelineUI)source).getPipeline().getPipelineInfo("","\n")));
                } else {
                    mtString.append(CustomURLEncoder.encode(collectSystemValues("","\n")));
                }

                mtString.append(CustomURLEncoder.encode("\n######################################################\n"));

                BrowserLauncherCallbackLogger logger = new BrowserLauncherCallbackLogger(log);
                BrowserLauncher launcher = new BrowserLauncher(logger,logger);

                launcher.openURLinBrowser(mtString.toString());
			} catch(Exception ex) {
				log.error("could not dispatch mailto-URL for customer feedback:\n"+mtString.toString());
			}
		} else if (source instanceof PipelineUI) {
            PipelineUI pv = (PipelineUI)source;

            if (action.equals("saveas")) {
                pv.doSaveAs();
            } else if (action.equals("savetoucpar")) {
                pv.doSaveToUCPAR();
            } else if (action.equals("exportjava")) {
                String className = pv.getPipeline().getParameterString("ExportJavaClass","UpcastConversion");
                String javaRoot  = pv.getPipeline().getParameterStringResolve("ExportJavaSourceRoot","");

                DiskFile outFile = null;

                // A blank ExportJavaSourceRoot makes the user pick the folder; otherwise the
                // resolved value is used as given.
                if (javaRoot.trim().length() == 0) {
                    outFile = DiskFile.PickFolder(source,"Choose Java source root folder for \""+className+"\"","configurationsJava",null,pv.getPipeline().getPreferences());
                } else {
                    outFile = new DiskFile(javaRoot,true);
                }

                if (outFile != null) {
                    try {
                        pv.storeEdits();
                        saveConfigurationAsJava(outFile, pv.getPipeline(), "ucdoc2java.xsl");
                    } catch (Exception ex) {
                        getLogger().error("could not export pipeline as Java to "+outFile,ex);
                    }
                }
            } else if (action.equals("exportjavasimple")) {
                String className = pv.getPipeline().getParameterString("ExportJavaClass","UpcastRunner");
                String javaRoot  = pv.getPipeline().getParameterStringResolve("ExportJavaSourceRoot","");

                DiskFile outFile = null;

                if (javaRoot.trim().length() == 0) {
                    outFile = DiskFile.PickFolder(source,"Choose Java source root folder for \""+className+"\"","configurationsJava",null,pv.getPipeline().getPreferences());
                } else {
                    outFile = new DiskFile(javaRoot,true);
                }

                if (outFile != null) {
                    try {
                        pv.storeEdits();
                        saveConfigurationAsJava(outFile, pv.getPipeline(), "ucdoc2javarunner.xsl");
                    } catch (Exception ex) {
                        getLogger().error("could not export pipeline as Java runner to "+outFile,ex);
                    }
                }
            } else if (action.equals("exportbcf")) {
                DiskFile outFile = DiskFile.PickFileSave(source,"Export as XML","configurationsBCF",null,pv.getPipeline().getPreferences());

                if (outFile != null) {
                    try {
                        pv.storeEdits();
                        saveConfigurationAsBCF(outFile, pv.getPipeline());
                    } catch (Exception ex) {
                        getLogger().error("could not export pipeline as XML to "+outFile,ex);
                    }
                }
            } else if (action.equals("exportdocs")) {
                DiskFile outFile = DiskFile.PickFileSave(source,"Generate documentation as XHTML","configurationsDocs",null,pv.getPipeline().getPreferences());

				if (outFile != null) {
                    try {
                        pv.storeEdits();
                        saveConfigurationAsXHTMLDocumentation(outFile, pv.getPipeline());
                    } catch (Exception ex) {
                        getLogger().error("could not generate XHTML documentation to "+outFile,ex);
                    }
                }
			} else if (action.equals("exportantsimple")) {
				DiskFile outFile = DiskFile.PickFileSave(source,"Export as Ant module","configurationsAnt",null,pv.getPipeline().getPreferences());

				if (outFile != null) {
                    try {
                        pv.storeEdits();
                        saveConfigurationAsAnttask(outFile, pv.getPipeline(), "ucdoc2antrunner.xsl");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
			} else if (action.equals("exportant")) {
            	DiskFile outFile = DiskFile.PickFileSave(source,"Export as Ant module","configurationsAnt",null,pv.getPipeline().getPreferences());

				if (outFile != null) {
                    try {
                        pv.storeEdits();
                        saveConfigurationAsAnttask(outFile, pv.getPipeline(), "ucdoc2ant.xsl");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else if (action.equals("save")) {
                pv.doSave(1);
            } else if (action.equals("runpipeline")) {
				pv.doRun();
            } else if (action.equals("close")) {
				pv.handleWindowClosing(2);
            } else if (action.equals(TransferHandler.getCopyAction().getValue("Name"))) {
                // The focused component decides what happens. Text components get the clipboard
                // operation, the component named "moduleList" gets the module operation, and
                // anything else is ignored.
                Component comp = source.getFocusOwner();

                if (comp != null) {
                    if (comp instanceof JTextComponent) {
                        ((JTextComponent)comp).copy();
					} else if ((comp.getName() != null) && comp.getName().equals("moduleList")) {
						pv.copy();
					}
				}
			} else if (action.equals(TransferHandler.getPasteAction().getValue("Name"))) {
				Component comp = source.getFocusOwner();

				if (comp != null) {
					if (comp instanceof JTextComponent) {
						((JTextComponent)comp).paste();
					} else if ((comp.getName() != null) && comp.getName().equals("moduleList")) {
						pv.paste();
					}
				}
			} else if (action.equals("copyupl")) {
				Component comp = source.getFocusOwner();
				boolean copied = false;

				if ((comp != null) && (comp.getName() != null) && comp.getName().equals("moduleList")) {
					copied = pv.copyAsUPL();
				}

				// The warning is shown only on the event dispatch thread.
				if (!copied && SwingUtilities.isEventDispatchThread()) {
					MessageDialog errorDialog = new MessageDialog(pv);

					errorDialog.setWarningType();
					errorDialog.setTitle("No module selected!");
					errorDialog.setMessageText("To copy a module definition as UPL, select the module in the modules list and make sure it has the focus.");
					errorDialog.setFirstOption("Cancel");
					errorDialog.show();
				}
			} else if (action.equals(TransferHandler.getCutAction().getValue("Name"))) {
				Component comp = source.getFocusOwner();

                if (comp != null) {
                    if (comp instanceof JTextComponent) {
                        ((JTextComponent)comp).cut();
                    } else if ((comp.getName() != null) && comp.getName().equals("moduleList")) {
                        pv.cut();
                    }
                }
			} else if (action.equals("duplicate")) {
                Component comp = source.getFocusOwner();

                if ((comp != null) && (comp.getName() != null) && comp.getName().equals("moduleList")) {
                    pv.duplicate();
                }
            } else if (action.equals("simpleui")) {
                String  password = "";
                // A password is asked only when the simple UI is currently on, an edit-lock
                // password is set and the pipeline has no unsaved changes. The password variable
                // is filled only if the first test passes, because of short-circuit evaluation.
                // Turning the simple UI on never asks.
                boolean hasChanged = (pv.getPipeline().getParameterBooleanResolve("ShowSimpleUI",false) &&
                                        !(password = pv.getPipeline().getParameterString("EditLockPassword","")).equals("") &&
                                        !pv.getPipeline().isDirty());
                PasswordDialog pd = null;
				byte[]   pwd = null;

                if (hasChanged) {
                    // The stored password is hex text; the dialog gets the decoded bytes.
                    pwd = HexEncoder.decode(password);
                    pd = new PasswordDialog(pv,true,pwd);

                    pd.show();

                    if (pd.isPasswordAccepted()) {
                        hasChanged = true;

                        // Marking the pipeline dirty makes later toggles skip the prompt until it
                        // is saved again, since the prompt requires a clean pipeline.
                        pv.getPipeline().setDirty(true);
                    } else {
                        // A rejected password leaves the setting unchanged; updateViewMode redraws the
                        // window from the current state.
                        pv.updateViewMode(false);

                        return;
                    }
                }

                // Pending edits are committed before ShowSimpleUI is read and flipped, so the
                // toggle starts from the latest value.
                pv.getPipeline().getGuiController().commitEdits();

                pv.getPipeline().setParameter("ShowSimpleUI",new Boolean(!pv.getPipeline().getParameterBooleanResolve("ShowSimpleUI",false)));

                pv.updateViewMode(false);
            }
        }
	} // handleAction

	/** mark a pipeline configuration document as open */
	public void addDocument(PipelineUI doc)
	{
		openDocuments.add(doc);

		// The placeholder is needed only while no document is open.
		if (placeholderFrame != null) {
			placeholderFrame.setVisible(false);
			placeholderFrame.dispose();

			placeholderFrame = null;
		}
	}

	/** remove a pipeline configuration document from the list of currently open documents.
	 *  depending on the number of documents open at the moment, a placeholder frame will be
	 *  shown to replace the last open document frame.
	 */
	public void removeDocument(PipelineUI doc)
    {
        DiskFile pfile = doc.getPipeline().getParamFile();

		// only track files that are not licenses:
        if ((pfile != null) && !pfile.getExtension().equals("uclicense")) {
            String dStr = pfile.toURLString();

            // move the document to the front of the recent documents list,
            // trimming the list to the configured size:

            // first, try to remove the file if it should be in the list:
            int dummy = 0;

            // Removes every copy of the path, so an entry already present ends up once, at the
            // front, without any trimming. populateRecentMenu trims later.
            while (recentDocuments.remove(dStr)) {
                dummy |= 0x0001;
            }

            if (dummy != 0) {
                recentDocuments.addFirst(dStr);
            } else {
                if (recentDocuments.size() > 0) {
                    // New entries trim the list to one below RecentDocumentsCount before adding,
                    // so it holds at most that many afterwards. With the default 10, a full list
                    // of 10 drops to 9 and grows back to 10.
                    while ((recentDocuments.size() > 0) && (recentDocuments.size() >= getPreferenceAsInt("RecentDocumentsCount",10))) {
                        recentDocuments.removeLast();
                    }
                }

                recentDocuments.addFirst(dStr);
            }

        }

		openDocuments.remove(doc);

		// When the last document closes, a placeholder frame brings back menu access, except where
		// getHostOS() reports 6.
		if ((openDocuments.size() == 0) && (HostProperties.getHostOS() != 6)) {
			placeholderFrame = new JFrame();
			placeholderFrame.setJMenuBar(new MainMenuBar(this, null));
			placeholderFrame.setBounds(20,20,300,120);

			// not available on every platform:
			try {
				placeholderFrame.setIconImage(Toolkit.getDefaultToolkit().getImage(ClassLoader.getSystemResource("de/lanrovia/upcast/resources/images/upcast.png")));
			} catch(Throwable t) {
				// ignored
			}

			placeholderFrame.setTitle("upCast RT");
			placeholderFrame.setVisible(true);

			// closing the placeholder frame quits the application:
			placeholderFrame.addWindowListener(new WindowAdapter()
			{
				@Override
				public void windowClosing(WindowEvent e)
				{
					if (confirmQuit())
					{
						placeholderFrame.setVisible(false);
						placeholderFrame.dispose();

						System.exit(0);
					}
				}
			});
		}
	}

	/** check settings stored in the preferences. */
	public boolean checkSettings()
	{
		String name = getPreferenceAsString("name",getApplicationName());

		if (  name.equals(getApplicationName())
			&& (getPreferenceAsInt("version",0) != getVersion())
		   ) {
		}

		return true;
	}

	/** check the license.
     * @return checks if a license exists
	 */
	public boolean checkLicense()
	{
		LicenseChooser lc = new LicenseChooser(this);

		// add license selections to the controller:
		lc.addResourcePath(getPath(14,appLicense));
		lc.addResourcePath(getPath(14,appEvalLicense));

		// if we have a license file specified already, let's see if that doesn't have
		// a chance to find a valid licence:
		if ((getApplicationLicense() != null) && (getApplicationLicense().getUrl() != null) && !getApplicationLicense().getUrl().startsWith("jar:")) {
			lc.addFilePath((new DiskFile(getApplicationLicense().getUrl())).toLocalPathString());
		}

		File dir = new File(getPath(17));
		String[] files = dir.list(new LicenseFileFilter());

		// File.list returns null when the folder is missing or unreadable; then only the other
		// candidates are used.
		if (files != null) {
			for (int ii=0; ii < files.length; ii++) {
				lc.addFilePath(getPath(17,files[ii]));
			}
		}

		setApplicationLicense(lc.chooseLicense(false,new String[] { "upcast" }));

		if (getApplicationLicense() == null) {
			MessageDialog errorDialog = new MessageDialog(null);

			errorDialog.setTitle("No valid License found");
			errorDialog.setMessageText("No valid license has been found.\nPlease make sure you have a valid license file\nin the license folder at\n"+DiskFile.makePathString(getPath(17))+" .");
			errorDialog.setFirstOption("OK");

			log.error("I've got no license to run. (Contact 'M'.)");

			errorDialog.show();

            // give upcast core a dummy license which disables everything:
            setApplicationLicense(new UpcastLicense());

			// The empty license installed above keeps getApplicationLicense() non-null after this
			// failure.
			return false;
		}

		return true;
	}

	/** lets the user pick a license file and optionally copy it to the licenses folder */
	public UpcastLicense chooseLicenseFile(JComponent source)
	{
		Stack filters = new Stack();
		DiskFile f;

		UpcastLicense l = new UpcastLicense();

		filters.push(new LicenseFileFilter());

		if ((f = (DiskFile.PickFileOpen(new JFrame(),"Choose License File","licenses",filters,getPreferences()))) != null)
		{
			try
			{
				if (l.load(new InputProxy(f))) {
					int retval = (new OptionDialog(source,-1,0,"Copy '"+f.getName()+"' to the upCast licenses folder?","If you copy the license to the upCast licenses folder, it will be available to upCast as one of the licenses to choose from.")).showDialog();

					// Any answer other than 0 keeps the loaded license without copying it.
					if ((retval) != 0) {
						return l;
					}

					String baseName = f.getBaseName();
					File   of = null;

					if ((new DiskFile(DiskFile.makePathString(getPath(17))+baseName+"."+"uclicense")).exists()) {
						// Numbers the copy instead of overwriting: if site.uclicense exists,
						// site-2.uclicense is tried next, then site-3, up to site-999.
						for (int ii=2; ii < 1000; ii++) {
							of = (new DiskFile(DiskFile.makePathString(getPath(17))+baseName+"-"+ii+"."+"uclicense")).getFile();

							if (!of.exists()) {
								break;
							}
						}
					} else {
						of = (new DiskFile(DiskFile.makePathString(getPath(17))+baseName+"."+"uclicense")).getFile();
					}

					if (of != null) {
						DiskFile.copyFile(f.getFile(),of);

						// Reloaded from the copy, so the license in use is read from the licenses
						// folder.
						l.load(new InputProxy(new DiskFile(of)));

						return l;
					} else {
						log.error("could not copy license file to Licenses folder");
					}
				}
			} catch (Exception e) {
				log.error(e.toString());
			}
		}

		// Null when no file was picked, the file did not load, or an error occurred.
		return null;
	}

	/** populate the recent documents menu.
	 *  @param rm the menu that needs to be populated
	 */
	public void populateRecentMenu(net.a.c.f rm)
	{
		// Trims here as well, because moving an existing entry to the front does not trim, and the
		// count preference may have been lowered since the list was saved.
		while (recentDocuments.size() > getPreferenceAsInt("RecentDocumentsCount",10)) {
            recentDocuments.removeLast();
        }

		rm.removeAll();
		// Stays disabled unless at least one entry is added.
		rm.setEnabled(false);

		for (int ii=0; ii < recentDocuments.size(); ii++)
		{
			net.a.c.a_2 rmi = new net.a.c.a_2();
			DiskFile df = new DiskFile(recentDocuments.get(ii).toString());

			rm.setEnabled(true);

			rmi.setText(df.getBaseName()+"  -  "+df.toLocalPathString());
			// The local path is the command that openDocument receives on selection.
			rmi.setActionCommand(df.toLocalPathString());

			rmi.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					openDocument(e.getActionCommand());
				}
			});

			// Entries for missing files stay listed but cannot be chosen.
			rmi.setEnabled(df.exists());

			rm.add(rmi);
		}

		rm.validate();
	}

	/** the recently opened documents, most recent first */
	public ArrayList<DiskFile> getRecentItemsList()
	{
		ArrayList<DiskFile> items = new ArrayList<DiskFile>();

		for (int ii=0; ii < recentDocuments.size(); ii++) {
			items.add(new DiskFile(recentDocuments.get(ii).toString()));
		}

		return items;
	}

	/** the configured pipeline template folders, with variables expanded */
	public ArrayList getTemplateSearchPaths()
	{
		// block out config file paths:
		ArrayList templates = Utility.splitTextToLines(getPreferenceAsString("PipelineTemplatePaths",
			"// upCast's bundled templates:\n"+
			"${application:BundledResources}/templates\n\n"+
			"// add your own pipeline template paths here:\n"),
				true,true);

		// Expands variables such as ${application:BundledResources} in each configured path.
		return VariableResolver.expandAll(new ResolverContext(AppUI.this, null, null), templates);
	}

	/** the template folders under a template path */
	public File[] getTemplatesUnderFolder(DiskFile f)
	{
		// Only subfolders containing a template.ucdoc count as templates. listFiles returns
		// null for a path that is not a readable folder, and such paths are skipped.
		return f.getFile().listFiles(new FileFilter() {
			public boolean accept(File f) {
				return ((new DiskFile(f)).isFolder() && (new DiskFile(new File(f,"template.ucdoc"))).exists());
			}
		});
	}

	/** populate the pipeline template menu from the configured template paths */
	public void populateTemplateMenu(net.a.c.f rm)
	{
		rm.removeAll();
		rm.setEnabled(false);

		TreeSet<String> dedupe = new TreeSet<String>();
		ArrayList templates = getTemplateSearchPaths();

		for (int ii=0; ii < templates.size(); ii++) {
            DiskFile f = new DiskFile(templates.get(ii).toString(),true);

            File[] templateFolder = getTemplatesUnderFolder(f);

            if ((templateFolder != null) && (templateFolder.length > 0)) {
                rm.setEnabled(true);

                net.a.c.a_2 templateTitle = new net.a.c.a_2();

                // A disabled item showing the folder path heads its templates.
                templateTitle.setEnabled(false);
                templateTitle.setText(f.toLocalPathString());

                rm.add(templateTitle);

                for (int jj=0; jj < templateFolder.length; jj++) {
                    net.a.c.f jm = new net.a.c.f("    "+templateFolder[jj].getName());

                    net.a.c.a_2 createPV = new net.a.c.a_2();

                    createPV.setText("create parameter set\u2026");

                    // The action command carries the template folder's absolute path to
                    // createFromTemplate.
                    createPV.setActionCommand(templateFolder[jj].getAbsolutePath());

                    createPV.addActionListener(new ActionListener() {
                       public void actionPerformed(final ActionEvent e) {
                            // Deferred with invokeLater so the file dialog opens only after the
                            // menu event has been fully processed.
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                   // false creates a parameter set; the item below passes true and
                                   // copies the whole template folder.
                                   createFromTemplate(e.getActionCommand(), false);
								}
						   });
						}
					});

                    createPV.setEnabled(true);

                    jm.add(createPV);

                    net.a.c.a_2 exportJava = new net.a.c.a_2();

                    exportJava.setText("create independent copy\u2026");

                    exportJava.setActionCommand(templateFolder[jj].getAbsolutePath());

                    exportJava.addActionListener(new ActionListener() {
                        public void actionPerformed(final ActionEvent e) {
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    createFromTemplate(e.getActionCommand(), true);
                                }
                            });
                        }
                    });

                    exportJava.setEnabled(true);

                    jm.add(exportJava);

                    rm.add(jm);
                }
            }
		}

		rm.validate();
	}

	/** receives a file; nothing to do here.
     * @param f the file that was received
	 */
	public void onFile(DiskFile f) {}

	/** return indication if we've finished loading and are runnning */
	public boolean isRunning() {
		return running;
	}

	/** save the full user state to preferences and write it to disk if possible. */
	public void saveUserPreferences()
	{
		// Unlike confirmQuit, this leaves all windows open.
		removePreference("documents");

		// steadily collect open pipeline windows:
		ArrayList docs = new ArrayList();

		for (int ii=0; ii < openDocuments.size(); ii++) {
			PipelineUI ppp = openDocuments.get(ii);

			// save away this parameter file:
			if (ppp.getPipeline().getParamFile() != null) {
				// Built newest-first as in confirmQuit, so initialize restores windows in their
				// opening order.
				docs.add(0,ppp.getPipeline().getParamFile().toLocalPathString());
			}
		}

		// save open pipelines names to preferences:
		setPreference("documents",docs);

		// save recent documents to preferences:
		removePreference("RecentDocumentsPaths");
		setPreference("RecentDocumentsPaths",recentDocuments);

		// save the preferences:
		savePreferences(getPath(27));

		getLogger().info("preferences saved by user to "+getPath(27));
	}

	/** return a human-readable word that identifies this client in pipeline log messages.
	 *  @return a human-readable word that uniquely identifies this API
	 */
	@Override
	public String getHumanReadableLoggingContextRepresentation()
	{
		return "upCast RT-GUI<"+Utility.makeVersionString(1895)+">";
	}
}
