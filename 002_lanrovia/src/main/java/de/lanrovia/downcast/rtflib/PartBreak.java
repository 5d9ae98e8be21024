/*
 * Ends the current RTF section and starts a new one with its own column layout, taken from the
 * element's resolved style. On first entry into the revision scope, the style-table entry named by
 * the class string is merged with the element's own properties and inheritance is applied. render
 * then writes the section break, resets section defaults with sectd, writes the group state and
 * renders the content between its boundaries. The element reports itself as inline, not
 * block-level, and throws if another part break is appended to it.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;

import java.io.IOException;
import java.io.Writer;

public class PartBreak extends RtfElement{

    public PartBreak(RtfDocument main) throws UpcastException{
        super(main);
    }

    @Override
    protected void initGroupState() throws UpcastException{
        replaceCurrentGroup(new CellProperties(getDocument(),this,true));
    }

    @Override
    protected String getDisplayName() {
        return "Partbreak";
    }

    @Override
    public void enterOrExitRevisionScope(boolean isFirst) throws UpcastException{
        if(isFirst){
            String styleClass=currentGroupState().getStringOr(62,"");
            // The style-table entry is passed first and the element's own group state second. The
            // merged result, after applyInheritance, replaces the group state, so later reads in
            // renderProperty and render see the inherited values.
            CellProperties mergedAttrs=CellProperties.merge(getDocument().getStyleTable().lookup(this,styleClass),currentGroupState());
            replaceCurrentGroup(mergedAttrs.applyInheritance(true));
        }
    }

    @Override
    public boolean renderProperty(Writer w, int level, RtfProperty prop) throws UpcastException{
        switch(prop.getProperty()){
             // Property 91 gives the column count, and properties 92, 93 and 94 of the group state
             // give width, gap and separator, with -1 marking an absent length. Example: 3
             // columns, width 2000 and gap 300 write cols3 colsx300, then colno1 colw2000
             // colsr300, colno2 colw2000 colsr300, colno3 colw2000, with no colsr after the last
             // column.
             case 91:{
                    int numberCols=prop.getIntValue();
                    int colWidth=currentGroupState().getLengthOr(92,-1);
                    // A separator line is written only when property 94 contains no substring
                    // none. An absent property defaults to none and so gives no line.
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
            // These three only feed the 91 case above. They are returned as handled without
            // writing anything of their own, while any other property returns false.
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
        try{
            // Inside a paragraph or heading, sect is written directly. Elsewhere it goes into its
            // own group after pard and plain, with sl-20 and slmult0, which RTF reads as an exact
            // 20-twip line height for the paragraph carrying the break.
            if(findAncestor(new Class[]{Paragraph.class,HeadingElement.class})!=null){
                writeControlWord(w,"sect");
            }else{
                openGroup(w);
                    writeControlWord(w,"pard");
                    writeControlWord(w,"plain");
                    writeControlValue(w,"sl",-20);
                    writeControlValue(w,"slmult",0);
                    writeControlWord(w,"sect");
                closeGroup(w);
            }

            // sectd resets section formatting before the group state writes this part's settings,
            // so earlier section values do not carry over.
            writeControlWord(w,"sectd");

            currentGroupState().render(w,level);

            renderBoundary(w,level,true);
                renderContent(w,level);
            renderBoundary(w,level,false);

        }
        catch(IOException ex){
            throw new UpcastException(ex);
        }

        endRendering();
    }


    @Override
    public PartBreak addPartBreak() throws UpcastException{
        // Appending a part break here is refused with message -144, which names this class and the
        // attempted append.
        throw new UpcastException(reportMessage(-144,getClass().getName()+" <-append- "+"RTFOPartbreak"));
    }

    @Override
    protected boolean isInline() { return true; }
    
    @Override
    protected boolean isBlockLevel() { return false; }
}
