/*
 * Runs a pipeline document as an API client with parameter values supplied by the caller. Values
 * collected through getPreferenceObject are checked by process against the pipeline's parameter
 * definitions: applyLicense is used when isParamSet() is true and applyEncodings otherwise, and
 * every problem found goes into one exception message. applyFontConfig applies the parameter
 * defaults and then sets each collected value as a pipeline variable, and reset reruns it after
 * the superclass reset. After validation, process calls init, execute and cleanup and returns the
 * component result.
 */
package de.lanrovia.upcast.params;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.AbstractComponent;
import de.lanrovia.upcast.app.UpcastApplication;
import de.lanrovia.upcast.util.PipelineParameterDescription;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.log.LogListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class ParameterizedPipeline extends Pipeline
{
  /**
   * Maps parameter name to value. It is filled by getPreferenceObject and rewritten during
   * validation when a single string is wrapped into a list.
   */
  private HashMap values = new HashMap ();

  /**
   * pipelineFile and baseFile go to the superclass unchanged, and a non-null listener receives
   * this pipeline's log events.
   */
  public ParameterizedPipeline (UpcastApplication context, AbstractComponent parent, DiskFile pipelineFile, DiskFile baseFile, LogListener listener)
    throws Exception
  {
    super (context, parent, Module.ClientType.API, pipelineFile, baseFile, null);
    if (listener != null) getLogEventCollector ().addLogListener (listener);
  }

  /**
   * Validates values and throws one Exception listing every problem: names the pipeline does not
   * define, required parameters without a value, and values the definition rejects.
   */
  private void applyEncodings () throws Exception
  {
    ArrayList params = getParameterDefinitions ();
    StringBuffer errors = new StringBuffer ();
    // To find unknown names, start from all given names and remove each defined name; what remains
    // is unknown. Example: given {a, b} and defined {a, c}, {b} remains.
    HashSet remaining = new HashSet ();

    for (Iterator it = values.keySet ().iterator (); it.hasNext ();)
    {
      remaining.add (it.next ().toString ());
    }

    for (int i = 0; i < params.size (); i++)
    {
      remaining.remove ( ((PipelineParameterDescription) (params.get (i))).getParamName ());
    }

    if (remaining.size () != 0)
    {
      errors.append ("the following pipeline parameter(s) have not been defined in the upCast document processing pipeline document:\n  ");

      // Unknown names are listed quoted and comma-separated, in HashSet iteration order.
      for (Iterator it = remaining.iterator (); it.hasNext ();)
      {
        errors.append ("'" + it.next ().toString () + "'");

        if (it.hasNext ())
        {
          errors.append (", ");
        }
      }

      errors.append ("\n");
    }

    for (int i = 0; i < params.size (); i++)
    {
      PipelineParameterDescription param = (PipelineParameterDescription) (params.get (i));
      Object value = null;

      // Definitions without a name cannot be matched against values and are skipped.
      if (param.getParamName() != null)
      {
        // A stored null counts as missing.
        if ((value = values.get (param.getParamName())) == null)
        {
          if (param.isRequired ())
          {
            errors.append ("missing pipeline parameter: \"" + param.getParamName() + "\" (" + param.getDescription (null) + ")\n");
          }
        }
        else
        {
          Object convValue = value;

          // list-typed parameters accept a single string as a one-element list
          if ( (param.getType () == 6) || (param.getType () == 7))
          {
            if (convValue instanceof String)
            {
              ArrayList list = new ArrayList ();
              list.add (convValue);
              convValue = list;
              // The wrapped list replaces the stored string, so variables set from values
              // afterwards receive the list.
              values.put (param.getParamName(), convValue);
            }
          }

          // The message includes the definition's allowed-range text.
          if (!param.isAllowedValue (convValue))
          {
            errors.append ("invalid pipeline parameter value: \"" + param.getParamName() + "\" has value \"" + convValue + "\", but must be " + param.getValueRangeUserDisplay () + "\n");
          }
        }
      }
    }

    // Each appended message carries text, so any recorded error causes the throw.
    if (errors.toString ().trim ().length () > 0)
    {
      throw new Exception (errors.toString ());
    }
  }

  /**
   * Runs the same checks as applyEncodings except that missing required parameters are not
   * reported. Only unknown names and invalid values fail here.
   */
  private void applyLicense () throws Exception
  {
    ArrayList params = getParameterDefinitions ();
    StringBuffer errors = new StringBuffer ();
    HashSet remaining = new HashSet ();

    for (Iterator it = values.keySet ().iterator (); it.hasNext ();)
    {
      remaining.add (it.next ().toString ());
    }

    for (int i = 0; i < params.size (); i++)
    {
      remaining.remove ( ((PipelineParameterDescription) (params.get (i))).getParamName ());
    }

    if (remaining.size () != 0)
    {
      errors.append ("the following parameter(s) specified on the commandline have not been defined in the referenced pipeline document:\n  ");

      for (Iterator it = remaining.iterator (); it.hasNext ();)
      {
        errors.append ("'" + it.next ().toString () + "'");

        if (it.hasNext ())
        {
          errors.append (", ");
        }
      }

      errors.append ("\n");
    }

    for (int i = 0; i < params.size (); i++)
    {
      PipelineParameterDescription param = (PipelineParameterDescription) (params.get (i));
      Object value = null;

      if (param.getParamName() != null)
      {
        // Absent values are skipped here even when the parameter is required.
        if ((value = values.get (param.getParamName())) != null)
        {
          Object convValue = value;

          // list-typed parameters accept a single string as a one-element list
          if ( (param.getType () == 6) || (param.getType () == 7))
          {
            if (convValue instanceof String)
            {
              ArrayList list = new ArrayList ();
              list.add (convValue);
              convValue = list;
              values.put (param.getParamName(), convValue);
            }
          }

          if (!param.isAllowedValue (convValue))
          {
            errors.append ("invalid pipeline parameter value: \"" + param.getParamName() + "\" has value \"" + convValue + "\", but must be " + param.getValueRangeUserDisplay () + "\n");
          }

        }
      }
    }

    if (errors.toString ().trim ().length () > 0)
    {
      throw new Exception (errors.toString ());
    }
  }

  /**
   * Only records the value, and a later call with the same name replaces it. The value is checked
   * in process and reaches the pipeline through applyFontConfig.
   */
  public void getPreferenceObject (String name, Object value)
  {
    values.put (name, value);
  }

  /**
   * Defaults are applied first and the given values afterwards, so a given value is set after the
   * default of the same name.
   */
  protected void applyFontConfig ()
  {
    applyParameterDefaults (true);

    if (values != null)
    {
      for (Iterator it = values.keySet ().iterator (); it.hasNext ();)
      {
        String key = it.next ().toString ();
        setPipelineVariable (key, values.get (key));
      }
    }
  }

  @Override
  public void reset ()
  {
    // The superclass reset runs first, and the collected values are applied after it.
    super.reset ();
    applyFontConfig ();
  }

  /**
   * Validation failures are wrapped in UpcastException before init runs, so an invalid parameter
   * set never reaches execute.
   */
  public Object process ()
    throws UpcastException
  {
    Object result = null;

    try
    {
      // isParamSet selects the check that tolerates missing required parameters.
      if (isParamSet ())
      {
        applyLicense ();
      }
      else
      {
        applyEncodings ();
      }
    }
    catch (Exception e)
    {
      throw new UpcastException (e);
    }

    init ();

    // Any result other than CONTINUE is a failure. The exception is built from the collected log
    // events, then the component result is fetched and discarded and cleanup runs before the
    // throw.
    if (execute () != AbstractComponent.ExecutionResult.CONTINUE)
    {
      UpcastException ex = new UpcastException (getLogEventCollector ());
      getComponentResult ();
      cleanup ();
      throw ex;
    }
    else
    {
      // The result is fetched before cleanup runs.
      result = getComponentResult ();
      cleanup ();
      return result;
    }
  }


}
