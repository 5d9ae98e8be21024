package de.lanrovia.upcast;

import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.util.PipelineParameterDescription;
import de.lanrovia.upcast.params.ParameterSet;
import de.lanrovia.upcast.util.ConfiguredModuleParser;
import de.lanrovia.upcast.catalog.ResolverContext;
import de.lanrovia.upcast.catalog.VariableResolver;
import de.lanrovia.upcast.app.AbstractComponent;
import de.lanrovia.upcast.app.DomHelper;
import de.lanrovia.upcast.app.UpcastApplication;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.modules.Module.ClientType;
import de.lanrovia.upcast.modules.editor.MessageDialog;
import de.lanrovia.upcast.modules.ui.PipelineUI;
import de.lanrovia.upcast.modules.editor.ViewBoundsStore;
import de.lanrovia.upcast.menu.PipelineSettingsDialog;
import de.lanrovia.upcast.upl.compile.NodeContext;
import de.lanrovia.upcast.upl.compile.UPLRunner;
import de.lanrovia.upcast.upl.ast.UPLException;
import de.lanrovia.dialog.ChoiceDialog;
import de.lanrovia.dialog.FlexibleDialog;
import de.lanrovia.dialog.ProgressMonitor;
import de.lanrovia.license.UpcastLicense;
import de.lanrovia.util.Pair;
import de.lanrovia.util.Preferences;
import de.lanrovia.util.Triple;
import de.lanrovia.util.UnitConverter;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.Utility;
import de.lanrovia.util.UpdateChecker;
import de.lanrovia.util.enc.FontConfiguration;
import de.lanrovia.util.enc.UnicodeEncodingConverter;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.inout.OutputProxy;
import de.lanrovia.util.log.LogEvent;
import de.lanrovia.util.log.LogEventCollector;
import de.lanrovia.util.log.StaticLogger;
import de.lanrovia.util.log.helpers.LoggingContextObject;
import de.lanrovia.util.markup.CatalogUriResolver;
import de.lanrovia.util.markup.XMLProcessingConfiguration;
import de.lanrovia.util.markup.XMLTools;
import de.lanrovia.util.style.CSSUnitsMap;
import de.lanrovia.util.style.val.CSSListValue;
import de.lanrovia.util.style.val.CSSValue;
import de.lanrovia.util.sys.HostProperties;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

import javax.management.Notification;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import net.desktop.window.WindowDecorations;

import org.apache.xerces.impl.Version;
import org.w3c.dom.Document;

/**
* upCast pipeline implementation.<br>
* Holds the data of a single pipeline as well as a reference to its GUI.<br>
* Capable of running the pipeline in GUI and CLI mode.
*/
public class Pipeline extends de.lanrovia.upcast.app.AbstractComponent implements LoggingContextObject {
	private int tempBuffer[]=new int[2048];
	private boolean dirty=false;
	protected boolean initPending=true;
	private DiskFile cacheDir=null;
	private DiskFile documentDir=null;
	protected ArrayList modules=new ArrayList();
	private DomHelper pipelineState=null;
	private Preferences pipelinePrefs=new Preferences("upcast-pipeline",4);
	private boolean keepState=false;

	private Preferences variables=new Preferences("upcast-pipelinevars",1);

	private long instanceCounter=0;

	private ProgressMonitor progress=new ProgressMonitor();

	private static Hashtable moduleClassNames=new Hashtable(); //mapping of modules: internal name -> class name
	private static Stack moduleStack=new Stack(); //installed modules as (internal name, displayed name, instance)
	private static Vector moduleSlots=null;

	private DiskFile paramFile=null;
	private DiskFile pipelineFile=null;

	private UpcastApplication application=null;

	private boolean modified=false;

	private boolean unlocked=false; //the edit lock has been opened with its password

	private ClientType runMode=Module.ClientType.unknown;

	private UnitConverter unitConverter=new UnitConverter();
	private CSSUnitsMap cssUnits=new CSSUnitsMap();

	private HashSet tempFiles=new HashSet();

	private FontConfiguration fontConfig=null;
	private CatalogUriResolver catalogs=new CatalogUriResolver(this);
	private UpcastLicense baseLicense=null;
	private UpcastLicense overrideLicense=null;
	private PipelineUI guiModule=null; //reserved for use in GUI mode to reference back to the GUI module

	private ArrayList<PipelineParameterDescription> parameterDefinitions=new ArrayList<PipelineParameterDescription>();

	Timer timer=null;

	private String displayLabel="";

	private ParameterSet pipelineImpl=null;
	private String lastParameterSource="";
	 private boolean aborted=false;

	private String uuid=null;

	private String lastError=null;

	private ViewBoundsStore guiController=null;


	private Module currentModule=null;

	private int dialogChoice=2;

	private String versionSuffix="";

	/**
	 * A file with an extension other than "ucdoc" (case-insensitive) is treated as a parameter
	 * set. A "ucdoc" file or null opens a legacy pipeline document directly.
	 */
	public static final Pipeline create(UpcastApplication pApplication,AbstractComponent pParent,ClientType pRunMode,DiskFile pPipelineFile,PipelineUI pGUIModule) throws Exception {
		if (pPipelineFile!=null && !pPipelineFile.getExtension().equalsIgnoreCase("ucdoc"))
			return new Pipeline(pApplication,pParent,pRunMode,(DiskFile)null,pPipelineFile,pGUIModule); //create new PARAMETER SET-based pipeline
		else
			return new Pipeline(pApplication,pParent,pRunMode,pPipelineFile,(DiskFile)null,pGUIModule); //create new LEGACY-based pipeline
	}

	//construct a pipeline ad-hoc from Java code
	public Pipeline(UpcastApplication pApplication,AbstractComponent pParent,ClientType pRunModel,String pPipelineName,PipelineUI pGUIModule) throws Exception {
		this(pApplication,pParent,pRunModel,null,null,pGUIModule);
		setModuleInstanceNameUser(pPipelineName);
	}

	//construct an ad-hoc pipeline then populate from supplied pipeline and/or parameter set files
	public Pipeline(UpcastApplication pApplication,AbstractComponent pParent,ClientType pRunMode,DiskFile pPipelineFile,DiskFile pParamFile,PipelineUI pGUIModule) throws Exception {
		//store my application object
		application=pApplication;
		runMode=pRunMode;
		setLogicalParent(pParent);

		//assign unique ID to this pipeline in order to prevent duplicate pipeline names in registry
		do {
			uuid=Utility.generateUUID();
		} while (getAppObject().getPipelineObject(uuid)!=null);

		//make file names absolute (for running outside GUI)
		if (pPipelineFile!=null)
			pPipelineFile=new DiskFile(pPipelineFile.makeAbsolute(HostProperties.getCurrentDir()).toURLString());
		if (pParamFile!=null)
			pParamFile=new DiskFile(pParamFile.makeAbsolute(HostProperties.getCurrentDir()).toURLString());

		//try and open param file if it's not null
		if (pParamFile!=null) {
			ParameterSet paramSet=new ParameterSet(pApplication);
			if (!paramSet.read(new InputProxy(pParamFile))) {
				getLogger().message(-39,pParamFile);
				throw new FileNotFoundException(pParamFile.toString());
			}
			else
				pipelineImpl=paramSet;
		}

		//open the referenced pipeline document, if any, but only if no explicit pipeline document was given
		if (pParamFile!=null && pipelineImpl!=null && pPipelineFile==null) {
			pPipelineFile=getPipelineImpl().openReferencedPipeline(pGUIModule);
			if (pPipelineFile==null) {
				//no pipeline implementation found and none can be opened
				getLogger().message(-39,"PUBLIC="+getPipelineImpl().getLinkedPublicId()+" SYSTEM="+getPipelineImpl().getLinkedSystemId());
				throw new FileNotFoundException("the pipeline implementation file PUBLIC="+getPipelineImpl().getLinkedPublicId()+" SYSTEM="+getPipelineImpl().getLinkedSystemId()+" associated with this parameter set could not be found or is not compatible");
			}
		}

		//set up the parameter document information
		if (pParamFile==null) {
			setParamFile(pPipelineFile);
			setPipelineFile(getParamFile());
		}
		else {
			setParamFile(pParamFile);
			setPipelineFile(pPipelineFile);
		}

		//remember my GUI module if set
		guiModule=pGUIModule;

		//pipeline file set
		if (pPipelineFile!=null) {

			//absolutize filename
			if (pPipelineFile.isRelative()) {
				String currentDir=null;
				pPipelineFile=pPipelineFile.makeAbsolute(currentDir);
			}

			//load referenced pipeline file
			if (!load(new InputProxy(pPipelineFile))) {
				getLogger().fatal("'"+pPipelineFile.toString()+"' is not readable.");
				if (pGUIModule!=null)
					new MessageDialog(pGUIModule.getRootPane(),0,-1,"Can't open pipeline configuration\n\""+pPipelineFile.toString()+"\"","The file either does not exist, is in an unknown format, has been created by a\nnewer version of upCast or you do not have sufficient privileges to read it.\n").showDialog();
				throw new FileNotFoundException("'"+pPipelineFile.toString()+"' is not readable.");
			}
		}
		else {
			//a pipeline without associated pipeline config file gets a fresh UUID
			setParameter("PipelineUUID",Utility.generateUUID());
		}

		//construct and initialize pipeline state abstraction/XML document helper
		setPipelineState(new DomHelper(this));

		//load persistent parameter values from the parameter set, if any
		loadParameterValues(false);

		updateConfiguration();

	    guiController=new ViewBoundsStore(this);

	}

	/**
	 * Variables and pipeline state are shared with the copy, so changes in one are seen by the
	 * other. The pipeline preferences get their own Preferences object built from this one's.
	 */
	public Pipeline duplicate(AbstractComponent pParent) throws UpcastException {
		Pipeline p=null;
		try {
			p=new Pipeline(getAppObject(),pParent,getRunMode(),null,null,guiModule);
		} catch (Exception e) {throw new UpcastException(e);}

		p.setPipelineBase(getPipelineBase());
		p.setParamBase(getParamBase());

		p.setLocalPreferences(getLocalPreferences()); //shared, not copied
		p.setPipelineState(getPipelineState()); //shared, not copied

		p.setPipelinePrefs(new Preferences(getPreferences()));
		p.setModuleInstanceNameUser(getModuleInstanceNameUser());
		p.updateConfiguration();
		return p;//return cloned instance
	}

	public String getDisplayName() {
		return (isModified() && !WindowDecorations.showsModifiedState()?"*":"")+getModuleInstanceNameUser(); //prepend asterisk for unsaved changes unless the window shows them itself
	}

	/**
	 * Abort is inherited: a pipeline counts as aborted if it or any parent pipeline up the chain
	 * is aborted. Failure to reach a parent, including having none, is treated as not aborted.
	 */
	public boolean isAborted() {
		boolean isAborted=false;

		try {
			isAborted=getLogicalParent().getPipeline().isAborted(); //recursive call to parent(s) of pipeline
		} catch (Exception e) {}

		return aborted | isAborted;
	}

	public void abort() {
		aborted=true;
	}

	public void clearAbort() {
		aborted=false;
	}

	@Override
	public String getInternalComponentClassName() {
		return "pipeline";
	}


	@Override
	public String getDisplayedComponentClassName() {
		return "Pipeline";
	}

	@Override
	public String getComponentInstanceID() {
		return "1";
	}


	//returns the module currently being executed
	public final synchronized Module getGuiModule() {
		return currentModule;
	}

	@Override
	public Preferences getPreferences() {
		return pipelinePrefs;
	}

	private void setPipelinePrefs(Preferences pPrefs) {
		pipelinePrefs=pPrefs;
	}

	public final ClientType getRunMode() {
		return runMode;
	}

	public final UnitConverter getUnitConverter() {
		return unitConverter;
	}

	public final CSSUnitsMap getCssUnitsMap() {
		return cssUnits;
	}

	public final void setCssUnitsMap(CSSUnitsMap pMap) {
		cssUnits=pMap;
	}


	public List listVariables() {
		return variables.findPreferences(null);
	}

	/**
	 * The fixed names are computed on every call from the current files and bases, not read from
	 * the stored variables. Any exception yields pDefaultValue.
	 */
	@Override
	public Object getPipelineVariable(String pName,Object pDefaultValue) {
		try {
			Object value=null;

			//standard upCast pipeline variables
		  	if (pName.equals("Uid"))
		  		value=getUuid();
		  	else if (pName.equals("PipelineInstanceId"))
		  		value=getUuid();
		  	else if (pName.equals("base"))
		  		value=getPipelineBase().toURLString();
		  	else if (pName.equals("PipelineBase"))
		  		value=getPipelineBase().toURLString();
		  	else if (pName.equals("ParamBase"))
		  		value=getParamBase().toURLString();
		  	else if (pName.equals("PipelineURI"))
		  		value=getPipelineFile()==null?pDefaultValue:getPipelineFile().toURLString();
		  	else if (pName.equals("ParamURI"))
		  		value=getParamFile()==null?getPipelineVariable("PipelineURI",pDefaultValue):getParamFile().toURLString();
		  	else
		  		value=variables.getPreference(pName,pDefaultValue);

		    return value;
		} catch (Exception e) {return pDefaultValue;}
	}

	/**
	 * Reads stored variables only, so the computed names handled in getPipelineVariable ("Uid",
	 * "PipelineURI", ...) are found here only after updatePipelineVariables has stored them.
	 */
	@Override
	public String getPipelineVariableString(String pName,String pDefaultValue) {
		return variables.getPreferenceAsString(pName,pDefaultValue);
	}

	@Override
	public void setPipelineVariable(String pName,Object pValue) {
		variables.setPreference(pName,pValue);
	}

	@Override
	public void removePipelineVariable(String pName) {
		variables.removePreference(pName);
	}

	/**
	 * A variable whose value is null counts as absent, the same as one never set.
	 */
	public boolean hasPipelineVariable(String pName) {
		return getPipelineVariable(pName,null)==null?false:true;
	}



	@Override
	public void reset() {
		super.reset();

		//update the pre-defined upCast variables
		updatePipelineVariables();

		//reset accumulators
		tempFiles=new HashSet();

		clearLog();

		//reset pipeline state (XMLDocument)
		if (!keepState)
			setPipelineState(new DomHelper(this)); //(re)initialize the pipeline state abstraction

		//reset GUI module, if any
		if (getGuiModuleFrame()!=null)
			getGuiModuleFrame().setRunning(getGuiModuleFrame().isRunning());
	}


	/**
	 * Assigns each definition's "default" to its pipeline variable. pForce=true ignores activation
	 * rules. Text and file parameters (types 6, 7) become a list of variable-expanded lines.
	 * Popups (type 3) use the matching entry of "internal-values". All other types get a single
	 * expanded string.
	 */
	public void applyParameterDefaults(boolean pForce) {
		//pForce=true: apply defaults regardless of parameter applicability

		ArrayList definitions=getParameterDefinitions();
		int i;

		if (definitions!=null)
			for (i=0;i<definitions.size();i++) {
				PipelineParameterDescription s=(PipelineParameterDescription)definitions.get(i);
				if (s.getParamName()!=null && s.getProperty("default")!=null) {
					boolean active=pForce || isParameterActive(s.getParamName(),s); //always assign the default if forced or if the parameter is currently active
					if (s.getType()==6 || s.getType()==7) { //text or file parameter
						ArrayList lines=Utility.splitTextToLines(s.getProperty("default").getAsString(),false,false);
						ArrayList expanded=VariableResolver.expandAll(createVariableResolutionContext(),lines);
				    if (active) setPipelineVariable(s.getParamName(),expanded);
				  }
				  else if (s.getType()==3) { //popup parameter
				  	CSSValue internalValues=s.getProperty("internal-values"); //this will be a CSSListValue
				  	if (internalValues==null) {
				  		issueWarning("you should specify an 'internal-values' property for the simple UI parameter "+s.getParamName()+" of type 'popup' - falling back to setting the 'default' value verbatim");
							if (active) setPipelineVariable(s.getParamName(),s.getProperty("default").getAsString());
						}
						else {
							// The default must appear in "internal-values". If the lookup fails,
							// the error is logged and the raw default is set instead.
							try {
								CSSListValue values=(CSSListValue)s.getProperty("internal-values");
								if (active) setPipelineVariable(s.getParamName(),((CSSValue)((CSSListValue)internalValues).get(values.indexOf(s.getProperty("default").getAsString()))).getAsString());
							} catch (Exception ee) {
								issueError("for the simple UI parameter "+s.getParamName()+", the 'default' value is not part of the 'internal-values' list - falling back to setting the 'default' value verbatim");
								if (active) setPipelineVariable(s.getParamName(),s.getProperty("default"));
							}
						}
					}
					else if (s!=null) {
						if (active) setPipelineVariable(s.getParamName(),VariableResolver.expandDefault(createVariableResolutionContext(),s.getProperty("default").getAsString()));
			    }
				}
			}
	}

	/**
	 * Like applyParameterDefaults, but takes the value from the "saved.<name>" parameter first and
	 * falls back to the definition's default. A parameter with neither is left untouched.
	 */
	public void loadSavedParameters(boolean pForce) {
		//pForce=true: load stored parameter values regardless of parameter applicability
		calcPreferencePath(""); //set context to current absolute position in preference tree
		Object value;
		boolean active;

		for (int i=0;i<getParameterDefinitions().size();i++) {
			PipelineParameterDescription s=(PipelineParameterDescription)getParameterDefinitions().get(i);
			String name=s.getParamName();
			if (name!=null) {
				value=getParameterObject("saved."+s.getParamName(),null);
				String defaultValue=s.getProperty("default")==null?null:s.getProperty("default").getAsString();
				value=value==null?defaultValue:value;

				active=pForce || isParameterActive(name,s); //always set the value if forced or if the parameter is currently active

				if (value!=null) {
					if (s!=null && (s.getType()==6 || s.getType()==7)) { //text or file parameter
						ArrayList lines=Utility.splitTextToLines(value.toString(),false,false);
						ArrayList expanded=VariableResolver.expandAll(createVariableResolutionContext(),lines);
				  	if (active) setPipelineVariable(s.getParamName(),expanded);
			  	}
				  else if (s!=null && s.getType()==3) { //popup parameter
				  	CSSValue internalValues=s.getProperty("internal-values"); //this will be a CSSListValue
				  	if (internalValues==null) {
				  		issueWarning("you should specify an 'internal-values' property for the simple UI parameter "+s.getParamName()+" of type 'popup' - falling back to setting the displayed value");
							if (active) setPipelineVariable(s.getParamName(),value.toString());
						}
						else {
							try {
								CSSListValue values=(CSSListValue)s.getProperty("internal-values");
								if (active) setPipelineVariable(s.getParamName(),((CSSValue)((CSSListValue)internalValues).get(values.indexOf(value.toString()))).getAsString());
							} catch (Exception ee) {
								issueError("for the simple UI parameter "+s.getParamName()+", the final value is not part of the 'internal-values' list or the 'values' and 'internal-values' property do not match: falling back to setting the internal value verbatim");
								if (active) setPipelineVariable(s.getParamName(),value.toString());
							}
						}
					}
					else if (s!=null) {
						if (active) setPipelineVariable(name,VariableResolver.expandDefault(createVariableResolutionContext(),value.toString()));
			    }
				}
			}
		}
	}

	//determines whether a parameter is currently active and therefore needs to receive a value.
	//Usually, this means that it's currently not set, unless the parameter definition's activation mode says otherwise
	private boolean isParameterActive(String pParamName,PipelineParameterDescription s) {
		if (s==null)
			return !hasPipelineVariable(pParamName);
		else
			switch (s.getInitializeWhen()) {
				case 0: return false;
				case 1: return true;
				case 3: return getPipelineVariableString(s.getParamName(),s.getInitializeWhenCustom()).equals(s.getInitializeWhenCustom());
				default:
					return !hasPipelineVariable(s.getParamName());
				}
	}


	@Override
	public AbstractComponent.ExecutionResult execute() {
		AbstractComponent.ExecutionResult result=AbstractComponent.ExecutionResult.CONTINUE;

		LoggingContextObject savedLogObjectContext=LogEvent.saveAndPushMDC("pipeline",this);

		//report the license status once
		if (initPending) {
			// initPending is cleared only when logLicenseStatus returns true, i.e. after the
			// evaluation notice was shown. With no license or a non-evaluation license the check
			// repeats on every run.
			initPending=!logLicenseStatus(getEffectiveLicense());
		}

		// Without any effective license the pipeline does not run at all and reports TERMINATE.
		if (getEffectiveLicense()!=null)
			try {
				//register the pipeline object using the given uuid
				getAppObject().registerPipelineObject(getUuid(),this);

				//limit the running time if the license says so
				int runningTime=getEffectiveLicense().getMaxRunningTime();
				if (runningTime!=0) {
					// The limit is in minutes and its sign is ignored. Example: 30 or -30 gives
					// 30*60*1000 = 1,800,000 ms. 0 means no limit.
					timer=new Timer(Math.abs(runningTime)*60*1000,new ActionListener() {
						public void actionPerformed(ActionEvent pEvent) {
							// Fires once on the Swing event thread. It only sets the abort flag,
							// so the running module finishes its current step and the loop in
							// performAction stops before the next one.
							abort();
							issueFatal("RUNNING TIME EXCEEDED - This pipeline run has exceeded the maximum running time for a single pipeline conversion (as determined by the license) and has therefore been force-stopped.");
						}
					});
					timer.setRepeats(false);
					timer.start();
				}

				//execute this pipeline
				result=super.execute();

			} finally {
				//halt the timer
				if (timer!=null && timer.isRunning())
					timer.stop();

				//unregister pipeline object
				getAppObject().unregisterPipelineObject(getUuid());
				getLogger().debug("Pipeline result: {0}",getComponentResult());

				LogEvent.popAndRestoreMDC("pipeline",savedLogObjectContext);
			}
		else
			result=AbstractComponent.ExecutionResult.TERMINATE;

		return result;
	}

	@Override
	protected ExecutionResult performAction() {
		AbstractComponent.ExecutionResult result=AbstractComponent.ExecutionResult.CONTINUE;

		int l=0;
		int i;
		Module module=null;

		//re-initialize the progress indicator
		for (i=0;i<modules.size();i++) l+=((Module)modules.get(i)).getNumberOfTasks();
		getProgress().setStepCount((long)l);

		l=0; //l: steps done so far
		lastError=null;
		// Stops before the next module when the pipeline or a parent is aborted, or when a module
		// returns anything but CONTINUE.
		for (i=0;!isAborted() && i<modules.size() && result==AbstractComponent.ExecutionResult.CONTINUE;i++) {
	  	// Recounts the state tree before each module so getStateCounter reflects the document the
	  	// module starts from.
	  	pipelineState.countAndStoreNodes(); //refresh node count

	  	module=(Module)modules.get(i);
	  	l+=module.getNumberOfTasks();

	  	try {
	  		currentModule=module;
		  	module.init();
		  	result=module.execute();
		  	module.cleanup();

		  	currentModule=null;
			} catch (Exception e) {
				currentModule=null;
				// Called to inform a caller that no more work will be done on aborted runs.
				if (isAborted()) break;
				issueFatal(e.toString());
				result=AbstractComponent.ExecutionResult.TERMINATE;
			} catch (Error e) {
				//catch-all error handler
				currentModule=null;
	  		// Drops the reference to the 2048-int (8 KB) array and requests a collection before
	  		// reporting, so the reporting code has some memory to work with.
	  		tempBuffer=null;
				System.gc();
					e.printStackTrace();
	        abort();

	        //must halt pipeline execution, otherwise the application continues in an undefined state
	        getProgress().setTitle("ERROR: "+e.toString());
	        issueFatal(e.toString());
	        result=AbstractComponent.ExecutionResult.TERMINATE;
	        break;
			}
			getProgress().setStep(l);
		}

		return result;
	}


	public void addTempFile(String pFilename) {
		tempFiles.add(new DiskFile(pFilename).toLocalPathString());
	}

	public void removeTempFile(String pFilename) {
		tempFiles.remove(new DiskFile(pFilename).toLocalPathString());
	}



	/**
	* Appends an upCast module instance to the pipeline and initializes its configuration.<br>
	* Modules are executed in the order they were added.
	*
	* @param pModule the module instance to add
	* @param pInstanceID the instance ID to assign to the module
	*/
	public void addModule(Module pModule,String pInstanceID) {
		insertModule(pModule,pInstanceID,true);
	}

	/**
	* Appends an upCast module instance to the pipeline.<br>
	* Unlike addModule(), it does not initialize the module's configuration.
	*
	* @param pModule the module instance to add
	* @param pInstanceID the instance ID to assign to the module
	* @see #addModule
	*/
	public void addModuleWithoutInit(Module pModule,String pInstanceID) {
		insertModule(pModule,pInstanceID,false);
	}

	/**
	 * pNoParamInit=true runs initializeConfiguration: addModule passes true, addModuleWithoutInit
	 * false. updateConfiguration runs in both cases.
	 */
	private void insertModule(Module pModule,String pInstanceID,boolean pNoParamInit) {
		modules.add(pModule);

		pModule.setComponentInstanceID(pInstanceID);
		pModule.setPipeline(this);

		//set up the default preferences for this module
		if (pNoParamInit)
			pModule.initializeConfiguration();

		//apply (changed) global preferences
		pModule.updateConfiguration();
	}


	/**
	* "Moves" the supplied modulePos module one step downwards in pipeline execution order.
	*
	* @param modulePos position of the module to move
	* @return the new index of the moved module
	*/
	public int moveModuleDown(int modulePos) {
		// The last module cannot move down; a position at or past it is returned unchanged.
		if (modules.size()-1<=modulePos) return modulePos;
    Object currModule=modules.get(modulePos);
    modules.remove(modulePos);
    modules.add(modulePos+1,currModule);
    return modulePos+1;
	}

	/**
	* "Moves" the supplied modulePos module one step upwards in pipeline execution order.
	*
	* @param modulePos position of the module to move
	* @return the new index of the moved module
	*/
	public int moveModuleUp(int modulePos) {
		// The first module cannot move up; position 0 is returned unchanged.
		if (modulePos==0) return modulePos;
    Object currModule=modules.get(modulePos);
    modules.remove(modulePos);
    modules.add(modulePos-1,currModule);
    return modulePos-1;
	}


	/**
	* Removes an upCast module from the pipeline.
	*
	* @param modulePos the position of the module to remove
	* @return true, if the removal was successful, false otherwise
	*/
	public boolean removeModule(int modulePos) {
			Object obj=null;
	    if (modules.size()>modulePos) {
	    	Module module=(Module) modules.get(modulePos);
	      modules.remove(modulePos);
		    module.removeConfiguration();
				obj=null;
	      return true;
	    }
	    else return false;
	}

	//parses a module from an XML snippet and inserts it at the given position
	public void insertModuleXML(String pXMLSnippet,int pInsertPos) throws UpcastException {
		ConfiguredModuleParser h=new ConfiguredModuleParser(this);
		try {
			XMLTools.parseSAX(new XMLProcessingConfiguration(h),new InputProxy(new StringReader(pXMLSnippet)));
		} catch (Exception e) {
			throw new UpcastException(e);
		}
  	Module module=h.getModule();
    if (module!=null)
    	getModules().add(pInsertPos,module);
  }



	public boolean save(OutputProxy pStream) {
		if (isParamSet())
			return saveParameterSet(pStream);
		else
			return saveLegacy(pStream);
	}

	/**
	 * Writes the module list as parallel lists of class names and instance IDs that load() reads
	 * back, plus the instance counter so IDs continue after reload.
	 */
	private boolean saveLegacy(OutputProxy pStream) {
		setParameter("ModuleCount",new Integer(modules.size()));

		//create and set array of module class names. This is used by load() to create instances of these modules
		ArrayList classNames=new ArrayList();

		for (int i=0;i<modules.size();i++)
			classNames.add(modules.get(i).getClass().getName());

		setParameter("ModuleClasses",classNames);

		//create and set array of module instance names
		ArrayList instanceIDs=new ArrayList();

		for (int i=0;i<modules.size();i++)
			instanceIDs.add(((Module)modules.get(i)).getComponentInstanceID());

		setParameter("ModuleInstanceIDs",instanceIDs);

		setParameter("InstanceID",new Long(instanceCounter));

		setParameter("InstanceNameUser",getModuleInstanceNameUser());

		guiController.restoreBounds();
		guiController.saveBounds();

		//save the pipeline settings
		boolean ok=pipelinePrefs.write(pStream);

		// A successful write clears the modified flag; a failed one sets it.
		setModified(!ok);

		return ok;
	}

	public boolean saveParameterSet(OutputProxy pStream) {
		boolean ok=false;
		boolean paramSet=isParamSet();
		try {
			syncParameterSet();
			guiController.restoreBounds();
			guiController.saveBounds();
			ok=getPipelineImpl().write(pStream);
		} catch (Exception e) {
			getLogger().message(-15,e);
			ok=false;
		}
		if (!paramSet)
			pipelineImpl=null; //a pipeline document saved to a parameter set stays a pipeline document
		return ok;
	}

	//compiles the current "ParameterDefinitions" text, so that a pipeline written out as XML lists its current parameters
	public void prepareForExport() {
		checkParameterDefinitions(null);
	}

	/**
	 * Replaces the parameter set with a new one each time. It links the set to the current
	 * PipelineUUID and pipeline file, so a pipeline file must be set. Only parameters that have a
	 * "saved." value are written.
	 */
	public void syncParameterSet() throws Exception {
		pipelineImpl=new ParameterSet(getAppObject());

		//save the current pipeline's UID and its system ID
		getPipelineImpl().setLinkedPipeline(getParameterString("PipelineUUID",null),getPipelineFile().toURLString());

		//save all current persistent parameters
		ArrayList parameterDefinitions=getParameterDefinitions();
		int i;

		for (i=0;i<parameterDefinitions.size();i++) {
	  	PipelineParameterDescription pd=(PipelineParameterDescription)parameterDefinitions.get(i);
			String name=pd.getParamName();

			if (getParameterObject("saved."+name,null)!=null) {
		  	getPipelineImpl().storeParameter(pd,getParameterObject("saved."+name,null));
		  }
		}
	}

	/**
	 * Reads the document into a local Preferences (shadowing the field) and upgrades it to format
	 * 4. Returns false if it cannot be read or upgraded. Existing modules are removed before the
	 * new configuration is installed.
	 */
	public boolean load(InputProxy pStream) throws Exception {
		boolean ok=true;
		int i,n;

		Preferences pipelinePrefs=new Preferences("upcast-pipeline",4);
		if (!pipelinePrefs.read(pStream)) return false;

		//upgrade pipeline document if necessary
		Preferences prefs=pipelinePrefs.convertPreferencesFormat("upcast-pipeline",4,UpcastApplication.gPipelineDocumentFormatConverters);
		if (prefs==null) return false; //error while upgrading pipeline file

		//clear list of module configurations
		while (modules.size()>0)
			removeModule(0);

		//set the cached global pipeline configuration
		setPipelinePrefs(prefs);

		// reset() runs after the new preferences are in place, so variables and state are rebuilt
		// for the loaded document.
		reset();

		String instanceName=getParameterString("InstanceNameUser",null);
		if (instanceName==null) instanceName="Pipeline";
		if (getRunMode()==ClientType.GUI)
			setParamFile(paramFile);
		else
			setModuleInstanceNameUser(instanceName);

		//restore the modules
		try {
			// ModuleCount, ModuleClasses and ModuleInstanceIDs are parallel lists written by
			// saveLegacy. Lists shorter than the count end restoration at the first missing index
			// through the outer catch.
			n=getParameterInt("ModuleCount",0);

			ArrayList classNames=getParameterArray("ModuleClasses",new ArrayList());
			ArrayList instanceNames=getParameterArray("ModuleInstanceIDs",new ArrayList());

			for (i=0;i<n;i++) {
				try {
					Module module=(Module)Class.forName(classNames.get(i).toString()).newInstance();
					addModuleWithoutInit(module,instanceNames.get(i).toString());
				} catch (Exception ee) {
						ee.printStackTrace();
					getLogger().message(-17,new Object[]{classNames.get(i).toString()});
					ok=false;
				}
			}
		} catch (Exception ee) {
			getLogger().message(-39,pStream.getSystemId());
		}

		instanceCounter=((Long)getParameterObject("InstanceID",new Long(0))).longValue();

		//compile all installed parameter definitions
		setParameterDefinitions((ArrayList)PipelineParameterDescription.parseParameterDefinitions(this,getParameterString("ParameterDefinitions","")).first());

		//modified if the document had to be upgraded
		setModified(!(pipelinePrefs==getPreferences()));

		// Documents without a UUID get one on load and are reported, so parameter sets can link to
		// them.
		if (getParameterString("PipelineUUID","").trim().length()==0) {
			String uuid=null;
			setParameter("PipelineUUID",uuid=Utility.generateUUID());
			getLogger().message(-175,"added UUID "+uuid+" to pipeline "+pStream.getSystemId());
		}

		return ok;
	}

	public Document getDocument() {
		return pipelineState.getDocument();
	}

	/**
	 * The pipeline's DOM document as an UpcastDocument, bound to the document on first use (and
	 * in place of one that UpcastDocument.forNode bound without a pipeline).
	 */
	public UpcastDocument getUpcastDocument() {
		UpcastDocument doc = UpcastDocument.getUpcastDocument(getDocument());
		if (doc == null || doc.getPipeline() == null) {
			doc = new UpcastDocument(this, getDocument());
		}
		return doc;
	}

	public Document getDomDocument() {
		return getDocument();
	}

	public long getStateCounter() {
		return pipelineState.getNodeCount();
	}

	/**
	* Returns the modules of the current upCast pipeline instance.
	*
	* @return the list of upCast modules
	*/
	public final ArrayList getModules() {
		return modules;
	}

	public final Module getModule(int pIndex) {
		try {
			return (Module)modules.get(pIndex);
		} catch (Exception e) {return null;}
	}

	/**
	* Returns the object representing the upCast pipeline progress.
	*
	* @return a reference to the current upCast progress object
	*/
	public final ProgressMonitor getProgress() {
		return progress;
	}

	public void clearLog() {
   	getLogEventCollector().clear();
	}


	/**
	 * Pre-increments: a counter of 0 yields "1". The counter is saved as "InstanceID", so IDs stay
	 * unique across save and load.
	 */
	public String nextInstanceId() {
		return new Long(++instanceCounter).toString();
	}


	//module class per registry slot (the slot numbers are UpcastEngine's module type constants); empty slots throw and are skipped
	private static final String[] kModuleSlotClasses=new String[60];
	static {
		String[] names={null,"RtfImporter","GrouperModule","UplTreeProcessor","UplProcessor","XmlExportModule","Sectioner","CommandlineModule","XsltProcessor","UnicodeTranslationModule","XmlValidator","CssExporter",null,"PipelineVariablesModule","XmlImporter","ExternalPipelineProcessor",null,null,null,null,"RtfExporter"};
		for (int i=0;i<names.length;i++) if (names[i]!=null) kModuleSlotClasses[i]="de.lanrovia.upcast.modules.context."+names[i];
		initModuleRegistry();
	}

	//wrap up all static module registry initialization in one method, which can be called from outside the application
	public static void initModuleRegistry() {
		moduleSlots=new Vector();
  	moduleSlots.setSize(60);

		moduleStack=new Stack();
	  moduleClassNames=new Hashtable();


		//load the default character encodings
		UnicodeEncodingConverter.ensureEncodingsLoaded(new ProgressMonitor());


	  int i;
  	for (i=0;i<60;i++) {
  		try {
				//create module objects for version retrieval
	  		Module module=(Module)Class.forName(kModuleSlotClasses[i]).newInstance();
	  		module.getVersion();

  			moduleClassNames.put(module.getInternalComponentClassName(),kModuleSlotClasses[i]);
	      moduleStack.push(new Triple(module.getInternalComponentClassName(),module.getDisplayedComponentClassName(),module));
	      moduleSlots.setElementAt(module.getInternalComponentClassName(),i);
				module=null;
  		} catch (LinkageError e) {
  			//ignore corrupted upCast modules
  			StaticLogger.getLogger().error("You have tried to load an incompatible upCast module of class '"+kModuleSlotClasses[i]+"'.");
  		} catch (Exception e) {
  			//ignore unavailable class index
  		}
  	}
	}

	public static String getModuleClassName(String pModuleClassKey) {
		return (String)moduleClassNames.get(pModuleClassKey);
	}

	public static Stack getModuleStack() {
		return moduleStack;
	}

	/**
	 * Indexes outside 0..59 and empty slots both yield null. Each call returns a new instance.
	 */
	public static Module getModuleAt(int i) {
		try {
			return instantiateModule((String)moduleSlots.get(i));
		} catch (ArrayIndexOutOfBoundsException e) {
			return null;
		}
	}

	/**
	 * Returns null for a null or unknown key or when instantiation fails, never throwing.
	 */
	public static Module instantiateModule(String pKey) {
		if (pKey==null) return null;

		String className;
		if ((className=getModuleClassName(pKey))==null)
			return null;

		try {
			Module module=(Module)Class.forName(className).newInstance();
			return module;
		} catch (Exception e) {
			return null;
		}
	}

	//font config stuff
	public void loadFontConfig(InputProxy pStream) {
		InputProxy bundledConfig=null;
		try {
			bundledConfig=new InputProxy(getClass().getResourceAsStream("/de/lanrovia/resources/config/stdfonts.config"));
		} catch (Exception e) {}

		fontConfig=new FontConfiguration(pStream,bundledConfig);
	}

	public FontConfiguration getFontConfig() {
		return fontConfig;
	}



	@Override
	public UpcastApplication getAppObject() {
		return application;
	}


	/**
	 * Changed simple view values in the GUI frame count as well as this pipeline's flag.
	 */
	public final boolean isModified() {
		return getGuiModuleFrame()!=null?getGuiModuleFrame().isDirty()|modified:modified;
	}


	public final void setModified(boolean pModified) {
		modified=pModified;
	}


	public DiskFile getParamFile() {
		return paramFile;
	}

	//also sets the instance name and the parameter base folder
	public final void setParamFile(DiskFile pFile) {
		paramFile=pFile;
		if (pFile!=null) {
			setModuleInstanceNameUser(pFile.getName());
			setParamBase(pFile.getPathOnly());
		}
		else {
			setModuleInstanceNameUser("untitled");
			setParamBase(new DiskFile(HostProperties.getCurrentDir()).getPathOnly()); //if n/a, the current directory
		}
	}


	/**
	 * Computed once and cached; setPipelineFile and setPipelineBase overwrite the cache. With no
	 * pipeline file it is the current directory at first use.
	 */
	public DiskFile getPipelineBase() {
		if (cacheDir==null) {
			if (getPipelineFile()!=null)
				cacheDir=getPipelineFile().getPathOnly();
			else
				//fall back to current directory
				cacheDir=new DiskFile(HostProperties.getCurrentDir()).getPathOnly();
		}
		return cacheDir;
	}

	//returns $ParamBase if a parameter set file is known, otherwise returns $PipelineBase
	public DiskFile getParamBase() {
		if (documentDir==null) {
			if (getParamFile()!=null)
				documentDir=getParamFile().getPathOnly();
			else
				documentDir=getPipelineBase();
		}
		return documentDir;
	}

	public void setPipelineBase(DiskFile pFile) {
		cacheDir=pFile;
	}

	public void setParamBase(DiskFile pFile) {
		documentDir=pFile;
	}

	/**
	 * Fixed names match case-insensitively, but the "license.feature.expdays." prefix is
	 * case-sensitive. An unknown feature name there throws IllegalArgumentException. Any locator
	 * not handled falls through to the Java system property of that name, or null.
	 */
	public Object resolveSystemVariable(String pLocator) {
		String prefix="de.lanrovia.upcast.";


		getAppObject().reestablishOfficeGateway();

		//basic upCast version and build numbers
		if (pLocator.equalsIgnoreCase(prefix+"version"))
			return getAppObject().getVersion();

		else if (pLocator.equalsIgnoreCase(prefix+"version.string"))
			return Utility.makeVersionString(getAppObject().getVersion());

		else if (pLocator.equalsIgnoreCase(prefix+"build"))
			return getAppObject().getBuild();

		else if (pLocator.equalsIgnoreCase(prefix+"pipeline.version"))
			return getParameterStringResolve("ComponentVersion","");

		else if (pLocator.equalsIgnoreCase(prefix+"pipeline.build"))
			return getParameterStringResolve("ComponentBuild","");

		else if (pLocator.equalsIgnoreCase(prefix+"build.timestamp"))
			return getAppObject().getBuildTimestamp();

		//internal upCast application properties
		else if (pLocator.equalsIgnoreCase(prefix+"name")) //return the name of this application
			return getAppObject().getApplicationName();

		//license properties
		else if (pLocator.equalsIgnoreCase(prefix+"license.features")) {
			ArrayList result=new ArrayList();
			UpcastLicense.Feature[] elems=UpcastLicense.Feature.values();
			for (int i=0;i<elems.length;i++) {
				// Features present but inactive are listed in parentheses, e.g. "(X)"; absent
				// features are omitted.
				if (getEffectiveLicense().hasEntry("upcast",elems[i].toString())) {
					if (!getEffectiveLicense().hasActiveEntry("upcast",elems[i].toString()))
						result.add("("+elems[i].toString()+")");
					else
						result.add(elems[i].toString());
				}
			}
			return result;
		}
		else if (pLocator.equalsIgnoreCase(prefix+"license.features.valid")) {
			ArrayList result=new ArrayList();
			UpcastLicense.Feature[] elems=UpcastLicense.Feature.values();
			for (int i=0;i<elems.length;i++)
				if (getEffectiveLicense().hasEntry("upcast",elems[i].toString()) && getEffectiveLicense().hasActiveEntry("upcast",elems[i].toString()))
					result.add(elems[i].toString());
			return result;
		}
		else if (pLocator.equalsIgnoreCase(prefix+"license.info"))
			return getEffectiveLicense().toString();
		else if (pLocator.startsWith(prefix+"license.feature.expdays.")) {
			String featureName=pLocator.substring((prefix+"license.feature.expdays.").length()).trim();
			return getEffectiveLicense().getFeatureDaysLeft(UpcastLicense.Feature.valueOf(featureName));
		}

		//internal upCast system directories
		else if (pLocator.equalsIgnoreCase(prefix+"dir.installation")) //return the installation directory of the product
			return getAppObject().applicationInstallationDir;
		else if (pLocator.equalsIgnoreCase(prefix+"xml.catalogs"))
		{
			ArrayList ar=getCatalogs().getCatalogFiles();
			ArrayList ar2=new ArrayList();
			int i;
			for (i=0;i<ar.size();i++)
				ar2.add(new DiskFile(ar.get(i).toString()).toLocalPathString());
			return ar2;
		}

		//XML/XSLT processor properties
		//Xerces
		else if (pLocator.equalsIgnoreCase(prefix+"xml.xerces.version")) {
			try {
				return Version.getVersion();
			} catch (Throwable e) {
				return null; //Xerces is displayed as unavailable
			}
		}

		//Xalan
		else if (pLocator.equalsIgnoreCase(prefix+"xslt.xalan.version")) {
			return XMLTools.getXSLTProcessorVersionString("xalan");
		}

		//Saxon
		else if (pLocator.equalsIgnoreCase(prefix+"xslt.saxon.version")) {
			return XMLTools.getXSLTProcessorVersionString("saxon");
		}
		else if (pLocator.equalsIgnoreCase(prefix+"xslt.saxon6.version")) {
			return XMLTools.getXSLTProcessorVersionString("saxon6");
		}

		//wordLink
		else if (pLocator.equalsIgnoreCase(prefix+"wordlink.version")) {
			// Windows is detected by os.name starting with "W".
			if (System.getProperty("os.name","?").toUpperCase().charAt(0)=='W' &&
				  getAppObject().getWindowsBridge().getBridgeType().equals("EXE") &&
				  getAppObject().getWindowsBridge().isWordLinkAvailable()) {
					return getAppObject().getWindowsBridge().getWordLinkVersion();
			}
			else return null;
		}

		else if (pLocator.equalsIgnoreCase(prefix+"wordlink.wordversion")) {
			if (System.getProperty("os.name","?").toUpperCase().charAt(0)=='W' &&
				  getAppObject().getWindowsBridge().getBridgeType().equals("EXE") &&
				  getAppObject().getWindowsBridge().isWordLinkAvailable() &&
				  getAppObject().getWindowsBridge().isWordAvailable())
				return getAppObject().getWindowsBridge().getWordVersion();
			else return null;
		}

		else if (pLocator.equalsIgnoreCase(prefix+"wordlink.binarypath")) {
			if (System.getProperty("os.name","?").toUpperCase().charAt(0)=='W' &&
				  getAppObject().getWindowsBridge().getBridgeType().equals("EXE") &&
				  getAppObject().getWindowsBridge().isWordLinkAvailable())
				return getAppObject().getWindowsBridge().getWordLinkPath();
			else return null;
		}

		//upCast Windows Bridge native DLL properties
		else if (pLocator.equalsIgnoreCase(prefix+"api.native.dllversion")) {
			// On other systems this branch returns nothing and the locator falls through to
			// System.getProperty.
			if (System.getProperty("os.name","?").toUpperCase().charAt(0)=='W') {
				if (getAppObject().getWindowsBridge().getDllVersion()<0) return null;
				return getAppObject().getWindowsBridge().getDllVersion();
			}
		}

		//mathLink
		else if (pLocator.equalsIgnoreCase(prefix+"mathlink.version")) {
			if (System.getProperty("os.name","?").toUpperCase().charAt(0)=='W' &&
				  getAppObject().getWindowsBridge().getBridgeType().equals("EXE") &&
				  getAppObject().getWindowsBridge().isMathLinkAvailable())
				return getAppObject().getWindowsBridge().getMathLinkVersion();
			else return null;
		}

		else if (pLocator.equalsIgnoreCase(prefix+"mathlink.dllversion")) {
			if (System.getProperty("os.name","?").toUpperCase().charAt(0)=='W' &&
				  getAppObject().getWindowsBridge().getBridgeType().equals("EXE") &&
				  getAppObject().getWindowsBridge().isMathLinkAvailable())
				return getAppObject().getWindowsBridge().getMathLinkDllVersion();
			else return null;
		}

		else if (pLocator.equalsIgnoreCase(prefix+"progress.sublabel")) {
			return getProgress().getDetail();
		}
		else if (pLocator.equalsIgnoreCase(prefix+"progress.label")) {
			return getProgress().getTitle();
		}
		else if (pLocator.equalsIgnoreCase(prefix+"progress.task.current")) {
			return getProgress().getCurrentStep();
		}
		else if (pLocator.equalsIgnoreCase(prefix+"progress.task.count")) {
			return getProgress().getStepCount();
		}
		else if (pLocator.equalsIgnoreCase(prefix+"progress.task.current.max")) {
			return getProgress().getSubMax();
		}
		else if (pLocator.equalsIgnoreCase(prefix+"progress.task.current.value")) {
			return getProgress().getSubProgress();
		}

		else if (pLocator.equalsIgnoreCase(prefix+"dir.support")) {
			return HostProperties.getAppSupportDir();
		}
		else if (pLocator.equalsIgnoreCase(prefix+"dir.licenses")) {
			return HostProperties.getAppLicensesDir();
		}
		else if (pLocator.equalsIgnoreCase(prefix+"logfile")) {
			return getAppObject().getPath(26);
		}

		else if (pLocator.equalsIgnoreCase(prefix+"dir.tmp")) {
			return HostProperties.getAppTmpDir();
		}

		else if (pLocator.equalsIgnoreCase(prefix+"version.latest")) { //return build number of latest upCast version
			int latest=new UpdateChecker(getAppObject()).getLatestBuild();
			if (latest<0) return null; //return 'null' if N/A
			else return latest;
		}

		else if (pLocator.equalsIgnoreCase(prefix+"pipeline.gui")) {
			return getGuiModuleFrame()!=null;
		}

		else if (pLocator.equalsIgnoreCase(prefix+"pipeline.toplevel")) {
			return getLogicalParent()==null; //true if this is not executing as part of a parent pipeline
		}

		else if (pLocator.equalsIgnoreCase(prefix+"pipeline.info")) {
			return getPipelineInfo("",HostProperties.getLineSep());
		}

		else if (pLocator.equalsIgnoreCase(prefix+"tree.nodecount")) {
			return (int)getPipelineState().countAndStoreNodes();
		}

			return System.getProperty(pLocator,null); //null if nonexistent
	}


	@Override
	public void init() {
		reset();
	}


	/**
	 * Deletes recorded temp files and logs each failure. Unless keepState is set, it also clears
	 * all pipeline variables and user data and starts a fresh state document before the superclass
	 * cleanup.
	 */
	@Override
	public void cleanup() {
		int i;
		Object obj[]=tempFiles.toArray();
		for (i=0;i<obj.length;i++) {
			if (new DiskFile(obj[i].toString()).delete())
				issueDebug(2,"cleanup: tmp-files to be deleted: successfully deleted "+obj[i].toString());
			else
				issueDebug(1,"cleanup: tmp-files to be deleted: ERROR while deleting "+obj[i].toString());
		}

		if (!keepState) {
			variables.removePreference(null);

			DomHelper.clearUserDataRecursive(pipelineState.getDocument());

			//re-create the pipeline state
			setPipelineState(new DomHelper(this));
		}

		super.cleanup();
	}


	public DomHelper getPipelineState() {
		return pipelineState;
	}


	public void setPipelineState(DomHelper pDocumentHelper) {
		pipelineState=pDocumentHelper;
	}


	public final CatalogUriResolver getCatalogs() {
		return catalogs;
	}


	/**
	 * Example: with relPath "c/" and reference "x.xml", the URL form is
	 * "${pipeline:ParamBase}/c/x.xml" for a parameter set. Paths outside the base folder are
	 * returned absolute when breakRelativeMapping is true. Folder references get no file name
	 * appended.
	 */
	public String toParamRelativePath(String pRefPath,boolean breakRelativeMapping,boolean pUseURLConvention) {
		if (pRefPath==null) return "";

		DiskFile refFile=new DiskFile(pRefPath);
		String relPath=null;

		//compute path relative to the parameter file's folder
		try {
			relPath=DiskFile.calcRelativePathURL(getParamFile().getPathOnly().toURLString(),refFile.getPathOnly().toURLString(),"..");
		} catch (Exception e) {
			relPath=refFile.getPathOnly().toURLString();
		}

		//if the relative mapping is to be broken for paths outside the base folder, return the reference path as is
		if (breakRelativeMapping && (relPath.startsWith("..") || relPath.startsWith("file:..") || new DiskFile(relPath).isAbsolute()))
			return pUseURLConvention?refFile.toURLString():refFile.toLocalPathString();
		else {
			String sep=pUseURLConvention?"/":HostProperties.getDirSep();
			if (new DiskFile(relPath).isAbsolute())
				return (pUseURLConvention?new DiskFile(relPath).toURLString():new DiskFile(relPath).toLocalPathString())+
					(refFile.isFolder()?"":(pUseURLConvention?refFile.getNameURLEncoded():refFile.getName()));
			return (isParamSet()?"${pipeline:ParamBase}":"${pipeline:PipelineBase}")+sep+
				(pUseURLConvention?new DiskFile(relPath).toURLString():new DiskFile(relPath).toLocalPathString())+
				(refFile.isFolder()?"":(pUseURLConvention?refFile.getNameURLEncoded():refFile.getName()));
		}
	}

	public String toPipelineRelativePath(String pRefPath,boolean breakRelativeMapping,boolean pUseURLConvention) {
		if (pRefPath==null) return "";

		DiskFile refFile=new DiskFile(pRefPath);
		String relPath=null;

		//compute path relative to the pipeline file's folder
		relPath=DiskFile.calcRelativePathURL(getPipelineFile().getPathOnly().toURLString(),refFile.getPathOnly().toURLString(),"..");

		//if the relative mapping is to be broken for paths outside the base folder, return the reference path as is
		if (breakRelativeMapping && (relPath.startsWith("..") || relPath.startsWith("file:..") || new DiskFile(relPath).isAbsolute()))
			return pUseURLConvention?refFile.toURLString():refFile.toLocalPathString();
		else {
			String sep=pUseURLConvention?"/":HostProperties.getDirSep();
			if (new DiskFile(relPath).isAbsolute())
				return (pUseURLConvention?new DiskFile(relPath).toURLString():new DiskFile(relPath).toLocalPathString())+
					(refFile.isFolder()?"":(pUseURLConvention?refFile.getNameURLEncoded():refFile.getName()));
			return "${pipeline:PipelineBase}"+sep+
				(pUseURLConvention?new DiskFile(relPath).toURLString():new DiskFile(relPath).toLocalPathString())+
				(refFile.isFolder()?"":(pUseURLConvention?refFile.getNameURLEncoded():refFile.getName()));
		}
	}


	public final UpcastLicense getBaseLicense() {
		return baseLicense;
	}


	/**
	 * Precedence: override license, then base license, then the application license.
	 */
	public final UpcastLicense getEffectiveLicense() {
		return getLicenseOverride()!=null?getLicenseOverride():getBaseLicense()==null?getAppObject().getApplicationLicense():getBaseLicense();
	}


	public final void setBaseLicense(UpcastLicense pLicense) {
		baseLicense=pLicense;
	}

	/**
	 * A blank or null file name clears the override. If loading fails, the exception propagates
	 * and the previous override stays in effect.
	 */
	public final void loadLicenseOverride(String pFilename) throws Exception {
		UpcastLicense license=new UpcastLicense();
		if (pFilename!=null && pFilename.trim().length()>0) {
			getLogger().debug("setting license file override: "+pFilename);
			license=new UpcastLicense(new InputProxy(pFilename)); //throws Exception if license file is n/a or corrupted
			overrideLicense=license;
		} else
			overrideLicense=null;
	}


	//sets the license override from a license object (API use); null clears it
	public final void setLicense(UpcastLicense pLicense) {
		overrideLicense=pLicense;
	}


	protected final UpcastLicense getLicenseOverride() {
		return overrideLicense;
	}


	@Override
	public ResolverContext createVariableResolutionContext() {
		return createResolutionContext((Map)null);
	}

	public ResolverContext createResolutionContext(Map pResolverContext) {
		return new ResolverContext(getAppObject(),this,null,pResolverContext);
	}


	/**
	 * Child pipelines share the parent's font configuration object when global fonts are used.
	 * Otherwise the configuration text, possibly empty, is loaded together with the bundled
	 * defaults.
	 */
	private void applyFontConfig() {
		if (getParameterBoolean("UseGlobalFontConfig",true)) {
			if (getLogicalParent()!=null) {
				//this pipeline is executing as part of another pipeline, so inherit the parent's font config
				fontConfig=getLogicalParent().getPipeline().getFontConfig();
				return;
			}
			else {
				//top-level pipeline: use the application-global font config
				InputProxy istream=null;
				String fontConfig=getAppObject().getPreferenceAsString("FontConfiguration","");
				try {
					istream=new InputProxy(new StringReader(fontConfig));
					getLogger().info("applying application-global font configuration override");
				} catch (Exception e) {
					istream=null;
				}
				loadFontConfig(istream);
			}
		}
		else {
			InputProxy istream=null;
			String fontConfig=getParameterStringResolve("FontConfiguration","");
			try {
				istream=new InputProxy(new StringReader(fontConfig));
				getLogger().info("applying pipeline-specified font configuration override");
			} catch (Exception e) {
				istream=null;
			}
			loadFontConfig(istream);
		}
	}


	private void applyCatalogs() {
		ArrayList result=new ArrayList();

		if (getParameterBoolean("UseGlobalCatalogs",true)) {
			if (getLogicalParent()==null)
				//pipeline is top-level: use global entity resolver
				catalogs=getAppObject().getGlobalEntityResolver();
			else
				//pipeline is child pipeline: use the parent's entity resolver
				catalogs=getLogicalParent().getPipeline().getCatalogs();
			return;
		}
		else {
			ArrayList ar1=Utility.splitTextToLines(getParameterStringResolve("Catalogs",""),true,true);
			ArrayList ar2=VariableResolver.expandAll(createVariableResolutionContext(),ar1);

			catalogs=new CatalogUriResolver(this); //no global catalogs inherited...
			// Debug level is the external logger level minus 3, never below 0. Example: level 5
			// gives 2, level 2 gives 0.
			catalogs.setDebugLevel(Math.max(0,application.getExternalLogger().getLevel()-3));

			for (int i=0;i<ar2.size();i++)
				catalogs.addCatalogFile(new DiskFile(ar2.get(i).toString()).toURLString());
		}
	}

	public void resetCatalogs() {
		catalogs=new CatalogUriResolver(this);
	}

	/**
	 * A child pipeline with global encodings keeps what is already loaded. Otherwise the defaults
	 * are reloaded before the custom list, expanded against this pipeline's variables.
	 */
	private void applyEncodings() {
		ArrayList result=new ArrayList();

		ArrayList ar;
		if (getParameterBoolean("UseGlobalEncodings",true)) {
			if (getLogicalParent()!=null)
				return; //child pipelines keep the encodings already loaded
			else
				//in top-level pipeline, set custom encodings from application-global preference
				ar=Utility.splitTextToLines(getAppObject().getPreferenceAsString("CustomEncodings","// upCast's bundled default encoding files:\n${application:BundledResources}/encodings/\n\n// add your own custom *.encoding files or search folders below here:\n"),true,true);
		}
		else
			ar=Utility.splitTextToLines(getParameterStringResolve("CustomEncodings",""),true,true);

		UnicodeEncodingConverter.loadDefaultEncodings();
		UnicodeEncodingConverter.loadCustomEncodingsFromList(VariableResolver.expandAll(createVariableResolutionContext(),ar));
	}


	/**
	 * With global licenses, a child pipeline takes the parent's effective license and a top-level
	 * one falls back to the application license. Otherwise a missing, blank or unloadable file
	 * yields an empty license object rather than null, so the application license is not used.
	 */
	private void applyLicense() {

		if (getParameterBoolean("UseGlobalLicense",true)) {
			if (getLogicalParent()!=null)
				//from parent pipeline
				setBaseLicense(getLogicalParent().getPipeline().getEffectiveLicense());
			else
				//undo explicitly set override, if any
				setBaseLicense((UpcastLicense)null);
		} else {
			String licenseFile=getParameterStringResolve("LicenseFile",null);
			UpcastLicense license=new UpcastLicense();
			try {
				if (licenseFile!=null && licenseFile.trim().length()>0) {

					license.load(new InputProxy(licenseFile)); //throws Exception if license file is n/a or corrupted
					setBaseLicense(license);
				}
				else
					setBaseLicense(license);
			} catch (Exception e) {
				setBaseLicense(license);
			}
		}
	}


	//apply global pipeline configuration bits that can change outside the scope of a pipeline run
	@Override
	public void updateConfiguration() {
		applyLicense();
		applyFontConfig();
		applyEncodings();
		applyCatalogs();

		if (getLogicalParent()==null)
			updateLogFilter(getAppObject().getExternalLogger().getFilter());
		else
			updateLogFilter(getLogicalParent().getLogEventCollector().getFilter());

		//make sure a legacy pipeline has a UUID
		if (!isParamSet() && getParameterStringResolve("PipelineUUID","").trim().length()==0) {
			String uuid=null;
			setParameter("PipelineUUID",uuid=Utility.generateUUID());
			getLogger().message(-1,"no UUID set for this pipeline - setting to "+getParameterStringResolve("PipelineUUID",""));
		}

		//show the simple UI if a parameter set is attached to this pipeline
		if (isParamSet())
			setParameter("ShowSimpleUI",Boolean.TRUE);

		super.updateConfiguration();
	}


	//apply default configuration values
	@Override
	public void initializeConfiguration() {
		super.initializeConfiguration();

		//set default simple UI + implementation meta data parameters
		setParameter("ShowSimpleUI",Boolean.FALSE);
		setParameter("ParameterDefinitions","");
		setParameter("EditLockPassword","");
		setParameter("ExportJavaClass","UpcastConversion");
		setParameter("ExportJavaSourceRoot","");

		//set default ANT build parameters:
		setParameter("ExportAntJarLocation","upcast.jar");
		setParameter("ExportAntBasedir","");
		setParameter("ExportAntSourceCode","");

		//set default runtime configuration
		setParameter("Catalogs","");
		setParameter("FontConfiguration","");
		setParameter("CustomEncodings","");
		setParameter("LicenseFile","");
		setParameter("UseGlobalEncodings",Boolean.TRUE);
		setParameter("UseGlobalCatalogs",Boolean.TRUE);
		setParameter("UseGlobalFontConfig",Boolean.TRUE);
		setParameter("UseGlobalLicense",Boolean.TRUE);

		//FinalizationMode and -Code:
		setParameter("FinalizationMode","signal-error");
		setParameter("FinalizationCode","");

		//implementation version information:
		setParameter("ComponentVersion","");
		setParameter("ComponentBuild","");


		if (getLogicalParent()==null)
			updateLogFilter(getAppObject().getExternalLogger().getFilter());
		else
			updateLogFilter(getLogicalParent().getLogEventCollector().getFilter());

		//set pipeline UID if this is not a parameter set based pipeline
		if (!isParamSet())
			setParameter("PipelineUUID",Utility.generateUUID());
	}


	public final Preferences getLocalPreferences() {
		return variables;
	}


	public final void setLocalPreferences(Preferences pPrefs) {
		variables=pPrefs;
	}


	public final PipelineUI getGuiModuleFrame() {
		return guiModule;
	}


	public final ArrayList<PipelineParameterDescription> getParameterDefinitions() {
		return parameterDefinitions;
	}

	public final PipelineParameterDescription findParameterDefinition(String pName) {
		PipelineParameterDescription result=null;
		int i;
		for (i=0;i<getParameterDefinitions().size();i++) {
			PipelineParameterDescription pd=(PipelineParameterDescription)getParameterDefinitions().get(i);
			if (pd.getParamName()!=null && pd.getParamName().equals(pName)) return pd;
		}
		return result;
	}

	public final void setParameterDefinitions(ArrayList<PipelineParameterDescription> pDefinitions) {
		parameterDefinitions=pDefinitions;
	}


	public final boolean isDirty() {
		return dirty;
	}


	public final boolean isUnlocked() {
		return unlocked;
	}


	public final void setUnlocked(boolean pUnlocked) {
		unlocked=pUnlocked;
	}


	public final void setDirty(boolean pDirty) {
		dirty=pDirty;
	}


	public String getPipelineInfo(String pIndent,String pLinebreak) {
		StringBuffer sb=new StringBuffer(512);
		UpcastLicense l=null;
		l=getEffectiveLicense();

		if (isParamSet()) {
			sb.append(pIndent+"PARAMETER SET DOCUMENT"+pLinebreak);
			sb.append(pIndent+"    Name       : "+(getParamFile()!=null?getParamFile().getBaseName():"** not saved yet! **")+pLinebreak);
			sb.append(pIndent+"    Path       : "+(getParamFile()!=null?getParamFile().toLocalPathString():"** not saved yet! **")+pLinebreak);
			sb.append(pIndent+"    $ParamURI  : "+(getParamFile()!=null?getParamFile().toURLString():"** not saved yet! **")+pLinebreak);
			sb.append(pIndent+"    $ParamBase : "+(getParamBase()!=null?getParamBase().toURLString():"** not saved yet! **")+pLinebreak);
			sb.append(pIndent+pLinebreak);
		}

		sb.append(pIndent+""+(isParamSet()?"ASSOCIATED ":"")+"PIPELINE DOCUMENT"+pLinebreak);
		sb.append(pIndent+"    Name     : "+(getPipelineFile()!=null?getPipelineFile().getBaseName():"** not saved yet! **")+pLinebreak);
		sb.append(pIndent+"    Path     : "+(getPipelineFile()!=null?getPipelineFile().toLocalPathString():"** not saved yet! **")+pLinebreak);
		sb.append(pIndent+"    UID      : "+getParameterString("PipelineUUID","** NOT SET! ** (Please set a UUID in Pipeline Settings > Settings for Parameter Sets to work)")+pLinebreak);
		sb.append(pIndent+"    $PipelineURI  : "+(getPipelineFile()!=null?getPipelineFile().toURLString():"** not saved yet! **")+pLinebreak);
		sb.append(pIndent+"    $PipelineBase : "+(getPipelineBase()!=null?getPipelineBase().toURLString():"** not saved yet! **")+pLinebreak);
		sb.append(pIndent+"    Version <compat.build> : <"+getParameterStringResolve("ComponentVersion","")+"."+getParameterStringResolve("ComponentBuild","")+">"+pLinebreak);
		sb.append(pIndent+pLinebreak);

		sb.append(pIndent+"EFFECTIVE LICENSE"+pLinebreak);
		sb.append(pIndent+"    Type    : "+(l!=null?l.getType():"*no license found*")+pLinebreak);
		sb.append(pIndent+"    Licensee: "+(l!=null?l.getLicenseeDetails():"(n/a)")+pLinebreak);
		if (l!=null) {
			sb.append(pIndent+"    URL     : "+l.getUrl()+pLinebreak);
			sb.append(pIndent+"    Features:"+pLinebreak);
			UpcastLicense.Feature[] elems=UpcastLicense.Feature.values();
			for (int i=0;i<elems.length;i++) {
				if (l.hasEntry("upcast",elems[i].toString())) {
					if (!l.hasActiveEntry("upcast",elems[i].toString())) {
						sb.append(pIndent+"        ["+i+"] "+elems[i]+" ( "+l.getFeatureDescription(elems[i])+", *EXPIRED*"+" )"+pLinebreak);
					}
					else
						sb.append(pIndent+"        ["+i+"] "+elems[i]+" ( "+l.getFeatureDescription(elems[i])+(l.hasFeature(elems[i])?", expires in "+l.getFeatureDaysLeft(elems[i])+" day(s)":"")+" )"+pLinebreak);
				}
			}
		} else {
			sb.append(pIndent+"    URL     : (n/a)"+pLinebreak);
			sb.append(pIndent+"    Features: (n/a)"+pLinebreak);
		}
		sb.append(pIndent+pLinebreak);

		sb.append(pIndent+"PIPELINE EXECUTION ENVIRONMENT"+pLinebreak);

		sb.append(pIndent+"    Custom Encodings :"+pLinebreak);
		ArrayList ar=null;
		if (getParameterBoolean("UseGlobalEncodings",true))
				ar=Utility.splitTextToLines(getAppObject().getPreferenceAsString("CustomEncodings","// upCast's bundled default encoding files:\n${application:BundledResources}/encodings/\n\n// add your own custom *.encoding files or search folders below here:\n"),true,true);

		else
			ar=Utility.splitTextToLines(getParameterStringResolve("CustomEncodings",""),true,true);


		ar=VariableResolver.expandAll(createVariableResolutionContext(),ar);
		int i;
		for (i=0;i<ar.size();i++)
			sb.append(pIndent+"        ["+i+"] "+ar.get(i).toString()+pLinebreak);
		sb.append(pIndent+pLinebreak);

		sb.append(getAppObject().collectSystemValues(pIndent,pLinebreak));

		return sb.toString();
	}


	/**
	 * Returns true only when an active evaluation entry exists and its notice was shown. A missing
	 * license prints its notice but returns false.
	 */
	public boolean logLicenseStatus(UpcastLicense pLicense) {
		if (pLicense==null) {
			if (getRunMode()==ClientType.GUI && getGuiModuleFrame()!=null)
				new MessageDialog(getGuiModuleFrame().getRootPane(),0,-1,"*** NO LICENSE ***","No valid license has been found for this Pipeline.").showDialog();
			else
					System.out.println( "***************** NO LICENSE *****************"+"\n"+
															"** No valid license has been found          **"+"\n"+
															"** for this Pipeline.                       **"+"\n"+
															"**********************************************");
			return false;
		}
		else {
			boolean demo=false;
			UpcastLicense.Feature[] elems=UpcastLicense.Feature.values();
			for (int i=0;i<elems.length;i++) {
				demo|=pLicense.getVariant(elems[i].toString())==UpcastLicense.Variant.Evaluation && pLicense.hasActiveEntry("upcast",elems[i].toString());
			}
			if (demo) {
				if (getRunMode()==ClientType.GUI && getGuiModuleFrame()!=null)
					new MessageDialog(getGuiModuleFrame().getRootPane(),0,-1,"*** VERY IMPORTANT WARNING - PLEASE READ! ***","With this evaluation license, the document text output will\ncontain randomly replaced characters.\n\nThe fully licensed version will not have this limitation.\n\nIn case you need a time limited, fully functional license for \nintegration demos, please contact us at <licensing@vendor.example>.").showDialog();
				else
					System.out.println( "***************** VERY IMPORTANT WARNING - PLEASE READ! *******************"+"\n"+
															"** With this evaluation license, the document text output will           **"+"\n"+
															"** contain randomly replaced characters.                                 **"+"\n"+
															"**                                                                       **"+"\n"+
															"** The fully licensed version will not have this limitation.             **"+"\n"+
															"**                                                                       **"+"\n"+
															"** In case you need a time limited, fully functional license for         **"+"\n"+
															"** integration demos, please contact us at <licensing@vendor.example>.   **"+"\n"+
															"***************************************************************************");
				return true;
			}
			else return false;
		}
	}


	public String getUuid() {
		return uuid;
	}


	public final void setKeepState(boolean pKeep) {
		keepState=pKeep;
	}

	/**
	 * Sets up a nested pipeline's realm from the calling pipeline: "share" reuses its local
	 * preferences and parameter definitions and keeps state, "copy" takes a copy of its local
	 * preferences with its parameter definitions, any other mode starts a fresh realm (init).
	 */
	public void initializePipelineObjectPerMode(String pMode, Pipeline pOuter) {
		if (pMode.equals("share")) {
			setLocalPreferences(pOuter.getLocalPreferences());
			setParameterDefinitions(pOuter.getParameterDefinitions());
			setKeepState(true);
		} else if (pMode.equals("copy")) {
			setLocalPreferences(new Preferences(pOuter.getLocalPreferences()));
			setParameterDefinitions(pOuter.getParameterDefinitions());
		} else {
			init();
		}
	}


	public boolean isParamSet() {
		return pipelineImpl!=null;
	}


	public final DiskFile getPipelineFile() {
		return pipelineFile;
	}


	public final void setPipelineFile(DiskFile pPipelineFile) {
		this.pipelineFile=pPipelineFile;
		if (pPipelineFile!=null)
			setPipelineBase(pPipelineFile.getPathOnly());
		else
			setPipelineBase(new DiskFile(HostProperties.getCurrentDir()).getPathOnly()); //if n/a, the current directory
	}


	public String getHumanReadableLoggingContextRepresentation() {
		return getModuleInstanceNameUser();
	}


	/**
	 * For parameter sets, persists current values and reloads the pipeline document. In the GUI,
	 * it refuses, returning false, when the parameter definitions changed since the simple view
	 * was built.
	 */
	public boolean revalidate() {

		if (isParamSet()) {
			try {
				syncParameterSet(); //save changed persistent parameters so that stale data isn't reloaded
			} catch (Exception e) {}

			//reload the pipeline implementation
			try {
				load(new InputProxy(getPipelineFile()));
				updateConfiguration();
			} catch (Exception e) {
				getLogger().message(-167,"could not re-load pipeline implementation from "+getPipelineFile().toLocalPathString()+": "+e.toString());
				return false;
			}
		}

		//the simple view must match the current parameter definitions
		if (getGuiModuleFrame()!=null) {
			String defs=getParameterStringResolve("ParameterDefinitions","");
			if (!lastParameterSource.equals(defs)) {
				new MessageDialog(getGuiModuleFrame().getRootPane(),0,-1,"Parameter definition changes detected!","Changes in the Simple View definitions and/or pipeline parameters of the pipeline "+getPipelineFile().getName()+" found.\nThe Simple View needs to be updated before you can (re-)execute the desired operation.").showDialog();
				getGuiModuleFrame().updateViewMode(false);
				return false;
			}
			getGuiModuleFrame().setSimpleUIPipelineParameters(getGuiModuleFrame().getSimpleUIEditorPane());
		}
		return true;
	}


	/**
	 * New definitions are installed, and lastParameterSource updated for revalidate, only when
	 * parsing reported no errors or no dialog is given.
	 */
	public boolean checkParameterDefinitions(PipelineSettingsDialog pGUI) {
		Pair pair=PipelineParameterDescription.parseParameterDefinitions(this,getParameterString("ParameterDefinitions",""));

		if (pair.second()!=null && pGUI!=null) {
			pGUI.tabbedPane.setSelectedComponent(pGUI.parameterPanel);
			FlexibleDialog dlg=new FlexibleDialog(null,getAppObject(),"convresult.bounds");
			try {
				dlg.setBodyText("There were errors compiling the Pipeline parameters definition: \n\n"+pair.second().toString());
				dlg.setMessage("Pipeline parameters compile error");
				dlg.setCancelText("Cancel");
				dlg.setOkText("Apply anyway");
				if (dlg.showDialog()!=1)
					return true;
				return false;
			} catch (Exception e) {
				return true;
			}
		}

		setParameterDefinitions((ArrayList)pair.first());
		lastParameterSource=getParameterStringResolve("ParameterDefinitions","");
		return true;
	}


	/**
	 * Stores the computed variables so plain lookups see them. The URI variables are removed when
	 * the file is unknown rather than left stale.
	 */
	public void updatePipelineVariables() {

		setPipelineVariable("base",getPipelineBase().toURLString());
		setPipelineVariable("PipelineBase",getPipelineBase().toURLString());

		setPipelineVariable("ParamBase",getParamBase().toURLString());

		setPipelineVariable("PipelineInstanceId",getUuid());

		if (getPipelineFile()!=null)
			setPipelineVariable("PipelineURI",getPipelineFile().toURLString());
		else
			removePipelineVariable("PipelineURI");
		if (getParamFile()!=null)
			setPipelineVariable("ParamURI",getParamFile().toURLString());
		else
			removePipelineVariable("ParamURI");
	}


	/**
	 * Copies persistent parameter values from the parameter set into "saved.<name>" parameters. A
	 * stored value is used only if its stored type equals the definition's type. A missing type
	 * reads as -1 and never matches. pForce=true suppresses the log messages and the bounds
	 * update.
	 */
	public void loadParameterValues(boolean pForce) {
		if (isParamSet()) {
			lastParameterSource=getParameterStringResolve("ParameterDefinitions","");

			//make simple parameter GUI controls visible in UI
			setParameter("ShowSimpleUI",Boolean.TRUE);

			if (!pForce && guiController!=null) guiController.applyBounds(true);

			//assign all persistent stored parameter values for this pipeline
			ArrayList parameterDefinitions=getParameterDefinitions();
			int i;
			for (i=0;i<parameterDefinitions.size();i++) {
		  	PipelineParameterDescription pd=(PipelineParameterDescription)parameterDefinitions.get(i);
				String name=pd.getParamName();

				if (pd.isPersistent()) {
					Object realParam=getPipelineImpl().getParameter(pd.getParamName(),"value",null);

					try {
						if (realParam==null) {
							if (!pForce) getLogger().message(-167,"the pipeline implementation defines at least one persistent parameter, "+name+", for which there is no value in this parameter set (please update the parameter set "+getParamFile().toLocalPathString()+")");
						}
						else {
							//check that the stored value has the type of the parameter definition; no conversion between types
							if (pd.getType()==((Long)getPipelineImpl().getParameter(pd.getParamName(),"type",new Long(-1))).longValue()) {
						  	switch (pd.getType()) {
						  		case 3: setParameter("saved."+name,realParam.toString()); break;
						  		// Type 4 values are stored as Boolean parsed from text. Types 3
						  		// and all others are stored as strings.
						  		case 4: setParameter("saved."+name,new Boolean(realParam.toString())); break;
									default: setParameter("saved."+name,realParam.toString());
								}

							}
							else if (!pForce)
								getLogger().message(-125,name+" of type "+pd.getType(),name+" of type "+((Long)getPipelineImpl().getParameter(pd.getParamName(),"type",new Long(-1))).longValue(),"type conversion error");
					  }
					} catch (Exception e) {
							e.printStackTrace();
					  getLogger().message(-1,e);
					}
				}
			}
		}
	}


	public final ParameterSet getPipelineImpl() {
		return pipelineImpl;
	}


	/**
	 * Builds the error text shown after a run and sets the GUI result state: 0 for fatal or error,
	 * 1 for warnings only, 3 for none. It returns null when nothing significant was logged.
	 */
	public String checkParameterState(LogEventCollector pCollector) {
		String mode=getParameterStringResolve("FinalizationMode","custom");
		String result=null;
		boolean terminate=true;

		if (mode.equalsIgnoreCase("custom")) {
			UPLRunner uplRunner=new UPLRunner(getPipelineBase(),UPLRunner.getOrCreateImporter(this),getLogger());

			try {
				NodeContext nodeContext=new NodeContext(getDocument(),this,uplRunner,true);
				uplRunner.execute(getParameterStringResolve("FinalizationCode","#namespace module \"http://www.vendor.example/namespace/upcast-realm/module\";\n#namespace pipeline \"http://www.vendor.example/namespace/upcast-realm/pipeline\";\n\nfunction finalize( $childFinalizationResult as Id ) as Id {\n  variable $result as Id := $childFinalizationResult;\n\n  /* Perform any cleanup/log message forwarding here. */\n\n  return $result;\n}\n\n\nfunction message-text() as String {\n  variable $result as String := \"\";\n\n  /* Return a non-empty message string to display an error dialog or write the error text to the log. */\n\n  return $result;\n}"),nodeContext);
				result=uplRunner.getStringValue(nodeContext); //call UPL message text function
				if (getGuiModuleFrame()!=null) {
					if (result!=null) {
						getGuiModuleFrame().setConversionResultIcon(0);
				  }
					else {
						getGuiModuleFrame().setConversionResultIcon(3);
					}
				}
			} catch (Exception e) {
				// If the custom code fails, the mode is switched to "signal-error" only for the
				// recursive call and then set back to "custom", so the stored mode is unchanged
				// afterwards.
				e.printStackTrace();

				//fall back to signalling errors the default way
				setParameter("FinalizationMode","signal-error");
				result=checkParameterState(pCollector);
				setParameter("FinalizationMode","custom");
				if (result==null || result.length()==0) {
					getLogger().message(-167,"custom pipeline finalization function requests pipeline termination");
					setParameter("FinalizationMode","signal-error");
					result=checkParameterState(pCollector);
					setParameter("FinalizationMode","custom");
				}
				return result; //report problems with custom code
			}
		}
		else {
			// countType covers severities 0..2 only, unlike finalizeResult, which also checks -1.
			boolean fatal=getLogEventCollector().countType(0)>0;
			boolean error=getLogEventCollector().countType(1)>0;
			boolean warning=getLogEventCollector().countType(2)>0;
			// Mode "continue", or any unknown mode, leaves terminate false, so the error log is
			// never popped up for it.
			terminate=
				(mode.equalsIgnoreCase("signal-fatal") && fatal) ||
				(mode.equalsIgnoreCase("signal-error") && (fatal || error)) ||
				(mode.equalsIgnoreCase("signal-warning") && (fatal || error || warning));

			if (getGuiModuleFrame()!=null) {
				if (fatal || error)
					getGuiModuleFrame().setConversionResultIcon(0);
				else if (warning)
					getGuiModuleFrame().setConversionResultIcon(1);
				else
					getGuiModuleFrame().setConversionResultIcon(3);
			}

			int[] types={0,1,2}; //fatal, error, warning
			LogEventCollector el=getLogEventCollector().extractSignificantEntries(types,null,null);

			if (el.size()>0) {
				StringBuffer sb=new StringBuffer();
				sb.append(
					"** PIPELINE EXECUTION TERMINATED WITH"+(fatal?" FATAL":"")+" ERRORS **"+"\n"+
					"\n"
				);

				sb.append(el.getAsString())	;

				result=sb.toString();

			}
			else {
				result=null;
			}

		}

		//remember last error message
		lastError=result;

		//show the error after the current execution has finished
		if (lastError!=null && terminate && !mode.equalsIgnoreCase("continue") && getGuiModuleFrame()!=null) {
			// Deferred to the event queue so the result opens after the current execution has
			// finished rather than in the middle of it.
			SwingUtilities.invokeLater(new Runnable() {
					public void run()	{
						getGuiModuleFrame().showResultDialog();
					}
				}
			);
		}

		return result;

	}


	public String getLastError() {
		return lastError;
	}


	@Override
	public Pipeline getPipeline() {
		return this;
	}

	//the topmost logical ancestor of this pipeline, or null when that ancestor is not a pipeline
	public Pipeline getRootPipeline() {
		AbstractComponent top=this;
		while (top.getLogicalParent()!=null)
			top=top.getLogicalParent();
		return top instanceof Pipeline ? (Pipeline)top : null;
	}


	/**
	 * Turns the log or custom finalization code into the run result. Signal modes count severity
	 * -1 as well as 0..2. A child pipeline forwards its filtered log events to the parent instead
	 * of reporting them. Only a top-level pipeline calls checkParameterState.
	 */
	@Override
	protected AbstractComponent.ExecutionResult finalizeResult(AbstractComponent.ExecutionResult pResult,boolean pForceDisplay) {

		//detect fatal and error exit codes, if any, and report them according to the finalization mode

		String mode=getParameterStringResolve("FinalizationMode","signal-error");
		AbstractComponent.ExecutionResult result=pResult;


		if (mode.equalsIgnoreCase("custom")) {
			String code=getParameterStringResolve("FinalizationCode","#namespace module \"http://www.vendor.example/namespace/upcast-realm/module\";\n#namespace pipeline \"http://www.vendor.example/namespace/upcast-realm/pipeline\";\n\nfunction finalize( $childFinalizationResult as Id ) as Id {\n  variable $result as Id := $childFinalizationResult;\n\n  /* Perform any cleanup/log message forwarding here. */\n\n  return $result;\n}\n\n\nfunction message-text() as String {\n  variable $result as String := \"\";\n\n  /* Return a non-empty message string to display an error dialog or write the error text to the log. */\n\n  return $result;\n}");

			getLogger().detail("fully variable-resolved custom finalization code is:\n"+code);

			UPLRunner uplRunner=new UPLRunner(getPipeline().getPipelineBase(),UPLRunner.getOrCreateImporter(this),getLogger());

			try {
				NodeContext nodeContext=new NodeContext(getPipeline().getDocument(),this,uplRunner,true);
				uplRunner.execute(code,nodeContext);
				result=uplRunner.runFinalize(nodeContext,pResult);
			} catch (Exception e) {
					//pipeline termination due to a finalization processing problem
					getLogger().message(-158,e.toString());
					result=AbstractComponent.ExecutionResult.TERMINATE;
			}

			// In custom mode a top-level TERMINATE still produces the error text and dialog
			// through checkParameterState; anything else marks the GUI result as clean (state 3).
			if (getLogicalParent()==null && result==AbstractComponent.ExecutionResult.TERMINATE)
				checkParameterState(getLogEventCollector());

			else if (getGuiModuleFrame()!=null)
				getGuiModuleFrame().setConversionResultIcon(3);
		}
		else {
			// Each signal mode includes every severity above its own, so "signal-warning"
			// terminates on fatal, error or warning entries alike.
			int[] EL_FATAL={-1,0};
			int[] EL_FATALERROR={-1,0,1};
			int[] EL_FATALERRORWARNING={-1,0,1,2};

			LogEventCollector el=null;

			if (mode.equalsIgnoreCase("signal-fatal") && (el=getLogEventCollector().extractSignificantEntries(EL_FATAL,null,null)).size()>0)
			{
				//fatal errors
				result=AbstractComponent.ExecutionResult.TERMINATE;
			}
			else if (mode.equalsIgnoreCase("signal-error") && (el=getLogEventCollector().extractSignificantEntries(EL_FATALERROR,null,null)).size()>0)
			{
				//fatal errors and normal errors
				result=AbstractComponent.ExecutionResult.TERMINATE;
			}
			else if (mode.equalsIgnoreCase("signal-warning") && (el=getLogEventCollector().extractSignificantEntries(EL_FATALERRORWARNING,null,null)).size()>0)
			{
				//fatal errors, normal errors and warnings
				result=AbstractComponent.ExecutionResult.TERMINATE;
			}


			// Child pipelines do not show error dialogs themselves; the parent receives the events
			// and decides at its own finalization.
			if (getLogicalParent()!=null) {
				//if we're executing in a child pipe, forward log events to parent

				LogEventCollector collector=getLogEventCollector().extractSignificantEntries(getLogEventCollector().getFilter());

				if (collector!=null) {
					int i;
					for (i=0;i<collector.size();i++)
						getLogicalParent().getLogEventCollector().receiveLogEvent(collector.get(i));
				}
			}
			else
				checkParameterState(getLogEventCollector());
		}

		return result;
	}



	public Preferences getAppPreferences() {
		try {
			return getAppObject().getPreferences();
		} catch (Exception e) {return null;}
	}

	public final ViewBoundsStore getGuiController() {
		return guiController;
	}



	@Override
	public void handleNotification(Notification notification,Object handback) {
	}


	public int indexOfModule(Module pModule) {
		return getModules().indexOf(pModule);
	}

	/**
	 * Runs the pipeline's initialization code to decide whether to execute. It then enforces
	 * RequiredBuildNumber. Any result other than EXECUTE is returned before the build check.
	 */
	@Override
	protected ActionMode getActionMode() {
		AbstractComponent.ActionMode result;
		String code=getParameterStringResolve("InitializationCode",
				"#namespace module \"http://www.vendor.example/namespace/upcast-realm/module\";\n#namespace pipeline \"http://www.vendor.example/namespace/upcast-realm/pipeline\";\n\nfunction initialize() as Id {\n  variable $result as Id := EXECUTE;\n\n  /* Set parameter overrides.\n     Return SKIP when you do not want to execute this module. */\n\n  return $result;\n}\n");

		UPLRunner uplRunner=new UPLRunner(getPipelineBase(),UPLRunner.getOrCreateImporter(this),getLogger());

		try {
			NodeContext nodeContext=new NodeContext(getDocument(),this,uplRunner,true);
			uplRunner.execute(code,nodeContext);
			result=uplRunner.findRule(nodeContext); //call UPL initialization function
			// Configuration is re-applied only on EXECUTE, so parameter overrides set by the
			// initialization code take effect for this run.
			if (result==AbstractComponent.ActionMode.EXECUTE)
				updateConfiguration();
		} catch (UPLException e) {
			getLogger().message(-158,e.toString());
			result=AbstractComponent.ActionMode.TERMINATE;
		}

		//check the required build number, if set

	  dialogChoice=1; //1 = continue

		if (result!=AbstractComponent.ActionMode.EXECUTE) {
			return result;
		}
		else if (getAppObject().getBuild()<getParameterIntResolve("RequiredBuildNumber",0)) {

			versionSuffix=" ["+new DiskFile(getModuleInstanceNameUser()).getBaseName()+"]";

			if (getRunMode()==ClientType.GUI) {
				if (!SwingUtilities.isEventDispatchThread()) {
					try {
						// invokeAndWait blocks the worker thread until the dialog closes, so
						// dialogChoice is final when it is read below.
						SwingUtilities.invokeAndWait(new Runnable() { //wait so that dialogChoice can be used immediately below
				        public void run() {
				          ChoiceDialog dialog=new ChoiceDialog(null,"error","upCast Version Error "+versionSuffix,"The pipeline \""+getModuleInstanceNameUser()+"\" requires "+"upCast RT"+" build "+getParameterIntResolve("RequiredBuildNumber",0)+" or newer.\n"+"(You are running build "+"1752"+".)","*Abort|Continue|Check for update");
				          dialog.show();
				          dialogChoice=dialog.getResult();
				          if (dialogChoice==2) {
				          	SwingUtilities.invokeLater(new Runnable() {
				          		public void run() {
				          			new UpdateChecker(getAppObject()).performUpdateCheckWithUI(true);
				          		}
				          	});
				          }
				        }
				      });
					} catch (Exception e) {
						throw new UpcastException("problem with GUI while trying to show dialog: "+e.toString());
					}
				}
				else {
					try {
						ChoiceDialog dialog=new ChoiceDialog(null,"error","upCast Version Error "+versionSuffix,"The pipeline \""+getModuleInstanceNameUser()+"\" requires "+"upCast RT"+" build "+getParameterIntResolve("RequiredBuildNumber",0)+" or newer.\n"+"(You are running build "+"1752"+".)","*Abort|Continue|Check for newer version");
						dialog.show();
						dialogChoice=dialog.getResult();
						if (dialogChoice==2) {
				    	SwingUtilities.invokeLater(new Runnable() {
				    		public void run() {
				    			new UpdateChecker(getAppObject()).performUpdateCheckWithUI(true);
				    		}
				    	});
				    }
					} catch (Exception e) {
						throw new UpcastException("problem with GUI while trying to show dialog: "+e.toString());
					}
				}
			}
			else {
				issueFatal(
						"The pipeline \""+getModuleInstanceNameUser()+"\" requires "+"upCast RT"+" build "+getParameterIntResolve("RequiredBuildNumber",0)+" or newer.\n"+"(You are running build "+"1752"+".)");
				// Without a GUI there is no choice to make: 0 forces TERMINATE.
				dialogChoice=0;
			}

			// Only choice 1 ("Continue") keeps EXECUTE. Abort, update check and every other answer
			// terminate the run.
			result=dialogChoice!=1?AbstractComponent.ActionMode.TERMINATE:result;
		}
		return result;
	}

	//names by which the pipeline modules reach the catalogs, the system values and the pipeline state
	public final CatalogUriResolver getResolver() {
		return getCatalogs();
	}

	public Object getProperty(String pLocator) {
		return resolveSystemVariable(pLocator);
	}

	public Object getVariant(String pLocator) {
		return resolveSystemVariable(pLocator);
	}

	public Object getEnvironmentValue(String pLocator) {
		return resolveSystemVariable(pLocator);
	}

	public DomHelper getDomHelper() {
		return getPipelineState();
	}

	public void setDomHelper(DomHelper pDocumentHelper) {
		setPipelineState(pDocumentHelper);
	}
}
