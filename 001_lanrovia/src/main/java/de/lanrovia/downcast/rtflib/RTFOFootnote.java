/*
 * Renders one footnote as RTF: an optional bookmark start, a note mark in the running text, then
 * the footnote destination group, which holds the note mark again and the rendered child content,
 * then the bookmark end. Revision start and end markup wrap all of it. Both note marks are the
 * chftn control, styled by the stylesheet's "footnote reference" style when one exists, and they
 * are written only while the note-marker property is "auto". The append methods each build a child
 * bound to the same owner document, and render later writes those children inside the footnote
 * group.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;
import de.lanrovia.util.style.engine.constants.PropertyConstants;

import java.io.IOException;
import java.io.Writer;

/** Renders a footnote as RTF. */
public class RTFOFootnote extends RTFOBase {

	/**
	 * Bookmark name written as bkmkstart and bkmkend groups around the footnote; null means no
	 * bookmark groups are written at all.
	 */
	private String  id = null;

	/** Constructor. 
	 * <BR>Parameter <B>id</B>: bookmark id written around the footnote, may be null
	 */
	public RTFOFootnote(RTFODocument rtfo_document, String id)
		throws UpcastException
	{
		super(rtfo_document);
		this.id = id;
	}

	@Override
	protected void initialize()
	{
	}

	/** Returns NULL.  */
	@Override
	public RTFOParagraph findLastParagraph()
	{
		// Callers asking this footnote for its last paragraph get null, even when the footnote
		// holds paragraphs.
		return null;
	}

	/** Returns "Footnote". */
	@Override
	protected String getUserClassName()
	{
		return "Footnote";
	}

	/** Returns NULL.  */
	@Override
	protected RevisionData getCurrentRevdata()
	{
		return null;
	}

	/** Render as RTF. */
	@Override
	public void render(Writer out, int indentLevel)
		throws UpcastException
	{
		logRenderEnter();
		// The same saved revision data goes to renderRevisionStart and renderRevisionEnd, so the
		// opening and closing revision markup match.
		RevisionData revdata_saved = getRevdataForRendering();

		try {
			renderRevisionStart(out, revdata_saved, true);

			// The suppression flag skips only the bookmark start; the bookmark end is still
			// written whenever id is non-null.
			if (id != null && !isSuppressIDStartWriting()) {
				writeOpenGroup(out);
				writeRTFControlAsterisk(out, "bkmkstart");
				writeText(out, id, 0);
				writeCloseGroup(out);
			}
			// The flag is cleared after every render, so a suppression request affects just one
			// rendering.
			setSuppressIDStartWriting(false);

			// This first mark stands in the body text, outside the footnote group. The lookup
			// defaults to "auto", so a missing property still writes the mark.
			if (getProperties().getPropertyAsString(PropertyConstants.kCSS_NoteMarker, "auto").equals("auto")) {
				writeOpenGroup(out);
				RTFOStyleDefinition style = null;
				try {
					// The style name contains a non-breaking space. Any lookup failure is
					// swallowed and leaves style null, and the mark is then written unstyled.
					style = getOwnerDocument().getStylesheet().getStyleByName("footnote\u00a0reference");
				}
				catch (Exception e) { }
				if (style != null && style.getStyleType() == 2)
					style.render(out, 0);
				writeRTFControl(out, "chftn");
				writeCloseGroup(out);
			}

			writeOpenGroup(out);
			// The footnote children render with no table nesting and a zero left indent, whatever
			// the surrounding context is; these state values are not restored here.
			getStateStack().setTableNesting(0);
			getStateStack().setLeftIndentInTwips(0);
			writeRTFControl(out, "footnote");

			// This second mark lies inside the footnote destination, and only this one advances
			// the document's footnote counter, so each footnote is counted once.
			if (getProperties().getPropertyAsString(PropertyConstants.kCSS_NoteMarker, "auto").equals("auto")) {
				writeOpenGroup(out);
				RTFOStyleDefinition style = null;
				try {
					style = getOwnerDocument().getStylesheet().getStyleByName("footnote\u00a0reference");
				}
				catch (Exception e) { }
				if (style != null && style.getStyleType() == 2)
					style.render(out, 0);
				writeRTFControl(out, "chftn");
				getOwnerDocument().nextFootnoteNumber();
				writeCloseGroup(out);
			}

			// The paragraph must be told before renderChildren runs, because the paragraph writes
			// its output during that call.
			RTFOParagraph p = findLastParagraphStart();
			if (p != null)
				p.suppressParSymbol();

			renderChildren(out, indentLevel);
			writeCloseGroup(out);
 
			if (id != null) {
				writeOpenGroup(out);
				writeRTFControlAsterisk(out, "bkmkend");
				writeText(out, id,0);
				writeCloseGroup(out);
			}
			renderRevisionEnd(out, revdata_saved, true);
		}
		catch (IOException e) {
			// Write failures are rethrown as UpcastException, and in that case logRenderExit is
			// not reached.
			throw new UpcastException(e);
		}
		logRenderExit();
	}

	/* Overwritten functions. */

	/** Appends a paragraph to the current footnote text. */
	@Override
	public RTFOParagraph appendParagraph()
		throws UpcastException
	{
		// Each append method creates the child with this footnote's owner document and returns the
		// object that appendChild hands back, cast to the concrete type.
		return (RTFOParagraph ) appendChild(new RTFOParagraph(getOwnerDocument()));
	}

	/** Appends a list to the current footnote text. */
	@Override
	public RTFOList appendList()
		throws UpcastException
	{
		return (RTFOList ) appendChild(new RTFOList(getOwnerDocument()));
	}

	/** Appends a table to the current footnote text. */
	@Override
	public RTFOTable appendTable()
		throws UpcastException
	{
		return (RTFOTable ) appendChild(new RTFOTable(getOwnerDocument()));
	}

	@Override
	public RTFOReference appendReference(String id, String href)
		throws UpcastException
	{
		RTFOReference obj = new RTFOReference(getOwnerDocument(), id, href);
		return (RTFOReference ) appendChild(obj);
	}

	@Override
	public RTFOLink appendLink(String href, String name, String show)
		throws UpcastException
	{
		return (RTFOLink ) appendChild(new RTFOLink(getOwnerDocument(), href, name, show));
	}

	@Override
	public RTFOTarget appendTarget(String name)
		throws UpcastException
	{
		RTFOTarget obj = new RTFOTarget(getOwnerDocument(), name);
		return (RTFOTarget ) appendChild(obj);
	}

	@Override
	public RTFOObject appendObject(String id, String name)
		throws UpcastException
	{
		RTFOObject obj = new RTFOObject(getOwnerDocument(), id, name);
		return (RTFOObject ) appendChild(obj);
	}

	@Override
	public RTFOEndTarget appendEndTarget(String name)
		throws UpcastException
	{
		RTFOEndTarget obj = new RTFOEndTarget(getOwnerDocument(), name);
		return (RTFOEndTarget ) appendChild(obj);
	}

	@Override
	public RTFOImage appendImage(String href, String type)
		throws UpcastException
	{
		RTFOImage obj = new RTFOImage(getOwnerDocument(), href, type);
		return (RTFOImage ) appendChild(obj);
	}

	/** Returns true, always. */
	@Override
	protected boolean isInlineElement()
	{
		return true;
	}

	/** Returns true, always. */
	@Override
	protected boolean isSubdocElement()
	{
		return true;
	}

}
