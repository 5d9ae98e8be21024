/*
 * Turns the tokens of an RTF document body into handler commands, style changes and nested
 * destinations, choosing the action by the token's numeric type. Group open and close tokens
 * derive child styles and track braceDepth; once the outermost group closes, processToken returns
 * false so the caller leaves this destination. Tokens that start nested content push a specialised
 * destination and reprocess the same token there, so the new destination sees its own opening
 * token. Page geometry is stored on the importer's root destination and read back when type 204
 * emits page properties, while section-level tokens are queued in its pendingHandler list.
 * Generated text such as page, section, date and note numbers is wrapped in a synthetic group
 * whose character properties carry a _gentext marker.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.app.UpcastApplicationBase;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.IntegerCache;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.style.CSSProperties;

import java.text.DateFormat;
import java.util.Date;

/**
 * braceDepth, the style accessors and the destination stack used below are inherited from
 * RtfDestination, not declared here.
 */
public class RtfBodyDest extends RtfDestination{
    protected RtfBodyDest(RtfImporter importer){
    super(importer);
    // Created only when shared state has none yet. Cases 104 and 661 read getParagraphProps()
    // without a null check, and 661 calls getInfoStack() on it, so the object has to exist before
    // this destination handles any token.
    if(getState().getParagraphProps()==null)getState().setParagraphProps(new DocInfoHandler(getImporter()));
    }

    /**
     * Returns false only to leave this destination; a true result keeps it current. Cases that
     * push a destination return whatever reprocessToken returns, and case 250 may return the
     * result of a recursive call.
     */
    @Override
    public boolean processToken(RtfToken t) throws UpcastException{
        int type,param,extra;
        boolean paramset;
        type=t.getType();
        param=t.getValue();
        extra=t.getExtra();
        // True only when the parameter is exactly 1. Toggle words with value 0, or with any other
        // value such as 2, read as false in the boolean cases below.
        paramset=(param==1);

        // The char cast keeps only the low 16 bits of param, so the logged character is meaningful
        // only for character tokens.
        if(UpcastApplicationBase.gLogEventFilter.accepts(-187))getLogger().message(-187,t.getName(),IntegerCache.valueOf(param),new Character((char)param),IntegerCache.valueOf(braceDepth));

        switch (type){
        case 3:
        case 6:
            // The parameter is the character code, passed to command 11 as a Character. Text
            // generated in cases 623, 797 and 798 comes back through this branch as type-6 tokens.
            getHandler().handleCommand(11,new Character((char)param));
            break;

        // begin of a group: derive a child style from the current one
        case 4:
            try{
                // The child style takes the current one as its parent. If construction throws, the
                // previous style stays current and the depth is still incremented.
                setStyle(new RtfStyle(getImporter(),getStyle()));
            }catch(Exception e){}
            braceDepth++;
            getHandler().handleCommand(4);
            break;

        // end of a group: leave this destination when its outermost group closes
        case 5:
            // Trace for a group entered through case 100: the entry token sets the depth to 1, a
            // nested opening brace raises it to 2, its close lowers it to 1, and the final close
            // lowers it to 0, which returns false.
            braceDepth--;
            getHandler().handleCommand(5);
            // Runs after the handler has been told about the close, and before the exit check, so
            // even the outermost group is closed.
            closeGroup();
            if(braceDepth<1){
              traceGroup("<<");
              return false;
            }
            break;

        case 100:
            traceGroup(">>");
            // The depth is set rather than incremented, so the entry token counts as the
            // destination's opening brace. The root style has no parent, so no properties from
            // outside carry into this destination.
            braceDepth=1;
            setStyle(new RtfStyle(getImporter(),null));
            getHandler().handleCommand(4);
            break;

        case 101:
            getImporter().getPipeline().getProgress().setMessage("Processing Font table...");
            // The handler is stored in shared state before it is pushed, so shared state and the
            // destination stack hold the same instance.
            getState().setFontTable(new FontTableHandler(getImporter()));
            pushDestination(getState().getFontTable());
            // The pushed destination is now current. reprocessToken hands it this same token, and
            // its result becomes this method's result.
            return reprocessToken(t);

        case 102:
            getImporter().getPipeline().getProgress().setMessage("Processing Color table...");
            getState().setStyleSheet(new ListTableHandler(getImporter()));
            pushDestination(getState().getStyleSheet());
            return reprocessToken(t);

        case 103:
            getImporter().getPipeline().getProgress().setMessage("Processing Style Definitions...");
            getState().setSection(new StyleTable(getImporter()));
            pushDestination(getState().getSection());
            return reprocessToken(t);

        case 104:
            getImporter().getPipeline().getProgress().setMessage("Processing Document Info...");
            // Reuses the instance created in the constructor instead of making a new one, so every
            // group of this type reaches the object whose info stack case 661 later reads.
            pushDestination(getState().getParagraphProps());
            return reprocessToken(t);

        case 108:
            getImporter().getPipeline().getProgress().setMessage("Processing Footnote...");
            pushDestination(new FloaterHandler3(getImporter()));
            return reprocessToken(t);

        case 109:
        case 110:
        case 635:
        case 636:
        case 637:
        case 638:
        case 646:
        case 654:
            // Eight token types share this destination type; each gets a new instance.
            getImporter().getPipeline().getProgress().setMessage("Processing Header/Footer...");
            pushDestination(new FloatingShapeDestination(getImporter()));
            return reprocessToken(t);

        case 111:
            getImporter().getPipeline().getProgress().setMessage("Processing Field...");
            pushDestination(new FieldDest(getImporter()));
            return reprocessToken(t);

        case 114:
            pushDestination(new FloaterHandler(getImporter()));
            return reprocessToken(t);

        case 115:
            getImporter().getPipeline().getProgress().setMessage("Processing Picture...");
            pushDestination(new PictDestination(getImporter()));
            return reprocessToken(t);

        case 116:
            getImporter().getPipeline().getProgress().setMessage("Processing plain text...");
            getHandler().handleCommand(3);
            break;

        case 117:
            getStyle().resetToPlain();
            break;

        case 121:
        case 631:
            getHandler().handleCommand(17);
            break;

        case 122:
        case 632:
            getHandler().handleCommand(16);
            break;

        case 125:
            // The id is set even when the lookup below fails, so the paragraph keeps the number it
            // referenced.
            getStyle().setParagraphId(param);
            try{
                // Looks up the stylesheet entry by param with kind 2. Example: param 5 with no
                // such entry throws, the debug message ends in ": 5" and the style is left without
                // a parent.
                getStyle().setParentStyle(getImporter().getStyleTableNative().getStyle(param,2));
            }catch(Exception e){
                getImporter().issueDebug(7,"referenced style not found in stylesheet: "+param);
                getStyle().setParentStyle((RtfStyle)null);
            }
            break;

        case 128:
        {
            // Synthetic open: the recursive call derives a child style and raises the depth, so
            // the _gentext property set next stays inside that child. The matching synthetic close
            // further down lowers the depth again. The body already sits at depth 1 or more, so
            // that close never drops it below 1; in any case its result is ignored.
            processToken(new RtfToken(4,1));
            getStyle().putString(getStyle().getCharacterProps(),"_gentext","upcast-NOTENUMBER");
            // emit the placeholder character with a fresh format, then restore the previous one
            TextFormat savedFormat=getHandler().getOutput().getFormat();
            // The placeholder is written with a new format built from getFormatBase(). Restoring
            // the saved format afterwards keeps later text in the format the output had before.
            getHandler().getOutput().setFormat(new TextFormat(getFormatBase()));
            getHandler().handleCommand(11,new Character('\ue001'));
            getHandler().getOutput().setFormat(savedFormat);
            processToken(new RtfToken(5,1));
            break;
        }

        case 131:
            pushDestination(new FrameHandler(getImporter()));
            return reprocessToken(t);

        case 132:
            pushDestination(new ShapeFloaterDestination(getImporter()));
            return reprocessToken(t);

        case 136:
            getState().setNestingLevel(param);
            break;
        case 137:
            getImporter().getRootDestination().pageNumberStart=param;
            break;
        case 187:
            // A single parameter sets both the page and the paper width; case 188 does the same
            // for height.
            getImporter().getRootDestination().pageWidth=getImporter().getRootDestination().paperWidth=param;
            break;
        case 188:
            getImporter().getRootDestination().pageHeight=getImporter().getRootDestination().paperHeight=param;
            break;
        case 189:
            getImporter().getRootDestination().marginLeft=param;
            break;
        case 190:
            getImporter().getRootDestination().marginRight=param;
            break;
        case 191:
            getImporter().getRootDestination().marginTop=param;
            break;
        case 192:
            getImporter().getRootDestination().marginBottom=param;
            break;
        case 193:
            getImporter().getRootDestination().setGutter(param);
            break;
        case 194:
            getImporter().getRootDestination().titlePage=paramset;
            break;

        // section-level tokens collected for later processing
        case 195:
        case 196:
        case 878:
        case 879:
        case 880:
        case 882:
        case 883:
        case 884:
        case 885:
        case 886:
        case 887:
        case 888:
        case 889:
        case 890:
        case 904:
        case 905:
        case 906:
        case 907:
        case 908:
        case 909:
        case 910:
        case 911:
        case 912:
        case 924:
        case 925:
        case 926:
        case 927:
        case 928:
        case 929:
        case 930:
        case 1028:
        case 1029:
            // Nothing is sent to the handler now; these tokens reach output only when the root
            // destination works through pendingHandler.
            getImporter().getRootDestination().pendingHandler.add(new RtfToken(type,param,extra));
            break;

        case 204:
            // Uses "auto" when the current element's is-firstpart attribute equals "true", and
            // "always" in every other case. translateToName maps the numeric property id to the
            // name passed to command 39, just as the literal names "width" and "margin-left" are
            // passed below.
            if(getHandler().getCurrentElement().getAttributeNS("http://www.infinity-loop.de/namespace/2006/upcast-internal","is-firstpart").equals("true"))getHandler().handleCommand(39,CSSProperties.translateToName(53),"auto");
            else getHandler().handleCommand(39,CSSProperties.translateToName(53),"always");

            // Each stored dimension is emitted only when it is greater than zero, so zero and
            // negative values produce no property.
            if(getImporter().getRootDestination().pageWidth>0)getHandler().handleCommand(39,"width",IntegerCache.valueOf(getImporter().getRootDestination().pageWidth));
            if(getImporter().getRootDestination().pageHeight>0)getHandler().handleCommand(39,"height",IntegerCache.valueOf(getImporter().getRootDestination().pageHeight));
            if(getImporter().getRootDestination().marginLeft>0)getHandler().handleCommand(39,"margin-left",IntegerCache.valueOf(getImporter().getRootDestination().marginLeft));
            if(getImporter().getRootDestination().marginRight>0)getHandler().handleCommand(39,"margin-right",IntegerCache.valueOf(getImporter().getRootDestination().marginRight));
            if(getImporter().getRootDestination().marginTop>0)getHandler().handleCommand(39,"margin-top",IntegerCache.valueOf(getImporter().getRootDestination().marginTop));
            if(getImporter().getRootDestination().marginBottom>0)getHandler().handleCommand(39,"margin-bottom",IntegerCache.valueOf(getImporter().getRootDestination().marginBottom));
            if(getImporter().getRootDestination().gutter>0)getHandler().handleCommand(39,CSSProperties.translateToName(222),IntegerCache.valueOf(getImporter().getRootDestination().gutter));
            if(getImporter().getRootDestination().isSuppressed())getHandler().handleCommand(39,CSSProperties.translateToName(206),"none");

            // Unlike the dimensions above, the landscape and mirror-margin flags are always
            // emitted, as Boolean values, even when they are false.
            getHandler().handleCommand(39,CSSProperties.translateToName(223),new Boolean(getImporter().getRootDestination().landscape));
            getHandler().handleCommand(39,CSSProperties.translateToName(224),new Boolean(getImporter().getRootDestination().mirrorMargins));
            break;

        case 205:
            getHandler().handleCommand(39,CSSProperties.translateToName(292),IntegerCache.valueOf(param));
            break;
        case 206:
            getHandler().handleCommand(39,CSSProperties.translateToName(225),IntegerCache.valueOf(param));
            break;
        case 207:
            getHandler().handleCommand(39,CSSProperties.translateToName(226),IntegerCache.valueOf(param));
            break;

        case 208:
        case 219:
        case 835:
        case 836:
        case 837:
        case 838:
        case 891:
        case 892:
        case 893:
        case 894:
        case 895:
        case 896:
        case 897:
        case 898:
        case 899:
        case 900:
        case 901:
        case 902:
        case 903:
        case 913:
        case 914:
        case 915:
        case 916:
        case 917:
        case 918:
        case 919:
        case 920:
        case 921:
        case 922:
        case 923:
        case 1030:
        case 1031:
            // The token type itself is passed as the property key, so the handler receives the raw
            // numbers for every type in this list.
            getHandler().handleCommand(39,IntegerCache.valueOf(type),IntegerCache.valueOf(param));
            break;

        case 222:
          // For a destination form, a synthetic group with param 0 is opened first, so the style
          // change lands in a child style.
          if(t.isDestination())processToken(new RtfToken(4,0));
          try{
             // The style is reset to plain first unless the referenced stylesheet entry (kind 1)
             // is additive. If the lookup throws, the reset is skipped and the control word below
             // is still applied.
             if(!getImporter().getStyleTableNative().getStyle(param,1).isAdditive())getStyle().resetToPlain();
          }catch(Exception e){}
          getStyle().applyControlWord(t);
          break;

        case 224:
            getStyle().loadFromStylesheet();
            getHandler().handleCommand(30);
            break;

        case 227:
            // Command 36 goes out only when applyControlWord reports true; the same test appears
            // in the bulk case and in the default branch.
            if(getStyle().applyControlWord(t))getHandler().handleCommand(36);
            break;

        case 250:
        {
            getHandler().handleCommand(10);
            RtfStyle parentStyle=getImporter().getXNode(getHandler().getCurrentElement()).getCharacterStyle();
            // If the current element's character style already carries a paragraph width, nothing
            // more happens. Otherwise a type-204 token is processed so that the page properties
            // are emitted.
            if(parentStyle!=null&&parentStyle.hasKey(parentStyle.getParagraphProps(),"width"))break;
            return processToken(new RtfToken(204,1));
        }

        case 251:
            getImporter().getPipeline().getProgress().setMessage("Processing Table...");
            getHandler().handleCommand(0);
            break;

        // the right edge of the next cell of the row
        case 500:
            getHandler().getFormatState().openBlock(param);
            break;

        case 252:
            getImporter().getPipeline().getProgress().setMessage("Processing List definitions...");
            getState().setListTable(new RtfListDefsDest(getImporter()));
            pushDestination(getState().getListTable());
            return reprocessToken(t);

        case 253:
            getImporter().getPipeline().getProgress().setMessage("Processing List indirection table...");
            getState().setColorTable(new ListTable(getImporter()));
            pushDestination(getState().getColorTable());
            return reprocessToken(t);

        case 300:
            pushDestination(new PictureShapeDestination(getImporter()));
            return reprocessToken(t);

        case 319:
            pushDestination(new ShapeValueDestination(getImporter()));
            return reprocessToken(t);

        case 339:
            getImporter().getPipeline().getProgress().setMessage("Processing Revision table...");
            getState().setCharProps(new ColorTableDestination(getImporter()));
            pushDestination(getState().getCharProps());
            return reprocessToken(t);

        case 340:
            getImporter().getPipeline().getProgress().setMessage("Processing Bookmark...");
            pushDestination(new WordLinkTargetDestination(getImporter()));
            return reprocessToken(t);

        case 341:
            getImporter().getPipeline().getProgress().setMessage("Processing Bookmark...");
            pushDestination(new BookmarkEndDest(getImporter()));
            return reprocessToken(t);

        case 344:
            getImporter().getPipeline().getProgress().setMessage("Processing Index entry...");
            pushDestination(new FloaterDestination(getImporter()));
            return reprocessToken(t);

        case 350:
            getHandler().handleCommand(25);
            break;
        case 351:
            getHandler().handleCommand(26);
            break;
        case 352:
            getHandler().handleCommand(27);
            break;
        case 353:
            getHandler().handleCommand(28);
            break;
        case 354:
            getHandler().handleCommand(29,IntegerCache.valueOf(param));
            break;

        case 357:
            getImporter().getPipeline().getProgress().setMessage("Processing Annotation...");
            pushDestination(new AnnotationDestination(getImporter()));
            return reprocessToken(t);

        case 364:
        case 365:
        case 366:
        case 367:
        case 368:
        case 369:
        case 370:
        case 371:
        case 372:
        case 373:
        case 374:
        case 375:
        case 377:
        case 378:
        case 379:
        case 380:
        case 381:
        case 382:
        case 384:
        case 385:
        case 386:
        case 387:
        case 388:
        case 723:
        case 724:
        case 725:
        case 726:
        case 727:
        case 728:
        case 766:
        case 986:
            // Each of these tokens is both forwarded to the handler as command 32 and applied to
            // the current style.
            getHandler().handleCommand(32,t);
            if(getStyle().applyControlWord(t))getHandler().handleCommand(36);
            break;

        case 391:
            pushDestination(new StyleGroupHandler(getImporter()));
            return reprocessToken(t);

        case 403:
            pushDestination(new RtfPictDest(getImporter()));
            return reprocessToken(t);

        case 404:
            pushDestination(new PictDestination(getImporter()));
            return reprocessToken(t);

        case 413:
            getImporter().getPipeline().getProgress().setMessage("Processing Object...");
            pushDestination(new ObjectDestination2(getImporter()));
            return reprocessToken(t);

        case 601:
        case 602:
        case 603:
        case 604:
        case 605:
        case 606:
        case 607:
        case 608:
        case 609:
        case 610:
        case 611:
        case 612:
        case 613:
        case 614:
        case 615:
        case 616:
        case 617:
        case 618:
        case 619:
        case 620:
        case 621:
        case 622:
        case 629:
        case 669:
        case 686:
        case 687:
        case 688:
        case 689:
        case 690:
        case 691:
        case 692:
        case 693:
        case 708:
        case 709:
        case 710:
        case 711:
        case 712:
        case 713:
        case 714:
        case 715:
        case 716:
        case 717:
        case 718:
        case 719:
        case 720:
        case 721:
        case 722:
        case 767:
        case 768:
        case 769:
        case 770:
        case 771:
        case 772:
        case 773:
        case 774:
        case 777:
        case 778:
        case 779:
        case 803:
        case 931:
        case 932:
        case 933:
        case 934:
        case 935:
        case 936:
        case 937:
        case 938:
        case 939:
        case 940:
        case 941:
        case 942:
        case 943:
        case 944:
        case 945:
        case 976:
        case 1002:
        case 1003:
        case 1004:
        case 1005:
        case 1006:
        case 1007:
        case 1008:
        case 1009:
        case 1010:
        case 1011:
        case 1012:
        case 1013:
        case 1014:
        case 1015:
        case 1016:
        case 1017:
        case 1018:
        case 1019:
        case 1020:
        case 1021:
        case 1022:
        case 1023:
        case 1024:
        case 1025:
        case 1026:
        case 1027:
        case 1042:
        case 1043:
        case 1044:
        case 1045:
        case 1046:
            // Unlike the previous list, these tokens reach only the handler and leave the style
            // untouched.
            getHandler().handleCommand(32,t);
            break;

        // generated date text: the current date is emitted as character tokens
        case 623:
        case 797:
        case 798:
        {
            Date date=new Date();
            // The date is formatted when the token is processed, using the default locale's
            // default date style, and not in any pattern chosen below.
            String dateText=DateFormat.getDateInstance().format(date);
            processToken(new RtfToken(4,1));
            String format;
            // The pattern selected here only goes into the _gentext marker. Type 797 takes the
            // long pattern, 798 the abbreviated one, and 623 falls to default.
            switch(type){
            case 797:
                format="\\\\@ \"dddd, MMMM d, yyyy\"";
                break;
            case 798:
                format="\\\\@ \"ddd, MMM d, yyyy\"";
                break;
            default:
                format="\\l";
                break;
            }
            // The marker value is "DATE", then the separator character U+EEEE, then the pattern
            // chosen above.
            getStyle().putString(getStyle().getCharacterProps(),"_gentext","DATE"+new Character('\ueeee').toString()+format);
            for(int i=0;i<dateText.length();i++){
                // Each character of the formatted date becomes a type-6 token, so it is emitted
                // through case 6 inside the synthetic group.
                processToken(new RtfToken(6,dateText.charAt(i)));
            }
            processToken(new RtfToken(5,1));
            break;
        }

        case 633:
            pushDestination(new ObjectDestination(getImporter()));
            return reprocessToken(t);

        case 644:
            getImporter().getPipeline().getProgress().setMessage("Processing doc variable...");
            pushDestination(new RtfPropertyPair(getImporter()));
            return reprocessToken(t);

        case 657:
        case 666:
            pushDestination(new ObjectDestination3(getImporter()));
            return reprocessToken(t);

        case 661:
            getImporter().getPipeline().getProgress().setMessage("Processing User Properties...");
            pushDestination(new TripleListDestination(getImporter(),getState().getParagraphProps().getInfoStack()));
            return reprocessToken(t);

        case 735:
            getHandler().handleCommand(39,CSSProperties.translateToName(53),"auto");
            break;
        case 736:
        case 737:
            getHandler().handleCommand(39,CSSProperties.translateToName(53),"always");
            break;
        case 738:
            getHandler().handleCommand(39,CSSProperties.translateToName(53),"left");
            break;
        case 739:
            getHandler().handleCommand(39,CSSProperties.translateToName(53),"right");
            break;
        case 740:
            getHandler().handleCommand(39,CSSProperties.translateToName(34),IntegerCache.valueOf(param));
            break;
        case 741:
            getHandler().handleCommand(39,CSSProperties.translateToName(35),IntegerCache.valueOf(param));
            break;
        case 742:
            getHandler().handleCommand(39,CSSProperties.translateToName(36),IntegerCache.valueOf(param));
            break;
        case 743:
            getHandler().handleCommand(39,CSSProperties.translateToName(37),IntegerCache.valueOf(param));
            break;
        case 744:
            getHandler().handleCommand(39,CSSProperties.translateToName(38),IntegerCache.valueOf(param));
            break;
        case 745:
            getHandler().handleCommand(39,CSSProperties.translateToName(39),IntegerCache.valueOf(param));
            break;
        case 746:
            getHandler().handleCommand(39,CSSProperties.translateToName(222),IntegerCache.valueOf(param));
            break;

        case 747:
            getImporter().getRootDestination().landscape=paramset;
            break;
        case 748:
            getImporter().getRootDestination().gutter=param;
            break;
        case 749:
            getImporter().getRootDestination().mirrorMargins=paramset;
            break;

        // read the group's text through a temporary destination and hand it to the handler
        case 752:
            pushDestination(new RtfTextCapture(getImporter()));
            // getText is called straight after feedToken returns, so only the text the capture has
            // collected by then reaches command 40.
            getCurrentDestination().feedToken(new RtfToken(100,0));
            // The cast holds only while the RtfTextCapture pushed just before is still the current
            // destination.
            getHandler().handleCommand(40,((RtfTextCapture)getCurrentDestination()).getText());
            // The null push follows the same push, feed, push-null sequence as the default branch
            // for unknown destinations.
            pushDestination((RtfDestination)null);
            // Returns at once rather than breaking; the result is the same true.
            return true;

        case 753:
            pushDestination(new RtfTextCapture(getImporter()));
            getCurrentDestination().feedToken(new RtfToken(100,0));
            // Same sequence as case 752, but the captured text goes to command 41.
            getHandler().handleCommand(41,((RtfTextCapture)getCurrentDestination()).getText());
            pushDestination((RtfDestination)null);
            return true;

        case 775:
            getImporter().getRootDestination().columnsFlag=paramset;
            break;

        case 795:
            getHandler().handleCommand(39,CSSProperties.translateToName(222),IntegerCache.valueOf(param));
            break;

        case 796:
            getImporter().getPipeline().getProgress().setMessage("Processing template name...");
            pushDestination(new DocumentTemplateHandler(getImporter()));
            return reprocessToken(t);

        case 799:
            processToken(new RtfToken(4,1));
            getStyle().putString(getStyle().getCharacterProps(),"_gentext","PAGE");
            // Unlike cases 128 and 800, the output format is not swapped here, so the placeholder
            // takes whatever format the output currently has.
            getHandler().handleCommand(11,new Character('\ue001'));
            processToken(new RtfToken(5,1));
            break;

        case 800:
        {
            processToken(new RtfToken(4,1));
            getStyle().putString(getStyle().getCharacterProps(),"_gentext","SECTION");
            TextFormat savedFormat=getHandler().getOutput().getFormat();
            getHandler().getOutput().setFormat(new TextFormat(getFormatBase()));
            getHandler().handleCommand(11,new Character('\ue001'));
            getHandler().getOutput().setFormat(savedFormat);
            processToken(new RtfToken(5,1));
            break;
        }

        case 801:
            // The annotation number placeholder is emitted only when the current id does not start
            // with "ilgw_"; otherwise the token does nothing.
            if(!getHandler().getCurrentId().startsWith("ilgw_")){
                processToken(new RtfToken(4,1));
                getStyle().putString(getStyle().getCharacterProps(),"_gentext","upcast-ANNOTATIONNUMBER");
                TextFormat savedFormat=getHandler().getOutput().getFormat();
                getHandler().getOutput().setFormat(new TextFormat(getFormatBase()));
                getHandler().handleCommand(11,new Character('\ue001'));
                getHandler().getOutput().setFormat(savedFormat);
                processToken(new RtfToken(5,1));
            }
            break;

        case 802:
            processToken(new RtfToken(4,1));
            getStyle().putString(getStyle().getCharacterProps(),"_gentext","TIME");
            getHandler().handleCommand(11,new Character('\ue001'));
            processToken(new RtfToken(5,1));
            break;

        case 804:
            // "full" only when the parameter is exactly 1, and "none" for 0 or any other value.
            getHandler().handleCommand(39,CSSProperties.translateToName(206),paramset?"full":"none");
            break;

        case 805:
            getImporter().getRootDestination().lineNumbering=paramset;
            break;

        case 881:
            getHandler().handleCommand(44);
            break;

        case 977:
            getImporter().getRootDestination().optionFlag=paramset;
            break;

        case 978:
            getHandler().handleCommand(39,CSSProperties.translateToName(277),IntegerCache.valueOf(param));
            break;
        case 979:
            getHandler().handleCommand(39,CSSProperties.translateToName(278),"continue");
            break;
        case 980:
            getHandler().handleCommand(39,CSSProperties.translateToName(278),"restart");
            break;
        case 981:
            getHandler().handleCommand(39,CSSProperties.translateToName(279),"decimal");
            break;
        case 982:
            getHandler().handleCommand(39,CSSProperties.translateToName(279),"upper-roman");
            break;
        case 983:
            getHandler().handleCommand(39,CSSProperties.translateToName(279),"lower-roman");
            break;
        case 984:
            getHandler().handleCommand(39,CSSProperties.translateToName(279),"upper-alpha");
            break;
        case 985:
            getHandler().handleCommand(39,CSSProperties.translateToName(279),"lower-alpha");
            break;

        case 1033:
            // A parameter of 0 sets property 291 to "off" and emits no value for 293. Any other
            // value, including negatives, is emitted as property 293.
            if(param==0){
                getHandler().handleCommand(39,CSSProperties.translateToName(291),"off");
                break;
            }
            getHandler().handleCommand(39,CSSProperties.translateToName(293),IntegerCache.valueOf(param));
            break;

        case 1035:
            getHandler().handleCommand(39,CSSProperties.translateToName(290),IntegerCache.valueOf(param));
            break;
        case 1036:
            // Property 291 is written here only when the parameter is exactly 1; a 0 emits
            // nothing, so an earlier value is not cleared.
            if(paramset)getHandler().handleCommand(39,CSSProperties.translateToName(291),"restart");
            break;
        case 1037:
            if(paramset)getHandler().handleCommand(39,CSSProperties.translateToName(291),"page");
            break;
        case 1038:
            if(paramset)getHandler().handleCommand(39,CSSProperties.translateToName(291),"continue");
            break;

        case 1053:
            getHandler().handleCommand(39,CSSProperties.translateToName(307),"bottom");
            break;
        case 1054:
            getHandler().handleCommand(39,CSSProperties.translateToName(307),"top");
            break;
        case 1055:
            getHandler().handleCommand(39,CSSProperties.translateToName(307),"bottom");
            break;
        case 1056:
            getHandler().handleCommand(39,CSSProperties.translateToName(307),"middle");
            break;
        case 1057:
            getHandler().handleCommand(39,CSSProperties.translateToName(307),"justify");
            break;

        case 1058:
            // Command 46 is always followed by command 3, in that order.
            getHandler().handleCommand(46);
            getHandler().handleCommand(3);
            break;

        default:
          // unknown destinations are swallowed; other tokens go to the style
          if(t.isDestination()){
          // Destination tokens not handled above are fed to a fresh UnknownDestination. They never
          // reach this destination's style or the handler.
          UnknownDestination dst=new UnknownDestination(getImporter());
          pushDestination(dst);
          dst.feedToken(t);
          pushDestination((RtfDestination)null);
          break;
          }
          // Non-destination tokens not handled above are given to the current style; command 36
          // follows only when the style reports true.
          if(getStyle().applyControlWord(t))getHandler().handleCommand(36);
          break;
        }
      // The only literal false in this method is the outermost close in case 5.
      return true;
    }

    /** the style that a generated placeholder's format is built from: the current group style */
    protected RtfStyle getFormatBase(){
        return getStyle();
    }

    @Override
    public String toString(){
      return "<RTFBodyDest.toString() nicht ausprogrammiert!>";
    }


}
