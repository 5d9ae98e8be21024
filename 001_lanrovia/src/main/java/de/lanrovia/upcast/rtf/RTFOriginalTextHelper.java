package de.lanrovia.upcast.rtf;

import org.w3c.dom.Node;

/** The RTFOriginalTextHelper class.
 *  <p>
 *  Collects a subdocument and hands its contents to the
 *  tree builder as the original text fragment.
 *
 */

public class RTFOriginalTextHelper extends RTFGenericSubdocHelper
	{
    public RTFOriginalTextHelper (RTFBuilderHelper dest, RTFTreeBuilder treeBuilder, 
    				Node contRoot)
		{
		super (dest, treeBuilder, contRoot, 3);
		}

    @Override
    public void finish()
    	{
    	super.finish();
    	// The contents are handed over only after the superclass finish has run. 3 is this
    	// helper's subdocument type.
    	getTreeBuilder().setOriginalTextFragment (contents);
		}
    }
