package de.lanrovia.upcast.modules.impl;

import de.lanrovia.license.UpcastLicense;
import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.DomHelper;
import de.lanrovia.upcast.app.AbstractComponent;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.modules.ui.SectionerUI;
import de.lanrovia.upcast.upl.ast.UPLException;
import de.lanrovia.upcast.upl.compile.NodeContext;
import de.lanrovia.upcast.upl.compile.UPLRunner;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.util.markup.XMLTools;

import java.awt.Frame;

import javax.swing.JComponent;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Wraps the flat children of each sectioning root into nested uci section elements, driven by each
 * element's heading-level attribute. Parts stay at the top and get their own nesting inside.
 */
public class SectioningProcessor extends Module
{

private static final int kVersion = 256;

public SectioningProcessor(Pipeline pipeline)
{
super(pipeline);
}

public SectioningProcessor()
{
}

public int getVersion()
{
return kVersion;
}

public String getDisplayedComponentClassName()
{
return "Sectioner";
}

public String getModuleUIShorthand()
{
return "SECT";
}

public UpcastLicense.LicenseStatus getLicensingState(UpcastLicense inLicense, ClientType inExecutionEnvironment)
{
// Returned for any license and environment.
return UpcastLicense.LicenseStatus.FullyLicensed;
}

public String getInternalComponentClassName()
{
return "sectioner";
}

public void initializeConfiguration()
{
super.initializeConfiguration();
setParameter("GroupSectionIntro", "never");
setParameter("GroupEmptyHeadings", Boolean.FALSE);
setParameter("PartIsGrouping", Boolean.TRUE);
setParameter("SectioningRoot", "default");
}

@Override
protected AbstractComponent.ExecutionResult performAction()
{
getProgressMeter().setStatusText("creating section nesting");

try
	{
	createSectionNesting(getDoc().getDocument());
	}
catch (Exception ex)
	{
	getLogger().fatal("an exception occurred while trying to apply sectioning", ex);
	// Any failure stops the pipeline rather than continuing with a half-nested document.
	return AbstractComponent.ExecutionResult.TERMINATE;
	}

return AbstractComponent.ExecutionResult.CONTINUE;
}

/**
 * With SectioningRoot "custom", the UPL code in SectioningRootCustomCode is translated and run
 * once per visited node, with that node as context, and its effective boolean decides. Any value
 * other than "custom" or "default" logs a warning on every call and falls back to the default,
 * which accepts only elements named body.
 */
protected boolean isSectioningRoot(Node inNode) throws UPLException
{
boolean tResult = false;

if (getParameterString("SectioningRoot", "default").trim().equalsIgnoreCase("custom"))
	{
	// interpret UPL code to check for root (run UPL code and evaluate result
	// expecting bool true or false)
	UPLRunner tRunner = new UPLRunner(getPipeline().getPipelineBase(), getFilter(), getLogger());
	NodeContext tContext = new NodeContext(inNode, this, tRunner, true);
	UPLValue tResultValue = null;

	tRunner.execute(getParameterString("SectioningRootCustomCode", ""), tContext);
	tResultValue = tRunner.evaluateMain(tContext);

	if (tResultValue.getEffectiveBooleanValue())
	    tResult = true;
	else
	    tResult = false;
	}
else
	{
	if (!getParameterString("SectioningRoot", "default").trim().equalsIgnoreCase("default"))
	    {
	    getLogger().warn(
		    "unsupported value for parameter SectioningRoot: "
			    + getParameterString("SectioningRoot", "default").trim());
	    }

	// default behavior: only body is a sectioning root
	if (inNode instanceof Element)
	    {
	    if (DomHelper.getInternalName(inNode).equals("body"))
	      tResult = true;
	    else
	      tResult = false;
	    }
	else
	    tResult = false;
	}

return tResult;
}

protected void createSectionNesting(Node inNode) throws UPLException
{
if (inNode instanceof Element && isSectioningRoot(inNode))
	{
	if (inNode.hasChildNodes())
	    {
	    DocumentFragment tAnchorConcept = getDoc().createDocumentFragment();
	    DocumentFragment tIntroConcept  = getDoc().createDocumentFragment();
	    Element tAnchor;
	    Node tSectioningParent = tAnchorConcept;
	    int tSectioningLevel = 0; // document level
	    // Kept across iterations. A part without its own is-grouping attribute takes the value
	    // from PartIsGrouping, and errors leave the previous value. new Boolean yields true only
	    // for "true" in any case.
	    boolean tIsGrouping = true;
	    
	    tAnchor = (Element) inNode;

	    Node tCurrentChild = null;
	      
	    // Each pass moves the anchor's current first child into the anchor concept, a sectioning
	    // parent or the intro concept, so the loop ends when the anchor is empty. Nothing is put
	    // back into the anchor until the anchor concept is appended after the loop.
	    while ((tCurrentChild = tAnchor.getFirstChild()) != null)
	    	{
		if (tCurrentChild instanceof Element)
			{
			// get is-grouping attribute
			try 
				{
				if (DomHelper.getInternalName(tCurrentChild).equals("part"))
				  {
				  String tIsGroupingString = DomHelper.getInternalAttribute((Element) tCurrentChild, "is-grouping");
				  
				  if (tIsGroupingString == null || tIsGroupingString.length() == 0)
				    tIsGrouping = getParameterBoolean("PartIsGrouping", true);
				  else
				    tIsGrouping = new Boolean(tIsGroupingString);
				  }
				}
			catch (Exception ex) {}
			
			// A grouping part goes to the top level, and sectioning restarts at level 0 inside it.
			// Pending intro content is flushed to the old sectioning parent first so it stays
			// before the part.
			if (DomHelper.getInternalName(tCurrentChild).equals("part") && tIsGrouping)
			  {
			  // switch to new section for this one
			  
			  // create sectionintro based on introConcept and append to sectioning parent
			  if (getParameterString("GroupSectionIntro", "never").equalsIgnoreCase("always"))
				{
				// create sectionintro
			  	Element tSectionIntro = getDoc().createInternalElement("sectionintro");
				getDoc().setInternalAttribute(tSectionIntro, "level", Integer.toString(tSectioningLevel));
				tSectionIntro.appendChild(tIntroConcept);

				tSectioningParent.appendChild(tSectionIntro);
				}
			  else
			    {
			    if (tIntroConcept.hasChildNodes())
				{
			  	tSectioningParent.appendChild(tIntroConcept);
				
				// create new introConcept
				tIntroConcept = getDoc().createDocumentFragment();
				}
			    }

			  // append part to anchorConcept and continue sectioning inside it
			  tAnchorConcept.appendChild(tCurrentChild);
			  tSectioningParent = tCurrentChild;
			  tSectioningLevel = 0;
			  }
			else
			  {
		    	// get heading level
		    	int tHeadingLevel = -1;
		    	String tHeadingLevelString = DomHelper.getInternalAttribute((Element) tCurrentChild, "heading-level");
		    
		    	try 
				{
				// A missing or non-numeric attribute throws and is rewritten to "0". Zero or
				// negative values also mean "not a heading" (-1).
				tHeadingLevel = Integer.parseInt(tHeadingLevelString);
				if (tHeadingLevel <= 0)
				  tHeadingLevel = -1;
		        	}
			catch (Exception ex)
				{
				getDoc().setInternalAttribute((Element) tCurrentChild, "heading-level",  "0");
				}

			  // get parent (this one might be internal)
			  Node tCurrentChildParent = tCurrentChild.getParentNode();
				
			  // append node to anchor concept
			  tSectioningParent.appendChild(tCurrentChild);
			  
			  // check for empty sectioning heading (bracket) and cancel sectioning
			  boolean tCanSection = true;
			  if (tHeadingLevel != -1 && !(considerParForSectioning((Element) tCurrentChild,tHeadingLevel)))
			    tCanSection = false;
			  
			  // put tCurrentChild back to the front of its former parent
			  tCurrentChildParent.insertBefore(tCurrentChild,tCurrentChildParent.getFirstChild());
			  
			  if (tHeadingLevel != -1 && tCanSection)
				{
			  	// by default, append introConcept to sectioning parent if opening new section
			  	if (tIntroConcept.hasChildNodes() || getParameterString("GroupSectionIntro", "never").equalsIgnoreCase("always"))
				  {
				  // wrap the intro only for child levels (or always)
				  if (tSectioningLevel < tHeadingLevel && getParameterString("GroupSectionIntro", "never").equalsIgnoreCase("child") || getParameterString("GroupSectionIntro", "never").equalsIgnoreCase("always"))
				    {
				    // create sectionintro
				    Element tSectionIntro = getDoc().createInternalElement("sectionintro");
				    getDoc().setInternalAttribute(tSectionIntro, "level", Integer.toString(tSectioningLevel));
				    tSectionIntro.appendChild(tIntroConcept);

				    tSectioningParent.appendChild(tSectionIntro);
				    }
				  else
				    {
				    // append without adding sectionintro overlay
				    tSectioningParent.appendChild(tIntroConcept);
				    }
				  	  
				  // create empty introConcept
				  tIntroConcept = getDoc().createDocumentFragment();
				  }
			  	
			  	// move down the section tree as appropriate
				if (tHeadingLevel == tSectioningLevel)
				  {
				  // create a new sibling section on the sectioningParent level
			          Element tSection = getDoc().createInternalElement("section");
			    	  getDoc().setInternalAttribute(tSection, "level", Integer.toString(tHeadingLevel));	    	    	  
			    	  // Heading levels are at least 1 here, so level 0, whose parent is the anchor
			    	  // concept or a part, never takes this branch.
			    	  tSectioningParent = tSectioningParent.getParentNode().appendChild(tSection);
				  }
				else if (tHeadingLevel < tSectioningLevel)
				  {
				  // return to former step, possibly several levels up
				  // create new sibling node on parent level
				  while (tSectioningLevel > tHeadingLevel)
				    {
				    tSectioningLevel--;
				    tSectioningParent = tSectioningParent.getParentNode();
				    }
			  	  
			    	  Element tSection = getDoc().createInternalElement("section");
			    	  getDoc().setInternalAttribute(tSection, "level", Integer.toString(tHeadingLevel));	    	    	  
				  tSectioningParent = tSectioningParent.getParentNode().appendChild(tSection);
				  }
				else
				  {
				  // increase one step at a time
				  while (tSectioningLevel < tHeadingLevel)
				    {
				    tSectioningLevel++;
			  	  
			    	    Element tSection = getDoc().createInternalElement("section");
			    	    getDoc().setInternalAttribute(tSection, "level", Integer.toString(tSectioningLevel));	    	    	  
			    	    tSectioningParent = tSectioningParent.appendChild(tSection);
			    	    }
				  }
			  
			  	// append node to sectioningParent
				tSectioningParent.appendChild(tCurrentChild);
				}
			  else
				{
				// append to introConcept
				tIntroConcept.appendChild(tCurrentChild);
				}
			  }
			}
		else // if not Element
			{
			// append to introConcept
			tIntroConcept.appendChild(tCurrentChild);
			}
			    
		// drill down
		createSectionNesting(tCurrentChild);
		}
	    
	    // catch remaining intro
	    if (getParameterString("GroupSectionIntro", "never").equalsIgnoreCase("always"))
		{
		// create sectionintro
		Element tSectionIntro = getDoc().createInternalElement("sectionintro");
		getDoc().setInternalAttribute(tSectionIntro, "level", Integer.toString(tSectioningLevel));
		tSectionIntro.appendChild(tIntroConcept);
		tSectioningParent.appendChild(tSectionIntro);
		}
	    else
	      if (tIntroConcept.hasChildNodes())
		{
		// append pure intro concept without sectionintro overlay
		tSectioningParent.appendChild(tIntroConcept);
		
		// create new introConcept
		tIntroConcept = getDoc().createDocumentFragment();
		}
	    
	    // replace parent nodes children by anchor
	    tAnchor.appendChild(tAnchorConcept);
	    }
	}
else if (inNode.hasChildNodes())
    {
    // drill down
    NodeList tChildren = inNode.getChildNodes();
    // The live list stays consistent because restructuring changes only a root's own children,
    // never the number of this node's children.
    for (int i = 0; i < tChildren.getLength(); i++)
	createSectionNesting(tChildren.item(i));
    }
}

/**
 * Returns false when GroupEmptyHeadings is off, the element has no visual content, and the nearest
 * previous element sibling that has heading-level or is a par shows the same level. In that case
 * heading-level is set to "0" so the element is not treated as a heading again. Non-element nodes
 * are skipped, and any other element, including table, list or part, ends the search.
 */
private boolean considerParForSectioning(Element inElement, int inHeadingLevel)
{
  boolean tCanSection = true;
  
  if (!getParameterBoolean("GroupEmptyHeadings",false))
  {
	  // cut sectionings if the content has no visual content
	  if (!XMLTools.hasVisualContent(inElement, true, true))
	  {
	    Element tPreviousSubling = null;
	    Node tBacktrackingNode = inElement;
	    
	    // backtrack to the previous element sibling
	    while ((tBacktrackingNode = tBacktrackingNode.getPreviousSibling()) != null)
	      {
	      if (tBacktrackingNode.getNodeType() == Node.ELEMENT_NODE)
	        {
	        Element tBacktrackingElement = (Element)tBacktrackingNode;
	        if (DomHelper.hasInternalAttribute(tBacktrackingElement,"heading-level") || DomHelper.getInternalName(tBacktrackingElement).equals("par"))
	            {
	            // found previous sibling
	            tPreviousSubling = tBacktrackingElement;
	            break;
	            }
	        else if (DomHelper.getInternalName(tBacktrackingElement).equals("table") || DomHelper.getInternalName(tBacktrackingElement).equals("list") || DomHelper.getInternalName(tBacktrackingElement).equals("part"))
	            {
	            // other block content ends the search
	            break;
	            }
	        else if (DomHelper.hasInternalAttribute(tBacktrackingElement,"heading-level"))
	            {
	            // previous heading block is a heading bracket
	            }
	        else
	            {
	            // do not continue to look for previous siblings
	            break;
	            }
	        }
	      }
	    
	    if (tPreviousSubling != null)
	      {
	      // A previous par without a numeric heading-level throws here, and the heading stays
	      // allowed.
	      try
	        {
	        // get heading-level
	        int tPreviousHeadingLevel = Integer.parseInt(DomHelper.getInternalAttribute(tPreviousSubling,"heading-level"));
	        
	        // test same heading level (this detects the bracketing structure of the sectioning title)
	        if (tPreviousHeadingLevel == inHeadingLevel)
	    	  {
	    	  tCanSection = false;
	    	  
	    	  // prevent further sectioning by disabling the heading level per element attribute
	    	  getDoc().setInternalAttribute(inElement, "heading-level", "0");
	    	  }
	        }
	      catch (Exception ex)
	        {
	        }
	      }
	  }
  }
  else {
	  // according to local preference
	  tCanSection = true;
  }
  
  return tCanSection;
}

  /**
   * Created on first request and reused. UI values are synced only once it exists.
   */
  private SectionerUI editorUISingleton = null;
  
  public JComponent getEditorUI(Frame inMainFrame)
    {
    if (editorUISingleton == null)
      {
      editorUISingleton = new SectionerUI(inMainFrame, this);
      }
    
    return editorUISingleton;
    }
  
  public void readCurrentUIValues()
    {
    super.readCurrentUIValues();
    if (editorUISingleton != null)
      editorUISingleton.readCurrentUIValues();
    }
  
  public void storeCurrentUIValues()
    {
    super.storeCurrentUIValues();
    if (editorUISingleton != null)
      editorUISingleton.storeCurrentUIValues();
    }  
}
