/*
 * One section of the output. Entering its revision scope registers a part with the writer state
 * and resolves its style, and leaving unregisters it. render writes sectd, the section properties
 * and then the body between its boundaries. Before the properties are written, footnote and
 * endnote start numbers are rewritten relative to the document's running counts, so each becomes
 * continuous, restartsection or an offset. Column settings come out of renderProperty in the same
 * way as for a part break, and the add methods push and return the matching child element.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.downcast.rtflib.list.ListItem;
import de.lanrovia.downcast.rtflib.list.ListRef;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.style.val.CSSValue;

import java.io.IOException;
import java.io.Writer;

public class SectionPart extends RtfElement implements ListRef {

    private ListItem sectionFormat=null;
    private int sectionIndex=0;


    public SectionPart(RtfDocument main) throws UpcastException{
        super(main);
    }

    @Override
    protected void initGroupState(){
        replaceCurrentGroup(new CellProperties(getDocument(),this,true));
    }

    /**
     * A later call overwrites the stored item rather than adding to it.
     */
    public final void addItem2(ListItem another){
        sectionFormat=another;
    }

    public CellProperties getStyle(){
        return new CellProperties(getDocument(),this,true);
    }

    public int getIndex() {
        return 0;
    }

    @Override
    public Paragraph getParagraph() { return null; }

    @Override
    protected String getDisplayName() { return "Part"; }

    @Override
    protected boolean isInline() { return false; }

    @Override
    protected boolean isBlockLevel() { return false; }

    @Override
    public void enterOrExitRevisionScope(boolean isFirst) throws UpcastException{
        if(isFirst){
            // enterPart runs on the opening call and exitPart on the closing one, so the writer
            // state's part tracking brackets this element. Style resolution happens only on the
            // opening call.
            getDocument().getWriterState().enterPart();
            String styleClass=currentGroupState().getStringOr(62,"");
            CellProperties mergedAttrs=CellProperties.merge(getDocument().getStyleTable().lookup(this,styleClass),currentGroupState());
            replaceCurrentGroup(mergedAttrs.applyInheritance(true));
        }else{
            getDocument().getWriterState().exitPart();
        }
    }

    @Override
    public boolean renderProperty(Writer w, int level, RtfProperty prop) throws UpcastException{
        switch(prop.getProperty()){
                // Same column output as a part break. Example: 2 columns, width 4000, no gap and
                // no property 94 write cols2, colno1 colw4000, colno2 colw4000, with no colsx,
                // linebetcol or colsr.
                case 91: {
                    int numberCols=prop.getIntValue();
                    int colWidth=currentGroupState().getLengthOr(92,-1);
                    int lineBetween=currentGroupState().getStringOr(94,"none").indexOf("none")!=-1 ? 0 : 1;
                    int colGap=currentGroupState().getLengthOr(93,-1);

                    try{
                        //general settings:
                        writeControlValue(w,"cols",numberCols);
                            if(lineBetween!=0) writeControlWord(w,"linebetcol");
                            if(colGap>-1) writeControlValue(w,"colsx",colGap);

                        //exact settings:
                        if(colWidth>-1){
                            for(int field=0;field<numberCols;field++){
                                writeControlValue(w,"colno",field+1);
                                writeControlValue(w,"colw",colWidth);
                                if(field<numberCols-1){
                                    if(colGap>-1) writeControlValue(w,"colsr",colGap);
                                }
                            }
                        }
                    }catch(Exception ex){
                        throw new UpcastException(ex);
                    }
                }
                return true;
            case 92:
            case 93:
            case 94:
               return true;
        }
        return false;
    }

    @Override
    public void render(Writer w,int level) throws UpcastException{
        beginRendering();

        // The numbering edits below are applied to the object returned by copyWithOwner, and only
        // that object is rendered.
        CellProperties sectionStyles=currentGroupState().copyWithOwner(this);

        //calculate footnote placement for renderer:
        int footnoteStart=sectionStyles.getStringOr(233,"continuous").equals("restartsection")
                        ? 1
                        : sectionStyles.getIntOr(284,getDocument().getFootnoteCount()+1);
        // footnoteStart is 1 for restartsection, otherwise property 284 or the next footnote
        // number. A start equal to count+1 is written as continuous, 1 as restartsection, and
        // anything else as an offset. Example: 5 footnotes so far and a start of 9 set property
        // 284 to 4, while a start of 6 becomes continuous. With no footnotes yet, a start of 1
        // matches the first test and is written as continuous.
        if(footnoteStart==getDocument().getFootnoteCount()+1){
            sectionStyles.remove(284);
            sectionStyles.setCss(233,CSSValue.createString("continuous"));
        } else if(footnoteStart==1){
            sectionStyles.remove(284);
            sectionStyles.setCss(233,CSSValue.createString("restartsection"));
        }else{
            sectionStyles.remove(233);
            sectionStyles.setCss(284,CSSValue.createInt(footnoteStart-getDocument().getFootnoteCount()));
        }

        //calculate endnote placement for renderer:
        int endnoteStart=sectionStyles.getStringOr(257,"continuous").equals("restartsection")
                        ? 1
                        : sectionStyles.getIntOr(285,getDocument().getEndnoteCount()+1);
        // Endnotes follow the same three-way rule, using properties 257 and 285 against the
        // endnote count.
        if(endnoteStart==getDocument().getEndnoteCount()+1){
            sectionStyles.remove(285);
            sectionStyles.setCss(257,CSSValue.createString("continuous"));
        } else if(endnoteStart==1){
            sectionStyles.remove(285);
            sectionStyles.setCss(257,CSSValue.createString("restartsection"));
        }else{
            sectionStyles.remove(257);
            sectionStyles.setCss(285,CSSValue.createInt(endnoteStart-getDocument().getEndnoteCount()));
        }

        try{
            writeControlWord(w,"sectd");
                sectionStyles.render(w,level);

            // The first part at level 0 gets an extra paragraph styled Normal. It is pushed as a
            // child before renderContent runs, so it is rendered along with the rest of the
            // content.
            if (getPreviousSibling()==null && getLevel()==0){
                addParagraph().addStyleValue(7,CSSValue.createString("Normal"));
            }

            renderBoundary(w,level,true);
                writeSpacing(w);
                renderContent(w,level);
            renderBoundary(w,level,false);

            writeRaw(w,getLineSeparator());

        // sect is written after the line separator only when this part has a previous sibling, so
        // the first part ends without a section break.
        if (getPreviousSibling()!=null) writeControlWord(w,"sect");

        }
        catch(IOException ex){
            throw new UpcastException(ex);
        }

        endRendering();
    }

    @Override
    public Paragraph addParagraph() throws UpcastException{
        // Each add method builds the child with this document, pushes it, and returns it cast to
        // its concrete type for the caller to fill.
        return (Paragraph) pushElement(new Paragraph(getDocument()));
    }

    @Override
    public RtfList addList() throws UpcastException{
        return (RtfList) pushElement(new RtfList(getDocument()));
    }

    @Override
    public RtfTable addTable() throws UpcastException{
        return (RtfTable) pushElement(new RtfTable(getDocument()));
    }

    @Override
    public SectionElement addSection() throws UpcastException{
        return (SectionElement)pushElement(new SectionElement(getDocument()));
    }

    @Override
    public PageHeader addHeader(String type) throws UpcastException{
        return (PageHeader) pushElement(new PageHeader(getDocument(),type));
    }

    @Override
    public PageFooter addFooter(String type) throws UpcastException{
        return (PageFooter) pushElement(new PageFooter(getDocument(),type));
    }

    @Override
    public PageBreak addPageBreak() throws UpcastException{
        return (PageBreak)pushElement(new PageBreak(getDocument()));
    }

    @Override
    public ColumnBreak addColumnBreak() throws UpcastException{
        return (ColumnBreak)pushElement(new ColumnBreak(getDocument()));
    }

    @Override
    public Textbox addTextbox() throws UpcastException{
        return (Textbox)pushElement(new Textbox(getDocument()));
    }

    @Override
    public GenTextField addTextField(String base,String fieldName) throws UpcastException{
        return (GenTextField)pushElement(new GenTextField(getDocument(),base,fieldName));
    }

}
