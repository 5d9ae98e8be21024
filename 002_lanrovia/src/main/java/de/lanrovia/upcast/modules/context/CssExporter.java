package de.lanrovia.upcast.modules.context;

import de.lanrovia.license.UpcastLicense;
import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.AbstractComponent;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.modules.editor.ExportOptionsPanel;
import de.lanrovia.upcast.modules.context.output.css.CssSerializer;
import de.lanrovia.upcast.rtf.RtfDocumentDest;
import de.lanrovia.upcast.rtf.RtfStyle;
import de.lanrovia.util.Pair;
import de.lanrovia.util.Units;
import de.lanrovia.util.Utility;
import de.lanrovia.util.inout.OutputProxy;
import de.lanrovia.util.markup.PreservingSerializer;
import de.lanrovia.util.style.CSS2Parser;
import de.lanrovia.util.style.CSSProperties;
import de.lanrovia.util.sys.HostProperties;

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
 * The CSS Exporter
 * exports document formatting information (e.g. styles) as Cascading Style Sheet (CSS)
 * according to the respective syntactical depth.
 */
public class CssExporter extends Module {

	/**
	 * Looked up from the pipeline in reset(); performAction() and the build methods dereference
	 * it, so reset() must run first and the RTF importer must have stored itself under
	 * "rtfimport:ImporterObject".
	 */
	RtfImporter importer = null;
	String dtdPrefix = "";
	/**
	 * The Java literal yields html\: in the sheet, a CSS escape that keeps the colon inside the
	 * element name; reset() replaces this value from the parameters.
	 */
	String html4Prefix = "html\\:";

	/**
	 * creates the CSS exporter.
	 *
	 * @param pipeline the pipeline that this component will belong to
	 */
	public CssExporter(Pipeline pipeline)
	{
		super(pipeline);
	}

	/**
	 * creates the CSS exporter without a working pipeline.
	 */
	public CssExporter()
	{
		super();
	}

	/**
	 * Returns the version of the CSS exporter.
	 * @return the encoded version number
	 */
	@Override
	public int getVersion()
	{
		return 256;
	}

	/**
	 * returns the given name of the component.
	 * At the same time, this also specifies the name of the component's XML
	 * element inside the XCE file for correct execution flow scheduling.
	 */
	@Override
	public String getDisplayedComponentClassName()
	{
		return "CSS Exporter";
	}

	/**
	 * returns the shorthand for use in GUIs.
	 */
	@Override
	public String getModuleUIShorthand()
	{
		return "CSSE";
	}

	/**
	 * returns the internal name of the component.
	 * At the same time, this also specifies the name of the component's XML
	 * element inside the XCE file for correct execution flow scheduling.
	 */
	@Override
	public String getInternalComponentClassName()
	{
		return "css";
	}

	/**
	 * Returns version-dependent information about the state of the component license.
	 * @return the licensing state of the component.
	 */
	@Override
	public UpcastLicense.LicenseStatus getLicensingState(
			UpcastLicense license,
			Module.ClientType ct)
	{
		return UpcastLicense.LicenseStatus.FullyLicensed;
	}



	/**
     * Reset the CSS exporter to a defined initial state, which just has been properly
     * initialized with all configuration parameters that this start state implies. Any
     * private variables should be initialized to their defaults.
     */
    @Override
    public void reset()
	{
        super.reset();
		// Each run starts from the default units map, so units set by an earlier run do not carry
		// into this export.
		getPipeline().setCssUnitsMap(RtfStyle.getDefaultUnitsMap());
		importer = (RtfImporter)getPipelineVariable("rtfimport:ImporterObject", null);
		dtdPrefix = getParameterString("UpcastDTDNamespacePrefix", "");
		html4Prefix = getParameterString("HTML4DTDNamespacePrefix", "html");
		// An empty prefix is left as is, so selectors such as "list" are written with no prefix; a
		// non-empty prefix gets ":" appended before it is made into a CSS2 identifier.
		if (dtdPrefix.trim().length() > 0)
		{
			dtdPrefix = CSSProperties.makeValidCSS2Identifier(dtdPrefix + ":");
		}
		if (html4Prefix.trim().length() > 0)
		{
			html4Prefix = CSSProperties.makeValidCSS2Identifier(html4Prefix + ":");
		}
    }



	/**
	 * initializes the exporter configuration.
	 */
	@Override
	public void initializeConfiguration()
	{
		super.initializeConfiguration();
		// By default the sheet is written to the destination folder, named after the source file's
		// base name with ".css".
		setParameter("DestinationFile", "${pipeline:DestinationFolder#url}/" +
					 "${pipeline:SourceFile#urlbasename}.css");
		setParameter("OutputEncoding", "UTF-8");
		setParameter("SelectorSyntax", "css2");
		setParameter("UpcastDTDNamespacePrefix", "");
		setParameter("HTML4DTDNamespacePrefix", "html");
	}



	/**
	 * processes the file as specified in the configuration.
	 *
	 * @return ExecutionResult.CONTINUE to indicate succesfull execution
	 */
	@Override
	protected AbstractComponent.ExecutionResult performAction()
	{
		OutputProxy dest = toOutputProxy(getParameterObjectResolve("DestinationFile", null));
		Writer writer = null;
		String encoding = null;

        getProgressMeter().setTaskName("exporting CSS");
        try
		{
        	// writes the style sheet to the destination
			dest.open(true);
			// The encoding is assigned inside the constructor call, so the writer, the @charset
			// rule and the XML output format all use the same name.
			writer = new BufferedWriter(new OutputStreamWriter(
											dest.getByteStream(true),
											encoding = getParameterString("OutputEncoding", "UTF-8")));
			// writeStyleSheet() advances the meter once per style, so the style count is the
			// meter's full range.
			getProgressMeter().setSubMax(importer.numberOfStyles());

			// In "xml" mode the whole sheet is first built in memory. It is then parsed again with
			// the CSS2 parser and sent through CssSerializer, so the text that reaches the
			// destination is indented XML, not CSS.
			if (getParameterStringResolve("SelectorSyntax", "all").equalsIgnoreCase("xml"))
			{
				StringWriter sw = new StringWriter();
				writeStyleSheet(sw, encoding);

				// parse and re-serialize for indentation
				final OutputFormat outputFormat = new OutputFormat("xml", encoding, false);
				outputFormat.setLineSeparator(HostProperties.getLineSep());
				outputFormat.setOmitComments(false);
				outputFormat.setOmitXMLDeclaration(false);
				outputFormat.setVersion("1.0");
				outputFormat.setIndenting(true);
				outputFormat.setIndent(2);
				outputFormat.setLineSeparator(HostProperties.getLineSep());
				// A line width of 0 turns off line wrapping in the serializer's OutputFormat.
				outputFormat.setLineWidth(0);

				CssSerializer serializer = new CssSerializer(new PreservingSerializer(this, writer, outputFormat));

				// parse
				Parser p = CSS2Parser.newParserInstance();
				p.setDocumentHandler(serializer);
				InputSource is = new InputSource(new StringReader(sw.toString()));

				// the destination's system id serves as the base URI
				is.setURI(dest.getSystemId());
				p.parseStyleSheet(is);
			}
			else
			{
				// write it directly
				writeStyleSheet(writer, encoding);
			}

			writer.flush();
			writer.close();
			writer = null;
		}
		catch (Exception ex)
		{
			// Any failure becomes message -181. An empty system id is shown as "(streamed data)".
			// The catch does not rethrow, so dest is still closed and the pipeline continues.
			issueMessage(-181,
						 new Object[] {
							dest.getSystemId() != null && dest.getSystemId().equals("") ?
							"(streamed data)" : dest.getSystemId(),
							ex
						 });
		}
		dest.close();
		return AbstractComponent.ExecutionResult.CONTINUE;
	}





    /**
	 * generates page size declarations based on the page
	 * information of the document.
     *
     * @return the CSS page rules.
     */
    protected String buildPageSizeCss()
	{
		// All sizes here are millimetres. RTF values are twips, and -1 means the document did not
		// set the value, so the importer parameter stays in force. For example, 12240 twips / 1440
		// = 8.5 in, * 25.4 = 215.9 mm.
		RtfDocumentDest rtfDestination = null;
		double pageWidth, pageHeight, marginLeft, marginRight, marginTop, marginBottom, gutter;
		StringBuffer buf = new StringBuffer();

		// must calculate the effective page size
		rtfDestination = importer.getRootDestination();

		pageWidth = getPipeline().getUnitConverter().convert(importer.getParameterString("DefaultPagewidth", "215.9mm"),
																Units.MM);
		pageHeight = getPipeline().getUnitConverter().convert(importer.getParameterString("DefaultPageheight", "279.4mm"),
																 Units.MM);
		marginLeft = getPipeline().getUnitConverter().convert(importer.getParameterString("DefaultPagemarginLeft", "31.8mm"),
																Units.MM);
		marginRight = getPipeline().getUnitConverter().convert(importer.getParameterString("DefaultPagemarginRight", "31.8mm"),
																 Units.MM);
		marginTop = getPipeline().getUnitConverter().convert(importer.getParameterString("DefaultPagemarginTop", "25.4mm"),
							   Units.MM);
		marginBottom = getPipeline().getUnitConverter().convert(importer.getParameterString("DefaultPagemarginBottom", "25.4mm"),
								  Units.MM);
		gutter = 0;

		if (rtfDestination.paperWidth != -1)
			pageWidth = (double)rtfDestination.paperWidth / 1440.0 * 2.54 * 10;
		if (rtfDestination.paperHeight != -1)
			pageHeight = (double)rtfDestination.paperHeight / 1440.0 * 2.54 * 10;
		if (rtfDestination.marginLeft != -1)
			marginLeft = (double)rtfDestination.marginLeft / 1440.0 * 2.54 * 10;
		if (rtfDestination.marginRight != -1)
			marginRight = (double)rtfDestination.marginRight / 1440.0 * 2.54 * 10;
		if (rtfDestination.marginTop != -1)
			marginTop = (double)rtfDestination.marginTop / 1440.0 * 2.54 * 10;
		if (rtfDestination.marginBottom != -1)
			marginBottom = (double)rtfDestination.marginBottom / 1440.0 * 2.54 * 10;
		if (rtfDestination.gutter != -1)
			gutter = (double)rtfDestination.gutter / 1440.0 * 2.54 * 10;

		String css2PageSize = "";
		// A zero or negative page dimension falls back to "size: auto". Otherwise the sizes are
		// truncated to whole millimetres, so 215.9 mm is written as 215mm.
		if (pageWidth <= 0 || pageHeight <= 0)
		{
			css2PageSize = "size: auto";
		} else {
			css2PageSize = "size: " + (int)pageWidth + "mm " + (int)pageHeight + "mm";
		}

		// write page information
		if (!rtfDestination.mirrorMargins && !rtfDestination.facingPages)
		{
			// Single-sided layout: a margin is written only when it is positive, so a zero margin
			// is left out of the rule.
			buf.append("@page { " + css2PageSize +
					   (marginTop > 0 ?
					   	"; margin-top: " + (int)marginTop + "mm" : "") +
					   (marginBottom > 0 ?
					   	"; margin-bottom: " + (int)marginBottom + "mm" : "") +
					   (marginLeft > 0 ?
					   	"; margin-left: " + (int)(marginLeft + gutter) + "mm" : "") +
					   (marginRight > 0 ?
					   	"; margin-right: " + (int)marginRight + "mm " : "") +
					   "; }");
		} else {
			// recto and verso pages are separate

			// left page
			buf.append("@page :left { " + css2PageSize + "; margin-top: " +
					   (int)marginTop + "mm; margin-bottom: " + (int)marginBottom + "mm; ");

			// With mirrored margins the left page swaps the two sides, and the value carrying the
			// gutter moves to the right margin.
			if (rtfDestination.mirrorMargins)
			{
				// mirror margins
				buf.append("margin-left: " + (int)marginRight +
						   "mm; margin-right: " + (int)(marginLeft + gutter) + "mm; }");
			} else {
				// normal two-sided margins
				if (rtfDestination.gutter != 0)
				{
					// gutter added to the right margin
					buf.append("margin-left: " + (int)marginLeft + "mm; margin-right: " +
							   (int)(marginRight + gutter) + "mm; }");
				} else {
					// gutter added to the left margin
					buf.append("margin-left: " + (int)(marginLeft + gutter) + "mm; margin-right: " +
							   (int)marginRight + "mm; }");
				}
			}

			// right page
			buf.append(HostProperties.getLineSep());
			// The right page always uses the unswapped margins, with the gutter added to the left
			// margin.
			buf.append("@page :right { " + css2PageSize + "; margin-top: " +
					   (int)marginTop + "mm; margin-bottom: " + (int)marginBottom + "mm; ");
			// normal two-sided margins
			buf.append("margin-left: " + (int)(marginLeft + gutter) + "mm; margin-right: " +
					   (int)marginRight + "mm; }");
		}


		// write page part information
		buf.append(HostProperties.getLineSep());
		buf.append(HostProperties.getLineSep());
		buf.append("/** Page Size information for parts **/");
		buf.append(HostProperties.getLineSep());

		// Each record is a Pair of a String and an RtfStyle. The String is passed as the last
		// argument of buildPageRule(); any other element type fails the cast.
		Vector pageSizeRecords = importer.getPageRules();
		for (int rcounter = 0; rcounter < pageSizeRecords.size(); rcounter++)
		{
			Pair e = (Pair)pageSizeRecords.elementAt(rcounter);

			buf.append(((RtfStyle)e.second()).buildPageRule(false, null,
															255,
															2,
															(String)e.first()));

			buf.append(HostProperties.getLineSep());
			buf.append(HostProperties.getLineSep());
		}

		return buf.toString();
	}



	/**
	 * generates DTD-defined selectors for the CSS definition, including
	 * possibly some default definitions if the selector does not have any,
	 * like table { display: table; }.
     *
     * @return the CSS element rules.
     */
    protected String buildElementRules()
	{
		StringBuffer buf = new StringBuffer();
		String lineSep = HostProperties.getLineSep();
		// These locals copy the fields, so the rules below use the prefixes as reset() computed
		// them.
		String dtdPrefix = this.dtdPrefix;
		String html4Prefix = this.html4Prefix;
			buf.append("/** General element properties **/");
			buf.append(lineSep);
			buf.append(dtdPrefix + "list { display: block;" + " }");
			buf.append(lineSep);
			buf.append(dtdPrefix + "item { display: list-item; }");
			buf.append(lineSep);
			buf.append(dtdPrefix + "par, " + dtdPrefix + "toc { display: block; }");
			buf.append(lineSep);
			buf.append(dtdPrefix + "inline { display: inline; }");
			buf.append(lineSep);
			buf.append(dtdPrefix + "gentext { display: inline; }");
			buf.append(lineSep);
			buf.append(
				dtdPrefix + "table, " +
				html4Prefix + "table { display: table; }");
			buf.append(lineSep);
			buf.append(
				dtdPrefix + "row, " +
				html4Prefix + "tr { display: table-row; }");
			buf.append(lineSep);
			buf.append(html4Prefix + "tbody { display: table-row-group; }");
			buf.append(lineSep);
			buf.append(html4Prefix + "thead { display: table-header-group; }");
			buf.append(lineSep);
			buf.append(
				dtdPrefix + "cell, " +
				html4Prefix + "td { display: table-cell; }");
			buf.append(lineSep);
			// The Java literal yields \-ilx-..., where the backslash escapes the leading hyphen of
			// this custom property.
			buf.append(dtdPrefix + "footnote { \\-ilx-footnote-marker: suppress; }");
			buf.append(lineSep);
			buf.append(dtdPrefix + "endnote { \\-ilx-footnote-marker: suppress; }");
			buf.append(lineSep);
			buf.append(dtdPrefix + "annotation { \\-ilx-annotation-marker: suppress; }");
			buf.append(lineSep);
		return buf.toString();
	}

	/**
	 * generates the style sheet and writes it out on the passed writer object.
	 */
	protected void writeStyleSheet(Writer writer, String encoding) throws IOException
	{
		String lineSep = HostProperties.getLineSep();

		// CSS only honours @charset as the very first text in a sheet, so nothing may be written
		// before it. It names the same encoding the writer uses.
		writer.write("@charset \"" + encoding + "\";" + lineSep);
		writer.write("/***");
		writer.write(lineSep);
		writer.write(" * Style Sheet generated from RTF document's formatting info.");
		writer.write(lineSep);
		writer.write(" * This file was generated from RTF source by upCast " +
					 Utility.makeVersionString(1895, "1752") + " " +
					 "(c) 1999-2014  Example Vendor" +
					 " <www.vendor.example> on " +
					 Utility.makeRFCDateString(new GregorianCalendar()));
		writer.write(lineSep);
		writer.write(" ***/");
		writer.write(lineSep);
		writer.write(lineSep);
		writer.write(lineSep);
		writer.write("/** Document page size (generated based on document's page size information) **/");
		writer.write(lineSep);
		// Page rules come before the element rules and the document styles.
		writer.write(buildPageSizeCss());
		writer.write("@media screen { ");
		writer.write(lineSep);
		writer.write("      body { padding: 8px; }");	// default body padding for screen display
		writer.write(lineSep);
		writer.write("}");
		writer.write(lineSep);
		writer.write(lineSep);
		writer.write(lineSep);

		// determine which kinds of selectors are to be written
		boolean writeClasses = true;
		boolean writeAttrs = true;
		String selectorSyntax = getParameterString("SelectorSyntax", "all");

		// "css1" and "xml" write class selectors only, "css2" writes attribute selectors only, and
		// "all" or any other value writes both.
		if (selectorSyntax.equalsIgnoreCase("css1") ||
			selectorSyntax.equalsIgnoreCase("xml"))
		{
			writeClasses = true;
			writeAttrs = false;
		}
		else if (selectorSyntax.equalsIgnoreCase("css2"))
		{
			writeClasses = false;
			writeAttrs = true;
		}
		else if (selectorSyntax.equalsIgnoreCase("all"))
		{
			writeClasses = true;
			writeAttrs = true;
		}
		else
		{
			writeClasses = true;
			writeAttrs = true;
		}

		// create element definitions
		writer.write(buildElementRules());
		writer.write(lineSep);
		writer.write(lineSep);
		writer.write("/** Document Styles (generated based on document's stylesheet information) **/");
		writer.write(lineSep);

        if (importer.hasStyles())
        {
			String k;
			int progress = 0;
			Enumeration e;

            // Write all styles to the sheet.
            e = importer.getStyleKeys();
            while (e.hasMoreElements())
            {
                k = (String)e.nextElement();
				RtfStyle style = importer.getStyleTableNative().getStyleByName(k);
                // The result is discarded. A key that is not one character followed by a decimal
                // integer throws NumberFormatException, which ends the export and is reported by
                // performAction().
                Integer.parseInt(k.substring(1));

				progress++;
				getProgressMeter().setSubProgress(progress);

				// On abort the method returns at once; the styles written so far are still flushed
				// and closed by performAction().
				if (getPipeline().isAborted())
					return;

				// The same identifier is used by both selector forms below.
				String styleName = CSSProperties.makeValidCSS2Identifier(style.getStyleName());

				if (writeClasses)
				{
					writer.write("." + styleName + " {" + lineSep +
								 importer.getCSS2StyleRepresentation(
											 style,
											 true,
											 style.getUnitsMap()) +
								 "}");
					// The trailing comment records the RTF style type prefix and the style id; the
					// style type indexes styleTypePrefixes.
					writer.write(" /* was original " +
								 RtfStyle.styleTypePrefixes[style.getStyleType()] + "-style #" +
								 style.getStyleId(true) + " */ ");
					writer.write(lineSep);
					writer.write(lineSep);
				}

				if (writeAttrs)
				{
					// create the style-attr version
					writer.write("*[class~=" + styleName + "] {" + lineSep +
								 importer.getCSS2StyleRepresentation(
											 style,
											 true,
											 style.getUnitsMap()) +
								 "}");
					writer.write(" /* was original " +
								 RtfStyle.styleTypePrefixes[style.getStyleType()] + "-style #" +
								 style.getStyleId(true) + " */ ");

					writer.write(lineSep);
					writer.write(lineSep);
				}

				writer.write(lineSep);
				writer.write(lineSep);
            }
        }
    }


	private ExportOptionsPanel editorPanel = null;
	/**
	 * returns the user interface object representing this UI editor.
	 */
	@Override
	public JComponent getEditorUI(java.awt.Frame outerFrame)
	{
		// The panel is built once and reused. readCurrentUIValues() and storeCurrentUIValues() use
		// it directly, so getEditorUI() must have been called before either of them.
		if (editorPanel == null)
			editorPanel = new ExportOptionsPanel(outerFrame, this);
		return editorPanel;
	}

	/**
	 * called when the UI is becoming visible. The implementation should
	 * take the current parameter values and update the UI controls accordingly.
	 */
	@Override
	public void readCurrentUIValues()
	{
		super.readCurrentUIValues();
		editorPanel.loadSettings();
	}


	/**
	 * called before the UI disappears. The implementation should check
	 * the state of all controls and store it as the module parameter values.
	 */
	@Override
	public void storeCurrentUIValues()
	{
		super.storeCurrentUIValues();
		editorPanel.saveSettings();
	}
}

//
// End of CssExporter.java
//
