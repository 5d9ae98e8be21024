/*
 * Block-level node of the RTF output tree that can hold other block and inline nodes and also
 * plays both the list and the list-item role, keeping one collector reference for each. The append
 * methods build the section's content: each creates a child bound to the same owner document and
 * attaches it through appendChild. Rendering writes the section's own properties, then its id
 * start marker, its children and its id end marker, in that order. List queries look at the parent
 * chain (nesting level) or at the first heading child (list properties).
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.downcast.rtflib.util.ListCollectorItem;
import de.lanrovia.downcast.rtflib.util.ListItemObject;
import de.lanrovia.downcast.rtflib.util.ListObject;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.style.engine.constants.PropertyConstants;

import java.io.Writer;
import java.util.Vector;

/**
 * Block-level element class. Instances can contain other block-level elements or inline-level elements.
 */
public class RTFOSection extends RTFOBase implements ListObject, ListItemObject {

    /**
     * The information entry for the list that this element belongs to.
     */
    private ListCollectorItem listInfoRef = null;

    /**
     * The information entry for the list item that this element belongs to.
     */
    private ListCollectorItem listItemInfoRef = null;

    /**
     * Constructor
     */
    public RTFOSection(RTFODocument doc)
            throws UpcastException {
        super(doc);

    }


    /**
     * See RTFOBase.initialize.
     */
    protected void initialize() {
        // Create an empty RTFOPropertyList to accommodate the attributes we are about to create
        // for this section.
        setProperties(new RTFOPropertyList(getOwnerDocument(), this, true));
    }


    /**
     * @return This object's listItemInfoRef
     */
    public final ListCollectorItem getListItemInfoRef() {
        // Stays null until setListItemInfoRef has been called, so callers must allow for a section
        // that is not part of any list item.
        return listItemInfoRef;
    }


    /* ListObject interface methods below */

    /**
     * Sets the item's list collector block
     *
     * @param r The collector reference
     */
    public final void setListInfoRef(ListCollectorItem r) {
        // Replaces any earlier reference without a check; null is accepted and clears the link.
        listInfoRef = r;
    }


    /**
     * Sets the item's listItem collector block
     *
     * @param r The listItem collector reference
     */
    public final void setListItemInfoRef(ListCollectorItem r) {
        listItemInfoRef = r;
    }


    /**
     * See ListObject.getListProperties()
     */
    public RTFOPropertyList getListProperties() {
        // Use the properties of the first heading child, if there is one
        for (int x = 0; x < childrenCount(); ++x) {
            // Children are scanned in order, so when several headings are present the first one
            // decides the list properties.
            RTFOBase b = getChild(x);

            if (b instanceof RTFOHeading) {
                return b.getProperties();
            }
        }
        // With no heading child a new list is built on every call and is not stored in the
        // section, so changes made to it are not kept.
        return new RTFOPropertyList(getOwnerDocument(), this, false);
    }


    /**
     * See ListObject.getParentList()
     */
    public final ListObject getParentList() {
        // The parent must be null or a ListObject, otherwise this cast throws ClassCastException;
        // a root section yields null.
        return (ListObject) getParent();
    }


    /**
     * See ListObject.isListStyleReference()
     */
    public boolean isListStyleReference() {
        // Only the presence of the list-style-class property is tested, not its value.
        return getProperties().exists(PropertyConstants.kCSS_ListStyleClass);
    }


    /**
     * See ListObject.getListLevelInTree()
     */
    public int getListLevelInTree() {
        // Nesting stops at the tree root or at an RTFOPart, which count as level 0 themselves.
        if ((getParentList() == null) || (getParentList() instanceof RTFOPart)) {
            return 0;
        }

        // Each further ListObject ancestor adds one; for example a section inside a section inside
        // a part gets 1 + 0 = 1.
        return (1 + getParentList().getListLevelInTree());
    }


    /**
     * See RTFOBase.findLastParagraph(). This function will always return <CODE>null</CODE>.
     */
    public RTFOParagraph findLastParagraph() {
        return null;
    }


    /**
     * See RTFOBase::getUserClassName().
     */
    protected String getUserClassName() {
        return "Section";
    }


    /**
     * See RTFOBase::isInlineElement()
     */
    protected boolean isInlineElement() {
        return false;
    }


    /**
     * See RTFOBase::isSubdocElement().
     */
    protected boolean isSubdocElement() {
        return false;
    }


    /**
     * See RTFOBase.renderProperty()
     */
    public boolean renderProperty(Writer writer, int indent, RTFOProperty p)
            throws UpcastException {
        // Following the convention used in RTFORow, where returning true means the property has
        // been dealt with.
        switch (p.getKind()) {
            case PropertyConstants.kCSS_PageBreakBefore:
                // Only page-break-before is passed on to the default handling.
                return false;
            default:
                // Every other kind is reported as handled, so this section writes nothing for
                // those properties itself.
                return true;
        }
    }


    /**
     * See RTFOBase.render()
     */
    public void render(Writer writer, int indent)
            throws UpcastException {
        logRenderEnter();

        // Properties go out before the id marker so they apply to the whole section, including the
        // heading and the first paragraph.
        getProperties().render(writer, indent);
        renderId(writer, indent, true);
        renderChildren(writer, indent);
        // The closing id marker follows the children, so the pair encloses exactly the section's
        // content.
        renderId(writer, indent, false);
        logRenderExit();
    }


    /**
     * See RTFOBase.getContentsDebug().
     */
    public String getContentsDebug() {
        // Debug text is the character data followed by " @" and the source location, for example
        // "Intro @<location>".
        return getCDATAContents() + " @" + getSourceLocation();
    }


    /**
     * See ListObject.appendParagraph()
     */
    public RTFOParagraph appendParagraph()
            throws UpcastException {
        // The cast assumes appendChild hands back the node it was given; the new paragraph is
        // placed after any existing children.
        return (RTFOParagraph) appendChild(new RTFOParagraph(getOwnerDocument()));
    }


    /**
     * See ListObject.appendList()
     */
    public RTFOList appendList()
            throws UpcastException {
        // A nested list attached here sees this section as its parent list when its nesting level
        // is worked out.
        return (RTFOList) appendChild(new RTFOList(getOwnerDocument()));
    }


    /**
     * See ListObject.appendTable()
     */
    public RTFOTable appendTable()
            throws UpcastException {
        return (RTFOTable) appendChild(new RTFOTable(getOwnerDocument()));
    }


    /**
     * See ListObject.appendSection()
     */
    public RTFOSection appendSection()
            throws UpcastException {
        // Nested sections give getListLevelInTree its recursion, one level per enclosing section.
        return (RTFOSection) appendChild(new RTFOSection(getOwnerDocument()));
    }


    /**
     * See ListObject.appendHeading()
     */
    public RTFOHeading appendHeading()
            throws UpcastException {
        // If this is the first heading child, its properties become this section's list
        // properties.
        return (RTFOHeading) appendChild(new RTFOHeading(getOwnerDocument()));
    }


    /**
     * See ListObject.appendPagebreak()
     */
    public RTFOPagebreak appendPagebreak()
            throws UpcastException {
        // Page and column breaks are added as separate child nodes rather than as properties of
        // the section.
        return (RTFOPagebreak) appendChild(new RTFOPagebreak(getOwnerDocument()));
    }


    /**
     * See ListObject.appendColumnbreak()
     */
    public RTFOColumnbreak appendColumnbreak()
            throws UpcastException {
        return (RTFOColumnbreak) appendChild(new RTFOColumnbreak(getOwnerDocument()));
    }


    /**
     * See ListObject.appendTextbox()
     */
    public RTFOTextbox appendTextbox()
            throws UpcastException {
        return (RTFOTextbox) appendChild(new RTFOTextbox(getOwnerDocument()));
    }


    /**
     * See ListObject.appendGentext()
     */
    public RTFOGentext appendGentext(String key, String defaultvalue)
            throws UpcastException {
        return (RTFOGentext) appendChild(new RTFOGentext(getOwnerDocument(), key, defaultvalue));
    }


    /**
     * See ListObject.appendPageheader()
     */
    public RTFOPageheader appendPageheader(String regionClass)
            throws UpcastException {
        // The region class string is forwarded unchanged to the page header node; the footer below
        // does the same.
        return (RTFOPageheader) appendChild(new RTFOPageheader(getOwnerDocument(), regionClass));
    }


    /**
     * See ListObject.appendPagefooter()
     */
    public RTFOPagefooter appendPagefooter(String regionClass)
            throws UpcastException {
        return (RTFOPagefooter) appendChild(new RTFOPagefooter(getOwnerDocument(), regionClass));
    }


    /**
     * See ListObject.appendImage()
     */
    public RTFOImage appendImage(String anURI, String scalefit)
            throws UpcastException {
        // The URI and scale-fit values are passed straight to the image node; the object variant
        // further down takes the same pair.
        return (RTFOImage) appendChild(new RTFOImage(getOwnerDocument(), anURI, scalefit));
    }


    /**
     * See ListObject.appendFootnote()
     */
    public RTFOFootnote appendFootnote(String text)
            throws UpcastException {
        return (RTFOFootnote) appendChild(new RTFOFootnote(getOwnerDocument(), text));
    }


    /**
     * See ListObject.appendEndnote()
     */
    public RTFOEndnote appendEndnote(String text)
            throws UpcastException {
        return (RTFOEndnote) appendChild(new RTFOEndnote(getOwnerDocument(), text));
    }


    /**
     * See ListObject.appendAnnotation()
     */
    public RTFOAnnotation appendAnnotation(String author, String date)
            throws UpcastException {
        // The author and date are handed to the annotation node as given.
        return (RTFOAnnotation) appendChild(new RTFOAnnotation(getOwnerDocument(), author, date));
    }


    /**
     * See ListObject.appendObject()
     */
    public RTFOObject appendObject(String anURI, String scalefit)
            throws UpcastException {
        return (RTFOObject) appendChild(new RTFOObject(getOwnerDocument(), anURI, scalefit));
    }


    /**
     * See ListObject.appendTarget()
     */
    public RTFOTarget appendTarget(String name)
            throws UpcastException {
        // Start and end targets are separate children; a matching name pairs them.
        return (RTFOTarget) appendChild(new RTFOTarget(getOwnerDocument(), name));
    }


    /**
     * See ListObject.appendEndTarget()
     */
    public RTFOEndTarget appendEndTarget(String name)
            throws UpcastException {
        return (RTFOEndTarget) appendChild(new RTFOEndTarget(getOwnerDocument(), name));
    }


    /**
     * See ListObject.appendIndextarget().
     */
    public RTFOIndextarget appendIndextarget(Vector iEs, String id)
            throws UpcastException {
        // The vector of index entries is handed over as is, together with the id.
        return (RTFOIndextarget) appendChild(new RTFOIndextarget(getOwnerDocument(), iEs, id));
    }


    /**
     * See ListObject.appendFormText()
     */
    public RTFOFormText appendFormText(String aName, String aCurrentText, String aTitle, String aHelptext,
                                       String aFontName, String aFontSize, String aFontColor,
                                       boolean aRequired, boolean aReadonly)
            throws UpcastException {
        // All nine form-field arguments are forwarded in the same order to the text field node.
        return (RTFOFormText) appendChild(new RTFOFormText(getOwnerDocument(),
                aName, aCurrentText, aTitle, aHelptext,
                aFontName, aFontSize, aFontColor,
                aRequired, aReadonly));
    }


    /**
     * See ListObject.appendFormCheckbox()
     */
    public RTFOFormCheckbox appendFormCheckbox(String aName, String aCurrentText, String aTitle, String aHelptext,
                                               String aSize, boolean aRequired, boolean aChecked)
            throws UpcastException {
        // The checkbox takes a size and a checked flag where the text field takes font settings.
        return (RTFOFormCheckbox) appendChild(new RTFOFormCheckbox(getOwnerDocument(),
                aName, aCurrentText, aTitle, aHelptext,
                aSize, aRequired, aChecked));
    }


    /**
     * See ListObject.appendFormDropdown()
     */
    public RTFOFormDropdown appendFormDropdown(String aName, String aCurrentText, String aTitle, String aHelptext,
                                               String aSize, boolean aRequired, boolean aEditable)
            throws UpcastException {
        // The dropdown is built like the checkbox, but with an editable flag in place of checked.
        return (RTFOFormDropdown) appendChild(new RTFOFormDropdown(getOwnerDocument(),
                aName, aCurrentText, aTitle, aHelptext,
                aSize, aRequired, aEditable));
    }
}
