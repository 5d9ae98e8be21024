package de.lanrovia.upcast.modules.impl;

import de.lanrovia.license.UpcastLicense;
import de.lanrovia.upcast.app.AbstractComponent;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.modules.impl.util.CommandlineHelper;
import de.lanrovia.upcast.modules.ui.CommandlineProcessorUI;
import de.lanrovia.upcast.catalog.VariableResolver;
import de.lanrovia.upcast.c.c.resolve.IncludeResolver;
import de.lanrovia.util.Utility;
import de.lanrovia.util.inout.DiskFile;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * A process module for execution of other processes or system commands.
 * Parameter "Commandline" may contain either an argument string or an argument
 * list. The first argument is the command to execute, and following items are the
 * arguments. Commands starting with "upcast:" are executed internally.
 *
 * Parameter "WaitForCompletion": If true (default), UpCast waits till the
 * command is finished before proceeding to next step in pipeline. If not, UpCast
 * just continues with the commandline process running separately in background.
 **/
public class CommandlineProcessor extends Module
{
	private static final int kVersion = 0x0100;


	/**
	 * Passing the interface to pipeline.
	 * @param pipeline Passing the interface to pipeline.
	 */
	public CommandlineProcessor( de.lanrovia.upcast.Pipeline pipeline )
	{
		super( pipeline );
	}

    
	/**
	 * Constructor of this module.
	 */
	public CommandlineProcessor( )
	{
		super();
	}


    public int getVersion() {    
    	return kVersion;	
	}


    public String getDisplayedComponentClassName() {
        return "Commandline Processor";
    }


    public String getInternalComponentClassName() {
        return "commandline";
    }


    public UpcastLicense.LicenseStatus getLicensingState(UpcastLicense currentLicense, ClientType execEnv ) {
        return UpcastLicense.LicenseStatus.FullyLicensed;
    }



	public void initializeConfiguration()
	{
		super.initializeConfiguration();

		// "Commandline" may hold a String, which is split in performAction(), or a List, which is
		// used as given.
		setParameter("Commandline",				"");
		setParameter("WaitForCompletion",			Boolean.TRUE);
		setParameter("WaitForCompletionTimeout",	"0");
		setParameter("RedirectStderr",				"");
		setParameter("RedirectStdout",				"");
		setParameter("CommandlineEnvvars",			"");
	}


	/**
	 * Returns the shorthand of this module for the UI.
	 */
	public String getModuleUIShorthand() {
		return "CMD";
	}
	
	/**
	 * This is the "MAIN" of the component.
	 * @return CONTINUE on normal execution
	 */
	protected AbstractComponent.ExecutionResult performAction()
	{

		int returnCode = 0;
		List argumentList = null;

		// Assemble and expand commandline or accept a given list
		if (getParameterObject("Commandline", new ArrayList<Object>()) instanceof List) {
			// User gave us an argument list, use as is
			argumentList = (List)getParameterObject("Commandline", new ArrayList<Object>());
		}
		else {
			// User gave us a string, split it into arguments
			String commandString = getParameterString("Commandline", "");
			// This logs the raw string before it is split.
			issueMessage(-162, new Object[]{"parsing commandline string: '" + commandString + "'"});
			// resolveArgumentString() returns an array; copying it into an ArrayList lets the loop
			// below replace elements.
			argumentList = Utility.arr2ArrayList( Utility.resolveArgumentString(commandString, null) );
		}
		// Captured before expansion, so every later message shows the unexpanded arguments.
		String commandLine = argumentList.toString();
		boolean invalidParameter = false;
		// All arguments are expanded even after one fails. A null result marks the failure, and a
		// single error is then issued for the whole line.
		for (int i=0; i < argumentList.size(); i++) {
			String argument = argumentList.get(i).toString();
			String newArgument = null;
			newArgument = expandVariables(
				createVariableResolutionContext(),
				argument
			);
			if (newArgument == null) {
				// something went wrong
				invalidParameter = true;
			}
			argumentList.set(i, newArgument); // replace old argument string with newly expanded one
		}
		if (invalidParameter) {
			issueError("could not resolve the variables in the commandline arguments >" + commandLine + "<");
			// A failed expansion still returns CONTINUE, and no command runs.
			return AbstractComponent.ExecutionResult.CONTINUE;
		}


		// Prepare envvars parameters string

		String envvarsString =  getParameterString("CommandlineEnvvars", "");

		String source = envvarsString;

		// The environment variable string is expanded with INCLUDE resolution as well, before
		// name/value parsing.
		source = VariableResolver.expandWith(createVariableResolutionContext(), new IncludeResolver(), source);

		issueDebug(1, "final source of parameter before name/value parsing is " + source);

        try {
        	// The "upcast:" test is case-sensitive. An empty argument list throws here and is
        	// logged as -38 with return code 0.
        	if ( (argumentList.get(0).toString()).startsWith("upcast:") )
        	{
        		getProgressMeter().setStatusText("running internal command");
    			issueInfo( "running internal command: '" + commandLine + "'" );

    			issueDebug(7, "commandline resolved to: " + argumentList);

    			returnCode = executeInternalCommand(argumentList, getParameterBoolean("WaitForCompletion", true));

	            // An unknown internal command arrives here as -1, after message -214.
	            if (returnCode != 0) {
	            	getLogger().message(-178, new Object[]{ commandLine, new Integer(returnCode) });
	            }
        	}
        	else {
        		getProgressMeter().setStatusText("running external command");
    			issueInfo( "running external command: '" + commandLine + "'" );

            returnCode = executeCommand(
              argumentList,
              source,
              getParameterBoolean("WaitForCompletion", true),
              getParameterIntResolve("WaitForCompletionTimeout", 0),
              0
            );

	            if (returnCode != 0) {
	            	getLogger().message(-38, new Object[]{ commandLine, new Integer(returnCode) });
	            }
        	}
        }
        catch (Exception e) {
        	// The exception text is appended to the return code, which is still 0 if the command
        	// never returned.
        	getLogger().message(-38, new Object[]{ commandLine, new Integer(returnCode) + "[" + e.toString() + "]" });
        }

		return AbstractComponent.ExecutionResult.CONTINUE;
	}


	/**
	 * Main method invoking the external process.
	 */
	private synchronized int executeCommand(
      List<Object> commandline,
      String envvars,
      boolean wait,
      long timeoutMillis,
      long sleepTimeMillis
	) throws Exception
	{
		// Synchronized, so calls on the same module instance run one after another. The redirect
		// parameters are resolved on each call.
		return
      (new CommandlineHelper(this))
      .runCommand(
        commandline, 
        envvars, 
        wait, 
        timeoutMillis, 
        getParameterStringResolve("RedirectStdout", ""), 
        getParameterStringResolve("RedirectStderr", ""), 
        sleepTimeMillis
      );
	}	


	/**
	 * Main method for the modules internal commands. 
	 * - Currently supported are:
	 *    delete-file, move-file, copy-file, delete-recursively, and delete-recursively-restricted.
	 * 
	 * @return 0 on success, -1 for an unknown command.
	 */
	private int executeInternalCommand(List args, boolean wait) throws Exception {

		// Only the prefix is removed here; the command name is then compared case-insensitively.
		String command = (args.get(0).toString()).substring("upcast:".length());
		
		if (command.equalsIgnoreCase("delete-file")) {
			// Every argument after the command is deleted. With none, nothing happens.
			for (int x=1; x < args.size(); x++) {
				(new DiskFile(args.get(x).toString())).delete();
			}
		}
		else if (command.equalsIgnoreCase("copy-file")) {
			// Only arguments 1 and 2 are used. With fewer, an IndexOutOfBoundsException reaches
			// performAction() and is logged there.
			DiskFile.copyFile((new DiskFile(args.get(1).toString())).getFile(), (new DiskFile(args.get(2).toString())).getFile());
		}
		else if (command.equalsIgnoreCase("move-file")) {
			// Move is copy then delete, so if the copy throws, the source stays in place.
			DiskFile.copyFile((new DiskFile(args.get(1).toString())).getFile(), (new DiskFile(args.get(2).toString())).getFile());
			(new DiskFile(args.get(1).toString())).delete();
		}
		else if (command.equalsIgnoreCase("delete-recursively")) {
			for (int x=1; x < args.size(); x++) {
				new DiskFile(args.get(x).toString()).deleteRecursively(null);
			}
		}
		else {
			// For the restricted form, argument 1 is the restriction and deletion starts at
			// argument 2.
			if (!command.equalsIgnoreCase("delete-recursively-restricted")) {
				getLogger().message( -214, args.get(0).toString() );
				return -1;
			}
			// first argument restricts the directories that may be deleted
			for (int x=2; x < args.size(); x++) {
				(new DiskFile(args.get(x).toString())).deleteRecursively(
					args.get(1).toString()
				);
			}
		}

		return 0;
	}


	private CommandlineProcessorUI editorUISingleton = null;

	/**
	 * Returns an editor UI 
	 */
	public JComponent getEditorUI(Frame parentFrame)
	{
		if ( editorUISingleton == null )
			editorUISingleton = new CommandlineProcessorUI(parentFrame, this);
		return editorUISingleton;
	}


	public void readCurrentUIValues() {
		super.readCurrentUIValues();
		// The UI exists only after getEditorUI() has been called.
		if (editorUISingleton != null) {
			editorUISingleton.readCurrentUIValues();
		}
	}


	public void storeCurrentUIValues() {
		super.storeCurrentUIValues();
		if (editorUISingleton != null) {
			editorUISingleton.storeCurrentUIValues();
		}
	}
}
