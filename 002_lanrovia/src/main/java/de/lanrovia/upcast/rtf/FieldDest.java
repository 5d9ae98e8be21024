package de.lanrovia.upcast.rtf;

import de.lanrovia.util.UpcastException;
import de.lanrovia.upcast.modules.context.RtfImporter;

import org.w3c.dom.Element;

// Field destination
public class FieldDest extends RtfDestination
{
  protected boolean inField;
  public boolean hasNoResult;
  protected int fieldLevel;
  protected RtfField fieldInfo;


  /**
    * Builds a new FieldDest
    *
    * @param initialModule The parent RTF conversion module
    */
  protected FieldDest(RtfImporter initialModule)
  {
    super(initialModule);
    inField = true;
    hasNoResult = false;
    // Top-level fields start at level 0. The second constructor stores level + 1, so a field
    // opened inside level 0 gets 1.
    fieldLevel = 0;
    fieldInfo = null;
  }


  /**
    * Builds a new FieldDest, with nesting level for fields
    *
    * @param initialModule The parent RTF conversion module
    * @param level The level of the field
    */
  protected FieldDest(RtfImporter initialModule, int level)
  {
    super(initialModule);
    inField = true;
    hasNoResult = false;
    fieldLevel = level+1;
    fieldInfo = null;
  }


  /**
    * Handle RTF tokens within the FieldDest.
    *
    * @param t Next RTF token
    */
  @Override
  public boolean processToken(RtfToken t)
    throws UpcastException
  {
    switch (t.getType())
    {

      // Open group
      case 4 :
      {
        try
        {
          // A failing push is ignored, yet the depth still rises and the token is still posted, so
          // depth counting follows every brace.
          pushGroupStyle(new RtfStyle(getModule(), getGroupStyle()));
        }
        catch(Exception e)
        {
          ;
        }
        groupDepth++;
        getHandler().postToken(t.getType());
        break;
      }

      // Close group
      case 5 :
      {
        groupDepth--;
        if (groupDepth < 1)
        {
          // The marker value 11 is posted only when the field's outermost group closes, before its
          // style is popped.
          getHandler().postValue(11, new Character('\ue001'));
        }
        popGroupStyle();
        getHandler().postToken(t.getType());

        if (groupDepth < 1)
        {
          // Hand the INCLUDEPICTURE field element to the picture helper
          if (getFieldType().equals("INCLUDEPICTURE") &&
              !getModule().rtfPictDestHelper.isPictActive())
          {
            Element imageElement = fieldInfo.getFieldElement();
            getModule().rtfPictDestHelper.loadIncludePicture(imageElement);
          }
          trace("<<");
          return false;
        }
        break;
      }

      case 111 :
      {
        trace(">>");
        // The field's own group counts as depth 1, and an open-group token (4) is posted in place
        // of 111 so the handler sees balanced groups.
        groupDepth = 1;
        try
        {
          pushGroupStyle(new RtfStyle(getModule(), getGroupStyle()));
        }
        catch(Exception e)
        {
          ;
        }
        getHandler().postToken(4);
        break;
      }


      case 112 :
      {
        //Create a new field-information destination.
        fieldInfo = new RtfField(getModule(), getFieldLevel());
        // The new RtfField becomes the next destination and reprocesses the 112 token itself.
        setNextDestination(fieldInfo);
        return fieldInfo.reprocess(t);
      }

      case 113 :
      {
        if (hasFieldResult())
        {
          //Set destination to field-destination
          setNextDestination(new FieldDestination(getModule(), this));
          // The result is parsed by a nested FieldDestination, after which the next destination is
          // reset to null. Both branches post the frame number (value 23) only when it is not -1.
          dispatchToken(t);
          //Set destination back to outer destination.
          setNextDestination(null);
          if ( fieldInfo.getFrameNumber()!=-1 )
            getHandler().postValue(23, new Integer(fieldInfo.getFrameNumber()));
        }
        else
        {
          skipDestination(t);
          if ( fieldInfo.getFrameNumber()!=-1 )
            getHandler().postValue(23, new Integer(fieldInfo.getFrameNumber()));
          // Without a result the destination is skipped and true returned at once.
          return true;
        }
        break;
      }

      case 343 :
      {
        inField = false;
        break;
      }

      default :
      {
        // Non-destination tokens of unknown type fall through and are ignored.
        if (t.isDestination())
        {
          //Unknown command, switch to unknown destination, and reprocess this token.
          setNextDestination(new UnknownDestination(getModule()));
          return reprocess(t);
        }
      }
    }
    return true;
  }


  protected int getFieldLevel()
  {
    return fieldLevel;
  }


  public String getFieldType()
  {
    // getFieldType and getFieldArgument return placeholders when fieldInfo is missing. The getters
    // below do not catch and need fieldInfo set.
    try
    {
      return fieldInfo.getFieldType();
    }
    catch(Exception e)
    {
      return "_UNKNOWN_TYPE_";
    }
  }


  public String getFieldArgument()
  {
    try
    {
      return fieldInfo.getFieldDescription();
    }
    catch(Exception e)
    {
      return "";
    }
  }


  public char getFieldSeparator()
  {
    return fieldInfo.getSeparator();
  }


  public String getFieldName()
  {
    return fieldInfo.getFontName();
  }


  public int getFieldFlags()
  {
    return fieldInfo.getFontSize();
  }


  public boolean hasFieldResult()
  {
    return fieldInfo.isPlaceholder();
  }
}
