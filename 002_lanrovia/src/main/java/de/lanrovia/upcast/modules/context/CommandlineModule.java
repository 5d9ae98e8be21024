package de.lanrovia.upcast.modules.context;

import de.lanrovia.license.UpcastLicense;
import de.lanrovia.license.UpcastLicense.LicenseStatus;
import de.lanrovia.util.Pair;
import de.lanrovia.util.Utility;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.OutputProxy;
import de.lanrovia.util.inout.StreamMunger;
import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.AbstractComponent.ExecutionResult;
import de.lanrovia.upcast.catalog.VariableResolver;
import de.lanrovia.upcast.c.c.resolve.IncludeResolver;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.modules.Module.ClientType;
import de.lanrovia.upcast.modules.editor.CommandlineOptionsPanel;

import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.swing.JComponent;

/**
 * Modul um ein externes/internes Kommando auszuführen<br>
 * Es kann ein Commandline-String oder eine Liste von Argumenten angegeben werden.<br>
 * Es kann optional erwartet werden, daß der Befehl erfolgreich ausgeführt wurde
 * (was durch den Exitcode erkannt wird).<br>
 */
public class CommandlineModule extends Module {
   public CommandlineModule(Pipeline pipeline)  {
	   super(pipeline);
   }
   
   public CommandlineModule() {
   }

   @Override
   public int getVersion()  {
      return 0x100;
   }

   @Override
   public String getDisplayedComponentClassName()  {
      return "Commandline Processor";
   }
   
   @Override
   public String getInternalComponentClassName()  {
      return "commandline";
   }
   
   @Override
   public LicenseStatus getLicensingState(UpcastLicense license, ClientType client)  {
	   // This module reports full licensing for every license and client.
	   return LicenseStatus.FullyLicensed;	   
   }
   
   @Override
   public void initializeConfiguration()  {
      super.initializeConfiguration();
      
      // Liste von Argumenten oder Kommandozeilen-String
      setParameter("Commandline","");
      
      // ob auf erfolgreiche Ausführung gewartet werden soll
      setParameter("WaitForCompletion",Boolean.TRUE);
      
      // Timeout in Sekunden beim Warten auf die Ausführung, "0" -> kein Timeout
      setParameter("WaitForCompletionTimeout","0");
      
      // File, in das stderr umgeleitet werden soll, "" -> keine Umleitung, "upcast:name" -> Pipeline-Variable
      setParameter("RedirectStderr","");
      // File, in das stdout umgeleitet werden soll, "" -> keine Umleitung, "upcast:name" -> Pipeline-Variable
      setParameter("RedirectStdout","");
      
      // envvars, die für den Prozess sichtbar sind (wird in eine Pair liste geparst)
      setParameter("CommandlineEnvvars","");
   }
   
   @Override
   public String getModuleUIShorthand()  {
      return "CMD";
   }


  @Override
  protected ExecutionResult performAction() {
	    int execReturnCode = 0; // return Code of commandline call, 0 == success

	    List<Object> allArguments=null;
	    String   cmdline=null;

	    // the commandline is either given as a list of arguments or as a single string
	    Object arguments = this.getParameterObject("Commandline",new ArrayList<Object>());
	    // The parameter may hold a ready argument list or one string that still has to be split
	    // into arguments.
	    if (arguments instanceof List) {
	      allArguments = (List<Object>)this.getParameterObject("Commandline",new ArrayList<Object>());
	    } else {
	      cmdline = this.getParameterString("Commandline","");
	      issueMessage(-162,new Object[]{"parsing commandline string: '"+cmdline+"'"});
	      allArguments = (List<Object>) Utility.arr2ArrayList(Utility.resolveArgumentString(cmdline,null));
	    }

	    // Taken before variable expansion, so every message below shows the commandline as
	    // configured.
	    String fullCommandString=allArguments.toString();

	    boolean isUnresolved = false;
	    // Every argument is replaced by its expansion. A single null result marks the whole
	    // commandline as unresolved.
	    for (int i=0;i<allArguments.size();i++) {
	      String arg=allArguments.get(i).toString();
	      String resolvedArg = expandVariables(createVariableResolutionContext(),arg);
	      if (resolvedArg==null)        {
	          isUnresolved = true;
	        }
	      allArguments.set(i, resolvedArg);
	      }

	    // Nothing is run when an argument fails to resolve, but the pipeline still continues.
	    if (isUnresolved) {
	      issueError(("could not resolve the variables in the commandline arguments >"+fullCommandString+"<"));
	      return ExecutionResult.CONTINUE;
	      }

	    String cmdlineEnvvarsSource = this.getParameterString("CommandlineEnvvars","");
	    // The environment definitions are expanded as one block before they are split into lines
	    // and name/value pairs.
	    cmdlineEnvvarsSource = VariableResolver.expandWith(createVariableResolutionContext(),new IncludeResolver(),cmdlineEnvvarsSource);

	    issueDebug(1,"final source of parameter before name/value parsing is "+cmdlineEnvvarsSource);
	    try{
	    	// An empty argument list throws here, and the catch below only logs it.
	    	String executablePart=allArguments.get(0).toString(); // works regardless if  Class or String instances are contained
	    	if (executablePart.startsWith("upcast:")) {
	    		getProgressMeter().setMessage("running internal command");
	    		issueInfo(("running internal command: '"+fullCommandString+"'"));
	    		issueDebug(7,"commandline resolved to: "+allArguments);
	  		execReturnCode = runUpcastCommand(allArguments,getParameterBoolean("WaitForCompletion",true));
	    		if (execReturnCode!=0)  {
	    			getLogger().message(-178,new Object[]{fullCommandString,new Integer(execReturnCode)});
	    			}
	    		}
	    	else {
	    		getProgressMeter().setMessage("running external command");
	    		issueInfo(("running external command: '"+fullCommandString+"'"));
	    		execReturnCode = runProcess(allArguments,cmdlineEnvvarsSource, getParameterBoolean("WaitForCompletion",true),getParameterIntResolve("WaitForCompletionTimeout",0));
	    		if (execReturnCode!=0)  {
	    			getLogger().message(-38,new Object[]{fullCommandString,new Integer(execReturnCode)});
	    			}
	    		}
	    	} catch (Exception exce) {
	    		// execReturnCode still holds whatever was set before the exception, normally 0,
	    		// with the exception text appended.
	    		getLogger().message(-38,new Object[]{fullCommandString,new Integer(execReturnCode)+"["+exce.toString()+"]"});
	    		}
	    	// A failing or nonzero command is only logged; the module always lets the pipeline
	    	// continue.
	    	return ExecutionResult.CONTINUE;
	    	}

   /**
    * Synchronized because the polling loop below calls this.wait, which needs the monitor of this
    * module; without it the wait would throw.
    */
   private synchronized int runProcess(List<Object> commandLineWithArguments, String processEnvvarsSource,boolean waitForCompletion, long timeoutSeconds) throws Exception {
	   Process proc = null;
	   ArrayList<String> resolvedArgs= new ArrayList<String>();
	    
	    String outputRedirectFile = this.getParameterStringResolve("RedirectStdout","");
	    OutputStream redirectStdoutTo=null;
	    String outputReturnVariable = null;
	    StringBuffer outputReturnContent = new StringBuffer();
	    
	    String errorRedirectFile = this.getParameterStringResolve("RedirectStderr","");
	    OutputStream redirectStderrTo=null;
	    String errorReturnVariable = null;
	    StringBuffer errorReturnContent = new StringBuffer();
	    // create fully resolved commandline and environment parameter values
	    for (int i=0;i<commandLineWithArguments.size();i++) {
	      resolvedArgs.add(commandLineWithArguments.get(i).toString());
	    }
	    ProcessBuilder pb = new ProcessBuilder(resolvedArgs);
	    // parseEnvironment changes the builder's own environment map in place, so the child
	    // process sees the result even though effectiveEnv is only logged.
	    Map<String, String> effectiveEnv = parseEnvironment(processEnvvarsSource,pb.environment()); // use parent processes environment as base
	    issueDebug(7,"commandline resolved to : "+commandLineWithArguments);
	    issueDebug(7,"and uses the environment: "+effectiveEnv);
	    if (outputRedirectFile.equals("")) {
	      redirectStdoutTo=null;
	    }
	    else if (outputRedirectFile.startsWith("upcast:")) {
	      // "upcast:name" captures output into a buffer stored as pipeline variable "name"; for
	      // example "upcast:log" sets "log". An empty value leaves the default handling, and
	      // anything else is opened as a file.
	      outputReturnVariable = outputRedirectFile.substring("upcast:".length());
	      redirectStdoutTo = null;
	    }
	    else {
	      redirectStdoutTo = (new OutputProxy(outputRedirectFile)).getByteStream(false);
	    }
	    if (errorRedirectFile.equals("")) {
	        redirectStderrTo=null;
	      }
	      else if (errorRedirectFile.startsWith("upcast:")) {
	        errorReturnVariable = errorRedirectFile.substring("upcast:".length());
	        redirectStderrTo = null;
	      }
	      else {
	        redirectStderrTo = (new OutputProxy(errorRedirectFile)).getByteStream(false);
	      }
	    // The process is started after the redirect targets are worked out, so its output is only
	    // consumed once the stream mungers below are started.
	    proc = pb.start();

	    if (waitForCompletion) {
	      StreamMunger execStdout2Release = null;
	      StreamMunger execStderr2Release = null;
	      boolean waiting = true; // cleared only once the exit value was read
	      long timeout = 100;
	      int exitCode = 0;

	      if (redirectStdoutTo != null) {
	        execStdout2Release = new StreamMunger(proc.getInputStream(), redirectStdoutTo, getLogger());
	      } else if (outputReturnVariable != null) {
	        execStdout2Release = new StreamMunger(proc.getInputStream(), outputReturnContent, getLogger());
	      } else {
	        execStdout2Release = new StreamMunger(proc.getInputStream(), null , 3, getLogger());
	      }

	      if (redirectStderrTo != null) {
	        execStderr2Release = new StreamMunger(proc.getErrorStream(), redirectStderrTo, getLogger());
	      } else if (errorReturnVariable != null) {
	          execStderr2Release = new StreamMunger(proc.getErrorStream(), errorReturnContent, getLogger());
	        } else {
	        execStderr2Release = new StreamMunger(proc.getErrorStream(), null , 5, getLogger());
	      }

	      execStdout2Release.start();
	      execStderr2Release.start();

	      // poll for the exit value until completion or timeout
	      long loopCounter = 0;
	      // A timeout of 0 polls with no limit. Otherwise each pass waits up to 100 ms, and the
	      // loop stops once loopCounter*100 exceeds timeoutSeconds*1000. With 5 seconds, counters
	      // 0 to 50 pass, giving 51 waits of about 5.1 s in all.
	      while (waiting && (timeoutSeconds == 0 || (loopCounter++) * timeout <= timeoutSeconds * 1000)) {
	        try {

	          this.wait(timeout);
	          // exitValue throws IllegalThreadStateException while the process is still running,
	          // which sends the loop into its next pass. Any other exception ends the loop with
	          // exit code -1.
	          exitCode = proc.exitValue();
	          waiting = false;
	          proc.destroy();
	          proc = null;
	        } catch (IllegalThreadStateException itse) {
	          //thread is still running
	          continue;
	        } catch (Exception exce) {
	          if (proc != null) {
	            proc.destroy();
	          }
	          proc = null;
	          exitCode = -1;
	        }
	        break;
	      }

	      // make redirected output available as pipeline variables, if needed:
	      if (!waiting) { execStdout2Release.join(); execStderr2Release.join(); }
	      if (outputReturnVariable != null) {
	        // The captured text is stored after the polling loop ends, whether by exit, error or
	        // timeout.
	        this.getPipeline().setPipelineVariable(outputReturnVariable, outputReturnContent.toString());
	      }
	      if (errorReturnVariable != null) {
	        this.getPipeline().setPipelineVariable(errorReturnVariable, errorReturnContent.toString());
	      }

	      // Still waiting here means the timeout ran out. The process is reported and destroyed,
	      // and exitCode keeps the value it had before the loop.
	      if (waiting) {
	        getLogger().message(-9, commandLineWithArguments);
	        if (proc != null) {
	          proc.destroy();
	        }
	      }

	      return exitCode;
	    } else {
	      // Without waiting, an "upcast:" target is not captured; that stream goes to the default
	      // munger like an unset redirect.
	      StreamMunger execStdout2Release;
	      StreamMunger execStderr2Release;
	      if (redirectStdoutTo != null) {
	        execStdout2Release = new StreamMunger(proc.getInputStream(), redirectStdoutTo, getPipeline().getLogger());
	      } else {
	        execStdout2Release = new StreamMunger(proc.getInputStream(), null , 3, getPipeline().getLogger());
	      }
	      execStdout2Release.start();
	      if (redirectStderrTo != null) {
	        execStderr2Release = new StreamMunger(proc.getErrorStream(), redirectStderrTo, getPipeline().getLogger());
	      } else {
	        execStderr2Release = new StreamMunger(proc.getErrorStream(), null , 5, getPipeline().getLogger());
	      }
	      execStderr2Release.start();
	      // Returns 0 at once; the process and both munger threads go on running.
	      return 0;
	    }

	  }

   /**
    * Implementierung für interne Kommandos
    * @param arguments Kommando (mit Prefix "upcast:") und seine Argumente
    * @param waitForCompletion sync execution
    * @return 0 bei Erfolg, -1 bei unbekanntem Kommando
    * @throws Exception Fehler bei der Ausführung
    */
   private int runUpcastCommand(List arguments,boolean waitForCompletion) throws Exception {
   	// Command names match without regard to case once the "upcast:" prefix is removed.
   	String commandFullName = arguments.get(0).toString().substring("upcast:".length());
	    if (commandFullName.equalsIgnoreCase("delete-file")) {
		    for (int i=1;i<arguments.size();i++) {
		    	(new DiskFile(arguments.get(i).toString())).delete();
		    }
	    }
	    else if (commandFullName.equalsIgnoreCase("copy-file")) {
	    	// Needs arguments 1 and 2 as source and target; fewer arguments throw, and the caller
	    	// logs it.
	    	DiskFile.copyFile((new DiskFile(arguments.get(1).toString())).getFile(), (new DiskFile(arguments.get(2).toString())).getFile());
	    }
	    else if (commandFullName.equalsIgnoreCase("move-file")) {
	    	// A move is a copy followed by deleting the source; if the copy throws, the source
	    	// stays.
	    	DiskFile.copyFile((new DiskFile(arguments.get(1).toString())).getFile(), (new DiskFile(arguments.get(2).toString())).getFile());
		    (new DiskFile(arguments.get(1).toString())).delete();
	   }
	    else if (commandFullName.equalsIgnoreCase("delete-recursively")) {
		    for (int i=1;i<arguments.size();i++) {
	    	(new DiskFile(arguments.get(i).toString())).deleteRecursively(null);
	    }
	   }
	    else if (commandFullName.equalsIgnoreCase("delete-recursively-restricted")) {
		    // Argument 1 is handed to deleteRecursively, and only arguments from index 2 on are
		    // deleted.
		    for (int i=2;i<arguments.size();i++) {
	    	(new DiskFile(arguments.get(i).toString())).deleteRecursively(arguments.get(1).toString());
	    }
	   }
	    else {
	      // An unknown command returns -1, which the caller then logs as a nonzero return code.
	      getLogger().message(-214,arguments.get(0).toString());
	      return -1;
	    }
	    return 0;
	  }

  /**
   * Liest die Environmentvars aus einer String-Repräsentation.
   * Zuerst kann durch '@mode replace' das Environment auf die Kommandozeilenwerte zurückgesetzt werden.
   * Ohne diese Definition werden die aktuellen Environmentwerte mit denen aus der Definition zusammengemischt (Default: überschrieben)
   *
   * @param parameterString String, der die Definitionen beinhaltet
   * @param initialEnv Environment, das ergänzt wird
   * @return das ergänzte Environment
   */
  private Map<String,String> parseEnvironment(String parameterString,Map<String,String> initialEnv) {
    String line;
    int lineNumber=0;
    Map<String,String> definedEnvironmentvalues= new HashMap<String,String>();
    // getBytes and InputStreamReader both use the platform default charset, so the text reads back
    // unchanged.
    LineNumberReader reader= new LineNumberReader(new InputStreamReader(new ByteArrayInputStream(parameterString.getBytes())));
    final int MODE_OVERRIDE=1;
    final int MODE_SUPPLEMENT=0;
    final int MODE_REPLACE=2;
    int envvarmode=MODE_OVERRIDE;
    try {
      while ((line=reader.readLine())!=null) {
        lineNumber++;
        // Lines under 3 characters cannot hold a definition such as "A=1" and are skipped together
        // with comment lines.
        if ((line.length()<3)||(line.startsWith("//"))||(line.startsWith("#")))  {
          continue;
        }
        if (line.startsWith("@"))  {
          if (line.startsWith("@mode"))   {
        	// Options are comma separated and applied in order. With "@mode replace, supplement"
        	// the environment is cleared and the final mode is supplement.
        	StringTokenizer nvt=new StringTokenizer(line.substring("@mode".length()),",",false);
            try  {
              while (nvt.hasMoreTokens())  {
                String currentToken=nvt.nextToken().trim();
                if (currentToken.equals("replace"))   {
                  getLogger().debug("clearing inherited environment due to @mode replace");
                  envvarmode=MODE_REPLACE;
                  // The clearing happens right away, so values inherited from the parent process
                  // are gone for all later lines.
                  initialEnv.clear();
                  }
                  else if (currentToken.equals("override"))   {envvarmode=MODE_OVERRIDE;}
                  else if (currentToken.equals("supplement"))   {envvarmode=MODE_SUPPLEMENT;}
                   else
                     getLogger().error("Error in environment value configuration (line "+lineNumber+"): error in @mode statement: unknown option '"+currentToken+"', using default 'override'");
                } // while has more tokens
              }
	          catch (Exception exce) {
	              getLogger().error("Error in environment value configuration (line "+lineNumber+"): error in @mode statement ["+exce.toString()+"]");
	            }
             }
             else {
               getLogger().warn("Error in environment value configuration (line "+lineNumber+"), unknown option: "+line);
             }
             continue;
          }

          // nur noch einfache kommentarfreie parameter übrig
          Stack tmpDefinedEnvironmentValues= Utility.resolveParameters(line);

          // auf gleichem weg die für den Prozess zugängliche environment-parameter einlesen
          Stack<Pair<String,Object>> fullResolvedDefinedEnvironmentValues=new Stack<Pair<String,Object>>();
          for (int i=0;i<tmpDefinedEnvironmentValues.size();i++) {
            Pair d = (Pair)tmpDefinedEnvironmentValues.elementAt(i);
            String resolved = expandVariables(createVariableResolutionContext(),d.second().toString());
            if (resolved==null)        {
              getLogger().message(-208,new Object[]{d.first(),d.second().toString()});
            }
            else {
            	try {
	              fullResolvedDefinedEnvironmentValues.push(new Pair(d.first(),Utility.resolveNumericalEntities(resolved)));
            	}
            	catch (Exception ex) {
            		issueMessage(-92,new Object[]{d.first(),ex.getMessage()});
            	}
            }
          }

          // Definitions collect over all lines; each line applies only its own definitions with
          // the current mode.
          Map<String,String> lineValues = Utility.convertVectorToHashMap(fullResolvedDefinedEnvironmentValues);
          definedEnvironmentvalues.putAll(lineValues);
          Iterator<String> envKeyIt = lineValues.keySet().iterator();
          while (envKeyIt.hasNext()) { // override keys, if present in definedEnvironmentValues
              String key = envKeyIt.next();
              switch  (envvarmode)   {
                case MODE_OVERRIDE:   {
                  initialEnv.put(key,definedEnvironmentvalues.get(key));
                  break;
                  }
                // Supplement only adds keys the environment does not already have.
                case MODE_SUPPLEMENT:   {
                  if (!initialEnv.containsKey(key)) {
                	  initialEnv.put(key,definedEnvironmentvalues.get(key));
                  }
                  break;
                  }
                // Once the environment has been cleared, replace puts values like override.
                case MODE_REPLACE: {
                  initialEnv.put(key,definedEnvironmentvalues.get(key));
                }
              } // switch
            }
        }// while
      }// try
      catch (Exception exce) {
        // reading errors end the parsing, the environment built so far is used
        getLogger().error("Error in environment value configuration (line "+lineNumber+"): ["+exce.toString()+"]");
      }
    return initialEnv;
  }

  private CommandlineOptionsPanel editorUI=null;

  /**
   * Liefert die UI-Komponente zum Bearbeiten der Parameter, die bei Bedarf erzeugt wird.
   * @param parent Parent-Frame für z.B. modale Dialoge
   * @return die Editor-Komponente
   */
  @Override
  public JComponent getEditorUI(Frame parent) {
    // The panel is created on the first call and reused afterwards; later calls ignore their
    // parent frame.
    if (editorUI==null) {
      editorUI=new CommandlineOptionsPanel(parent,this);
    }
    return editorUI;
  }

  @Override
  public void readCurrentUIValues() {
    super.readCurrentUIValues();
    // Before the editor was first requested there are no UI values to transfer.
    if (editorUI!=null) {
      editorUI.readValues();
    }
  }

  @Override
  public void storeCurrentUIValues() {
    super.storeCurrentUIValues();
    if (editorUI!=null) {
      editorUI.storeValues();
    }
  }
  }
