/*
 * Filters a destination by counting braces and returning false once a closing brace takes the
 * depth below one. Recognised tokens get a fresh child destination, and the same token is
 * dispatched to it so the child sees its own start. Each such case also sets the progress meter
 * sub-label.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

public class RTFOnlyMetasDest extends RTFDestination
	{
    public RTFOnlyMetasDest (RtfImporter filter)
		{
		super (filter);
		}
	
    /** Processes tokens
      *
      */

    @Override
    public boolean handleRTFToken (RtfToken tok) throws UpcastException
		{
		switch( tok.getControlWord() )
	        {
	        // only footnotes, bookmarks, index entries and annotations
	        // are parsed here; other destinations are skipped
			case 4 :	// group opened
				curNestingLevel++;
				return true;

			case 5 :	// group closed
				curNestingLevel--;
				if( curNestingLevel < 1 )
					{
					return false;
					}
				return true;
			
			case 108 :
				getFilter().getPipeline().getProgressMeter().setSubLabel("Processing Footnote...");
				setChildDestination (new RTFFootnoteDest (getFilter()));
    	    	return dispatchRTFToken (tok);
    	    	
    	    // Two token ids share each bookmark handler.
    	    case 340 :
    	    case 1076 :
    	    	getFilter().getPipeline().getProgressMeter().setSubLabel("Processing Bookmark...");
    	    	setChildDestination (new RTFBkmkstartDest (getFilter()));
    	    	return dispatchRTFToken (tok);
    	        
    	    case 341 :
    	    case 1077 :
    	    	getFilter().getPipeline().getProgressMeter().setSubLabel("Processing Bookmark...");
    	    	setChildDestination (new RTFBkmkendDest (getFilter()));
    	    	return dispatchRTFToken (tok);

            case 344 :
            	getFilter().getPipeline().getProgressMeter().setSubLabel("Processing Index entry...");
            	setChildDestination (new RTFIndexEntryDest (getFilter()));
            	return dispatchRTFToken (tok);

    	    case 357 :
    	    	getFilter().getPipeline().getProgressMeter().setSubLabel("Processing Annotation...");
    	    	setChildDestination (new RTFAnnotationDest (getFilter()));
    	    	return dispatchRTFToken (tok);
    	    	
    	    default :
				if( tok.getIsDestination() )
					{
					// While the depth is still zero, the first destination token counts as this
					// destination's own start. It raises the depth to 1 instead of being skipped,
					// so the group's matching closing brace ends this destination.
					if( curNestingLevel == 0 )
					    {
					    curNestingLevel++;
						break;
						}
					// unknown destination
					RTFUnknownDest uDest = new RTFUnknownDest (getFilter());
					uDest.processWholeDestination (tok);
					}
    	    }
			
		return true;
		}
	}
