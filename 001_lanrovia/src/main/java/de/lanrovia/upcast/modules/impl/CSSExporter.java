package de.lanrovia.upcast.modules.impl;

import de.lanrovia.license.UpcastLicense;
import de.lanrovia.upcast.app.AbstractComponent;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.upcast.modules.impl.util.css.CSSSerializer;
import de.lanrovia.upcast.modules.ui.CSSExporterUI;
import de.lanrovia.upcast.rtf.RtfDocumentDest;
import de.lanrovia.upcast.rtf.RtfStyle;
import de.lanrovia.util.Pair;
import de.lanrovia.util.Units;
import de.lanrovia.util.Utility;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.OutputProxy;
import de.lanrovia.util.markup.XMLSerializer;
import de.lanrovia.util.style.CSS2Parser;
import de.lanrovia.util.style.CSSProperties;
import de.lanrovia.util.sys.HostProperties;

import java.awt.Frame;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Vector;

import javax.swing.JComponent;

import org.apache.xml.serialize.OutputFormat;
import org.w3c.css.sac.InputSource;
import org.w3c.css.sac.Parser;

/**
 * CSSExporter module writes a CSS style sheet generated from the page and style
 * information of the RTF document read by the RTF importer.
 */
public class CSSExporter extends Module {

	/**
	 * Returned unchanged by getVersion().
	 */
	private static final int kVersion = 0x0100;


	/**
	 * Set in reset() from the pipeline variable "rtfimport:ImporterObject". performAction() and
	 * writeStyle() dereference it, so the RTF importer must have published itself before this
	 * module runs.
	 */
	RtfImporter  inFilter = null;
	

	/**
	 * Constructor of CSSExporter module.
	 * @param pipeline Passing the interface to pipeline.
	 */
	public CSSExporter( de.lanrovia.upcast.Pipeline pipeline )
	{
		super( pipeline );
	}

	public CSSExporter( )
	{
		super();
	}


	public int getVersion()
	{
		return kVersion;

	}

    
    public String getDisplayedComponentClassName() {
        return "CSS Exporter";
    }


	public String getModuleUIShorthand() {
		return "CSSE";
	}
	
	
    public String getInternalComponentClassName() {
        return "css";
    }

    
    public UpcastLicense.LicenseStatus getLicensingState(UpcastLicense currentLicense, ClientType execEnv ) {
        return UpcastLicense.LicenseStatus.FullyLicensed;
    }
	
    

	public void reset() {

		super.reset();

    // The pipeline's CSS unit map is put back to the RTFStyle defaults on every reset.
    getPipeline().setCssUnitsMap( RtfStyle.getDefaultUnitsMap() );
    
    // If the importer has not published itself, this stays null. performAction() then throws at
    // numberOfStyles(), inside its try block, and reports that as message -181.
    inFilter = (RtfImporter)getPipelineVariable( "rtfimport:ImporterObject", null );
    
		// A prefix that is empty or only whitespace becomes "", so selectors carry no namespace.
		// Otherwise, for example, "html" is passed on as "html:", keeping the separator inside the
		// identifier.
		ucns = getParameterString("UpcastDTDNamespacePrefix" , "");
		htmlns = getParameterString("HTML4DTDNamespacePrefix", "html");
    // format namespace prefix to a valid CSS2 identifier, including the trailing ':'
		if( ucns.trim().length() > 0 )
			ucns = CSSProperties.makeValidCSS2Identifier(ucns + ":");
		else 
			ucns = "";

		if( htmlns.trim().length() > 0 )
			htmlns = CSSProperties.makeValidCSS2Identifier(htmlns + ":");
		else 
			htmlns = "";

	}
    

    public void initializeConfiguration()
    {
        super.initializeConfiguration();
		
        // By default the output gets the source file's base name with ".css" in the destination
        // folder. The ${...} references are resolved in performAction().
        setParameter( "DestinationFile", "${pipeline:DestinationFolder#url}/${pipeline:SourceFile#urlbasename}.css" );
        
        setParameter( "OutputEncoding",  "UTF-8" );
        
        // could be css1, css2, xml or all
        setParameter("SelectorSyntax",	"css2");
        
        setParameter("UpcastDTDNamespacePrefix",	"");
        setParameter("HTML4DTDNamespacePrefix",	"html");
    }

	/**
	 * Both prefixes are overwritten by reset() before any output is written.
	 */
	String ucns = ""; // current upcast namespace prefix string for use in css, if any, including trailing ':'

	String htmlns = "html\\:";// current HTML 4.0 DTD namespace prefix string for use in css, if any, including trailing ':'


	/**
	 * Writes the generated style sheet to the destination file.
	 * @return AbstractComponent.ExecutionResult. Always CONTINUE; write errors are reported as messages.
	 */ 
	protected AbstractComponent.ExecutionResult performAction() {

		OutputProxy outFile = toOutputProxy( getParameterObjectResolve("DestinationFile", null) );

		Writer outStream = null;
		
		getProgressMeter().setTaskName("exporting CSS");
		
		try {			
			// The file must be opened before getByteStream() is called.
			outFile.open(true);

			String charsetName = getParameterString("OutputEncoding", "UTF-8");
			// An unknown charset name throws here, is reported as -181, and nothing is written.
			outStream = new BufferedWriter( new OutputStreamWriter(outFile.getByteStream(true), charsetName));

			getProgressMeter().setSubMax(inFilter.numberOfStyles());
		
			// With "xml", the CSS is first produced as text, then parsed again by a SAC parser
			// whose handler writes XML. The XML therefore holds only what that parser reads from
			// the generated CSS.
			if (getParameterStringResolve("SelectorSyntax", "all").equalsIgnoreCase("xml"))
			{
				// write styles to temporary string buffer
				StringWriter sWriter = new StringWriter();
				writeStyle(sWriter, charsetName);

				OutputFormat outputFormat = new OutputFormat("xml", charsetName, false);
                outputFormat.setLineSeparator( HostProperties.getLineSep() );
                outputFormat.setOmitComments(false);
                outputFormat.setOmitXMLDeclaration(false);
                outputFormat.setVersion("1.0");
                outputFormat.setIndenting(true); // pretty print
                outputFormat.setIndent(2);
                outputFormat.setLineSeparator( HostProperties.getLineSep() ); 
                outputFormat.setLineWidth(0); // no wrap

				XMLSerializer xmlSerializer = new XMLSerializer(this, outStream, outputFormat);
				CSSSerializer dh = new CSSSerializer(xmlSerializer);

				// parse the generated CSS and serialize it as XML
				Parser p = CSS2Parser.newParserInstance();
				p.setDocumentHandler(dh);
				InputSource inputSource = new org.w3c.css.sac.InputSource(new StringReader(sWriter.toString()));
				// The parser uses the output's system id as the URI of the style sheet it reads.
				inputSource.setURI(outFile.getSystemId());
				p.parseStyleSheet(inputSource);
			}
			else
			{
				writeStyle(outStream, charsetName);
			}
			

			// Flush and close happen only when no exception was thrown. A cancelled writeStyle()
			// also reaches this point, so a partial sheet is still closed normally.
			outStream.flush();
			outStream.close();
			outStream = null;
		}
		catch (Exception e)
		{			
			// An empty system id is reported as "(streamed data)"; a null id is passed on as null.
			issueMessage(-181, new Object[] { outFile.getSystemId() != null && outFile.getSystemId().equals("") ? "(streamed data)" : outFile.getSystemId(), e });
		}

		// This runs after success and after a caught Exception alike.
		outFile.close();
		

		// Always CONTINUE, so the pipeline goes on even when the export failed.
		return AbstractComponent.ExecutionResult.CONTINUE;
	}


	/**
	 * Generate page size and margin definitions in CSS format from RTF source.
	 * @return @page rules for the document and for the page rules of its parts.
	 */
	public static String calculatePagesizeCSS(RtfImporter inFilter, final de.lanrovia.upcast.Pipeline pipeline) {
		// Every value starts as -1, meaning "not given". Document values override the parameter
		// defaults only where the root destination holds something other than -1.
		StringBuffer cssDefaults = new StringBuffer();
		final String ls = HostProperties.getLineSep();

		double	  pageWidth		= -1,
							pageHeight		= -1,
							marginLeft		= -1,
							marginRight		= -1,
							marginTop		 	= -1,
							marginBottom 	= -1,
							gutter			 	= -1;

		// set defaults from parameters in case the document does not describe page dimensions explicitly
		pageWidth 		=  pipeline.getUnitConverter().convert(inFilter.getParameterString("DefaultPagewidth"				   , "215.9mm"), Units.MM); // letter 8.5x11 inch
		// The converted defaults are later written with an "mm" unit, the same unit as the twip
		// conversions below.
		pageHeight 		= pipeline.getUnitConverter().convert(inFilter.getParameterString("DefaultPageheight"				  , "279.4mm"), Units.MM);
		marginLeft 		=   pipeline.getUnitConverter().convert(inFilter.getParameterString("DefaultPagemarginLeft"		,   "31.8mm"), Units.MM);
		marginRight 		= pipeline.getUnitConverter().convert(inFilter.getParameterString("DefaultPagemarginRight"	,  "31.8mm"), Units.MM);
		marginTop 			=  pipeline.getUnitConverter().convert(inFilter.getParameterString("DefaultPagemarginTop"     ,  "25.4mm"), Units.MM);
		marginBottom 	=  pipeline.getUnitConverter().convert(inFilter.getParameterString("DefaultPagemarginBottom", "25.4mm"), Units.MM);

		gutter = 0.0;

		// get document values from the root destination
		RtfDocumentDest rootDest = inFilter.getRootDestination();

		// convert twips to mm
		if (rootDest.pageWidth != -1)
			pageWidth = (rootDest.pageWidth) / 1440.0 * 2.54 * 10;
		// 1440 twips make an inch, and 2.54 * 10 turns inches into millimetres. For example, 15840
		// twips is 11 in, which is 279.4 mm.
		if (rootDest.pageHeight != -1)    pageHeight = rootDest.pageHeight / 1440.0 * 2.54 * 10;
		if (rootDest.marginLeft != -1)
		marginLeft = (rootDest.marginLeft) / 1440.0 * 2.54 * 10;
		if (rootDest.marginRight != -1) marginRight = rootDest.marginRight / 1440.0 * 2.54 * 10;
		if (rootDest.marginTop != -1) 	marginTop 	= rootDest.marginTop / 1440.0 * 2.54 * 10;
		if (rootDest.marginBottom != -1) marginBottom = rootDest.marginBottom / 1440.0 * 2.54 * 10;
		if (rootDest.gutter != -1) 			 gutter 	     = rootDest.gutter / 1440.0 * 2.54 * 10;


		String sizeString = ""; // combined size definitions ("size: 216mm 279mm")
		// If either dimension is zero or negative, the size becomes "auto". Otherwise both are cut
		// to whole millimetres, so 215.9 is written as 215mm.
		if ((pageWidth <= 0) || (pageHeight <= 0))
		{
			sizeString = "size: auto"; // page size unknown
		}
		else
			sizeString = "size: " + ((int) pageWidth) + "mm " +((int) pageHeight) + "mm";


		// Mirrored margins or facing pages produce separate :left and :right rules. Otherwise one
		// plain @page rule is written.
		if ( ((rootDest.mirrorMargins == true) || (rootDest.facingPages == true))) {
			cssDefaults.append( "@page :left { " + sizeString + "; margin-top: " + ((int) marginTop) + "mm; margin-bottom: " + ((int) marginBottom) + "mm; ");
			if (rootDest.mirrorMargins) {
					// With mirrored margins, left pages swap the side margins, and the gutter goes
					// on the right.
					cssDefaults.append("margin-left: " +  ((int) marginRight) + "mm; margin-right: " + ((int) (marginLeft + gutter)) + "mm; }" );
				}
				else if (rootDest.gutter != 0) {
					// This compares the raw twip value of the gutter, so the unset marker -1 also
					// takes this branch.
					cssDefaults.append("margin-left: " +  ((int) marginLeft) + "mm; margin-right: " + ((int) (marginRight + gutter)) + "mm; }" );
				}
				else {
					cssDefaults.append("margin-left: " +  ((int) (marginLeft + gutter)) + "mm; margin-right: " + ((int) marginRight) + "mm; }" );
				}
				cssDefaults.append( ls );
				cssDefaults.append( "@page :right { " + sizeString + "; margin-top: " + ((int) marginTop) + "mm; margin-bottom: " + ((int) marginBottom) + "mm; " );
				cssDefaults.append( "margin-left: " +  ((int) (marginLeft + gutter)) + "mm; margin-right: " + ((int) marginRight) + "mm; }" );
			}
		else {
			// The size is always written. Margins that are zero or negative are left out.
			cssDefaults.append("@page { " + sizeString +
					(marginTop > 0 ? ("; margin-top: " + ((int) marginTop) + "mm") : "") +
					(marginBottom > 0 ? ("; margin-bottom: " + ((int) marginBottom) + "mm") : "") +
					(marginLeft > 0 ? ("; margin-left: " + ((int) (marginLeft + gutter)) + "mm") : "") +
					(marginRight > 0 ? ("; margin-right: " + ((int) marginRight) + "mm ") : "") + "; }"
			);
		}



		cssDefaults.append( ls ).append( ls ).append( "/** Page Size information for parts **/" ).append( ls );

		// add page size information for document parts
		Vector pageRules = inFilter.getPageRules();

		for (int i = 0; i < pageRules.size(); i++)
		{
			// Each entry is expected to pair a page name (String) with an RtfStyle; any other
			// content fails on the casts.
			Pair rule = (Pair)pageRules.elementAt(i);
			RtfStyle pageRuleRepresentation = (RtfStyle)rule.second();

			// The name in rule.first() is passed to buildPageRule().
			String atPageRuleRepresentation = pageRuleRepresentation.buildPageRule(false, null, 255, 2, (String)rule.first());
			cssDefaults.append( atPageRuleRepresentation ).append( ls ).append( ls );
		}

		return cssDefaults.toString();
	}





	/**
	 * Reads the static CSS defaults for the DTD elements and inserts the given namespace prefixes.
	 */
	public static String calculateDTDElementsCSSDefaults( String ucns, String htmlns ) {
		StringBuffer cssDefaults = new StringBuffer();
		final String ls = HostProperties.getLineSep();
		final String ucnsValue = ucns;
		final String htmlnsValue = htmlns;

		// The defaults come from a resource in the jar, read as UTF-8.
		cssDefaults.append( (new DiskFile( "jar:!/de/lanrovia/upcast/resources/config/cssexporter-static.css" )).readToStringBuffer("UTF-8") );

		String cssDefaultsString = cssDefaults.toString();
		cssDefaultsString = cssDefaultsString.replace( "UCNS:", ucnsValue );
		cssDefaultsString = cssDefaultsString.replace( "HTMLNS:", htmlnsValue );

		return cssDefaultsString;
	}// calculateDTDElementsCSSDefaults()









	/**
	 * Writes the style sheet: header comment, page size rules, element defaults and
	 * one rule per document style to <code>cssWriter</code>.
	 */
	protected void writeStyle(Writer cssWriter, String encoding) throws IOException {
		
		// The @charset rule must stay the very first output, since CSS only honours it at the
		// start of the file. The header includes the current time, so two runs never give
		// identical files.
		final String nls = HostProperties.getLineSep();

		// write CSS comment about creating system and time of generation
		cssWriter.write( "@charset \"" + encoding + "\";" + nls );
		cssWriter.write( "/***" );
		cssWriter.write( nls );
		cssWriter.write( " * Style Sheet generated from RTF document's formatting info." );
		cssWriter.write( nls );
		cssWriter.write( " * This file was generated from RTF source by upCast "
				+ Utility.makeVersionString(2048, "2225") + " " + "(c) 1999-2016  Example Software GmbH" + " <www.vendor.example> on " + Utility.makeRFCDateString(new GregorianCalendar() ));
		cssWriter.write(nls);
		cssWriter.write(" ***/");
		cssWriter.write(nls);
		cssWriter.write(nls);
		cssWriter.write(nls);



		// write the page size information from document
		cssWriter.write("/** Document page size (generated based on document's page size information) **/");
		cssWriter.write(nls);
		cssWriter.write( calculatePagesizeCSS(inFilter, getPipeline()) );

		cssWriter.write("@media screen { ");
		cssWriter.write(nls);
		cssWriter.write("      body { padding: 8px; }");
		cssWriter.write(nls);
		cssWriter.write("}");
		cssWriter.write(nls);
		
		cssWriter.write( nls );
		cssWriter.write( nls );


		boolean outputClass;
		boolean outputAttributeSelector;


		// This falls back to "all" only if the parameter is unset; initializeConfiguration() sets
		// "css2".
		String selectorSyntax = getParameterString("SelectorSyntax", "all");

		// css1 and xml get class selectors only, and css2 gets attribute selectors only. "all" and
		// any unrecognised value get both.
		if (selectorSyntax.equalsIgnoreCase("css1") || 				selectorSyntax.equalsIgnoreCase("xml"))
		{
			outputClass = true;
			outputAttributeSelector = false;
		}
		else if (selectorSyntax.equalsIgnoreCase("css2")) 
		{
			outputClass = false;
			outputAttributeSelector = true;
		}
		else if (selectorSyntax.equalsIgnoreCase("all"))
		{
			outputClass = true;
			outputAttributeSelector = true;
		}
		else
		{
			outputClass = true;
			outputAttributeSelector = true;
		}


		// write element defaults
		cssWriter.write(calculateDTDElementsCSSDefaults(ucns, htmlns));
		cssWriter.write(nls);
		cssWriter.write(nls);

		// write document's styles
		cssWriter.write("/** Document Styles (generated based on document's stylesheet information) **/");
		cssWriter.write(nls);
		// Without styles, only the section header is written.
		if (inFilter.hasStyles())
		{
			int i = 0;

			Enumeration styleKeys = inFilter.getStyleKeys();

			while (styleKeys.hasMoreElements()) {

				String styleID = (String) styleKeys.nextElement();
				RtfStyle currStyle = inFilter.getStyleTableNative().getStyleByName(styleID);
				
				// style keys carry a numeric id after their first character
				Integer.parseInt(styleID.substring(1));
				i++;

				// The progress maximum was set from numberOfStyles() in performAction().
				getProgressMeter().setSubProgress(i);

				// On cancel, the rest of the styles are skipped and the sheet written so far
				// remains.
				if (getPipeline().isAborted())
				{
					return;
				}

				// Style names become valid CSS2 identifiers, so both selector forms use the same
				// name.
				String classID = CSSProperties.makeValidCSS2Identifier(currStyle.getStyleName());

				if (outputClass)
				{
					cssWriter.write("." + classID + " {" + nls + inFilter.getCSS2StyleRepresentation(currStyle, true, currStyle.getUnitsMap()) + "}");

					// The style type indexes kStyleTypeStringArray directly.
					cssWriter.write(" /* was original " + RtfStyle.styleTypePrefixes[currStyle.getStyleType()] + "-style #" + currStyle.getStyleId(true) + " */ ");

					cssWriter.write(nls);
					cssWriter.write(nls);
					}// CSS1
				

				if (outputAttributeSelector)
				{
					cssWriter.write("*[class~=" + classID + "] {" + nls + inFilter.getCSS2StyleRepresentation(currStyle, true, currStyle.getUnitsMap()) + "}");

					cssWriter.write(" /* was original " + RtfStyle.styleTypePrefixes[currStyle.getStyleType()] + "-style #" + currStyle.getStyleId(true) + " */ ");

					cssWriter.write(nls);
					cssWriter.write(nls);
					}// CSS2

				cssWriter.write(nls);
				cssWriter.write(nls);
			}// for styles in stylehash

		} // if has styles


	}// writeStyles()


	private CSSExporterUI editorUISingleton = null;

	/**
	 * Returns an editor UI 
	 */
	 public JComponent getEditorUI(Frame parentFrame)
	 {
 	    // Created once on first request and then reused.
 	    if ( editorUISingleton == null ) 
        editorUISingleton = new CSSExporterUI(parentFrame, this);
 	    return editorUISingleton;
	 }

    
    public void readCurrentUIValues() {
        super.readCurrentUIValues();
        editorUISingleton.readCurrentUIValues();
    }

    
    public void storeCurrentUIValues() {
        super.storeCurrentUIValues();
        editorUISingleton.storeCurrentUIValues();
    }

}// class CSSExporter
