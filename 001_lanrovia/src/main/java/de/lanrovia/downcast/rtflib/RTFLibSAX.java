/*
 * Builds an in-memory RTF object tree from SAX-style open, text, close and processing-instruction
 * events, then renders it to a Writer. Each open call reads the element's attributes, matches the
 * element against the document stylesheet, and merges the result with properties inherited from
 * its ancestors. It then appends a matching RTFO node under the object on top of objectStack, and
 * that node becomes the new top. close pops it again, together with any anonymous wrapper objects
 * such as an implicitly opened tgroup. Alongside the object stack run a per-object state stack, a
 * content-language stack fed by xml:lang, and a stack of revision (track-changes) scopes keyed by
 * refid. The RTFODocument root stays at the bottom of the object stack from construction on;
 * getDocumentRoot and render both reach the tree through it.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.downcast.rtflib.util.ListItemObject;
import de.lanrovia.upcast.modules.context.RtfExporter;
import de.lanrovia.util.IntegerFactory;
import de.lanrovia.util.Pair;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.Utility;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.style.engine.constants.PropertyConstants;
import de.lanrovia.util.style.val.CSSValue;

import java.io.Writer;
import java.net.URL;
import java.util.HashMap;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.helpers.AttributesImpl;

/**
 * <b>RTFLibSAX</b> is a SAX-compatible access Facility that can be used to fill
 * the RTF-tree used for rendering to an RTF stream.
 * 
 */
public class RTFLibSAX
{
    // the currently open RTF objects
    private Stack objectStack = new Stack();

    // integer-elements describing the state in "real" or "anonymous"
    private Stack objectStateStack = new Stack();

    /**
     * Directory part of the document base, set once in the constructor. makeAbsoluteURL resolves
     * relative image locations against it, and the revision warnings quote it as their source.
     */
    DiskFile baseURL = null;

    /**
     * Gets startElement for every element opened and endElement for every object closed. It also
     * fills each text node's content in text(), so the start and end calls must stay paired.
     */
    WhiteSpaceHandler wsHandler;

    /**
     * Root of the tree. The constructor also pushes it as element 0 of objectStack, which is where
     * getDocumentRoot and render actually read it from.
     */
    RTFODocument ownerDoc = null;

    /**
     * Open revision scopes as RevisionData entries. Element 0 is the "none" scope with refid 0
     * pushed by the constructor, and findEffectiveRevision falls back to it. "end" instructions
     * remove entries by refid, so removal need not follow strict LIFO order.
     */
    private Stack revisionDataStack = new Stack();

    /**
     * Source of the logger, the pipeline abort flag and the character counter. getLogger throws
     * IllegalStateException while this is null.
     */
    private RtfExporter exporter = null;

    // i.e. in which "super" language was this element declared? this stack
    // stores it.
    private Stack<String> contentLanguageStack = new Stack<String>();

    /**
     * State pushed alongside every object that pushRealObject places on objectStack.
     */
    public static final int kReal = 0;

    /**
     * State of a wrapper opened implicitly before a real child, as ensureOpenTgroup does for
     * tgroup. close pops such wrappers when the enclosing real element closes, not when the child
     * closes.
     */
    public static final int kAnonymousPreReal = 1;

    /**
     * State that close unwinds first, before any kAnonymousPreReal entries and before the real
     * object itself.
     */
    public static final int kAnonymousPostReal = 2;

    /**
     * Setup order matters. The exporter is stored first because getLogger needs it. The root must
     * be on the stack before anything peeks at it. The base revision scope must exist before open
     * or text look for an effective revision.
     */
    public RTFLibSAX(String aDocumentBase, RtfExporter exporter, WhiteSpaceHandler wsHandler) throws UpcastException
    {
        this.exporter = exporter;

        setWhiteSpaceHandler(wsHandler);

        // init the object stack with a new
        // (virtual) "document" element on the stack
        this.pushRealObject((RTFOBase) (ownerDoc = new RTFODocument(null, exporter)));

        // Keeps only the path reported by getPathOnly for aDocumentBase, so relative hrefs resolve
        // against the document's folder rather than the file itself.
        this.baseURL = new DiskFile((new DiskFile(aDocumentBase)).getPathOnly().toLocalPathString(), true);

        // Opens the bottom revision scope with edit "none" and refid 0. findEffectiveRevision
        // returns this entry whenever no open scope has any other edit value.
        this.processingInstruction(new String[] { "revision", "start", "edit=\"none\"", "refid=\"0\"" });

        // push "user.language" as the initial "super" content language
        contentLanguageStack.push(System.getProperty("user.language", "en"));
    }

    public void setWhiteSpaceHandler(WhiteSpaceHandler handler)
    {
        wsHandler = handler;
    }

    /**
     * extract a logger from the used driver. this is the interface-compliant
     * function - use this for logging if possible.
     */
    protected LogSource getLogger()
    {
        // Every logging call in this class goes through here, so a missing exporter surfaces as an
        // IllegalStateException at the first log call, not at construction.
        if (exporter != null)
        {
            return exporter.getLogger();
        }
        else
        {
            throw new IllegalStateException("unconnected logger!!!");
        }
    }

    /**
     * handle open-element events.
     */
    public void open(String anElement, Attributes attributes, Stack ancestors, Locator locator) throws UpcastException
    {
        RTFOBase elementToBeAppended = null;

        // Checked before the language stack is pushed, so the exception thrown here leaves all
        // four stacks as they were.
        if (exporter.getPipeline().isAborted())
        {
            throw new UpcastException(getLogger().message(-142, (Object[]) null));
        }

        // default the new "super" language to the current one
        contentLanguageStack.push(contentLanguageStack.peek());

        // These locals start at the values used when the attribute is absent, for example name
        // "rtflibAuto", significance "normal", embed "pagenumber", action "none" and level "1".
        // Each block below overwrites a value only when its attribute is present.
        String type = null;
        String media = "";

        String prog_id = null;
        String data = null;
        String name = "rtflibAuto";

        String class_ = null;
        String significance = "normal";
        String value = "";
        String authorid = null;
        String authorname = null;
        String edit = null;
        String id = null;
        String href = null;
        String showlink = null;
        String title = null;
        String entry_level_1 = null;
        String entry_level_2 = null;
        String entry_level_3 = null;
        String entry_level_4 = null;
        String entry_level_5 = null;
        String entry_level_6 = null;
        String entry_level_7 = null;
        String entry_level_8 = null;
        String entry_level_9 = null;

        String getdate = null;
        String lang = null;
        String color = null;
        String embed = "pagenumber";
        String numberingtext = null;
        String action = "none";
        String level = "1";
        String textType = null;
        String styleName = null;
        String maxChars = null;
        String defaultValue = null;
        String selectedValue = null;
        String helpText = null;
        String statuslineText = null;
        boolean protect = false;
        boolean hasListbox = false;
        String entry = null;
        String formFieldFormat = null;
        String formFieldExpression = null;
        String formFieldType = "0";
        String formFieldUseMaxLength = "0";
        String formFieldAlign = "left";
        String formFieldDefault = null;
        String formFieldBookmark = null;
        String formFieldOwnStat = null;
        String formFieldFormhelp = null;

        int colspan = 1; // cals spec has "1" as default value and ignores
        // colspan, if corresponding spanspec is existent...
        int rowspan = 1; // no cals default value, value 1 assumed to be
        // sensible

        if (attributes.getValue("type") != null)
        {
            type = attributes.getValue("type");
        }
        if (attributes.getValue("title") != null)
        {
            title = attributes.getValue("title");
        }
        if (attributes.getValue("name") != null)
        {
            name = attributes.getValue("name");
        }
        // A value that does not parse, such as colspan="two", logs the source location and the
        // exception text and falls back to 1. A value that parses is kept unchecked, so "0" or
        // "-2" reach appendCell as they are.
        if (attributes.getValue("colspan") != null)
        {
            try
            {
                colspan = Integer.parseInt(attributes.getValue("colspan"));
            }
            catch (Exception e)
            {
                this.getLogger().message(-68, new Object[] { this.calcLocatorInfoString(locator),
                        e.toString() });
                colspan = 1;
            }
        }
        // Same fallback as colspan: rowspan="x" logs the location and becomes 1.
        if (attributes.getValue("rowspan") != null)
        {
            try
            {
                rowspan = Integer.parseInt(attributes.getValue("rowspan"));
            }
            catch (Exception e)
            {
                this.getLogger().message(-68, new Object[] { this.calcLocatorInfoString(locator),
                        e.toString() });
                rowspan = 1;
            }
        }
        if (attributes.getValue("color") != null)
        {
            color = attributes.getValue("color");
        }
        if (attributes.getValue("level") != null)
        {
            level = attributes.getValue("level");
        }
        if (attributes.getValue("class") != null)
        {
            class_ = attributes.getValue("class");
            // A blank or whitespace-only class counts as absent. That lets the par and inline
            // branches apply their default style names.
            if (class_.trim().length() == 0)
            {
                class_ = null;
            }
        }

        if (attributes.getValue("significance") != null)
        {
            significance = attributes.getValue("significance");
        }
        if (attributes.getValue("value") != null)
        {
            value = attributes.getValue("value");
        }
        // Three attributes feed authorid, and a later one overrides an earlier one: authorid, then
        // authorabbr, then author. If an element carries all three, the value of "author" is the
        // one used.
        if (attributes.getValue("authorid") != null)
        {
            authorid = attributes.getValue("authorid");
        }
        if (attributes.getValue("authorabbr") != null)
        {
            authorid = attributes.getValue("authorabbr");
        }
        if (attributes.getValue("authorname") != null)
        {
            authorname = attributes.getValue("authorname");
        }
        if (attributes.getValue("edit") != null)
        {
            edit = attributes.getValue("edit");
        }
        if (attributes.getValue("id") != null)
        {
            id = attributes.getValue("id");
        }
        // The XLink href takes precedence. The second, internal namespace is only consulted when
        // no XLink href is present.
        if (attributes.getValue("http://www.w3.org/1999/xlink", "href") != null)
        {
            href = attributes.getValue("http://www.w3.org/1999/xlink", "href");
        }
        else if (attributes.getValue("http://www.infinity-loop.de/namespace/2006/upcast-internal", "href") != null)
        { // the upCast XML export's own images and links
            href = attributes.getValue("http://www.infinity-loop.de/namespace/2006/upcast-internal", "href");
        }
        if (attributes.getValue("http://www.w3.org/1999/xlink", "show") != null)
        {
            showlink = attributes.getValue("http://www.w3.org/1999/xlink", "show");
        }
        if (attributes.getValue("data") != null)
        {
            data = attributes.getValue("data");
        }
        if (attributes.getValue("entryLevel1") != null)
        {
            entry_level_1 = attributes.getValue("entryLevel1");
        }
        if (attributes.getValue("entryLevel2") != null)
        {
            entry_level_2 = attributes.getValue("entryLevel2");
        }
        if (attributes.getValue("entryLevel3") != null)
        {
            entry_level_3 = attributes.getValue("entryLevel3");
        }
        if (attributes.getValue("entryLevel4") != null)
        {
            entry_level_4 = attributes.getValue("entryLevel4");
        }
        if (attributes.getValue("entryLevel5") != null)
        {
            entry_level_5 = attributes.getValue("entryLevel5");
        }
        if (attributes.getValue("entryLevel6") != null)
        {
            entry_level_6 = attributes.getValue("entryLevel6");
        }
        if (attributes.getValue("entryLevel7") != null)
        {
            entry_level_7 = attributes.getValue("entryLevel7");
        }
        if (attributes.getValue("entryLevel8") != null)
        {
            entry_level_8 = attributes.getValue("entryLevel8");
        }
        if (attributes.getValue("entryLevel9") != null)
        {
            entry_level_9 = attributes.getValue("entryLevel9");
        }
        if (attributes.getValue("author") != null)
        {
            authorid = attributes.getValue("author");
        }
        // If both are given, datetime overrides date, because it is read second.
        if (attributes.getValue("date") != null)
        {
            getdate = attributes.getValue("date");
        }
        if (attributes.getValue("datetime") != null)
        {
            getdate = attributes.getValue("datetime");
        }
        // Replaces the copy of the parent's language pushed at the start of open. Descendants
        // inherit this value because their own open copies the top of the stack.
        if (attributes.getValue("http://www.w3.org/XML/1998/namespace", "lang") != null)
        {
            lang = attributes.getValue("http://www.w3.org/XML/1998/namespace", "lang");
            // modify "super" language of this element
            {
                this.contentLanguageStack.pop();
                this.contentLanguageStack.push(lang);
            }
        }
        if (attributes.getValue("embed") != null)
        {
            embed = attributes.getValue("embed");
        }
        if (attributes.getValue("numberingtext") != null)
        {
            numberingtext = attributes.getValue("numberingtext");
        }
        if (attributes.getValue("media") != null)
        {
            media = attributes.getValue("media");
        }
        if (attributes.getValue("action") != null)
        {
            action = attributes.getValue("action");
        }

        if (attributes.getValue("textType") != null)
        {
            textType = attributes.getValue("textType");
        }
        if (attributes.getValue("styleName") != null)
        {
            styleName = attributes.getValue("styleName");
        }
        if (attributes.getValue("maxChars") != null)
        {
            maxChars = attributes.getValue("maxChars");
        }
        if (attributes.getValue("defaultValue") != null)
        {
            defaultValue = attributes.getValue("defaultValue");
        }
        if (attributes.getValue("selectedValue") != null)
        {
            selectedValue = attributes.getValue("selectedValue");
        }
        if (attributes.getValue("helpText") != null)
        {
            helpText = attributes.getValue("helpText");
        }
        if (attributes.getValue("statuslineText") != null)
        {
            statuslineText = attributes.getValue("statuslineText");
        }
        // Boolean.valueOf yields true only for "true" in any letter case. Any other value,
        // including "yes" or "1", turns protection off.
        if (attributes.getValue("protected") != null)
        {
            protect = Boolean.valueOf(attributes.getValue("protected")).booleanValue();
        }
        if (attributes.getValue("hasListbox") != null)
        {
            hasListbox = Boolean.valueOf(attributes.getValue("hasListbox")).booleanValue();
        }

        // assemble properties for this level;
        // match the properties information for the current
        // element against the stylesheet.
        RTFOPropertyList matchProps = getDocumentRoot().getStylesheet().matchAndCalcStyle(anElement, attributes);
        if (getLogger().isDebugEnabled())
        {
            getLogger().verbose("matchProps({0}): {1}", anElement, matchProps);
        }

        // now create a new property list so that all layout-flow properties,
        // that are inherited from the owner (i.e. derived top-down) can be
        // merged.
        RTFOPropertyList localProps = new RTFOPropertyList(getDocumentRoot(), getDocumentRoot(),
                (Stack<RTFOBase>) ancestors);

        // merge the matchProps with the local properties.
        RTFOPropertyList mergedProps = RTFOPropertyList.mergePropertyLists(matchProps, localProps);

        // display is reassigned right below from the merged properties. htmlName keeps the raw
        // element name for the block branch.
        String display = "inline";
        String blockName = "";
        String destName = "";
        String htmlName = anElement;

        // if no "display" property known, default to "inline"
        display = mergedProps.getPropertyAsString(PropertyConstants.kCSS_Display, "inline");

        if (getLogger().isDebugEnabled())
        {
            getLogger().detail("appending: {0} '{ display: {1}'}", anElement, display);
            getLogger().verbose(" |_ with properties: {0}", mergedProps);
        }

        // hand display information to the WhiteSpaceHandler.
        wsHandler.startElement(display, mergedProps.getPropertyAsString(PropertyConstants.kCSS_WrapOption, null), mergedProps
                .getPropertyAsString(PropertyConstants.kCSS_LinefeedTreatment, null), mergedProps.getPropertyAsString(
                PropertyConstants.kCSS_WhiteSpaceTreatment, null), mergedProps.getPropertyAsString(PropertyConstants.kCSS_AllSpaceTreatment,
                null));

        ////////////////////////////
        // add an element based on the name of the current element
        ///////////////////////////

        if (anElement.equals("part"))
        {
            // append the new part element
            this.pushRealObject(this.peekObject().appendPart());
            // Editing rights default to "full". Any other value marks the whole document as
            // containing protected parts.
            if (!mergedProps.getPropertyAsString(PropertyConstants.kCSS_EditingRights, "full").equals("full"))
            {
                this.getDocumentRoot().setHasProtectedParts();
            }
        }
        else if (anElement.equals("partbreak"))
        {
            // append the new partbreak element
            this.pushRealObject(this.peekObject().appendPartbreak());
            try
            {
                // This lookup has no default. Any exception from the lookup or the comparison is
                // swallowed, which leaves the protected-parts flag unchanged.
                if (!mergedProps.getPropertyAsString(
                        PropertyConstants.kCSS_EditingRights).equals("full"))
                {
                    this.getDocumentRoot().setHasProtectedParts();
                }
            }
            catch (Exception e)
            { // pro-actively ignore exceptions (null pointers, class cast
                // exceptions etc.)
            }
        }
        else if (anElement.equals("indextarget"))
        {
            // collect the entry levels; gaps below the deepest set level are filled with ""
            int somethingSet = 0;
            // Levels are scanned from 9 down to 1, and each is inserted at index 0, so sa ends in
            // level order. For example, with only entryLevel1 and entryLevel3 set: levels 9 to 4
            // are skipped, level 3 gives [l3], the missing level 2 gives ["", l3], and level 1
            // gives [l1, "", l3].
            Stack sa = new Stack();
            if (entry_level_9 != null)
            {
                sa.add(0, entry_level_9);
                somethingSet = 1;
            }
            else if (somethingSet != 0)
            {
                sa.add(0, "");
            }
            if (entry_level_8 != null)
            {
                sa.add(0, entry_level_8);
                somethingSet = 1;
            }
            else if (somethingSet != 0)
            {
                sa.add(0, "");
            }
            if (entry_level_7 != null)
            {
                sa.add(0, entry_level_7);
                somethingSet = 1;
            }
            else if (somethingSet != 0)
            {
                sa.add(0, "");
            }
            if (entry_level_6 != null)
            {
                sa.add(0, entry_level_6);
                somethingSet = 1;
            }
            else if (somethingSet != 0)
            {
                sa.add(0, "");
            }
            if (entry_level_5 != null)
            {
                sa.add(0, entry_level_5);
                somethingSet = 1;
            }
            else if (somethingSet != 0)
            {
                sa.add(0, "");
            }
            if (entry_level_4 != null)
            {
                sa.add(0, entry_level_4);
                somethingSet = 1;
            }
            else if (somethingSet != 0)
            {
                sa.add(0, "");
            }
            if (entry_level_3 != null)
            {
                sa.add(0, entry_level_3);
                somethingSet = 1;
            }
            else if (somethingSet != 0)
            {
                sa.add(0, "");
            }
            if (entry_level_2 != null)
            {
                sa.add(0, entry_level_2);
                somethingSet = 1;
            }
            else if (somethingSet != 0)
            {
                sa.add(0, "");
            }
            if (entry_level_1 != null)
            {
                sa.add(0, entry_level_1);
                somethingSet = 1;
            }
            else if (somethingSet != 0)
            {
                sa.add(0, "");
            }
            this.pushRealObject(this.peekObject().appendIndextarget(sa, significance));
        }
        else if (anElement.equals("indexentry"))
        {
            // The level defaults to "1" and is trimmed. A non-numeric level is not caught here, so
            // its NumberFormatException leaves open.
            this.pushRealObject(this.peekObject().appendIndexentry(Integer.parseInt(level.trim())));
        }
        else if (anElement.equals("ole"))
        {
            // Each listed attribute is copied under its own name. When an attribute is missing,
            // its key is still stored, with a null value, which HashMap accepts.
            HashMap hm = new HashMap();
            try
            {
                hm.put("type", attributes.getValue("type"));
            }
            catch (Exception e)
            {
            }
            try
            {
                hm.put("linkself", attributes.getValue("linkself"));
            }
            catch (Exception e)
            {
            }
            try
            {
                hm.put("locked", attributes.getValue("locked"));
            }
            catch (Exception e)
            {
            }
            try
            {
                hm.put("update", attributes.getValue("update"));
            }
            catch (Exception e)
            {
            }
            try
            {
                hm.put("resultformatting", attributes.getValue("resultformatting"));
            }
            catch (Exception e)
            {
            }
            try
            {
                hm.put("resulttype", attributes.getValue("resulttype"));
            }
            catch (Exception e)
            {
            }
            try
            {
                hm.put("setsize", attributes.getValue("setsize"));
            }
            catch (Exception e)
            {
            }
            try
            {
                hm.put("align", attributes.getValue("align"));
            }
            catch (Exception e)
            {
            }
            try
            {
                hm.put("trans-y", attributes.getValue("trans-y"));
            }
            catch (Exception e)
            {
            }
            try
            {
                hm.put("height", attributes.getValue("height"));
            }
            catch (Exception e)
            {
            }
            try
            {
                hm.put("width", attributes.getValue("width"));
            }
            catch (Exception e)
            {
            }
            try
            {
                hm.put("crop-top", attributes.getValue("crop-top"));
            }
            catch (Exception e)
            {
            }
            try
            {
                hm.put("crop-bottom", attributes.getValue("crop-bottom"));
            }
            catch (Exception e)
            {
            }
            try
            {
                hm.put("crop-left", attributes.getValue("crop-left"));
            }
            catch (Exception e)
            {
            }
            try
            {
                hm.put("crop-right", attributes.getValue("crop-right"));
            }
            catch (Exception e)
            {
            }
            try
            {
                hm.put("scale-x", attributes.getValue("scale-x"));
            }
            catch (Exception e)
            {
            }
            try
            {
                hm.put("scale-y", attributes.getValue("scale-y"));
            }
            catch (Exception e)
            {
            }
            try
            {
                hm.put("align", attributes.getValue("align"));
            }
            catch (Exception e)
            {
            }
            try
            {
                hm.put("objectclass", attributes.getValue("objectclass"));
            }
            catch (Exception e)
            {
            }
            try
            {
                hm.put("name", attributes.getValue("name"));
            }
            catch (Exception e)
            {
            }
            try
            {
                hm.put("time", attributes.getValue("time"));
            }
            catch (Exception e)
            {
            }
            this.pushRealObject(this.peekObject().appendOLE(hm));
        }
        else if (anElement.equals("object"))
        {
            // append the new object element
            this.pushRealObject(this.peekObject().appendObject(type, prog_id));
        }
        else if (anElement.equals("shape"))
        {
            // append the new object element
            this.pushRealObject(this.peekObject().appendShape());
        }
        else if (anElement.equals("line"))
        {
            // append the new object element
            this.pushRealObject(this.peekObject().appendLine());
        }
        else if (anElement.equals("rect"))
        {
            // append the new object element
            this.pushRealObject(this.peekObject().appendRect());
        }
        else if (anElement.equals("shapeproperty"))
        {
            // append the new object element
            this.pushRealObject(this.peekObject().appendShapeproperty());
        }
        else if (anElement.equals("shapecontrol"))
        {
            // append the new object element
            this.pushRealObject(this.peekObject().appendShapecontrol());
        }
        else if (anElement.equals("image"))
        {
            // The image-source property defaults to "embed". With "reference", href goes to
            // appendImage unchanged. Any other value makes href absolute first, and a missing href
            // then makes makeAbsoluteURL throw an UpcastException.
            String embedding = mergedProps.getPropertyAsString(PropertyConstants.kCSS_ImageSource, "embed");

            // referenced images keep the raw href, embedded ones get an absolute URL
            if (embedding != null && embedding.equals("reference"))
            {
                this.pushRealObject(this.peekObject().appendImage(href, "reference"));
            }
            else
            {
                this.pushRealObject(this.peekObject().appendImage(this.makeAbsoluteURL(href),
                        embedding == null ? "embed" : embedding));
            }
        }
        else if (anElement.equals("pageheader"))
        {
            this.pushRealObject(this.peekObject().appendPageheader(type));
        }
        else if (anElement.equals("pagefooter"))
        {
            this.pushRealObject(this.peekObject().appendPagefooter(type));
        }
        else if (anElement.equals("toc"))
        {
            // A toc element is treated as gentext of type "TOC", with data passed through.
            this.pushRealObject(this.peekObject().appendGentext("TOC", data));
        }
        else if (anElement.equals("gentext"))
        {
            this.pushRealObject(this.peekObject().appendGentext(type, data));
        }
        else if (anElement.equals("reference"))
        {
            this.pushRealObject(this.peekObject().appendReference(href, action));
            // The stylesheet's own presentation type wins. Otherwise the embed attribute is used,
            // "pagenumber" when absent. mergedProps is merged onto the element at the end of open,
            // so this late setting still reaches it.
            if (!mergedProps.exists(PropertyConstants.kCSS_ReferencePresentationType))
            {
                mergedProps.setProperty(PropertyConstants.kCSS_ReferencePresentationType, CSSValue.createIdent(embed));
            }
        }
        else if (anElement.equals("literal"))
        {
            this.pushRealObject(this.peekObject().appendLiteral(data));
        }
        else if (anElement.equals("link"))
        {
            this.pushRealObject(this.peekObject().appendLink(href, showlink, title));
        }
        else if (anElement.equals("target"))
        {
            this.pushRealObject(this.peekObject().appendTarget(id));
        }
        else if (anElement.equals("endtarget"))
        {
            this.pushRealObject(this.peekObject().appendEndTarget(id));
        }
        else if (anElement.equals("annotation"))
        {
            this.pushRealObject(this.peekObject().appendAnnotation(authorid, authorname));
        }
        else if (anElement.equals("footnote"))
        {
            this.pushRealObject(this.peekObject().appendFootnote(id));
        }
        else if (anElement.equals("endnote"))
        {
            this.pushRealObject(this.peekObject().appendEndnote(id));
        }
        else if (anElement.equals("document") || anElement.equals("head") || anElement.equals("body"))
        { // occurs for subdocuments. the
            // "document" document is
            // automatically added at the stack
            // bottom at
            // creation. head and body (upCast DTD) hold the document's own content.
            this.pushRealObject((RTFOBase) this.objectStack.elementAt(0));
        }
        else if (anElement.equals("plain"))
        { // default div-like container
            this.pushRealObject(this.peekObject().appendPlain());
        }

        else if (anElement.equals("formtext"))
        {
            this.pushRealObject(this.peekObject().appendFormText(textType, maxChars, name, defaultValue,
                    styleName, helpText, statuslineText, protect, hasListbox));
        }

        else if (anElement.equals("formcheckbox"))
        {
            this.pushRealObject(this.peekObject().appendFormCheckbox(name, defaultValue, selectedValue,
                    helpText, statuslineText, protect, hasListbox));
        }

        else if (anElement.equals("formdropdown"))
        {
            this.pushRealObject(this.peekObject().appendFormDropdown(name, defaultValue, selectedValue,
                    helpText, statuslineText, protect, hasListbox));
        }

        else if (anElement.equals("choiceList"))
        {
            this.pushRealObject(this.peekObject().appendChoiceList());
        }
        else if (anElement.equals("choice"))
        {
            this.pushRealObject(this.peekObject().appendChoice());
        }

        else if (anElement.equals("hidden"))
        {
            this.pushRealObject(this.peekObject().appendHidden());
        }
        else if (anElement.equals("see"))
        {
            this.pushRealObject(this.peekObject().appendSee());
        }

        else if (anElement.equals("section"))
        {
            this.pushRealObject(this.peekObject().appendSection());
        }
        else if (anElement.equals("heading"))
        { // header without
            // depth/level
            // information
            this.pushRealObject(this.peekObject().appendHeading());
            // Only the first string that Utility.resolveArgumentString yields for the class
            // becomes the paragraph style. Without a class, the heading gets no style set here.
            if (class_ != null)
            {
                // style class of the heading
                this.peekObject().setProperty(PropertyConstants.kCSS_ParagraphStyle,
                        CSSValue.createString(Utility.resolveArgumentString(class_, null)[0]));
            }
        }

        else if (anElement.equals("par"))
        {
            // Sets the style on the freshly pushed paragraph. A missing or blank class gives
            // "Normal".
            this.pushRealObject(this.peekObject().appendParagraph());
            // paragraph style, "Normal" if no class is given
            this.peekObject().setProperty(PropertyConstants.kCSS_ParagraphStyle, CSSValue.createString(class_ == null ? "Normal"
                    : Utility.resolveArgumentString(class_, null)[0]));
        }
        else if (anElement.equals("inline"))
        {
            // The character style falls back to the default paragraph font style when there is no
            // usable class.
            this.pushRealObject(this.peekObject().appendInline());
            // character style, the default paragraph font if no class is given
            this.peekObject().setProperty(PropertyConstants.kCSS_CharacterStyle, CSSValue.createString(class_ == null ? "dc_Default\u00A0Paragraph\u00A0Font"
                    : Utility.resolveArgumentString(class_, null)[0]));
        }
        else if (anElement.equals("highlight"))
        {
            this.pushRealObject(this.peekObject().appendHighlight(color));
        }
        else if (anElement.equals("list"))
        {
            this.pushRealObject(this.peekObject().appendList());
            if (mergedProps.exists(PropertyConstants.kCSS_InternalListItemDescription))
            {
            }

            // Removed before the merge at the end of open, so this internal property is not copied
            // onto the list element itself.
            mergedProps.removeProperty(PropertyConstants.kCSS_InternalListItemDescription);
        }
        else if (anElement.equals("item"))
        {
            this.pushRealObject(this.peekObject().appendListItem(numberingtext));
        }
        else if (anElement.equals("table"))
        {
            // A deleted table is replaced by a discard placeholder with an empty note. Its
            // children are appended to that placeholder, and closeInternal detaches the
            // placeholder from its parent when the table closes, so the table's whole content
            // drops out of the tree.
            if (this.isDeletedObject(authorname, authorid, edit, getdate))
            {
                this.pushRealObject(this.peekObject().appendDISCARD(""));
            }
            else
            {
                this.pushRealObject(this.peekObject().appendTable());
                this.peekObject().setElementAttributes(attributes);
                // table part
                setProperty(RTFOProperty.createFromCSSValue(this.peekObject(), 239,
                        CSSValue.createIdent("body")));
            }

        }
        else if (anElement.equals("tr") || anElement.equals("row"))
        {
            // ensureOpenTgroup runs before the append, so the row's parent is a tgroup. For
            // example, in table > tr with no explicit tgroup, an anonymous tgroup is opened under
            // the table first, and the row is appended to it.
            if (this.isDeletedObject(authorname, authorid, edit, getdate))
            {
                this.pushRealObject(this.peekObject().appendDISCARD(""));
            }
            else
            {
                this.ensureOpenTgroup(locator);
                this.pushRealObject(this.peekObject().appendRow());
                this.peekObject().setElementAttributes(attributes);
            }
        }
        else if (anElement.equals("th") || anElement.equals("td") || anElement.equals("entry"))
        {
            if (this.isDeletedObject(authorname, authorid, edit, getdate))
            {
                this.pushRealObject(this.peekObject().appendDISCARD(""));
            }
            else
            {
                // colspan and rowspan arrive here already parsed, or already replaced by 1 on a
                // parse error. An entry element also marks the cell as CALS.
                this.pushRealObject(this.peekObject().appendCell(colspan, rowspan));
                this.peekObject().setElementAttributes(attributes);
                if (anElement.equals("entry"))
                {
                    ((RTFOCell) this.peekObject()).setCALSFlag(true);
                }
            }
        }

        else if (anElement.equals("thead"))
        {
            if (this.isDeletedObject(authorname, authorid, edit, getdate))
            {
                this.pushRealObject(this.peekObject().appendDISCARD(""));
            }
            else
            {
                this.ensureOpenTgroup(locator);
                // No node is created for thead. The tgroup is pushed again, and the property the
                // table branch labels as table part is set on it to "head", so rows opened inside
                // are appended to the tgroup. Closing thead runs closeInternal on that same
                // tgroup.
                this.pushRealObject(this.peekObject());
                setProperty(RTFOProperty.createFromCSSValue(this.peekObject(), 239,
                        CSSValue.createIdent("head")));
                try
                {
                    ((RTFOTableGroup) this.peekObject()).setTheadAttributes(attributes);
                }
                catch (Exception e)
                {
                    this
                            .getLogger()
                            .error(
                                    "Document hierarchy error: trying to set thead values on an element other than a table",
                                    e);
                }
            }
        }
        else if (anElement.equals("tfoot"))
        {
            if (this.isDeletedObject(authorname, authorid, edit, getdate))
            {
                this.pushRealObject(this.peekObject().appendDISCARD(""));
            }
            else
            {
                this.ensureOpenTgroup(locator);
                // Same pattern as thead: the tgroup is pushed again and its table-part property is
                // set to "foot".
                this.pushRealObject(this.peekObject());
                setProperty(RTFOProperty.createFromCSSValue(this.peekObject(), 239,
                    CSSValue.createIdent("foot")));
                try
                {
                    ((RTFOTableGroup) this.peekObject()).setTfootAttributes(attributes);
                }
                catch (Exception e)
                {
                    this
                            .getLogger()
                            .error(
                                    "Document hierarchy error: trying to set tfoot values on an element other than a table",
                                    e);
                }
            }
        }
        else if (anElement.equals("tbody"))
        {
            if (this.isDeletedObject(authorname, authorid, edit, getdate))
            {
                this.pushRealObject(this.peekObject().appendDISCARD(""));
            }
            else
            {
                this.ensureOpenTgroup(locator);
                // Same pattern as thead, with the table-part property set back to "body".
                this.pushRealObject(this.peekObject());
                setProperty(RTFOProperty.createFromCSSValue(this.peekObject(), 239,
                    CSSValue.createIdent("body")));
                try
                {
                    ((RTFOTableGroup) this.peekObject()).setTbodyAttributes(attributes);
                }
                catch (Exception e)
                {
                    this
                            .getLogger()
                            .error(
                                    "Document hierarchy error: trying to set tbody values on an element other than a table",
                                    e);
                }
            }
        }
        else if (anElement.equals("colspec") || // CALS
        anElement.equals("col")) // HTML
        {
            if (this.isDeletedObject(authorname, authorid, edit, getdate))
            {
                this.pushRealObject(this.peekObject().appendDISCARD(""));
            }
            else
            {
                this.ensureOpenTgroup(locator);

                // The cast assumes ensureOpenTgroup has left the tgroup on top of the stack. A
                // colspec then marks the whole tgroup as CALS.
                if (anElement.equals("colspec"))
                {
                    ((RTFOTableGroup) this.peekObject()).setCALSFlag(true);
                }

                this.pushRealObject(this.peekObject().appendCol());
            }
        }
        else if (anElement.equals("colgroup"))
        {
            if (this.isDeletedObject(authorname, authorid, edit, getdate))
            {
                this.pushRealObject(this.peekObject().appendDISCARD(""));
            }
            else
            {
                this.ensureOpenTgroup(locator);

                this.pushRealObject(this.peekObject().appendColgroup());
            }
        }

        else if (anElement.equals("spanspec"))
        { // CALS
            if (this.isDeletedObject(authorname, authorid, edit, getdate))
            {
                this.pushRealObject(this.peekObject().appendDISCARD(""));
            }
            else
            {
                this.ensureOpenTgroup(locator);

                ((RTFOTableGroup) this.peekObject()).setCALSFlag(true);
                this.pushRealObject(this.peekObject().appendSpanspec());
            }
        }
        else if (anElement.equals("tgroup"))
        { // CALS
            if (this.isDeletedObject(authorname, authorid, edit, getdate))
            {
                this.pushRealObject(this.peekObject().appendDISCARD(""));
            }
            else
            {
                this.pushRealObject(this.peekObject().appendTgroup());
            }
        }

        else if (anElement.equals("documentinfo"))
        {
            this.pushRealObject(this.peekObject().appendDocumentinfo());
        }
        else if (anElement.equals("pagebreak"))
        {
            this.pushRealObject(this.peekObject().appendPagebreak());
        }
        else if (anElement.equals("columnbreak"))
        {
            this.pushRealObject(this.peekObject().appendColumnbreak());
        }

        else if (anElement.equals("$discard"))
        {
            // discard these elements...
            // discard "" is a trick to avoid the addition of an additional
            // element...
            this.pushRealObject(this.peekObject().appendDISCARD(""));
        }
        else if (anElement.equals("textbox"))
        {
            this.pushRealObject(this.peekObject().appendTextbox());
        }
        else if (anElement.equals("style"))
        {
            this.pushRealObject(this.peekObject().appendStyle(type, media));
        }
        else if (anElement.equals("newline") || anElement.equals("linebreak"))
        {
            this.pushRealObject(this.peekObject().appendNewline(type));
        }
        else if (anElement.equals("property"))
        {
            // The current object, expected to be a documentinfo, is pushed again and receives
            // name, type and value; name defaults to "rtflibAuto" and value to "". A failed cast
            // becomes an UpcastException that names the actual class.
            this.pushRealObject(this.peekObject());
            try
            {
                ((RTFODocumentinfo) this.peekObject()).setInfoProperty(name, type, value);
            }
            catch (Exception e)
            { // pro-actively catch
                // ClassCastException
                throw new UpcastException(getLogger().message(-144,
                        new Object[] { this.peekObject().getClass().getName() + " <-- property" }));
            }
        }

        else if (anElement.equals("inserted"))
        {
            this.pushRealObject(this.peekObject().appendInserted());
            // Setting edit here makes the revision scope opened below carry "inserted".
            // findEffectiveRevision then returns that scope for every descendant that has no
            // non-"none" edit of its own.
            edit = "inserted";
        }
        else if (anElement.equals("deleted"))
        {
            this.pushRealObject(this.peekObject().appendDeleted());
            edit = "deleted";
        }
        else if (anElement.equals("block"))
        {
            this.pushRealObject(this.peekObject().appendBlock(htmlName));
        }
        else if (anElement.startsWith("http://www.w3.org/1998/Math/MathML"))
        {
            // Elements whose name begins with the MathML namespace URI get a transparent no-op
            // node, so their content is still walked.
            this.pushRealObject(this.peekObject().appendNOOP(null));
        }
        else if (anElement.equals("extobject"))
        {
            this.pushRealObject(this.peekObject().appendNOOP(null));
        }
        else
        { // "empty" (unknown) elements -- handle transparent to maintain
            // reference mechanisms.
            this.pushRealObject(this.peekObject().appendNOOP(null));
            // tell the user about elements that are not handled
            getLogger().message(-101, new Object[] { anElement });
        }

        // Everything from here on applies to whatever the branch pushed, including a re-pushed
        // root or tgroup.
        RTFOBase ele = this.peekObject();

        ele.setId(id);
        ele.setElementAttributes(attributes);

        // Opens a revision scope keyed by the element's hashCode. closeInternal ends it with the
        // same hash. For example, a par with edit="deleted" pushes a "deleted" scope, and the text
        // inside resolves to it.
        RevisionData revData = this.openRevisionDataForCurrentElement(authorname, authorid, edit, getdate, ele.hashCode());

        ele.setRevdata(revData);

        // Each distinct author that appears in revision data is registered in the document's
        // revision table, which is shared through the owner document.
        if (revData.getAuthor() != null)
        {
            ele.getOwnerDocument().getRevisionTable().addAuthor(revData.getAuthor());
        }

        // merge local properties again, but this time on the
        // resulting base element, so that the property inheritance can be
        // correctly resolved
        mergedProps.setOwner(ele);
        // Merging onto the element's existing properties, now with the element as owner, lets
        // inherited values resolve against its real place in the tree.
        ele.setProperties(RTFOPropertyList.mergePropertyLists(ele.getProperties(), mergedProps));

        // reset the local-styles
        ele.setLocalStyleProperties(localProps);

        // add language information to element properties BEFORE
        // initializeTree is called
        this.setProperty(RTFOProperty.createFromCSSValue(ele, PropertyConstants.kCSS_XmlLang, CSSValue
                .createIdent(contentLanguageStack.peek())));

        // if a list item was just appended...
        if (ele instanceof ListItemObject)
        {
            getDocumentRoot().getListCollector().enterItem((ListItemObject) ele);
        }

        // set source information and node number
        if (locator != null)
        {
            ele.setSrcLine(locator.getLineNumber());
            ele.setSrcColumn(locator.getColumnNumber());
        }

        // Node numbers come from the root's counter in the order elements are opened.
        ele.setNodeNumber(this.getDocumentRoot().nextNodeNumber());

        // Runs only after properties, revision data and xml:lang are set, because the existing
        // comment above requires the language before this call.
        ele.initializeTree();
    }

    /**
     * Post-real wrappers are unwound first, then pre-real ones, then one real object. For example,
     * after table then tr (which adds an anonymous tgroup), closing tr pops only the row. Closing
     * table then pops the tgroup in the second loop and the table last.
     */
    public void close(Locator locator)
    {
        while (this.peekObjectState() == kAnonymousPostReal)
        {
            this.closeInternal(locator);
        }
        while (this.peekObjectState() == kAnonymousPreReal)
        {
            this.closeInternal(locator);
        }
        this.closeInternal(locator);
    }

    /**
     * @return peek the object on the top of the stack, without removing it.
     */
    private RTFOBase peekObject()
    {
        // Throws EmptyStackException if the stack is empty. The root at the bottom keeps it
        // non-empty unless close is called more often than open.
        return (RTFOBase) this.objectStack.peek();
    }

    private int peekObjectState()
    {
        return ((Integer) this.objectStateStack.peek()).intValue();
    }

    /**
     * Both stacks grow together. closeInternal pops both, which keeps each state aligned with its
     * object.
     */
    private void pushRealObject(RTFOBase o)
    {
        objectStack.push(o);
        objectStateStack.push(IntegerFactory.get(kReal));
    }

    /**
     * Opens and immediately closes a scope keyed by this object's hashCode, and takes the
     * effective revision seen while that scope is open. A table with no edit attribute inside a
     * deleted scope therefore counts as deleted, because the "none" scope is skipped in favour of
     * the enclosing one.
     */
    private boolean isDeletedObject(String changedby, String revid, String changetext, String changedate)
    {
        RevisionData revdata = this.openRevisionDataForCurrentElement(changedby, revid, changetext, changedate, this
                .hashCode());

        revdata = this.closeRevisionDataForCurrentElement(this.hashCode());

        if (revdata.getEditString().equals("deleted"))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * The counter grows by the raw length, before any whitespace handling. When appendText returns
     * null, nothing more happens: no revision scope is opened and the whitespace handler is not
     * called.
     */
    public void text(String theContent) throws UpcastException
    {
        // increment by number of text characters
        this.exporter.getAppObject().incrementCharacterCounter(theContent.length());

        if (getLogger().isDebugEnabled())
        {
            getLogger().detail("{0} <-append- #PCDATA=\"{1}\"", this.peekObject().getUserClassName(), theContent);
        }

        RTFOText t = this.peekObject().appendText(theContent);
        if (t != null)
        {

            // Called with no author or edit, this pushes a "none" scope, so the effective revision
            // is the enclosing element's. The scope is ended right after the text is filled.
            RevisionData revData = this.openRevisionDataForCurrentElement(null, null, null, null, t.hashCode());

            // wipe the text data; the WhiteSpaceHandler sets the content
            t.setData("");

            wsHandler.text(t, theContent);

            t.setRevdata(revData);

            if (revData.getAuthor() != null)
            {
                t.getOwnerDocument().getRevisionTable().addAuthor(revData.getAuthor());
            }
            // end the revision scope of this text
            revData = this.closeRevisionDataForCurrentElement(t.hashCode());
        }
    }

    /**
     * aPI[0] names the instruction, and any name other than "revision" is ignored. aPI[1] is
     * "start" or "end". Entries from index 2 are key="value" parameters, and only the first pair
     * that Utility.resolveParameters returns for each entry is used.
     */
    public void processingInstruction(String aPI[])
    {
        if (aPI[0].equalsIgnoreCase("revision"))
        {
            String edit = null;
            String author = null;
            String datetime = null;
            String authorabbr = null;
            long refid = 0;
            for (int i = 2; i < aPI.length; i++)
            {
                Stack stack = Utility.resolveParameters(aPI[i]);
                Pair pair = (Pair) (stack.empty() ? (Object) null : stack.elementAt(0));
                if (pair != null)
                {
                    if (pair.first().toString().equals("edit"))
                    {
                        edit = pair.second().toString();
                    }
                    else if (pair.first().toString().equals("author"))
                    {
                        author = pair.second().toString();
                    }
                    else if (pair.first().toString().equals("datetime"))
                    {
                        datetime = pair.second().toString();
                    }
                    else if (pair.first().toString().equals("authorabbr"))
                    {
                        authorabbr = pair.second().toString();
                    }
                    else if (pair.first().toString().equals("refid"))
                    {
                        // Long.parseLong is not guarded, so a non-numeric refid leaves this method
                        // as a NumberFormatException.
                        refid = Long.parseLong(pair.second().toString());
                    }

                }
            } // for

            // Example: {"revision", "start", "edit=\"inserted\"", "refid=\"7\""} pushes
            // RevisionData with null author, null abbreviation, edit "inserted", null datetime and
            // refid 7.
            if (aPI[1].equalsIgnoreCase("start"))
            {
                // The warning is only logged, and processing continues. A missing edit then
                // becomes "none", and any other value is pushed as given.
                if (edit == null
                        || !(edit.equals("inserted") || edit.equals("deleted") || edit.equals("none")))
                {
                    getLogger()
                            .message(
                                    -68,
                                    new Object[] { baseURL,
                                    "revision PI: 'edit' attribute MUST be specified and have one of the values 'none', 'inserted' or 'deleted'" });
                }

                if (edit == null)
                {
                    edit = "none";
                }

                // "inherit" copies the current top scope and changes only its refid. The new scope
                // therefore repeats the parent's author, edit and date under its own key.
                if (edit.equals("inherit"))
                {
                    revisionDataStack.push(((RevisionData) revisionDataStack.peek()).copy());
                    ((RevisionData) revisionDataStack.peek()).setRefid(refid);
                }
                else
                {
                    revisionDataStack.push(new RevisionData(author, authorabbr, edit, datetime, refid));
                }
                if (getLogger().isDebugEnabled())
                {
                    getLogger().verbose("rev  => {0}   stack={1}",
                        new Long(refid),
                        revisionDataStack);
                }
            }
            else
            {
                if (aPI[1].equalsIgnoreCase("end"))
                {

                    // remove the innermost revision entry with a matching
                    // refid, not simply the top of the stack
                    boolean found = false;
                    // Searches from the top for the innermost scope with this refid. For example,
                    // stack refids [0, 5, 9] with "end" refid 5 becomes [0, 9]. With no match, the
                    // stack is left untouched and a warning is logged.
                    for (int i = revisionDataStack.size() - 1; i >= 0; i--)
                    {
                        if (((RevisionData) revisionDataStack.elementAt(i)).getRefid() == refid)
                        {
                            revisionDataStack.remove(i);
                            found = true;
                            if (getLogger().isDebugEnabled())
                            {
                                getLogger().detail("rev <= {0}", new Long(refid));
                            }
                            break;
                        }
                    }
                    if (!found)
                    {
                        getLogger()
                                .message(
                                        -68,
                                        new Object[] { baseURL,
                                        "revision PI/attributes nesting mismatch: found no opening instance for close (refid = " + refid + ") - not popping the stack!" });
                    }
                }
                else
                {
                    // A revision instruction whose second entry is neither start nor end is
                    // reported and otherwise ignored.
                    getLogger()
                            .message(
                                    -68,
                                    new Object[] { baseURL,
                                    "revision PI: cannot determine its type, must be 'start' or 'end' - processing skipped" });
                }
            } // else
        } // if aPI[0]
    } // processingInstruction

    /**
     * Turns element attributes into a synthetic revision start instruction. For example, (null,
     * "ab", "deleted", null, 42) sets the authorabbr, edit and refid entries. The author and
     * datetime entries are left as empty strings, and a null changetext becomes edit "none".
     */
    private RevisionData openRevisionDataForCurrentElement(String changedby, String revid, String changetext,
            String changedate, long id)
    {
        String[] pi = new String[7];
        pi[0] = "revision";
        pi[1] = "start";

        // attributes that are not given are passed as empty arguments;
        // a missing edit value defaults to "none".
        pi[2] = (changedby != null) ? "author=\"" + changedby + "\"" : "";
        pi[3] = (revid != null) ? "authorabbr=\"" + revid + "\"" : "";
        pi[4] = (changetext != null) ? "edit=\"" + changetext + "\"" : "edit=\"none\"";
        pi[5] = "refid=\"" + (id) + "\"";
        pi[6] = (changedate != null) ? "datetime=\"" + changedate + "\"" : "";

        this.processingInstruction(pi);

        // Returned after the push, so the result is the innermost scope with a non-"none" edit,
        // which may be the one just opened.
        return findEffectiveRevision();
    }

    private RevisionData closeRevisionDataForCurrentElement(long id)
    {
        // Read before the end instruction, so the result still reflects the scope being closed.
        RevisionData revData = findEffectiveRevision();
        String[] pi = new String[3];
        pi[0] = "revision";
        pi[1] = "end";
        pi[2] = "refid=\"" + (id) + "\"";
        // Removes the innermost scope whose refid equals id. Passing the same hash that was used
        // to open the scope keeps open and close matched.
        this.processingInstruction(pi);

        return revData;
    }

    /**
     * Scans from the top for the first scope whose edit is not "none". For example, [none(0),
     * deleted(12), none(40)] yields deleted(12). If every scope is "none", the base scope at index
     * 0 is returned.
     */
    private RevisionData findEffectiveRevision()
    {
        for (int i = revisionDataStack.size() - 1; i >= 0; i--)
        {
            RevisionData revData = (RevisionData) revisionDataStack.elementAt(i);
            if (!revData.getEdit().equals("none"))
            {
                return revData;
            }
        }
        return (RevisionData) revisionDataStack.elementAt(0);
    }

    /**
     * set a new property-value pair in the currently active element. only the property is transmitted to logfile if in
     * debug mode.
     */
    public void setProperty(RTFOProperty rtfp) throws UpcastException
    {
        if (getLogger().isDebugEnabled())
            {
                getLogger().detail("set elem prop {0}", rtfp);
            }
        // Always targets the top of the object stack, which is why the branches in open call it
        // right after their push.
        this.peekObject().setProperty(rtfp);
    }

    /**
     * @return the RTFODocument root of this RTFLib tree.
     */
    public RTFODocument getDocumentRoot()
    {
        // The cast relies on element 0 being the RTFODocument that the constructor pushes, and
        // nothing in this class removes it.
        return (RTFODocument) this.objectStack.elementAt(0);
    }

    public String makeAbsoluteURL(String location) throws UpcastException
    {
        // Four cases are tried in order: a root-relative path, a URL with an http, https or file
        // scheme, a drive-letter path, and otherwise a path relative to baseURL. Any exception,
        // including one from a null location, is rethrown wrapped in an UpcastException.
        try
        { // 1) dealing with absolute location:
            if (location.startsWith("/"))
            {

                URL base = new URL(this.baseURL.toURLString());
                StringBuffer location_buf = new StringBuffer();
                location_buf.append(base.getProtocol()).append("://");

                if (base.getAuthority() != null)
                {
                    location_buf.append(base.getAuthority());
                }
                location_buf.append(location);
                return location_buf.toString();
                // 2) dealing with absolute location 2:
            }
            else if (location.startsWith("http://") || location.startsWith("file://")
                    || location.startsWith("https://"))
            {

                return new DiskFile(location).toURLString();

                // 3) dealing with file locations starting with a
                // drive letter (DOS)
            }
            else if (location.length() > 2 && (location.charAt(1) == ':' || location.charAt(1) == '|'))
            {
                return new DiskFile(location).toURLString();
            }
            else
            {
                if (!this.baseURL.toURLString().startsWith("file:"))
                {

                    // For a non-file base, the base's string form and location are simply
                    // concatenated, then normalized by URL.toExternalForm.
                    return new URL(this.baseURL + location).toExternalForm();

                }
                else
                {

                    DiskFile df;
                    // For a file base, DiskFile.calcAbsolutePath joins the base directory and the
                    // relative location as local paths before converting the result back to a URL
                    // string.
                    df = new DiskFile(DiskFile.calcAbsolutePath(this.baseURL.toLocalPathString(), (new DiskFile(
                            location)).toLocalPathString()));
                    return df.toURLString();

                }
            }
        }
        catch (Exception e)
        {
            throw new UpcastException(e);
        }
    }

    /**
     * Opens the element exactly like a real one, then swaps its kReal state for the given state.
     * The empty attributes and ancestors mean the stylesheet match sees no attributes.
     */
    private void openAnonymous(int state, String tag, Attributes attribs, Stack ancestors, Locator locator)
            throws UpcastException
    {
        getLogger().verbose("opening anonymous object {0}", tag);
        this.open(tag, attribs, ancestors, locator);
        this.objectStateStack.pop();
        this.objectStateStack.push(IntegerFactory.get(state));
    }

    private void closeInternal(Locator locator)
    {
        RTFOBase el = this.peekObject();

        // give an empty list item an empty paragraph
        if (el instanceof RTFOListItem)
        {
            // An empty list item receives an empty paragraph before it is popped. open pushes the
            // par above the item, and close pops it again, leaving the item on top for the steps
            // that follow.
            if (el.getChildren().size() == 0)
            {
                this.open("par", new AttributesImpl(), new Stack(), locator);
                this.close(locator);
            }
        }

        getLogger().detail("closing object {0}", this.peekObject().getUserClassName());
        // Object, state and language entries are popped together, one each per closed object,
        // mirroring the pushes made in open.
        this.objectStack.pop();
        this.objectStateStack.pop();

        // <-- pull language stack
        this.contentLanguageStack.pop();

        // Ends the scope opened under this object's hash in open, and stores the revision that was
        // effective at that point.
        RevisionData revData = this.closeRevisionDataForCurrentElement(el.hashCode());
        el.setRevdata(revData);

        // remove discard placeholders with an empty note
        if (el instanceof RTFODISCARD && ((RTFODISCARD) el).getNote() != null
                && ((RTFODISCARD) el).getNote().trim().length() == 0)
        {
            // Only a placeholder with a non-null, blank note is detached, such as those created
            // with "" for deleted or $discard elements. A placeholder with a real note stays in
            // the tree.
            el.getParent().removeChild(el);
        }

        // post-initialize all tree objects that currently
        // close in the tree.
        try
        {
            // A failure in post-initialization is logged with the element's class name and does
            // not stop the close, so the stacks stay balanced.
            el.postInitialize();
        }
        catch (Exception e)
        {
            this.getLogger().error(
                    "Error during post-initialization of element " + el.getUserClassName() + ": " + e.getMessage());
        }

        // Pairs with the startElement call in open. It runs for each popped object, including
        // re-pushed tgroups and anonymous wrappers.
        this.wsHandler.endElement();

        // if a list item was closed...
        if (el instanceof ListItemObject)
        {
            getDocumentRoot().getListCollector().exitItem((ListItemObject) el);
        }
    }

    private void ensureOpenTgroup(Locator locator) throws UpcastException
    {

        /*
         * Searches the element stack downwards for an open RTFOTableGroup. If an
         * RTFOTable is reached first, an anonymous tgroup is opened; if neither
         * is found, the table context is reported as illegal.
         */
        int i = objectStack.size() - 1;
        // i stays at or above 0 when the loop breaks on either a tgroup or a table. It drops below
        // 0 only when neither is found anywhere on the stack.
        for (; i >= 0; i--)
        {
            if (this.objectStack.elementAt(i) instanceof RTFOTableGroup)
            {
                break;
            }
            else
            {
                if (this.objectStack.elementAt(i) instanceof RTFOTable)
                {
                    // use an anonymous open
                    this.openAnonymous(RTFLibSAX.kAnonymousPreReal, "tgroup", new AttributesImpl(), new Stack(), locator);
                    break;
                }
            }
        }
        if (i < 0)
        {
            // Nothing is opened in this case. The caller then appends to whatever object is
            // currently on top.
            getLogger().message(-148, new Object[] { this.calcLocatorInfoString(locator) });
        }
    }

    public String calcLocatorInfoString(Locator locator)
    {
        // Produces systemId#line:column. A null locator gives "[unknown system-id]#-1:-1".
        String uri = locator != null ? locator.getSystemId() : "[unknown system-id]";
        int line = locator != null ? locator.getLineNumber() : -1;
        int col = locator != null ? locator.getColumnNumber() : -1;
        return uri + "#" + line + ":" + col;
    }

    public void render(Writer writer) throws UpcastException
    {
        // cause the renderer to render the document to the writer...
        ((RTFOBase) this.objectStack.elementAt(0)).render(writer, 0);
    }
}

// ends the class RTFLibSAX
