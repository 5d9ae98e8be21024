package de.lanrovia.upcast.modules.context;

import de.lanrovia.license.UpcastLicense;
import de.lanrovia.license.UpcastLicense.LicenseStatus;
import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.AbstractComponent.ExecutionResult;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.modules.editor.SectionerEditorPanel;
import de.lanrovia.upcast.modules.process.grouping.AbstractSaxGenerator;

import java.awt.Frame;

import javax.swing.JComponent;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Analyzes the heading-level attributes set and creates sections
 * from these headings. Also respects the is-grouping attributes of part elements.
 */
public class Sectioner extends Module
{
    public Sectioner(Pipeline pipelineObject)
    {
        super(pipelineObject);
    }

    public Sectioner()
    {
        super();
    }
    
    @Override
    public int getVersion()
    {
        return 256;
    }
    
    @Override
    public String getDisplayedComponentClassName()
    {
        return "Sectioner";
    }

    @Override
    public String getModuleUIShorthand()
    {
        return "SECT";
    }


    @Override
    public LicenseStatus getLicensingState(UpcastLicense license, ClientType ct)
    {
        return LicenseStatus.FullyLicensed;
    }

    @Override
    public String getInternalComponentClassName()
    {
        return "sectioner";
    }
    
    @Override
    public void initializeConfiguration()
    {
        super.initializeConfiguration();
        // add a possibility to group sections!
        this.setParameter("GroupSectionIntro", "never"); // [never | always | child] 
        // make heading in sections with no visual content before another effective 
        // section heading nevertheless an own section
        this.setParameter("GroupEmptyHeadings", Boolean.FALSE);
        this.setParameter("PartIsGrouping",     Boolean.TRUE);
    }

    @Override
    protected ExecutionResult performAction()
    {
        this.getProgressMeter().setStatusText("creating section nesting");
        
        // Starts at the document node; createSections recurses until it finds body elements.
        this.createSections((Node)this.getDoc().getDocument());
        
        return ExecutionResult.CONTINUE;
    }
    
    /**
     * <p>
     * This method actually creates the section elements. The existing
     * content is moved into the sections rather than copied.
     * </p><p>
     * The section heading boundaries are set after the interpretation
     * of the heading-level="n" attributes.
     * </p>
     * @param node the node to process
     */
    protected void createSections(Node node)
    {
        // This is the main tag. Create all sections here, then
        // move the content into them and return from
        // this method.
        boolean part_isgrouping = true;
        // Only body elements are restructured. Other nodes just pass the call on to their
        // children, and nothing inside a processed body is searched again.
        if(node instanceof Element && this.getDoc().getInternalName(node).equals("body"))
        {
            if(node.hasChildNodes())
            {
                // OK! Now create in a single pass all sections!
                
                /* inline trees used for extraction */
                DocumentFragment finalTree     = this.getDoc().createDocumentFragment();
                DocumentFragment headingLessTree  = this.getDoc().createDocumentFragment();

                Node n         = null;
                Node bodyRoot  = (Node)node;
                
                Element e;
                
                // we start at heading depth = 0 in
                // the tree to be created.

                int currentLevel = 0;

                // this is where new content is added. It is
                // [1] max. the body of the body node
                // [2] a newly created section that is added
                //     directly to the body node.
                // [3] a newly created section that is added
                //     to another section.
                //
                // The lowest tree is always either in the body
                // or in another section node.

                Node currentParent  = finalTree;

                // Each branch below must move n out of bodyRoot. Otherwise getFirstChild returns
                // the same node again and the loop never ends.
                while((n = bodyRoot.getFirstChild()) != null)
                {
                    if(n instanceof Element)
                    {
                        try
                        {
                            // part_isgrouping keeps its last value across parts: a part without
                            // is-grouping takes PartIsGrouping, and a value that fails to read
                            // leaves the previous setting in place. new Boolean(s) is true only
                            // for "true" in any letter case.
                            if(this.getDoc().getInternalName((Element)n).equals("part"))
                            {
                                String s = this.getDoc().getInternalAttribute((Element)n, "is-grouping");
                                if(s == null || s.length()==0)
                                    part_isgrouping = this.getParameterBoolean("PartIsGrouping", true);
                                else
                                    part_isgrouping = new Boolean(s).booleanValue();
                            }
                        }
                        catch(Exception ex)
                        {
                            // do nothing
                        }
                        
                        /* Part is grouping ... */
                        if(this.getDoc().getInternalName((Element)n).equals("part") && part_isgrouping == true)
                        {
                            // finish the preceding group 
                            if(this.getParameterString("GroupSectionIntro", "never").equalsIgnoreCase("always"))
                            {
                                // move even empty section intros!
                                e = (Element)this.getDoc().createElement("http://www.infinity-loop.de/namespace/2006/upcast-internal", "sectionintro");
                                this.getDoc().setInternalAttribute(e, "level", Integer.toString(currentLevel));
                                e.appendChild(headingLessTree);
                                currentParent.appendChild(e);
                            }
                            else if(headingLessTree.hasChildNodes())
                            {
                                // append the intro content directly
                                currentParent.appendChild(headingLessTree);
                                headingLessTree = this.getDoc().createDocumentFragment();
                            }

                            // Grouping parts always go to the top of finalTree, never inside a
                            // section. Level resets to 0, so the next level-1 heading opens a
                            // section inside the part.
                            finalTree.appendChild(n);
                            currentParent = n;
                            currentLevel  = 0;
                            continue;
                        }
                        
                        String heading = this.getDoc().getInternalAttribute((Element)n, "heading-level");
                        int size = -1;
                        try
                        {
                            // Zero or negative levels count as no heading. A value that
                            // Integer.parseInt rejects is rewritten as "0" on the element.
                            size = Integer.parseInt(heading);
                            if(size <= 0)
                                size = -1;
                        }
                        catch(Exception ex)
                        {
                            this.getDoc().setInternalAttribute((Element)n, "heading-level", "0");
                        }

                            
                        Node parentOfN = n.getParentNode();
                        
                        // temporarily move the node to its target position so that
                        // its preceding siblings there can be checked
                        currentParent.appendChild(n);
                        
                        boolean nIsSection = true;

                        if(size == -1 || !this.isHeadingValid((Element)n, size))
                            nIsSection = false;

                        // and put it back at the front of the body again...!
                        parentOfN.insertBefore(n, parentOfN.getFirstChild());
                        if(nIsSection)
                        {
                            // Intro content gathered since the last heading is flushed before the
                            // new section opens. "child" wraps it only when the new heading is
                            // deeper than the current level, "always" wraps it even when empty,
                            // and "never" appends it unwrapped.
                            if(headingLessTree.hasChildNodes() || this.getParameterString("GroupSectionIntro", "never").equalsIgnoreCase("always"))
                            {
                                if
                                    (
                                        currentLevel < size        && this.getParameterString("GroupSectionIntro", "never").equalsIgnoreCase("child") ||
                                        this.getParameterString("GroupSectionIntro", "never").equalsIgnoreCase("always")
                                    )
                                {
                                    // wrap the intro content in a sectionintro element
                                    e = (Element)this.getDoc().createElement("http://www.infinity-loop.de/namespace/2006/upcast-internal", "sectionintro");
                                    // The intro takes the level in force before this heading; for
                                    // example, it is 1 when a level-3 heading follows text under a
                                    // level-1 section.
                                    this.getDoc().setInternalAttribute(e, "level", Integer.toString(currentLevel));
                                    e.appendChild(headingLessTree);
                                    currentParent.appendChild(e);
                                }
                                else
                                    currentParent.appendChild(headingLessTree);
                                headingLessTree = this.getDoc().createDocumentFragment();
                            }

                            // SAME LEVEL: new sibling section [2]
                            if(size==currentLevel)
                            {
                                Element ne = (Element)this.getDoc().createElement("http://www.infinity-loop.de/namespace/2006/upcast-internal", "section");
                                this.getDoc().setInternalAttribute(ne, "level", Integer.toString(size));
                                // size is at least 1 here, so currentParent is a section or a part
                                // and has a parent to attach the sibling to.
                                currentParent = currentParent.getParentNode().appendChild(ne);
                            }
                            else
                            if(size < currentLevel)
                            {
                                // LOWER LEVEL: climb up to the matching ancestor, then add a sibling section
                                for(; currentLevel > size; currentLevel--)
                                    currentParent = currentParent.getParentNode();
                                
                                Element ne = (Element)this.getDoc().createElement("http://www.infinity-loop.de/namespace/2006/upcast-internal", "section");
                                this.getDoc().setInternalAttribute(ne, "level", Integer.toString(size));
                                currentParent = currentParent.getParentNode().appendChild(ne);
                            }
                            else
                            {
                                // DEEPER LEVEL: open nested sections down to the new level
                                while(currentLevel < size)
                                {
                                    currentLevel++;
                                    Element ne = (Element)this.getDoc().createElement("http://www.infinity-loop.de/namespace/2006/upcast-internal", "section");
                                    this.getDoc().setInternalAttribute(ne, "level", Integer.toString(currentLevel));
                                    currentParent = currentParent.appendChild(ne);
                                }
                            }
                            
                            // and append the child to the parent.
                            currentParent.appendChild(n);
                        }
                        else
                            headingLessTree.appendChild(n);
                    }
                    else
                        headingLessTree.appendChild(n);
                }

                // append the last headingLessTree to the current parent
                if(this.getParameterString("GroupSectionIntro", "never").equalsIgnoreCase("always"))
                {
                    // move even empty section intros!
                    e = (Element)this.getDoc().createElement("http://www.infinity-loop.de/namespace/2006/upcast-internal", "sectionintro");
                    this.getDoc().setInternalAttribute(e, "level", Integer.toString(currentLevel));
                    e.appendChild(headingLessTree);
                    currentParent.appendChild(e);
                }
                else if(headingLessTree.hasChildNodes())
                {
                    // append the intro content directly
                    currentParent.appendChild(headingLessTree);
                    headingLessTree = this.getDoc().createDocumentFragment();
                }

                // append finalTree to bodyRoot!!
                bodyRoot.appendChild(finalTree);
            }
        }
        else
        {
            if(node.hasChildNodes())
            {
                NodeList children = node.getChildNodes();
                
                for(int i = 0; i < children.getLength(); i++)
                    this.createSections(children.item(i));
            }
        }
    }

    /**
     * <p>
     * Checks if a given heading is actually valid as a section
     * heading.
     * </p>
     * @param e         the element to check
     * @param heading   the heading level.
     * @return          true when this is a valid heading.
     */
    private boolean isHeadingValid(Element e, int heading)
    {
        boolean b = true;
        
        if(this.getParameterBoolean("GroupEmptyHeadings", false) || AbstractSaxGenerator.hasVisualContent(e, true, true))
        {
            b = true;
        }
        else
        {
            b = true;
            
            // Get the nearest preceding sibling element. It is only used
            // when it has a heading level or is a paragraph; any element
            // ends the search.
            Node check = e;
            Element ce = null;
            while((check = check.getPreviousSibling()) != null)
            {
                if(check.getNodeType() == Node.ELEMENT_NODE)
                {
                    ce = (Element)check;
                    if(
                        this.getDoc().hasInternalAttribute(ce, "heading-level") ||
                        this.getDoc().getInternalName(ce).equals("par"))
                        break;
                    else
                    {
                        ce = null;
                        break;
                    }
                }
            }
            
            // Now ce is either the first available or null if no available preceding sibling is present.
            if(ce != null)
            {
                // Now if available, then check its heading level if it is the same.
                try
                {
					// An element that has no numeric heading-level, such as a plain paragraph,
					// makes parseInt throw, and the heading is then kept.
					if(
						Integer.parseInt(this.getDoc().getInternalAttribute(ce, "heading-level"))
							==
						heading
					)
					{
						b = false;
						this.getDoc().setInternalAttribute(e, "heading-level", "0");
					}					
                }
                catch (Exception ex)
                {
                    // do nothing
                }
            }
        }
        
        return b;
    }

    
    
    private SectionerEditorPanel editorPanel = null;
    
    @Override
    public JComponent getEditorUI(Frame f)
    {
        if(this.editorPanel == null)
        {
            this.editorPanel = new SectionerEditorPanel(f, this);
        }
        
        return this.editorPanel;
    }

    @Override
    public void readCurrentUIValues()
    {
        super.readCurrentUIValues();
        if(this.editorPanel != null)
        {
            this.editorPanel.loadParameters();
        }
    }
    
    @Override
    public void storeCurrentUIValues()
    {
        super.storeCurrentUIValues();
        if(this.editorPanel != null)
        {
            this.editorPanel.saveParameters();
        }  
    }
}
