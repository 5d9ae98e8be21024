/*
 * Renders an endnote in this order: an optional bookmark start for its id, then the reference mark
 * in the running text, then a \footnote\ftnalt group holding the mark again and the rendered
 * children, then the bookmark end. All of this sits inside revision markers. Content is added
 * through the append methods, each of which builds the element for the owning document and
 * attaches it as a child.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;
import de.lanrovia.util.style.engine.constants.PropertyConstants;

import java.io.IOException;
import java.io.Writer;

/** 
 * An endnote.
 */
public class RTFOEndnote extends RTFOBase {
	// link target attribute
	private String id = null;

	public RTFOEndnote(RTFODocument owner, String id) throws UpcastException {
		super(owner);
		this.id = id;
	}

	@Override
	protected void initialize() {
	}

	@Override
	protected RevisionData getCurrentRevdata() {
	    return null;
	}
	
	@Override
	public RTFOParagraph findLastParagraph() {
		return null;
	}
	
	@Override
	protected String getUserClassName() {
		return "Endnote";
	}
	
	@Override
	public void render(Writer out, int indentDepth) throws UpcastException {
		logRenderEnter();
	
		// Revision handling
	    final RevisionData rd = getRevdataForRendering();
		
		try{
	    	// Revision handling
			renderRevisionStart(out, rd, true);
			// The start bookmark can be suppressed for one render through the flag. The flag is
			// reset to false right after, while the bookmark end below is written whenever id is
			// non-null.
			if(this.id != null && !isSuppressIDStartWriting()){
				writeOpenGroup(out);
					writeRTFControlAsterisk(out, "bkmkstart");
					writeText(out, this.id, 0);
				writeCloseGroup(out);
			}
			
		    setSuppressIDStartWriting(false);
		    
		    // When the note-marker property is absent or "auto", an auto-numbered \chftn mark is
		    // written. Any other value writes no marker, either in the text or inside the note.
		    if (getProperties().getPropertyAsString(PropertyConstants.kCSS_NoteMarker, "auto")
		            .equals("auto")){
				writeOpenGroup(out);
				RTFOStyleDefinition stdef = null;
				
				try{
				    stdef = getOwnerDocument().getStylesheet().getStyleByName("endnote\u00a0reference");
				}catch(Exception e){
				}
				if (stdef != null && stdef.getStyleType() == 2){
					stdef.render(out, 0);
				}
	
			    writeRTFControl(out, "chftn");
	
				writeCloseGroup(out);
		    }
	
	    	writeOpenGroup(out);
	    		// Table nesting and left indent in the shared state stack are set to 0 before the
	    		// note body renders, whatever the surrounding element had set.
	    		getStateStack().setTableNesting(0);
	    		getStateStack().setLeftIndentInTwips(0);
				writeRTFControl(out, "footnote");
				writeRTFControl(out, "ftnalt");
				
			    if (getProperties().getPropertyAsString(PropertyConstants.kCSS_NoteMarker, "auto")
			            .equals("auto")){
					writeOpenGroup(out);
					RTFOStyleDefinition stdef = null;
					
					try{
					    stdef = getOwnerDocument().getStylesheet().getStyleByName("endnote\u00a0reference");
					}catch(Exception e){
					}
					if (stdef != null && stdef.getStyleType() == 2){
						stdef.render(out, 0);
					}
	
				    writeRTFControl(out, "chftn");
					// The owning document's endnote counter advances only here, once for each
					// rendered note whose marker is auto.
					getOwnerDocument().nextEndnoteNumber();
		
					writeCloseGroup(out);
			    }
	
				RTFOParagraph firstPar = findLastParagraphStart();
				
				if(firstPar != null){
					firstPar.suppressParSymbol();
				}
		
		    	renderChildren(out, indentDepth);
		    	
	        writeCloseGroup(out);
	
			if(this.id != null){
				writeOpenGroup(out);
					writeRTFControlAsterisk(out, "bkmkend");
					writeText(out, this.id, 0);
				writeCloseGroup(out);
			}

			//  Revision handling
			renderRevisionEnd(out, rd, true);
		}catch(IOException ex){
	        throw new UpcastException(ex);
	    }

		logRenderExit();
	}

	@Override
	public RTFOParagraph appendParagraph() throws UpcastException {
		// Each append method builds its child for the same owner document and returns it cast to
		// the concrete type, so the caller can keep filling it.
		return (RTFOParagraph)appendChild(new RTFOParagraph(getOwnerDocument()));
	}

	@Override
	public RTFOList appendList() throws UpcastException {
		return (RTFOList)appendChild(new RTFOList(getOwnerDocument()));
	}

	@Override
	public RTFOTable appendTable() throws UpcastException {
		return (RTFOTable)appendChild(new RTFOTable(getOwnerDocument()));
	}

	@Override
	public RTFOReference appendReference(String field, String title) throws UpcastException {
		return (RTFOReference)appendChild(new RTFOReference(getOwnerDocument(), field, title));
	}

	@Override
	public RTFOLink appendLink(String field, String target, String title) throws UpcastException {
		return (RTFOLink)appendChild(new RTFOLink(getOwnerDocument(), field, target, title));
	}

	@Override
	public RTFOTarget appendTarget(String field) throws UpcastException {
		return (RTFOTarget)appendChild(new RTFOTarget(getOwnerDocument(), field));
	}

	@Override
	public RTFOObject appendObject(String classId, String dataUrl) throws UpcastException {
		return (RTFOObject)appendChild(new RTFOObject(getOwnerDocument(), classId, dataUrl));
	}
	
	@Override
	public RTFOEndTarget appendEndTarget(String field) throws UpcastException {
		return (RTFOEndTarget)appendChild(new RTFOEndTarget(getOwnerDocument(), field));
	}

	@Override
	public RTFOImage appendImage(String title, String src) throws UpcastException {
		return (RTFOImage)appendChild(new RTFOImage(getOwnerDocument(), title, src));
	}

	/**
	 * @return true
	 */
	@Override
	protected boolean isInlineElement() {
		return true;
	}
	/**
	 * @return true
	 */
	@Override
	protected boolean isSubdocElement() {
		return true;
	}

	
}
