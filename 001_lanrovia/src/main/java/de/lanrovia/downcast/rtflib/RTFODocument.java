/*
 * Builds and serializes the root of an RTF output tree. The constructor creates the font, color,
 * list and revision tables, the stylesheet and the state stack, then calls initialize, seeds the
 * state stack with CSS defaults, and loads a built-in CSS stylesheet followed by an optional user
 * stylesheet. Callers then grow the tree through the append methods and the numbering counters.
 * render merges the page properties, then writes the RTF header, the tables in a fixed order and
 * the children. It finishes by closing the outermost group.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.downcast.rtflib.util.ListCollector;
import de.lanrovia.downcast.rtflib.util.ListCollectorItem;
import de.lanrovia.dialog.ProgressMonitor;
import de.lanrovia.license.UpcastLicense;
import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.modules.context.RtfExporter;
import de.lanrovia.util.Pair;
import de.lanrovia.util.UnitConverter;
import de.lanrovia.util.Units;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.enc.UnicodeEncodingConverter;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.rtf.XMLLangCodeRTFTranslator;
import de.lanrovia.util.style.CSS2Parser;
import de.lanrovia.util.style.CSSProperties;
import de.lanrovia.util.style.CSSSelector;
import de.lanrovia.util.style.engine.constants.PropertyConstants;
import de.lanrovia.util.style.val.CSSValue;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.HashSet;
import java.util.Stack;

import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.CSSParseException;

public class RTFODocument extends RTFOBase {

	protected RTFOFontTable fonttable = null;
	protected RTFOColorTable colortable = null;
	protected RTFOListTable listtable = null;
	protected RTFORevisionTable revisiontable = null;
	/**
	 * Current-property stack; the constructor and initialize write default values into its top
	 * entry.
	 */
	protected RTFOStateStack statestack = null;
	protected RTFOStylesheet stylesheet = null;
	/**
	 * Built for code page 1252, the same code page that render declares with the ansicpg control.
	 */
	protected UnicodeEncodingConverter unicodeTranslator = null;
	
	private UnitConverter unitConverter = null;

	private boolean lastWasControl = false;
	/**
	 * Next number handed out by getUniqueStyleNumber; it starts past the numbers 0 and 10 that
	 * initialize gives its two fixed styles.
	 */
	private int uniqueStyleNumber = 11;

	private RtfExporter module = null;
	
	private boolean hasProtectedParts = false;
	/**
	 * Ids passed to registerEndTarget; as a set it ignores duplicates, and initialize replaces it
	 * with an empty one.
	 */
	private HashSet<String> endtargetIDs = new HashSet<String>();

	/**
	 * Font table index written as the deff control; the constructor picks it from a chain of
	 * font-name lookups.
	 */
	private int defaultFontIndex = 0;
	private int footnoteCounter = 0;
	private int endnoteCounter = 0;
	private int nodeCounter    = 0;	
	/**
	 * Fixed list of neutral values (no border or decoration, normal weight and style, baseline
	 * alignment and so on), parsed once from a CSS string in the constructor.
	 */
	public final RTFOPropertyList gPlainPropertyList;

	ProgressMonitor progBar;
	
	private int minimumZIndex = 0;

	/**
	 * Order matters here: every table and the state stack must exist before initialize runs,
	 * because initialize creates style definitions through the stylesheet and copies properties
	 * into the state stack.
	 */
	public RTFODocument(RTFODocument p, RtfExporter module) throws UpcastException {

		super(p, false);
		
		this.module = module;
		
		fonttable = new RTFOFontTable(this);
		colortable = new RTFOColorTable(this);
		listtable = new RTFOListTable(this);
		stylesheet = new RTFOStylesheet(this);
		revisiontable = new RTFORevisionTable(this);
		statestack = new RTFOStateStack(this);
		unicodeTranslator = new UnicodeEncodingConverter(getModule().getLogger(), 1252);
		unitConverter = new UnitConverter(this.module.getParameterDouble("DefaultPixmapResolution", 96.0));
		
		progBar = this.module.getProgressMeter();

		initialize();
		
		// Copies each default (property id, value) pair from CSSProperties into the current state;
		// later assignments to the same id overwrite earlier ones.
		Stack defaultPropertySettings = CSSProperties.getDefaultPropertySettings();
		for (int i = 0; i < defaultPropertySettings.size(); i++) 
		{
			Pair pair = (Pair)defaultPropertySettings.elementAt(i);
			
			int property = ((Integer)pair.first()).intValue();
			CSSValue value = (CSSValue)pair.second();
			getStateStack().getCurrentProperties().setProperty(property, value);
		}
		
		//style definitions
		try 
		{
			CSS2Parser parser = new CSS2Parser();
			Stack stylestack = null;
			
			// Reads the built-in base.css from the class path, located through the application
			// object's path lookup.
			stylestack = parser.parseStylesheet(
					new InputProxy(
							getClass().getResourceAsStream(this.module.getAppObject().getPath(16, "base.css"))
					)
			);
			// Each parse error is logged with its line and column when it is a CSSParseException,
			// and with "?" for both otherwise; parsing errors do not stop the rules that were read
			// from being applied.
			Stack errors = parser.getErrors();
			if ( errors != null )
			{
				for ( int i = 0; i < errors.size(); i++ )
				{
					CSSException error = (CSSException)errors.elementAt(i);
					if (error instanceof CSSParseException)
					{
						logMessage(
								-172, 
								new Object[] { 
									new Integer(((CSSParseException)error).getLineNumber()),
									new Integer(((CSSParseException)error).getColumnNumber()),
									error.toString()
								} 
							);
					}
					else
						logMessage(
								-172, 
								new Object[] { 
										"?",
										"?",
										error.toString()
									} 
								);
				}
			}
				
			// Each entry pairs a selector with its stack of declarations, and each becomes a style
			// definition in the stylesheet.
			for (int i = 0; i < stylestack.size(); i++) 
			{
				Pair pair = (Pair)stylestack.elementAt(i);
				CSSSelector selector = (CSSSelector)pair.first();
				Stack pstack = (Stack)pair.second(); 
				appendStyleDefinition(selector, pstack);			
			}
						
		} 
		catch (Exception e) 
		{
			// Any failure in the base stylesheet is logged and printed, and construction continues
			// without those rules.
			logMessage(-161, new Object[] {"error while reading internal base CSS stylesheet: " + e.toString()});
			e.printStackTrace();
		}
		
		//user-defined supplementary stylesheet
		try 
		{
			CSS2Parser parser = new CSS2Parser();
			Stack stylestack = null;
		
			// The UserStylesheet parameter wins; without it, the default is the absolute path of a
			// support file named base.css if one is found, or an empty string.
			File supp_default_stylesheet = this.module.getAppObject().searchSupportFile("base.css");
			String supp_stylesheetpath = this.module.getParameterStringResolve("UserStylesheet", supp_default_stylesheet != null ? supp_default_stylesheet.getAbsolutePath() : "");
			// A blank path skips the user stylesheet entirely.
			if ( supp_stylesheetpath.trim().length() > 0 )
			{
				logDebug(1, "reading user CSS stylesheet: " + supp_stylesheetpath);
								
				stylestack = parser.parseStylesheet(
								new InputProxy(
									new DiskFile(supp_stylesheetpath)
								)
							);
				Stack errors = parser.getErrors();
				if ( errors != null )
				{
					for ( int i = 0; i < errors.size(); i++ )
					{
						CSSException error = (CSSException)errors.elementAt(i);
						if (error instanceof CSSParseException)
						{
							logMessage(
									-102, 
									new Object[] { 
										new Integer(((CSSParseException)error).getLineNumber()),
										new Integer(((CSSParseException)error).getColumnNumber()),
										error.getMessage()
								} 
							);
						}
						else
							logMessage(
									-102, 
									new Object[] { 
											"?",
											"?",
											error.getMessage()
										} 
									);
					}
				}
							
				for (int i = 0; i < stylestack.size(); i++) 
				{
					Pair pair = (Pair)stylestack.elementAt(i);
					CSSSelector selector = (CSSSelector)pair.first();
					Stack pstack = (Stack)pair.second(); 
					appendStyleDefinition(selector, pstack);			
				}
			}						
		} 
		catch (Exception e) 
		{
			// Failures in the user stylesheet are reported only at debug level, so a bad or
			// missing file leaves just the built-in styles.
			logDebug(1, "...failed: " + e.toString());
		}

		int index;
		// A lookup result of 0 counts as no match, so the chain tries Times, Times New Roman,
		// Arial and Helvetica in turn and falls back to index 0.
		if ( (index = getFontTable().getMatchingFontIndex("Times")) != 0 )
			defaultFontIndex = index;
		else
		if ( (index = getFontTable().getMatchingFontIndex("Times New Roman")) != 0 )
			defaultFontIndex = index;
		else
		if ( (index = getFontTable().getMatchingFontIndex("Arial")) != 0 )
			defaultFontIndex = index;
		else
		if ( (index = getFontTable().getMatchingFontIndex("Helvetica")) != 0 )
			defaultFontIndex = index;
		else
			defaultFontIndex = 0;
		
		gPlainPropertyList = new RTFOPropertyList(
				this,
				this,
				  "border: none;" 
				+ "text-decoration: none;"
				+ "font-variant: normal;"
				+ "font-weight: normal;"
				+ "text-transform: none;"
				+ "font-style: normal;"
				+ "background-color: transparent;"
				+ "line-height: normal;"
				+ "text-underline-style: none;"
				+ "text-underline-mode: continuous;"
				+ "letter-spacing: normal;"
				+ "wrap-option: wrap;"
				+ "vertical-align: baseline;"
				+ "text-underline-color: auto;"
			);
		
		// Without a fully licensed state, an embedded warning image is appended as a child of the
		// document during construction, ahead of anything callers append.
		if ( module.getLicensingState(getModule().getPipeline().getEffectiveLicense(), getModule().getPipeline().getRunMode()) != UpcastLicense.LicenseStatus.FullyLicensed)
		{
			RTFOImage logo = 
				appendImage(
					"jar:file:!/de/lanrovia/upcast/resources/images/eval-warning.png", "embed"
				);
			// The image gets the ident "absolute", two zero lengths, two auto values, the ident
			// "embed" and the integer -9999 on the numbered properties.
			logo.setProperty(74, CSSValue.createIdent("absolute"));
			logo.setProperty(76, CSSValue.createLength(0.0, 4));
			logo.setProperty(78, CSSValue.createLength(0.0, 4));
			logo.setProperty(36, CSSValue.createAuto());
			logo.setProperty(37, CSSValue.createAuto());
			logo.setProperty(214, CSSValue.createIdent("embed"));
			logo.setProperty(79, CSSValue.createInt(-9999));
		}
	}

	/**
	 * Resets the document to its base state: fresh properties, style counter back to 11, flags
	 * cleared, an empty end-target set and a minimum z-index of 0.
	 */
	@Override
	protected void initialize() 
	{
		setProperties(new RTFOPropertyList(this, this, true));
		uniqueStyleNumber = 11;
		lastWasControl = false;
		hasProtectedParts = false;
		endtargetIDs = new HashSet<String>();
		setMinimumZIndex(0);
		
		try
		{
			// (re)create base stylesheet
						
			RTFOStyleDefinition normal = appendStyleDefinition("paragraph", "Normal");
			// Normal is the paragraph style with number 0 and type 1; its font family is Times New
			// Roman and its font size and text alignment are inherited.
			normal.setProperty(PropertyConstants.kCSS_TextAlign, CSSValue.createInherit());
	
			normal.setProperty(PropertyConstants.kCSS_MarginLeft, CSSValue.createLength(0.0, Units.TW));
			normal.setProperty(PropertyConstants.kCSS_MarginRight, CSSValue.createLength(0.0, Units.TW));
			normal.setProperty(PropertyConstants.kCSS_MarginTop, CSSValue.createLength(0.2, Units.EM));
			normal.setProperty(PropertyConstants.kCSS_MarginBottom, CSSValue.createLength(0.2, Units.EM));
	
			normal.setProperty(PropertyConstants.kCSS_FontSize, CSSValue.createInherit());
			normal.setProperty(PropertyConstants.kCSS_FontFamily, CSSValue.createString("Times New Roman"));
	
			normal.setStyleNumber(0);
			normal.setStyleType(1);
	
			// Character style number 10 with type 2, marked as not a real style; its name uses
			// non-breaking spaces between the words.
			RTFOStyleDefinition defaultparfont = appendStyleDefinition("character", "dc_Default\u00a0Paragraph\u00a0Font");
			defaultparfont.setProperty(PropertyConstants.kCSS_Additive, CSSValue.createIdent("true"));
			defaultparfont.setStyleNumber(10);
			defaultparfont.setRealStyle(false);
			defaultparfont.setStyleType(2);
			
			// The document's own properties are pushed into the current state so that child nodes
			// start from them.
			RTFOPropertyList all = getProperties();
			for ( all.resetEnumeration(); all.hasMoreProperties(); )
			{
				RTFOProperty defaultProperty = all.nextProperty();
				getStateStack().getCurrentProperties().setProperty(defaultProperty);
			}
						
		}
		catch (Exception e)
		{
			// errors while building the base stylesheet are ignored
		}
	}	

	/**
	 * Pre-increments, so the first call returns 1 and getNodeCount then equals the number of
	 * calls; render uses that count as the progress maximum.
	 */
	public int nextNodeNumber()
	{
		return ++nodeCounter;
	}

	public int getNodeCount()
	{
		return nodeCounter;
	}
	
	/**
	 * Like the node counter, the first footnote number is 1.
	 */
	public int nextFootnoteNumber()
	{
		return ++footnoteCounter;
	}

	public int getFootnoteCount()
	{
		return footnoteCounter;
	}

	/**
	 * Like the node counter, the first endnote number is 1.
	 */
	public int nextEndnoteNumber()
	{
		return ++endnoteCounter;
	}

	public int getEndnoteCount()
	{
		return endnoteCounter;
	}

	public RTFOStateStack getStateStack() {
		return statestack;
	}

	public RTFOStylesheet getStylesheet() {
		return stylesheet;
	}

	public RTFOFontTable getFontTable() {
		return fonttable;
	}

	public RTFOColorTable getColorTable() {
		return colortable;
	}

	public RTFOListTable getListTable() {
		return listtable;
	}
	
	public final ListCollector getListCollector() {
		return getListTable().getListCollector();
	}

	public RTFORevisionTable getRevisionTable() {
		return revisiontable;
	}

	public UnicodeEncodingConverter getUnicodeTranslator() {
		return unicodeTranslator;
	}

	public UnitConverter getUnitConverter() {
		return unitConverter;
	}

	public final int getMinimumZIndex()
	{
		return minimumZIndex;
	}
	
	public final void setMinimumZIndex(int index)
	{
		minimumZIndex = index;
	}

	public boolean lastWasControl() {
		return lastWasControl;
	}

	public void setLastWasControl(boolean lastWasControl) {
		this.lastWasControl = lastWasControl;
	}

	public int getDefaultFont()
	{
		return defaultFontIndex;
	}

	/**
	 * Records an id; isRegisteredEndTarget then answers membership for it until initialize clears
	 * the set.
	 */
	public void registerEndTarget(String id)
	{
		endtargetIDs.add(id);
	}

	public boolean isRegisteredEndTarget(String id)
	{
		return endtargetIDs.contains(id);
	}

	/**
	 * Returns true, without writing anything, for the six border-colour property kinds, and false
	 * for every other kind.
	 */
	public boolean renderProperty(Writer out, int indent, RTFOProperty property) throws UpcastException {
		switch (property.getKind()) 
		{
			case PropertyConstants.kCSS_BorderTopColor:
			case PropertyConstants.kCSS_BorderRightColor:
			case PropertyConstants.kCSS_BorderBottomColor:
			case PropertyConstants.kCSS_BorderLeftColor:
			case PropertyConstants.kCSS_BorderHorizontalInsideColor:
			case PropertyConstants.kCSS_BorderVerticalInsideColor:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Property values are resolved over the whole tree before any output is written, and the
	 * progress meter's sub-range is set to the node count for each of the two phases.
	 */
	public void render(Writer out, int indent) throws UpcastException 
	{
		logRenderEnter();

		getProgressMeter().setTitle("Calculating final property values…");
		getProgressMeter().setSubMax(getNodeCount());
		calcAbsolutePropertyValues();
		getProgressMeter().setSubProgress(getProgressMeter().getSubMax());
		
		getProgressMeter().setTitle("Serializing document…");
		getProgressMeter().setSubMax(getNodeCount());
		
		try 
		{			
			// Header order: open group, rtf1, ansi, ansicpg1252, then deff with the chosen default
			// font index.
			writeOpenGroup(out);
			writeRTFControl(out, "rtf", 1L);
			writeRTFControl(out, "ansi");
			writeRTFControl(out, "ansicpg", 1252L);
			writeRTFControl(out, "deff", getDefaultFont());
			// A document-level xml:lang property renders its own language control; otherwise the
			// language for the code "en" is written as deflang.
			if ( getProperties().exists(PropertyConstants.kCSS_XmlLang) )
				getProperties().getProperty(PropertyConstants.kCSS_XmlLang).render(out, indent, getStateStack().getCurrentProperties(), getProperties());
			else
				writeRTFControl(out, "deflang", XMLLangCodeRTFTranslator.getRTFCode("en"));

			// The tables follow the header in this order: font, color, stylesheet, list and
			// revision.
			getFontTable().render(out, 2);
			getColorTable().render(out, 1);
			getStylesheet().render(out, 1);
			RTFODocument.this.getListTable().render(out, 1);
			getRevisionTable().render(out, 1);

			writeRTFControl(out, "htmautsp");
			
			writeRTFControl(out, "lnbrkrule");
			
			// Page properties come from the DefaultPageStyle page style merged with the page style
			// that has an empty name.
			RTFOPropertyList default_page = getStylesheet().calculatePageProperties(this, "DefaultPageStyle");
			RTFOPropertyList main_page = getStylesheet().calculatePageProperties(this, "");			
			
			RTFOPropertyList page_props= RTFOPropertyList.mergePropertyLists(default_page, main_page);
			// the width property keeps its specified value on the document and is not taken from the page styles
			getProperties().setProperty(PropertyConstants.kCSS_Width, page_props.getProperty(PropertyConstants.kCSS_Width).getSpecifiedValue());
			page_props.removeProperty(PropertyConstants.kCSS_Width);
			
			RTFOPropertyList final_props = RTFOPropertyList.mergePropertyLists(page_props, getProperties());
			
			// Every merged property is written back onto the document properties before
			// getProperties().render emits them.
			for (final_props.resetEnumeration(); final_props.hasMoreProperties(); )
			{
				RTFOProperty prop = final_props.nextProperty();
				getProperties().setProperty(prop);
			}			
			
			// formprot is only emitted after setHasProtectedParts has been called on this
			// document.
			if (hasProtectedParts)
				writeRTFControl(out, "formprot");

			writeRTFControl(out, "fet", 2L);			

			getProperties().render(out, indent);
			
			// The last paragraph that is still open is told to suppress its paragraph symbol
			// before the children are written.
			RTFOParagraph last_open_par = findLastParagraphStart();
			if ( last_open_par != null )
				last_open_par.suppressParSymbol();			
			
			renderId(out, indent, true);
			renderChildren(out, indent);
			renderId(out, indent, false);
			
			writeCloseGroup(out);
		} 
		catch (IOException e) 
		{
			throw new UpcastException(e);
		}

		logRenderExit();
	}
	
	/**
	 * Dumps only the font, color, style and list tables, one per line; the revision table is not
	 * included.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("FONT TABLE: " + getFontTable().toString());
		buf.append("\n");
		buf.append("COLOR TABLE: " + getColorTable().toString());
		buf.append("\n");
		buf.append("STYLE TABLE: " + getStylesheet().toString());
		buf.append("\n");
		buf.append("LIST TABLE: " + getListTable().toString());
		buf.append("\n");
		return buf.toString();
	}
	
	protected String getUserClassName()
	{
		return "Document";
	}

	/**
	 * The document is its own owner and has no parent, which makes it the root of the tree.
	 */
	public RTFODocument getOwnerDocument() {
		return this;
	}

	public RTFOBase getParent()
	{
		return null;
	}
	
	/**
	 * Post-increments, so after initialize the first call returns 11 and the next returns 12.
	 */
	public int getUniqueStyleNumber()
	{
		return uniqueStyleNumber++;
	}

	/**
	 * Builds a simple class selector from the name and creates a style with no rule set. Display
	 * is set to inline for "character", block for "paragraph" and section for "section"; any other
	 * type is left without a display value.
	 */
	private RTFOStyleDefinition appendStyleDefinition(String styletype, String uname)	throws UpcastException 
	{
		CSSSelector selector = new CSSSelector();
		selector.setSimpleClassSelector(uname);
		
		RTFOStyleDefinition ret = appendStyleDefinition(selector, null);
		
		if ( styletype.equals("character") )
			ret.setProperty(PropertyConstants.kCSS_Display, CSSValue.createIdent("inline"));
		else
		if ( styletype.equals("paragraph") )
			ret.setProperty(PropertyConstants.kCSS_Display, CSSValue.createIdent("block"));
		else
		if ( styletype.equals("section") )
			ret.setProperty(PropertyConstants.kCSS_Display, CSSValue.createIdent("section"));
		
		return ret;		
	}

	public Pipeline getConverterParent() 
	{
		return module.getPipeline();
	}

	@Override
	public RtfExporter getModule() 
	{
		return module;
	}

	public ProgressMonitor getProgressMeter() {
		return progBar;
	}

	@Override
	protected boolean isInlineElement() {
		return false;
	}

	@Override
	protected boolean isSubdocElement() {
		return true;
	}
	
	public void setHasProtectedParts()
	{
		hasProtectedParts = true;
	}

	public boolean hasProtectedParts()
	{
		return hasProtectedParts;
	}
	
	public final ListCollectorItem getListInfoRef()
	{
		return listInfoRef;
	}

	public final void setListInfoRef(ListCollectorItem ref)
	{
		listInfoRef = ref;
	}
	/**
	 * Set and read only through the accessors above; it starts as null.
	 */
	private ListCollectorItem listInfoRef = null;

	/**
	 * Returns a new property list on every call, owned by this document.
	 */
	public RTFOPropertyList getListProperties()
	{
		return new RTFOPropertyList(this.getOwnerDocument(), this, true);
	}

	public RTFOPart appendPart() throws UpcastException {
		return (RTFOPart)appendChild(new RTFOPart(this));
	}
	
	/**
	 * Delegates to the stylesheet; the definition is kept there and is not added as a child of the
	 * document.
	 */
	public RTFOStyleDefinition appendStyleDefinition(CSSSelector selector, Stack ruleset) throws UpcastException
	{
		return getStylesheet().createStyle(selector, ruleset);
	}

	/**
	 * Each append method creates its node for this document and returns the result of appendChild
	 * cast to the node's type.
	 */
	public RTFODocumentinfo appendDocumentinfo() throws UpcastException {
		return (RTFODocumentinfo)appendChild(new RTFODocumentinfo(this));
	}

	public RTFOStyle appendStyle(String styletype, String uname) throws UpcastException {
		return (RTFOStyle)appendChild(new RTFOStyle(this, styletype, uname));
	}

	public RTFOParagraph appendParagraph() throws UpcastException {
		return (RTFOParagraph)appendChild(new RTFOParagraph(this.getOwnerDocument()));
	}

	public RTFOList appendList() throws UpcastException {
		return (RTFOList)appendChild(new RTFOList(this.getOwnerDocument()));
	}

	public RTFOTable appendTable() throws UpcastException {
		return (RTFOTable)appendChild(new RTFOTable(this.getOwnerDocument()));
	}

	public RTFOSection appendSection() throws UpcastException {
		return (RTFOSection)appendChild(new RTFOSection(this.getOwnerDocument()));
	}

	public RTFOPageheader appendPageheader(String role)	throws UpcastException {
		return (RTFOPageheader)appendChild(new RTFOPageheader(this.getOwnerDocument(), role));
	}

	public RTFOPagefooter appendPagefooter(String role)	throws UpcastException {
		return (RTFOPagefooter)appendChild(new RTFOPagefooter(this.getOwnerDocument(), role));
	}

	public RTFOPagebreak appendPagebreak() throws UpcastException {
		return (RTFOPagebreak)appendChild(new RTFOPagebreak(this.getOwnerDocument()));
	}

	public RTFOColumnbreak appendColumnbreak() throws UpcastException 
	{
		return (RTFOColumnbreak)appendChild(new RTFOColumnbreak(this.getOwnerDocument()));
	}

	public RTFOTextbox appendTextbox() throws UpcastException {
		return (RTFOTextbox)appendChild(new RTFOTextbox(this.getOwnerDocument()));
	}

	public RTFOGentext appendGentext(String role, String data) throws UpcastException {
		return (RTFOGentext)appendChild(new RTFOGentext(this.getOwnerDocument(), role, data));
	}

	/**
	 * Also used by the constructor to add the warning image.
	 */
	public RTFOImage appendImage(String url, String role) throws UpcastException {
		return (RTFOImage)appendChild(new RTFOImage(this.getOwnerDocument(), url, role));
	}
}
