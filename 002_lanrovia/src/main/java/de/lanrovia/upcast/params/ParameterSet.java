/*
 * Stores a parameter set as preferences and links it to a pipeline document through a public ID
 * and a system ID kept under global/linked-pipeline. openReferencedPipeline finds that pipeline by
 * first asking the application's global entity resolver. If the resolver returns nothing, it falls
 * back to the stored system ID used as a file path. Either way the file is read as
 * "upcast-pipeline" preferences and accepted only when its pipeline/1/PipelineUUID entry equals
 * the linked public ID. storeParameter and getParameter share the parameters/<name>/<key> layout,
 * so a value written by one is read back by the other with key "value".
 */
package de.lanrovia.upcast.params;

import de.lanrovia.upcast.app.UpcastApplication;
import de.lanrovia.upcast.util.PipelineParameterDescription;
import de.lanrovia.upcast.modules.editor.MessageDialog;
import de.lanrovia.upcast.modules.ui.PipelineUI;
import de.lanrovia.util.Preferences;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.InputProxy;

import java.util.zip.DataFormatException;

import javax.swing.JOptionPane;

import org.xml.sax.InputSource;

/**
* Preferences holding a parameter set that is linked to a pipeline document.
**/
public class ParameterSet extends Preferences
{
  /**
   * Application whose entity resolver and logger openReferencedPipeline uses.
   */
  UpcastApplication context;

  /**
   * The fixed name and number are passed unchanged to Preferences, and any DataFormatException
   * from the superclass constructor reaches the caller.
   */
  public ParameterSet (UpcastApplication context)
    throws DataFormatException
  {
    super ("upcast-parameterset", 1);
    this.context = context;
  }

  /**
   * Returns the linked pipeline file, or null on every failure path. moduleframe may be null, in
   * which case no dialog is shown and only the paths that also write to the log leave a trace.
   */
  public DiskFile openReferencedPipeline (PipelineUI moduleframe)
  {
    // Both IDs are null when their keys are absent, and they are handed to the resolver as they
    // are.
    String publicid = getLinkedPublicId ();
    String systemid = getLinkedSystemId ();
    try
    {
      // A non-null InputSource means the resolver mapped the IDs to a location, and its system ID
      // is then used as the file to check.
      InputSource isrc = context.getGlobalEntityResolver ().resolveEntity (publicid, systemid);

      if (isrc == null)
      {
        // A null, empty or whitespace-only system ID leaves nothing to fall back on. This path
        // shows the dialog but writes no log entry.
        if ((systemid == null) || (systemid.trim ().length () <= 0))
        {
          if (moduleframe != null)
          {
            new MessageDialog (moduleframe.getRootPane (), JOptionPane.ERROR_MESSAGE, -1,
                               "Cannot open Parameter Set: UUID cannot be resolved",
                               "The specified UUID in this parameter set (" +
                               publicid +
               ") cannot be resolved\nand no fallback system ID was specified.").showDialog ();
          }

          return null;
        }

        // The stored system ID is taken directly as a file path.
        DiskFile systemidfile = new DiskFile (systemid);

        if (systemidfile.exists ())
        {
          // The pipeline file is parsed as preferences only to reach its UUID entry.
          Preferences prefs = new Preferences ("upcast-pipeline", 4);

          // If the file cannot be read as such preferences, null is returned with neither dialog
          // nor log.
          if (prefs.read (new InputProxy (systemidfile)))
          {
            // The pipeline's own UUID is compared exactly with the linked public ID. A null public
            // ID therefore never matches.
            String r = prefs.getPreferenceAsString (calcPathFromComponents (new String[]
                                                                            {
                                                                              "pipeline",
                                                                              "1", "PipelineUUID"
            }), "");

            // Only an exact match returns the file; a file with another UUID is treated as a
            // different pipeline and rejected.
            if (r.equals (publicid))
            {
              return systemidfile;
            }
            else
            {
              context.getLogger ().message (
                                      -1,
                                      "cannot open Parameter Set: the UUID of the referenced pipeline does not match the required one (" +
                                      publicid + ") - it is probably not the associated pipeline!");

              if (moduleframe != null)
              {
                new MessageDialog (moduleframe.getRootPane (), JOptionPane.ERROR_MESSAGE, -1,
                                   "Cannot open Parameter Set: UUID mismatch",
                                   "The UUID of the referenced pipeline " +
                                   systemidfile.toLocalPathString () +
                                   " \ndoes not match the required one (" +
                                   publicid +
                    ").").showDialog ();
              }

              return null;
            }
          }
          else
          {
            return null;
          }
        }
        else
        {
          // The fallback path does not exist on disk, so the user is told the path and the file is
          // logged.
          if (moduleframe != null)
          {
            new MessageDialog (moduleframe.getRootPane (), JOptionPane.ERROR_MESSAGE, -1,
                               "Cannot open Parameter Set: associated Pipeline not found",
                               "The referenced pipeline could not be found:\n" +
                               systemidfile.toLocalPathString ()).showDialog ();
          }

          context.getLogger ().message (-39, systemidfile);
          return null;
        }
      }

      // On the resolver path, the resolved system ID decides which file is checked, and the stored
      // system ID is not used.
      DiskFile source = new DiskFile (isrc.getSystemId ());

      if (!source.exists ())
      {
        if (moduleframe != null)
        {
          new MessageDialog (moduleframe.getRootPane (), JOptionPane.ERROR_MESSAGE, -1,
                             "Cannot open Parameter Set: associated Pipeline does not exist",
                             "The referenced pipeline does not exist or is not readable:\n" +
                             source.toLocalPathString ()).showDialog ();
        }

        context.getLogger ().message (-39, source);

        return null;
      }

      // Same UUID check as in the fallback branch, applied to the resolved file.
      Preferences config = new Preferences ("upcast-pipeline", 4);

      // If reading fails, control leaves the try block and reaches the final return null without a
      // dialog or log entry.
      if (config.read (new InputProxy (source)))
      {
        String r = config.getPreferenceAsString (calcPathFromComponents (new String[]
                                                                         {
                                                                           "pipeline",
                                                                           "1", "PipelineUUID"
        }), "");

        if (!r.equals (publicid))
        {
          context.getLogger ().message (
                                  -1,
                                  "cannot open Parameter Set: the UUID of the referenced pipeline does not match the required one (" +
                                  publicid + ").");

          if (moduleframe != null)
          {
            new MessageDialog (moduleframe.getRootPane (), JOptionPane.ERROR_MESSAGE, -1,
                               "Cannot open Parameter Set: UUID mismatch",
                               "The UUID of the referenced pipeline " +
                               source.toLocalPathString () +
                               " \ndoes not match the required one (" +
                               publicid +
                ").").showDialog ();
          }

          return null;
        }
        else
        {
          return source;
        }
      }
    }
    catch (Exception e)
    {
      // Any exception from resolving, file access or parsing becomes a dialog (when a frame
      // exists) plus a log entry, and the method returns null.
      if (moduleframe != null)
      {
        new MessageDialog (moduleframe.getRootPane (), JOptionPane.ERROR_MESSAGE, -1,
                           "Cannot open Parameter Set: associated Pipeline not found",
                           "The referenced pipeline could not be found due to an error:\n" + e.toString ()).showDialog ();
      }

      context.getLogger ().message (-6, e);
    }

    // Reached after an exception, or when the resolved pipeline file could not be read.
    return null;
  }


  /**
   * Writes the keys that getLinkedPublicId and getLinkedSystemId read back.
   */
  public void setLinkedPipeline (String publicid, String systemid)
  {
    // The two IDs are stored independently. A null or blank system ID later disables the file
    // fallback in openReferencedPipeline.
    setPreference (calcPathFromComponents (new String[]
                                           {
                                             "global",
                                             "linked-pipeline", "public-id"
    }), publicid);
    setPreference (calcPathFromComponents (new String[]
                                           {
                                             "global",
                                             "linked-pipeline", "system-id"
    }), systemid);
  }


  /**
   * Null when not set; openReferencedPipeline then compares the pipeline UUID against null, which
   * never matches.
   */
  public String getLinkedPublicId ()
  {
    return getPreferenceAsString (calcPathFromComponents (new String[]
                                                          {
                                                            "global",
                                                            "linked-pipeline",
                                                            "public-id"
    }), null);
  }

  /**
   * Null when not set; openReferencedPipeline treats this like a blank path and gives up if the
   * resolver also returns nothing.
   */
  public String getLinkedSystemId ()
  {
    return getPreferenceAsString (calcPathFromComponents (new String[]
                                                          {
                                                            "global",
                                                            "linked-pipeline",
                                                            "system-id"
    }), null);
  }


  /**
   * Writes entries under parameters/<name>/ only when the definition is persistent; non-persistent
   * parameters are skipped entirely, value included. For a definition named "width", the value
   * lands at "parameters", separator, "width", separator, "value".
   */
  public void storeParameter (PipelineParameterDescription definition, Object paramValue)
  {
    if (definition.isPersistent ())
    {
      // Metadata is stored beside the value: the required flag as a Boolean and the type number as
      // a Long.
      setPreference ("parameters" + kPrefpathSeparatorString + definition.getParamName() + kPrefpathSeparatorString + "required", Boolean.valueOf (definition.isRequired ()));
      setPreference ("parameters" + kPrefpathSeparatorString + definition.getParamName() + kPrefpathSeparatorString + "type", Long.valueOf (definition.getType ()));
      setPreference ("parameters" + kPrefpathSeparatorString + definition.getParamName() + kPrefpathSeparatorString + "description", definition.getDescription (null));

      // A default is written only when the definition has one, in its CSS string form. Otherwise
      // setPreference is not called for the default key at all.
      if (definition.getProperty ("default") != null)
      {
        setPreference ("parameters" + kPrefpathSeparatorString + definition.getParamName() + kPrefpathSeparatorString + "default", definition.getProperty ("default").toStringCSS ());

      }

      // paramValue is stored as given, without any check against the definition.
      setPreference ("parameters" + kPrefpathSeparatorString + definition.getParamName() + kPrefpathSeparatorString + "value", paramValue);
    }
  }


  /**
   * Reads parameters/<name>/<type>, where type is the sub-key. "value" returns what storeParameter
   * stored and "default" returns the CSS default text; def is passed on as the fallback.
   */
  public Object getParameter (String name, String type, Object def)
  {
    return getPreference ("parameters" + kPrefpathSeparatorString + name + kPrefpathSeparatorString + type, def);
  }
}
