/*
 * When finished, wraps the collected subdocument contents (kind 19) in a floater element and hands
 * it to the tree builder. The caller's type string is written as subtype, and also as type unless
 * it starts with "Equation.DSMT", in which case type becomes "math". Errors from the tree builder
 * are only logged.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.util.UpcastException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RTFObjectContainerSubdocHelper extends RTFGenericSubdocHelper
	{
    private String type;
    
    public RTFObjectContainerSubdocHelper (RTFBuilderHelper dest, RTFTreeBuilder treeBuilder, Node contRoot)
		{
		super (dest, treeBuilder, contRoot, 19);
		// Stays "unspecified" until setType is called before finish.
		type = "unspecified";
		}

	public void setType(String t)
		{
		type = t;
		}
	
	public final String getType()
		{
		return type;
		}

    @Override
    public void finish()
    	{
    	super.finish();
    	
    	String tyStr=null;
    	// Example: the type "Equation.DSMT4" gives type "math" and subtype "Equation.DSMT4", while
    	// "Package" gives "Package" for both.
    	if (type.startsWith("Equation.DSMT"))
    		{
    		tyStr="math";
			}
		else
			{
			tyStr=type;
			}

    	// produce <floater> upcast element
    	Element floaterElement = (Element)getDoc().createElementNS("http://www.infinity-loop.de/namespace/2006/upcast-internal", "floater");
    	getDoc().setUpcastAttribute (floaterElement, "subdoctype", 
				Integer.toString(subDocType));
    	getDoc().setUpcastAttribute (floaterElement, "type", 
				tyStr);
    	getDoc().setUpcastAttribute (floaterElement, "subtype", 
				type);
    	floaterElement.appendChild (getContents ());
        try
        	{
        	getTreeBuilder().tell (18, floaterElement);
        	}
        catch (UpcastException e)
        	{
        	getLogger().verbose("exception at finishing object container element: "+e.getMessage());
        	}
    	}
	}
