/*
 * Renders a text box as an RTF shape group. shpinst carries placement and shape properties, shptxt
 * carries the rendered children, and shprslt carries a fixed placeholder text. render clears the
 * border fields, writes either inline anchoring or a positioned anchor, then writes the group
 * state and the content. The fields lineStyle, colorIndex and lineWidth are shared between render
 * and renderProperty, which fills them from properties 8 to 19 and writes line settings only when
 * property 11 is handled. A style or color handled after 11 therefore produces no output.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.common.Constants;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.style.val.CSSColorValue;

import java.io.IOException;
import java.io.Writer;

public class Textbox extends RtfElement{

    /**
     * null means no visible border, because none and hidden are both stored as null.
     */
    String lineStyle=null;
    /**
     * -1 means no color chosen yet.
     */
    int    colorIndex=-1;
    /**
     * Largest length seen from properties 8 to 11, or -1 until one appears.
     */
    int    lineWidth=-1;

    public Textbox(RtfDocument main) throws UpcastException{ 
        super(main);
    }
    
    @Override
    protected void initGroupState() { }

    @Override
    public Paragraph getParagraph(){ return null; }

    @Override
    protected String getDisplayName() { return "Textbox"; }

    @Override
    protected boolean isInline() { return true; }
    
    @Override
    protected boolean isBlockLevel() { return true; }

    @Override
    public boolean renderProperty(Writer w,int level,RtfProperty prop) throws UpcastException{
        try{
            switch(prop.getProperty()){
                // getLength(10) gives -1 when there is no length, and such properties leave
                // lineWidth unchanged. For example, widths 20 and then 15 keep 20.
                case 8:
                case 9:
                case 10:
                        // Of these three properties and property 11, the largest length seen is
                        // kept.
                        if (prop.getLength(10)!=-1)
                            lineWidth=(int)Math.round((double)Math.max(lineWidth,prop.getLength(10)));
                        break;

                case 11:{
                        if (prop.getLength(10)!=-1)
                            lineWidth=(int)Math.round((double)Math.max(lineWidth,prop.getLength(10)));
                            
                        // Only dotted, dashed and double write line settings. Another non-none
                        // style such as solid writes nothing here, while a null style turns the
                        // line off with fLine 0.
                        if (lineStyle!=null && !lineStyle.equals("none")){
                            if (lineStyle.equals("dotted")){
                                writeShapeProperty(w,"fLine","1");
                                writeShapeProperty(w,"lineDashing","6");
                            }
                            else if (lineStyle.equals("dashed")){
                                writeShapeProperty(w,"fLine","1");
                                writeShapeProperty(w,"lineDashing","7");
                            }
                            else if (lineStyle.equals("double")){
                                writeShapeProperty(w,"fLine","1");
                                writeShapeProperty(w,"lineStyle","1");
                            }
                        }
                        else
                            writeShapeProperty(w,"fLine","0");

                        CSSColorValue rgbColor;
                        if ((rgbColor=getDocument().getColorTable().getEntry(colorIndex).getColor())!=null){
                            // The color is packed with red in the low byte, then green, then blue.
                            // For example, red 255, green 128 and blue 0 give 128*256 + 255 =
                            // 33023.
                            int wordValue=(rgbColor.blue()<<16)+(rgbColor.green()<<8) + rgbColor.red();
                            writeShapeProperty(w,"lineColor",""+wordValue);
                        }
                            
                        // The accumulated width is written as a plain integer, with no unit
                        // conversion here.
                        if (lineWidth!=-1)
                            writeShapeProperty(w,"lineWidth",""+lineWidth);
                    }
                    break; 
                case 12:
                case 13:
                case 14:
                case 15:
                        // A color index of -1 is skipped so an earlier choice stays, and the last
                        // valid index among properties 12 to 15 wins.
                        if (prop.getColorIndex()!=-1)
                            colorIndex=prop.getColorIndex();
                        break; 
                case 16:
                case 17:
                case 18:
                case 19:
                        // Any style other than none or hidden is stored verbatim and is only
                        // interpreted when property 11 is written.
                        if (prop.getValueString().equals("none") || prop.getValueString().equals("hidden"))
                            lineStyle=null;
                        else
                            lineStyle=prop.getValueString();
                        break;
                case 36:
                        // Integer.MIN_VALUE from getTwipsValue marks an unset distance and is
                        // replaced by Constants.kDefaultWrapDistance. Only the left and right wrap
                        // distances get this default, while top and bottom write getLength(10)
                        // unchanged.
                        if (prop.getTwipsValue()==Integer.MIN_VALUE)
                            writeShapeProperty(w,"dxWrapDistLeft",""+Constants.kDefaultWrapDistance);
                        else
                            writeShapeProperty(w,"dxWrapDistLeft",""+prop.getLength(10));
                        break;
                case 37:
                        if (prop.getTwipsValue()==Integer.MIN_VALUE)
                            writeShapeProperty(w,"dxWrapDistRight",""+Constants.kDefaultWrapDistance);
                        else
                            writeShapeProperty(w,"dxWrapDistRight",""+prop.getLength(10));
                        break;
                case 38:
                        writeShapeProperty(w,"dyWrapDistTop",""+prop.getLength(10));
                        break;
                case 39:
                        writeShapeProperty(w,"dyWrapDistBottom",""+prop.getLength(10));
                        break;

                case 40:
                        writeShapeProperty(w,"dxTextLeft",""+prop.getLength(10));
                        break;
                case 41:
                        writeShapeProperty(w,"dxTextRight",""+prop.getLength(10));
                        break;
                case 42:
                        writeShapeProperty(w,"dyTextTop",""+prop.getLength(10));
                        break;
                case 43:
                        writeShapeProperty(w,"dyTextBottom",""+prop.getLength(10));
                        break;
                case 50:{
                        CSSColorValue rgbColor;
                        // fFilled is 0 when the color's alpha is exactly 0.0 and 1 otherwise,
                        // followed by fillType 0 and the color packed the same way as the line
                        // color. Nothing is written if the table entry has no color.
                        if ((rgbColor=getDocument().getColorTable().getEntry(prop.getColorIndex()).getColor())!=null){
                            int wordValue=(rgbColor.blue()<<16)+(rgbColor.green()<<8) + rgbColor.red();
                            writeShapeProperty(w,"fFilled",rgbColor.alpha()==0.0 ? "0" : "1");
                            writeShapeProperty(w,"fillType","0");
                            writeShapeProperty(w,"fillColor",""+wordValue);
                        }
                    }
                    break;
                    
                case 299:{
                        // The angle is rounded, normalized into 0 to 359 and matched with 20
                        // degrees of tolerance. For example, -85 normalizes to 275, which is
                        // within 20 of 270 and gives txflTextFlow 3, and 350 gives 0. An angle of
                        // 45 matches nothing and is only reported.
                        int deg=(int)Math.round(prop.getAngle(15));
                        int norm=((deg %360)+360)%360;
                        if (Math.min(norm,360-norm)<=20)
                            writeShapeProperty(w,"txflTextFlow","0");
                        else if (Math.abs(norm-90)<=20)
                            writeShapeProperty(w,"txflTextFlow","2");
                        else if (Math.abs(norm-270)<=20)
                            writeShapeProperty(w,"txflTextFlow","3");
                        else
                            reportMessage(-174, "unsupported value for textbox content flow rotation: "+deg+"deg (only 0deg, 90deg and 270deg are supported) -  discarded");
                    }
                    break;
            }
        }catch(IOException ex){
            throw new UpcastException(ex);
        }
        // Every property, matched or not, returns true.
        return true;
    }

    /**
     * Writes the textbox as a {\*\shp ...} group with its content in \shptxt
     * and a plain-text placeholder in \shprslt.
     */
    @Override
    public void render(Writer w,int level) throws UpcastException{
        beginRendering();

        // Sizes used when width or height is unset. A dimension left unset also triggers
        // fFitShapeToText further down.
        int defaultWidth=2880;
        int defaultHeight=2160;

        // The border fields are cleared on each render so values from an earlier render do not
        // carry into this one.
        lineStyle=null;
        colorIndex=-1;
        lineWidth=-1;

        //get style properties
        String position=currentGroupState().getStringOr(74,"static");
        String whiteSpace=currentGroupState().getStringOr(58,"none");
        // Unset lengths come back as Integer.MIN_VALUE, which the code below treats as absent.
        int left=currentGroupState().getLengthOr(75,Integer.MIN_VALUE);
        int right=currentGroupState().getLengthOr(78,Integer.MIN_VALUE);
        int top=currentGroupState().getLengthOr(76,Integer.MIN_VALUE);
        int bottom=currentGroupState().getLengthOr(77,Integer.MIN_VALUE);
        int width=currentGroupState().getLengthOr(34,Integer.MIN_VALUE);
        int height=currentGroupState().getLengthOr(35,Integer.MIN_VALUE);
        String display=currentGroupState().getStringOr(56,"inline-block");
        String float_="none";
        String direction=currentGroupState().getStringOr(65,"ltr");
        int zOrder=currentGroupState().getIntOr(79,0);

        boolean inHeaderFooter=(findAncestor(new Class[]{PageHeader.class}))!=null;
        if (zOrder==Integer.MIN_VALUE) zOrder=0;

        // xPos is the horizontal offset handed to the shape anchor
        int xPos;
        int yPos;
        // For ltr, xPos is left when left is set, 0 when neither left nor bottom is set, and
        // -bottom when only bottom is set. For example, left unset and bottom 500 give -500. Other
        // directions differ only when both are set, where -bottom wins over left.
        if(direction.equals("ltr")){
            xPos=(left!=Integer.MIN_VALUE || bottom==Integer.MIN_VALUE)
                 ? (left==Integer.MIN_VALUE ? 0 : left)
                 : -bottom;
            yPos=(right!=Integer.MIN_VALUE || top==Integer.MIN_VALUE)
                 ?(right==Integer.MIN_VALUE ? 0 : -right)
                 : -top;
        }else{
            xPos=(left!=Integer.MIN_VALUE && bottom==Integer.MIN_VALUE)
                 ? left
                 : (left==Integer.MIN_VALUE && bottom==Integer.MIN_VALUE ? 0 : -bottom);
            yPos=(right!=Integer.MIN_VALUE && top==Integer.MIN_VALUE)
                 ? -right
                 : (right==Integer.MIN_VALUE && top==Integer.MIN_VALUE ? 0 : -top);
        }

        getFrameWrap();

        // Fixed or absolute positioning forces block display and clears whiteSpace, so the
        // positioned anchor is used and fAllowOverlap is not written. Any whiteSpace other than
        // none also forces block display.
        if (position.equals("fixed") || position.equals("absolute")){
            display="block";  // override display
            whiteSpace="none";
        }

        if (!whiteSpace.equals("none"))
            display="block";

        try{
            getWriterState().setDepth(0);
            getWriterState().setOffset(0);

            openGroup(w);
            writeControlWord(w,"shp");
                openGroup(w);
                writeDestination(w,"shpinst");
                    // shpfhdr is 1 only when a PageHeader ancestor exists.
                    writeControlValue(w,"shpfhdr",inHeaderFooter ? 1 : 0);

                // Only inline-block, the default display, takes this branch. The shape spans from
                // 0,0 to its width and height, with the defaults filling unset dimensions. For
                // example, an unset width and a height of 1000 give shpright 2880 and shpbottom
                // 1000.
                if(display.equals("inline-block")){
                    //in-line
                    writeControlValue(w,"shpleft",0);
                    writeControlValue(w,"shptop",0);
                    writeControlValue(w,"shpright",width==Integer.MIN_VALUE ? defaultWidth : width);
                    writeControlValue(w,"shpbottom",height==Integer.MIN_VALUE ? defaultHeight : height);

                    writeControlWord(w,"shpbypara");
                    writeControlWord(w,"shpbyignore");
                    writeControlWord(w,"shpbxcolumn");
                    writeControlWord(w,"shpbxignore");
                    writeControlValue(w,"shpwr",1);

                    writeShapeProperty(w,"posrelh"  ,"3");
                    writeShapeProperty(w,"posrelv"  ,"3");
                    writeShapeProperty(w,"posh"     ,"1");
                    writeShapeProperty(w,"posv"     ,"3");

                    // A non-negative zOrder is written as is with shpfblwtxt0. A negative one sets
                    // shpfblwtxt1 and fBehindDocument 1 and adds getLevel2() to the value. For
                    // example, -1 with getLevel2() of 100 gives shpz 99.
                    if(zOrder>=0){
                        writeControlValue(w,"shpfblwtxt",0L);
                        writeShapeProperty(w,"fBehindDocument","0");
                        writeControlValue(w,"shpz",zOrder);
                    }else{
                        writeControlValue(w,"shpfblwtxt",1L);
                        writeShapeProperty(w,"fBehindDocument","1");
                        writeControlValue(w,"shpz",zOrder+getDocument().getLevel2());
                    }
                }
                else{
                    // Every other display, including block forced above, passes the size and xPos
                    // to writeShapePosition with a ShapeAnchor built for this element.
                    writeShapePosition(w,new de.lanrovia.downcast.rtflib.list.ShapeAnchor(this,true),width==Integer.MIN_VALUE ? defaultWidth : width, height==Integer.MIN_VALUE ? defaultHeight : height,xPos,true);
                }

                writeShapeProperty(w,"shapeType","202");
                if (!whiteSpace.equals("none"))
                    writeShapeProperty(w,"fAllowOverlap","0");

                // When either dimension is unset, fFitShapeToText 1 is added even though a default
                // size was already written.
                if(width==Integer.MIN_VALUE || height==Integer.MIN_VALUE)
                    writeShapeProperty(w,"fFitShapeToText","1");

                // textbox
                currentGroupState().render(w,level);

                // The children are rendered inside shptxt, which is nested in the still-open
                // shpinst group.
                openGroup(w);
                writeControlWord(w,"shptxt");
                renderBoundary(w,level,true);
                renderContent(w,level);
                renderBoundary(w,level,false);
                closeGroup(w);

            // This closes shpinst. shprslt then sits beside it inside the outer shp group, which
            // the last closeGroup ends.
            closeGroup(w);

            openGroup(w);
                writeControlWord(w,"shprslt");
                writeText(w,"[[TEXTBOX PLACEHOLDER - use Word 97 or later for correct display!]]",0);
            closeGroup(w);

            closeGroup(w);

            // After the shape group is written, the last paragraph returned by findLastTextBlock,
            // if any, has its mark suppressed.
            Paragraph lastTextBlock=findLastTextBlock();
            if (lastTextBlock!=null)
                lastTextBlock.suppressMark();
        }
        catch(IOException ex){
            throw new UpcastException(ex);
        }

        endRendering();
    }

    @Override
    public Paragraph addParagraph() throws UpcastException{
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
    public RtfGroup addGroup(String spec,String content) throws UpcastException{
        return (RtfGroup)pushElement(new RtfGroup(getDocument(),spec,content));
    }

    @Override
    public RtfLink addLink(String uri,String tooltip,String cssClass) throws UpcastException{
        return (RtfLink)pushElement(new RtfLink(getDocument(),uri,tooltip,cssClass));
    }

    @Override
    public Table addFrameTable(String frameReference,String title) throws UpcastException{
        return (Table) pushElement(new Table(getDocument(),frameReference,title));
    }

    @Override
    public Bookmark addBookmark(String name) throws UpcastException{
        return (Bookmark) pushElement(new Bookmark(getDocument(),name));
    }

    @Override
    public BookmarkEnd addBookmarkEnd(String name) throws UpcastException{
        return (BookmarkEnd)pushElement(new BookmarkEnd(getDocument(),name));
    }

    @Override
    public Bookmark2 addTypedBookmark(String name,String type) throws UpcastException{
        return (Bookmark2)pushElement(new Bookmark2(getDocument(),name,type));
    }


}
