/*
 * Holds document-wide state for one RTF import: the style, font, color, list and list-override
 * tables, document info, paragraph and flag state, collected elements, and a second style stack
 * kept apart from the inherited one. setupDefaults must run before getCurrentStyle2 returns a
 * style, since it pushes the first entry; it also installs default font and style tables and sets
 * section defaults on baseStyle. handleToken starts the document body through an RTFNodeDest on
 * token type 100. Font lookups fall back step by step, ending at a Times font with the importer's
 * default encoding.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.enc.BasicFontProxy;
import de.lanrovia.util.enc.FontProxy;
import de.lanrovia.util.style.CSSProperties;

import java.util.ArrayList;
import java.util.Stack;

import org.w3c.dom.Element;

public class RTFRTFDest extends RTFDestination2 {
	protected RTFStyleTableDest styleTable=null;
	protected RTFFontTableDest fontTable=null;
	protected RTFColorTableDest colorTable=null;
	protected RTFListTableDest listTable=null;
	protected RTFListOverrideTableDest listOverrideTable=null;
	protected RTFInfoDest info = new RTFInfoDest(getImporter());
	protected RTFDocState docState=new RTFDocState(getImporter());
	protected ArrayList<Element> elements = new ArrayList<Element>();
	protected RTFIdFlagMap auxState = new RTFIdFlagMap(getImporter());
	protected RTFParaState paraState = new RTFParaState(getImporter());
	protected int depth2 = 0;
	protected int defaultFontSize = 10;
	protected int defaultTabWidth = 720;

	/**
	 * Raw Stack read by getCurrentStyle2 and returned by getStyleStack2; entries are RTFStyle
	 * objects, cast when read.
	 */
	protected Stack styleStack = new Stack();
	
	public int fontIndex=-1;
	public int colorIndex=-1;
	public int listIndex=-1;
	public int listOverrideIndex=-1;
	public int infoIndex=-1;
	public int defaultSpacing=-1;
	
	public boolean inSection=false;
	public int tableDepth=0;
	public int defaultTabs=9;

	public boolean inHeader=false;
	public boolean inFootnote=false;
	public boolean inField=false;
	public boolean inBody=false;
	
	public boolean inPicture=false;
	public RTFStyle baseStyle = null;
	
	public RTFStyleTableDest getStyleTable() {
		return styleTable;
	}

	public void setStyleTable(RTFStyleTableDest styleTable) {
		this.styleTable = styleTable;
	}

	public RTFFontTableDest getFontTable() {
		return fontTable;
	}

	public void setFontTable(RTFFontTableDest fontTable) {
		this.fontTable = fontTable;
	}

	public RTFColorTableDest getColorTable() {
		return colorTable;
	}

	public void setColorTable(RTFColorTableDest colorTable) {
		this.colorTable = colorTable;
	}

	public RTFListTableDest getListTable() {
		return listTable;
	}

	public void setListTable(RTFListTableDest listTable) {
		this.listTable = listTable;
	}

	public RTFListOverrideTableDest getListOverrideTable() {
		return listOverrideTable;
	}

	public void setListOverrideTable(RTFListOverrideTableDest listOverrideTable) {
		this.listOverrideTable = listOverrideTable;
	}

	public RTFInfoDest getInfo() {
		return info;
	}

	public void setInfo(RTFInfoDest info) {
		this.info = info;
	}
	
	public RTFDocState getDocState() {
		return docState;
	}

	public void setDocState(RTFDocState docState) {
		this.docState = docState;
	}
	
	/**
	 * Returns the live stack, so a caller's pushes and pops change this destination's state.
	 */
	public Stack getStyleStack2() {
		return styleStack;
	}

	public void setDepth(int i) {
		depth2 = i;
	}

	public int getDepth() {
		return depth2;
	}
	

	public void setDefaultFontSize(int i) {
		defaultFontSize = i;
	}

	public int getDefaultFontSize() {
		return defaultFontSize;
	}
	
	public int getDefaultSpacing() {
		return defaultSpacing;
	}
	
	public boolean isInFootnote() {
		return inFootnote;
	}


	public RTFIdFlagMap getAuxState() {
		return auxState;
	}
	
	
	public RTFParaState getParaState() {
		return paraState;
	}
	
	public ArrayList<Element> getElements() {
		return elements;
	}
	
	/**
	 * Appends in call order; getElements returns this same list.
	 */
	public void addElement(Element e) {
		elements.add(e);
	}
		
	public RTFRTFDest(RtfImporter importer) {
		super(importer);
		// baseStyle starts without a parent style and receives its section properties in
		// setupDefaults.
		baseStyle = new RTFStyle(importer, null);
	}
	
	public void setupDefaults(){
		setFontTable( new RTFFontTableDest(getImporter()).initDefaults() );
		setStyleTable( new RTFStyleTableDest(getImporter()) );
		getStyleTable().addDefaultStyles();

		// This first pushed style becomes the bottom entry, tagged "#bos#" below, and every
		// following default property is set on it.
		styleStack.push(new RTFStyle(getImporter()));

		getCurrentStyle2().initDefaults();
		getCurrentStyle2().setTag("#bos#");

		getCurrentStyle2().setProperty(getCurrentStyle2().getParProps(), "_widowcontrol",false);
		getCurrentStyle2().setProperty(getCurrentStyle2().getParProps(), "page-break-before","auto");
		getCurrentStyle2().setProperty(getCurrentStyle2().getParProps(), "page-break-after","auto");
		getCurrentStyle2().setProperty(getCurrentStyle2().getParProps(), "page-break-inside","auto");


		// base style settings
		baseStyle.setProperty(baseStyle.getSectProps(), CSSProperties.translateToName(233), "continuous");
		baseStyle.setProperty(baseStyle.getSectProps(), CSSProperties.translateToName(234), "sectionbottom");
		baseStyle.setProperty(baseStyle.getSectProps(), CSSProperties.translateToName(232), "decimal");
		baseStyle.setProperty(baseStyle.getSectProps(), CSSProperties.translateToName(284), 1);
		baseStyle.setProperty(baseStyle.getSectProps(), CSSProperties.translateToName(257), "continuous");
		baseStyle.setProperty(baseStyle.getSectProps(), CSSProperties.translateToName(258), "sectionbottom");
		baseStyle.setProperty(baseStyle.getSectProps(), CSSProperties.translateToName(256), "lower-roman");
		baseStyle.setProperty(baseStyle.getSectProps(), CSSProperties.translateToName(285), 1);
	}
	
	@Override
	public boolean handleToken(RtfToken token) throws UpcastException {
		switch (token.getTokenType()){
			case 100:
				// Sets the inherited depth to 1 before the token is forwarded to the new
				// RTFNodeDest child.
				depth = 1;
			    setChildDestination(new RTFNodeDest(getImporter()));
				return dispatchToken(token);
			default:
				// Any other token type is logged with its position and rejected by returning
				// false.
				getLog().message(-69,new Object[] {getImporter().makePositionString() });
				return false;
		}
	}
	
	public RTFStyle getCurrentStyle2(){
		// Returns null for an empty stack, which is the case until setupDefaults runs.
		if (styleStack.size()>0){
			return (RTFStyle) styleStack.peek();
		} else {
			return null;
		}
	}
	
	public int getCodePage(){
		// Uses the inherited current style, not the top of styleStack; without one it logs a
		// message and returns code page 1.
		if (getCurrentStyle()!=null){
			return getCurrentStyle().getCodePage();
		}

		getLog().message(-47,new Object[] {getImporter().makePositionString() });
		return 1;
		
	}

	public FontProxy getCurrentFont(){
		// Starts from the base font. When the current character properties hold _CHRcpg, it
		// returns a new proxy with that code page but the same name, family and pitch; any
		// exception returns the base font unchanged.
		FontProxy name=getBaseFont();

		try{
			RTFStyle charStyle = getCurrentStyle();
			if (charStyle.hasProperty(charStyle.getCharProps(),"_CHRcpg")){
				return new BasicFontProxy(
						name.getFontName(),
						charStyle.getIntProperty(charStyle.getCharProps(),"_CHRcpg"),
						name.getFamily(),
						name.getPitch()
					);				
			} else {
				return name;
			}

		} catch (Exception e2){
			return name;
		}
	}

	public FontProxy getBaseFont(){
		// Tries three sources in order: the font table entry for _CHRfont of the styleStack top,
		// then the entry at getDepth(), then a built-in Times font. Exceptions, such as the null
		// dereference from an empty stack, are swallowed so the next source is tried.
		try{
			RTFFontProxy name;

			if (
					(fontTable != null) 
				&& ( 
					(name = fontTable.getFont(
							getCurrentStyle2().getIntProperty(getCurrentStyle2().getCharProps(),"_CHRfont")
						)) != null
					)
			){
				return name;
			}
		} catch (Exception e1){}

		try{
			RTFFontProxy name;
							
			if (
					(fontTable != null) 
				&& (  (name = fontTable.getFont(getDepth())) != null  )
			){
				return name;			
			}
		} catch (Exception e2){}

		return new BasicFontProxy("Times",getImporter().getDefaultEncoding(),0,0);
	}
	
	@Override
	public String toString(){
		// Identifies the instance by identity hash only, so two destinations with equal contents
		// still print differently.
		return "hash="+"@"+System.identityHashCode(this)+"\n";
	}
	
	public int getDefaultTabWidth(){
		return defaultTabWidth;
	}	
	public void setDefaultTabWidth(int newDefaultTabWidth){
		defaultTabWidth = newDefaultTabWidth;
	}		
}
