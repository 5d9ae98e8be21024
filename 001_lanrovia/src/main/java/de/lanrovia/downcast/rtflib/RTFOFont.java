/*
 * Holds the resolved font list of a CSS font property. Each family name in the specified value is
 * looked up in the document's font table, or added to it, and the resulting FontProxy objects are
 * kept in order. The indexed getters read the entry at a given position and fall back to fixed
 * defaults when the list is shorter. getPropertyAsFontIndex uses the first entry, and the static
 * codepage2charset lookup is also used when the font table is written.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.enc.FontProxy;
import de.lanrovia.util.style.val.CSSListValue;
import de.lanrovia.util.style.val.CSSValue;

import java.util.ArrayList;

/**
 * Holds a font list.
 *
 * Useful font attribute related methods.
 */
public class RTFOFont extends RTFOProperty {
	private static final String kDefaultFontName = "Arial";

	/**
	 * Entries are FontProxy objects taken from the document's font table, so each one is the same
	 * object the table renders.
	 */
	private ArrayList fontList = new ArrayList();		//  list of FontProxy

	@Override
	public RTFOProperty copy(RTFOBase owner, int specpriority){
		return new RTFOFont(owner, specpriority, this);
	}

	protected RTFOFont(RTFOBase owner, int specpriority, CSSValue specifiedValue, boolean fromInitialValue){
		super(owner, specpriority, specifiedValue, null, fromInitialValue);
		// Value types 3 and 5 give a single name, and type 8 gives one entry per list item, in
		// order. Types 17, 18 and 20 leave the list empty, and any other type logs a message and
		// also leaves it empty. Every name goes through getMatchingFontCreate, so unknown names
		// are added to the font table as a side effect.
		switch(specifiedValue.getValueType()){
			case 3:{
				fontList.add(getOwnerDocument().getFontTable().getMatchingFontCreate(specifiedValue.getAsString()));
				break;
			}
			case 5:{
				fontList.add(getOwnerDocument().getFontTable().getMatchingFontCreate(specifiedValue.getAsString()));
				break;
			}
			case 8:{
				CSSListValue validList = (CSSListValue)specifiedValue;
				for (int i = 0; i < validList.size(); i++){
					 fontList.add(getOwnerDocument().getFontTable().getMatchingFontCreate(((CSSValue)validList.get(i)).getAsString()));
				}
				break;
			}
			case 17:
			case 18:
			case 20:{
				this.fontList = new ArrayList();
				break;
			}
			default:{
				getOwner().logMessage(-167, new Object[]{
					"cannot create from " + specifiedValue.toString()
				});
				break;
			}
		}
	}

	private RTFOFont(RTFOBase owner, int specpriority, RTFOFont rtfoFont){
		this(owner, specpriority, rtfoFont.getSpecifiedValue(), rtfoFont.isSynthetic());
        // The font list object is now shared with the source rather than copied, and it replaces
        // the list the delegated constructor just built.
        this.fontList = rtfoFont.getFontList();
	}

	public int getFontListSize(){
	    return fontList.size();
	}

	public String getFontName(int idx){
	    // An index past the end, including any index on an empty list, gets the defaults. These
	    // are "Arial" here, the document's default font for the table index, -1 for the codepage,
	    // 0 for the offset and render hints, "nil" for the family and null for the proxy.
	    if (fontList.size() > idx)
	        return ((FontProxy)fontList.get(idx)).getFontName();
	    else
	        return kDefaultFontName;
	}

	public int getFontTableIndex(int idx){
	    if (fontList.size() > idx){
	        // The index is found again by name rather than stored, so it is the first table
	        // position whose name matches case-insensitively.
	        return getOwnerDocument().getFontTable().getMatchingFontIndex(((FontProxy)fontList.get(idx)).getFontName());
	    }
	    else
	        return getOwnerDocument().getDefaultFont();
	}

	public final ArrayList getFontList(){
	    return fontList;
	}

	public int getCodepage(int idx){
	    if (fontList.size() > idx)
	        return ((FontProxy)fontList.get(idx)).getCodepage();
	    else
	        return -1;
	}

	public int getUnicodeOffset(int idx){
	    if (fontList.size() > idx)
	        return ((FontProxy)fontList.get(idx)).getUnicodeOffset();
	    else
	        return 0;
	}

	public int getRenderhints(int idx){
	    if (fontList.size() > idx)
	        return ((FontProxy)fontList.get(idx)).getRenderhints();
	    else
	        return 0;
	}

	public final String getRtfFontFamily(int idx){
	    if (fontList.size() > idx)
	        return ((FontProxy)fontList.get(idx)).getFontType();
	    else
	        return "nil";
	}

	public FontProxy getFontProxy(int idx){
	    if (fontList.size() > idx)
	        return ((FontProxy)fontList.get(idx));
	    else
	        return null;
	}

    public static int codepage2charset(int cp){
        int charset = 0;

        // For example, 1251 gives 204 and 1252 gives 0. Both 256 and 10000 give 77, and -1, -2 or
        // any codepage not listed give 0.
        switch(cp){
        // Standard charsets
        case 1250:
            charset = 238;
            break;
        case 1251:
            charset = 204;
            break;
        case 1252:
            charset = 0;
            break;
        case 1253:
            charset = 161;
            break;
        case 1254:
            charset = 162;
            break;
        case 1255:
            charset = 177;
            break;
        case 1256:
            charset = 178;
            break;
        case 1257:
            charset = 186;
            break;
        case 1258:
            charset = 163;
            break;
        case 932:
            charset = 128;
            break;
        case 936:
            charset = 134;
            break;
        case 949:
            charset = 129;
            break;
        case 950:
            charset = 136;
            break;
        case 1361:
            charset = 130;
            break;
        case 874:
            charset = 222;
            break;
        case 437:
            charset = 254;
            break;
        case 850:
            charset = 255;
            break;

        case -9000:
            charset = 179;
            break;
        case -9001:
            charset = 180;
            break;
        case -9002:
            charset = 181;
            break;
        case -1001:
            charset = 2;
            break;

        case -1:
        case -2:
            charset = 0;
            break;
        case 256:
        case 10000:
            charset = 77;
            break;
        default:
            charset = 0;
            break;
        }
       return charset;
   }

	@Override
	public String toString(){
		return fontList.toString();
	}

	@Override
	public int getPropertyAsFontIndex(){
		return getFontTableIndex(0);
	}

	@Override
	public CSSValue computeValue(CSSValue cssValue, RTFOStateStack stack, RTFOPropertyList vec){
	 	// A throwaway font is built only to resolve the new value's names through the table; its
	 	// list is then adopted and the temporary object is not kept.
	 	RTFOFont objTemp = new RTFOFont(getOwner(), getKind(), cssValue, isSynthetic());
		this.computedValue = cssValue;
	    this.fontList = objTemp.getFontList();
	    return getComputedValue();
	}



}
