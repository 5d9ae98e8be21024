/*
 * Provides a named container element that accepts block content such as paragraphs, block
 * elements, lists and tables, as well as inline content such as text, runs, links, bookmarks,
 * footnotes, pictures, fields and breaks. It defines no write of its own; beyond the factories it
 * only sets an empty-handed group state and its display name. Every factory method builds a child
 * for the same document and attaches it with addChild, casting the returned value back. Although
 * it can hold block children, it reports itself as inline and not block-level.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;

import java.util.Vector;

/**
 * Represents a NOOP container element in RTF.
 */
public class NoOpRun extends RtfElement {

    /**
     * Set from the constructor argument exactly as given, null included.
     */
    String name   = null;


    /**
     * Constructs a new named NOOP element.
     *
     * @param d Document with which the element is associated.
     */
    public NoOpRun(RtfDocument d, String n)
        throws UpcastException {

        super(d);
        name = n;
    }


    /***
     * Performs additional initialization.
     */
    @Override
    protected void initialize() {
        // Replaces the inherited group state with a new CellProperties bound to this element.
        replaceCurrentGroup(new CellProperties(getDocument(), this, true));
    }


    /**
     * Returns the tag name to use when displaying this item.
     */
    @Override
    protected String getDisplayName() {
        return "NOOP";
    }


    /***
     * Factory method for new Paragraphs.
     */
    @Override
    public Paragraph newParagraph()
        throws UpcastException {
        // The block-level factories create paragraphs, block elements, lists and tables directly
        // under this element, even though the element itself reports as inline.
        return (Paragraph) addChild(new Paragraph(getDocument()));
    }

    /***
     * Factory method for new block elements.
     */
    @Override
    public BlockElement newBlock(String h)
        throws UpcastException {
        return (BlockElement) addChild(new BlockElement(getDocument(), h));
    }

    /***
     * Factory method for new child items.
     */
    @Override
    public RtfList newList()
        throws UpcastException {
        return (RtfList) addChild(new RtfList(getDocument()));
    }

    /***
     * Factory method for new Tables.
     */
    @Override
    public RtfTable newRtfTable() throws UpcastException {
        return (RtfTable) addChild(new RtfTable(getDocument()));
    }

    /**
     * Factory method for new child items.
     */
    @Override
    public RtfGroup newGroup(String p, String sub)
        throws UpcastException {

        // The group and link factories forward their string arguments unchanged to the child
        // constructors.
        return (RtfGroup) addChild(new RtfGroup(getDocument(), p, sub));
    }

    @Override
    public RtfLink newLink(String h, String t, String tt)
        throws UpcastException {
        return (RtfLink) addChild(
            new RtfLink(getDocument(), h, t, tt));
    }

    @Override
    public Table newTable(String n, String e) throws UpcastException {
        return (Table) addChild(new Table(getDocument(), n, e));
    }

    /**
     * Both bookmark start and end markers can be placed here, along with the two-argument
     * Bookmark2 variant.
     */
    @Override
    public Bookmark newBookmark(String a) throws UpcastException {
        return (Bookmark) addChild(new Bookmark(getDocument(), a));
    }

    @Override
    public BookmarkEnd newBookmarkEnd(String a) throws UpcastException {
        return (BookmarkEnd) addChild(new BookmarkEnd(getDocument(), a));
    }

    @Override
    public Bookmark2 newBookmark2(String b, String e)
        throws UpcastException {
        return (Bookmark2) addChild(
            new Bookmark2(getDocument(), b, e));
    }

    @Override
    public PcData newText(String t) throws UpcastException {
        // As in InlineRun, the text node is attached first and its text is set afterwards.
        PcData newNode = (PcData) addChild(new PcData(getDocument()));

        newNode.setText(t);

        return newNode;
    }

    @Override
    public InlineRun newInlineRun() throws UpcastException {
        // From here on, the factories create inline children, so both inline and block content can
        // end up mixed under one element.
        return (InlineRun) addChild(new InlineRun(getDocument()));
    }

    @Override
    public HighlightSpan newHighlight(String color)
        throws UpcastException {
        return (HighlightSpan) addChild(
            new HighlightSpan(getDocument(), color));
    }

    @Override
    public RtfFootnote newFootnote(String mark) throws UpcastException {
        return (RtfFootnote) addChild(new RtfFootnote(getDocument(), mark));
    }

    @Override
    public RtfPicture newPicture(String url) throws UpcastException {
      return (RtfPicture) addChild(new RtfPicture(getDocument(), url));
    }

    @Override
    public Textbox newTextbox() throws UpcastException {
        return (Textbox) addChild(
            new Textbox(getDocument()));
    }

    @Override
    public RtfPlain newPlain() throws UpcastException {
        return (RtfPlain) addChild(
            new RtfPlain(getDocument()));
    }

    @Override
    public HiddenText newHiddenText() throws UpcastException {
        return (HiddenText) addChild(
            new HiddenText(getDocument()));
    }

    @Override
    public AnnotationShape newAnnotation(String title, String label)
        throws UpcastException {
        return (AnnotationShape) addChild(
            new AnnotationShape(getDocument(), title, label));
    }

    @Override
    public Fields newFields(Vector fieldKey, String fieldValue)
        throws UpcastException {
        return (Fields) addChild(new Fields(getDocument(), fieldKey,
                                            fieldValue));
    }

    @Override
    public RtfNewline newNewline(String t) throws UpcastException {
        return (RtfNewline) addChild(
            new RtfNewline(getDocument(), t));
    }

    @Override
    public PageBreak newPageBreak() throws UpcastException {
        return (PageBreak) addChild(new PageBreak(getDocument()));
    }

    @Override
    public ColumnBreak newColumnBreak() throws UpcastException {
        return (ColumnBreak) addChild(new ColumnBreak(getDocument()));
    }

    @Override
    public GenTextField newGenTextField(String a, String b)
        throws UpcastException {
        return (GenTextField) addChild(
            new GenTextField(getDocument(), a, b));
    }

    /**
     * A NOOP element is inline.
     */
    @Override
    protected boolean isInline() {
        // Reports inline even when the element holds block children such as paragraphs or tables.
        return true;
    }

    /**
     * A NOOP element isn't block-level.
     */
    @Override
    protected boolean isBlockLevel() {
        // Not block-level, matching the inline report above rather than the kinds of children it
        // can hold.
        return false;
    }

}
