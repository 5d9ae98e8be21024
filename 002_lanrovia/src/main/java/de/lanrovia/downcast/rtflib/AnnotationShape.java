/*
 * Writes an annotation into RTF: groups for the initials and the author, then an optional
 * reference character, then an annotation destination that holds the child elements. All of it
 * sits between revision markers and id markers. The constructor sets the initials and the author.
 * The create methods add child elements, and writeChildren writes them inside the annotation
 * destination.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;

import java.io.IOException;
import java.io.Writer;

public class AnnotationShape extends RtfFootnote
{
	String initials = "sc";
	String author = "Sample Converter";

	public AnnotationShape(final RtfDocument document, String initials, String author) throws UpcastException
	{
		super(document, null);
		// A non-null initials value is copied into author as well, so ("ab", null) sets both
		// fields to "ab". A non-null author then replaces it.
		if(initials!= null)  this.initials = this.author = initials;
		if(author!=null) this.author = author;
	}

	@Override
	protected void prepare()
	{
	}

	@Override
	public void writeRtf(final Writer w, final int level) throws UpcastException
	{
		beginRendering();
		final Revision rev = getInsertedOrDeletedRevision();
		try {
			Paragraph p = findLastTextBlock();
			// Closes the last text block, if there is one, before the annotation groups begin. The
			// same is done again inside the annotation group, just before the children are
			// written.
			if(p != null) p.closeBlock();
			writeRevisionStart(w, rev, true);

			if(!isIdWritten())
				writeIdMarker(w, level, true);
			setIdWritten(false);

			openGroup(w);
				writeStarControlWord(w, "atnid");
				writeText(w, initials, 0);
			closeGroup(w);
			openGroup(w);
				writeStarControlWord(w, "atnauthor");
				writeText(w, author, 0);
			closeGroup(w);

			// automatically using the "annotation reference" character style

			if(currentGroupState().getStringOr(280, "auto").equals("auto"))
			{
				// This runs only when property 280 is absent or "auto". If the style lookup fails
				// or throws, cs stays null, and only the chatn control word is written.
				openGroup(w);
					StyleRule cs = null;
					try{  cs = getDocument().getStyleTable().findStyle("annotation"+ (char)160 +"reference"); }catch(Exception ex){ }
					if(cs!=null && cs.getDisplayType() == 2)
						cs.write(w, 0);

					writeControlWord(w, "chatn");
				closeGroup(w);
			}

			openGroup(w);
				getWriterState().setColumn(0);
				getWriterState().setLineLength(0);
				writeStarControlWord(w, "annotation");

				if(currentGroupState().getStringOr(280, "auto").equals("auto"))
				{
					openGroup(w);
					StyleRule cs = null;
					try{  cs = getDocument().getStyleTable().findStyle("annotation"+(char)160+"reference"); }catch(Exception ex){ }
					if(cs!=null && cs.getDisplayType() == 2)
						cs.write(w, 0);
					writeControlWord(w, "chatn");
					closeGroup(w);
			   }

			   p = findLastTextBlock();
			   if(p != null) p.closeBlock();

				writeChildren(w, level);

			closeGroup(w);

			writeIdMarker(w, level, false);

			writeRevisionEnd(w, rev, true);

		}
		catch(IOException e) { throw new UpcastException(e); }
		// endRendering does not run when an IOException has been turned into an UpcastException
		// above.
		endRendering();
	}


	@Override
	protected String getDisplayName()
	{
		return "Annotation";
	}

	@Override
	public Paragraph createBegin() throws UpcastException
	{
		// Each create method adds a new child of the named type and returns it. writeChildren
		// later writes these children inside the annotation group.
		return (Paragraph)addElement(new Paragraph(getDocument()));
	}
	@Override
	public RtfList createText() throws UpcastException
	{
		return (RtfList)addElement(new RtfList(getDocument()));
	}
	@Override
	public RtfTable createEnd() throws UpcastException
	{
		return (RtfTable)addElement(new RtfTable(getDocument()));
	}

}
