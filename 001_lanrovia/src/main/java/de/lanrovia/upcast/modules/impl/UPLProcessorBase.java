/*
 * Shared base for modules that execute UPL programs through one UPLRunner per module instance. The
 * runner is created by the pipeline constructor or lazily in initializeBasic, replaced by reset
 * and dropped by cleanup. initializeBasic resolves the code, turns the UPLParameters text into
 * string parameters on the runner, and only then runs the program.
 */
package de.lanrovia.upcast.modules.impl;

import de.lanrovia.license.UpcastLicense;
import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.catalog.VariableResolver;
import de.lanrovia.upcast.c.c.resolve.IncludeResolver;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.upl.prg.UPLRunException;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.util.UPLRunner;
import de.lanrovia.upcast.upl.val.UPLString;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.util.Pair;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.Utility;
import de.lanrovia.util.log.LogEvent;

import java.util.Stack;

public abstract class UPLProcessorBase extends Module
{
  /**
   * Null after the no-argument constructor and after cleanup; initializeBasic recreates it in that
   * case.
   */
  private UPLRunner uplDelegate = null;
  
  public UPLProcessorBase(Pipeline inPipeline)
    {
    super(inPipeline);

    uplDelegate = new UPLRunner(getPipeline().getPipelineBase(), getPipeline().getResolver(), getFilter(), getLogger());
    }
  
  public UPLProcessorBase()
    {
    }
  

  protected void initializeBasic(String inDefaultCode, Context inContext) throws UpcastException
  {
  if (uplDelegate == null)
    uplDelegate = new UPLRunner(getPipeline().getPipelineBase(), getPipeline().getResolver(), getFilter(), getLogger());
  
  // register parameters
  String tUPLCode = getParameterString("UPLCode","");
  String tUPLCodeSource = "";
  // Whitespace-only code counts as empty, so the caller's default program runs; otherwise
  // variables in the configured code are expanded first.
  if (tUPLCode.trim().length() == 0)
    tUPLCodeSource = inDefaultCode;
  else
    tUPLCodeSource = expandVariables(createVariableResolutionContext(), tUPLCode);

  issueDebug(7, tUPLCodeSource);
  
  String tParameterSpace = getParameterString("UPLParameters","");
  // The parameter text is expanded with variable and include resolution before being split into
  // name/value pairs.
  String tParameterSpaceFinal = VariableResolver.expandWith(createVariableResolutionContext(), new IncludeResolver(), tParameterSpace);
  
  issueDebug(1, "final source of parameter before name/value parsing is " + tParameterSpaceFinal);
  
  
  // Each entry is a Pair of name and raw value; every value is expanded again on its own below.
  Stack tParameterStack = Utility.resolveParameters(tParameterSpaceFinal);
  for (int i = 0; i < tParameterStack.size(); i++)
    {
    Pair tCurrentParameter = (Pair)tParameterStack.elementAt(i);
    String tNewValueString = expandVariables(createVariableResolutionContext(), tCurrentParameter.second().toString());
    
    // A value whose expansion yields null is reported with message -20 and skipped; the remaining
    // parameters are still processed.
    if (tNewValueString == null)
      {
      getLogger().message(-20, new Object[]
    	{ tCurrentParameter.first(), tCurrentParameter.second()});
      continue;
      }
    
    try
      {
      String tName = tCurrentParameter.first().toString();
      String tResolvedValue = Utility.resolveNumericalEntities(tNewValueString);
      
      // Numerical entities are resolved after expansion, and every value reaches the runner as a
      // UPLString, whatever its content.
      UPLValue tValue = new UPLString(tResolvedValue);
      provideUPLParameterValue(tName,tValue);
      
      issueDetail("Parameter ''{0}'' got value ''{1}''", new Object[]
    	{ tName, tResolvedValue});
      }
    catch (Exception ex)
      {
      // A failure for one parameter yields message -92 and does not stop the loop.
      issueMessage(-92, new Object[]
	{ tCurrentParameter.first(), ex.getMessage()});
      }
    }
  
  try
    {
    // Runs only after all parameters have been set on the runner, so they are in place when the
    // program executes.
    uplDelegate.runProgram(tUPLCodeSource, inContext);    
    }
  catch (UPLRunException ex)
    {
    // Runtime errors are rewrapped as message -154, so callers handle a single UpcastException
    // type.
    throw new UpcastException(new LogEvent(-154,new Object[] { ex.toString() }));
    }
  }

public void reset()
  {
  super.reset();
  
  // A new runner replaces the old one, so parameters set on the previous runner are not kept.
  uplDelegate = new UPLRunner(getPipeline().getPipelineBase(), getPipeline().getResolver(), getFilter(), getLogger());
  }

public void provideUPLParameterValue(String inName, UPLValue inValue)
  {
  // The value is stored on the current runner only, so it has to be provided again after the next
  // reset.
  uplDelegate.setParameter(inName,inValue);
  }

public final UPLRunner getUPLRunner()
  {
  return uplDelegate;
  }

public UpcastLicense.LicenseStatus getLicensingState(UpcastLicense inLicense, Module.ClientType inExecutionEnvironment)
  {
  // With a license, the status is looked up for the upl module; without one the Module default
  // decides.
  if (inLicense != null)
    return inLicense.getLicenseStatus(inExecutionEnvironment, UpcastLicense.Module.upl.toString());   
  else
    return super.getLicensingState(inLicense, inExecutionEnvironment);
  }

public void cleanup()
  {
  super.cleanup();
  // From here getUPLRunner returns null until initializeBasic or reset creates a new runner.
  uplDelegate = null;
  }

}
