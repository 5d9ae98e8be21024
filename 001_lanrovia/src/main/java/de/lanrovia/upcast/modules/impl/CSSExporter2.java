/*
 * Writes a CSS stylesheet built from the page settings and styles that an RTF import step left in
 * the pipeline. reset fetches that importer object and the two namespace prefixes, so it must run
 * before performAction. performAction opens the destination and calls writeStyleSheet.
 * writeStyleSheet emits a charset rule, a header, the @page rules from calculatePagesizeCSS, the
 * bundled element defaults from calculateDTDElementsCSSDefaults and one or two rules per document
 * style. When SelectorSyntax is xml, the text is first collected in memory and then re-parsed by a
 * CSS parser whose handler serializes it as XML.
 */
package de.lanrovia.upcast.modules.impl;

import de.lanrovia.license.UpcastLicense;
import de.lanrovia.upcast.Pipeline;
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
import de.lanrovia.util.markup.PreservingXmlSerializer;
import de.lanrovia.util.style.CSS2Parser;
import de.lanrovia.util.style.CSSProperties;
import de.lanrovia.util.sys.HostProperties;

import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.Vector;

import javax.swing.JComponent;

import org.apache.xml.serialize.OutputFormat;
import org.w3c.css.sac.InputSource;
import org.w3c.css.sac.Parser;

public class CSSExporter2 extends Module {

  /**
   * Importer read from the pipeline variable rtfimport:ImporterObject in reset; it supplies
   * styles, page geometry and page rules, and stays null until reset assigns it.
   */
  RtfImporter rtfImporter = null;

  String upcastNamespacePrefix = "";
  String htmlNamespacePrefix = "html\\:";

  public CSSExporter2(Pipeline applicationPipeline) {
    super(applicationPipeline);
  }

  public CSSExporter2() {
    super();
  }

  public int getVersion() {
    return (256);
  }

  public String getDisplayedComponentClassName() {
    return ("CSS Exporter");
  }

  public String getModuleUIShorthand() {
    return ("CSSE");
  }

  public String getInternalComponentClassName() {
    return ("css");
  }

  public UpcastLicense.LicenseStatus getLicensingState(UpcastLicense l,
      ClientType env) {
    return (UpcastLicense.LicenseStatus.FullyLicensed);
  }

  public void reset() {
    super.reset();
    getPipeline().setCssUnitsMap(RtfStyle.getDefaultUnitsMap());
    rtfImporter = (RtfImporter) getPipelineVariable("rtfimport:ImporterObject",
        null);
    // The colon is appended before conversion, so the configured prefix is turned into a CSS2
    // identifier ending in the escaped colon. A blank or whitespace-only setting yields an empty
    // prefix, which later removes the UCNS: or HTMLNS: token entirely.
    upcastNamespacePrefix = getParameterString("UpcastDTDNamespacePrefix", "");
    htmlNamespacePrefix = getParameterString("HTML4DTDNamespacePrefix", "html");
    /*
     * turn non-empty namespace prefixes into valid CSS2 identifiers
     */
    if (upcastNamespacePrefix.trim().length() > 0)
      upcastNamespacePrefix = CSSProperties.makeValidCSS2Identifier(upcastNamespacePrefix + ":");
    else {
      upcastNamespacePrefix = "";
    }
    if (htmlNamespacePrefix.trim().length() > 0)
      htmlNamespacePrefix = CSSProperties.makeValidCSS2Identifier(htmlNamespacePrefix + ":");
    else {
      htmlNamespacePrefix = "";
    }

  }

  public void initializeConfiguration() {
    super.initializeConfiguration();
    setParameter("DestinationFile",
                 "${pipeline:DestinationFolder#url}/${pipeline:SourceFile#urlbasename}.css");
    setParameter("OutputEncoding", "UTF-8");
    setParameter("SelectorSyntax", "css2");
    setParameter("UpcastDTDNamespacePrefix",
                 "");
    setParameter("HTML4DTDNamespacePrefix",
                 "html");
  }

  protected AbstractComponent.ExecutionResult performAction() {
    OutputProxy out = toOutputProxy(getParameterObjectResolve(
        "DestinationFile", null));
    java.io.Writer writer = null;

    getProgressMeter().setStatus("exporting CSS");
    try {
      out.open(true);
      String outputEncoding;
      writer =
          new java.io.BufferedWriter(new java.io.OutputStreamWriter(out.
          getByteStream(true),
          outputEncoding = getParameterString("OutputEncoding", "UTF-8")));

      // Sets one progress step per style, matching the once-per-key advance in writeStyleSheet. If
      // reset found no importer, rtfImporter is null here, and the resulting exception ends up in
      // the catch below like any write failure.
      getProgressMeter().setSubMax(rtfImporter.numberOfStyles());

      // In xml mode the stylesheet is first written into a StringWriter so it can be fed to the
      // CSS parser as a reader. The parser's document handler, CSSSerializer, then writes the
      // parsed rules through the XML serializer onto the real writer.
      if (getParameterStringResolve("SelectorSyntax", "all").
          equalsIgnoreCase("xml"))
      {
        java.io.StringWriter cssRawSS = new java.io.StringWriter();
        writeStyleSheet(cssRawSS, outputEncoding);

        OutputFormat format = new OutputFormat("xml", outputEncoding, false);
        format.setLineSeparator(HostProperties.getLineSep());
        format.setOmitComments(false);
        format.setOmitXMLDeclaration(false);
        format.setVersion("1.0");
        format.setIndenting(true);
        format.setIndent(2);
        format.setLineSeparator(HostProperties.getLineSep());
        format.setLineWidth(0);

        de.lanrovia.upcast.modules.impl.util.css.CSSSerializer cssHandler =
            new de.lanrovia.upcast.modules.impl.util.css.CSSSerializer(
            new PreservingXmlSerializer(this, writer, format));
        Parser parser = CSS2Parser.newParserInstance();

        parser.setDocumentHandler(cssHandler);
        InputSource is = new InputSource(new java.io.StringReader(cssRawSS.
            toString()));
        is.setURI(out.getSystemId());
        parser.parseStyleSheet(is);
      } else {
        writeStyleSheet(writer, outputEncoding);
      }

      writer.flush();
      writer.close();
      writer = null;

    } catch (Exception e) {
      // Any failure, such as I/O, parsing, a null importer or a bad style key, is reported as
      // message -181 with the destination id, or with (streamed data) when that id is an empty
      // string. The module still returns CONTINUE, and out.close() runs either way.
      issueMessage( -181, new Object[] {
                    (out.getSystemId() != null &&
                     out.getSystemId().equals("")) ?
                    "(streamed data)" : out.getSystemId(), e});
    }
    out.close();
    return (AbstractComponent.ExecutionResult.CONTINUE);
  }

  public static String calculatePagesizeCSS(RtfImporter importer,
                                            Pipeline pipeline) {
    StringBuffer sb = new StringBuffer();

    RtfDocumentDest rootTokenAcceptor = importer.getRootDestination();

    double pw = pipeline.getUnitConverter().convert( (String) importer.getParameterString(
        "DefaultPagewidth", "215.9mm"), Units.MM);
    double ph = pipeline.getUnitConverter().convert( (String) importer.getParameterString(
        "DefaultPageheight", "279.4mm"), Units.MM);
    double pmd, pmr, pmu, pml;
    double pmdplus = 0;
    pmd = pipeline.getUnitConverter().convert( (String) importer.getParameterString(
        "DefaultPagemarginLeft", "31.8mm"), Units.MM);
    pmr = pipeline.getUnitConverter().convert( (String) importer.getParameterString(
        "DefaultPagemarginRight", "31.8mm"), Units.MM);
    pmu = pipeline.getUnitConverter().convert( (String) importer.getParameterString(
        "DefaultPagemarginTop", "25.4mm"), Units.MM);
    pml = pipeline.getUnitConverter().convert( (String) importer.getParameterString(
        "DefaultPagemarginBottom", "25.4mm"), Units.MM);

    // document values are given in twips; convert them to millimetres
    if (rootTokenAcceptor.pageWidth != -1)
      pw = (double) rootTokenAcceptor.pageWidth / 1440. * 2.54 * 10.0;
    // Worked example for the width conversion above: 12240 twips / 1440 = 8.5 inches, times 25.4
    // gives 215.9 mm. Every value is later truncated to whole millimetres by the int casts.
    if (rootTokenAcceptor.pageHeight != -1)
      ph = (double) rootTokenAcceptor.pageHeight / 1440. * 2.54 * 10.0;
    if (rootTokenAcceptor.marginLeft != -1)
      pmd = (double) rootTokenAcceptor.marginLeft / 1440. * 2.54 * 10.0;
    if (rootTokenAcceptor.marginRight != -1)
      pmr = (double) rootTokenAcceptor.marginRight / 1440. * 2.54 * 10.0;
    if (rootTokenAcceptor.marginTop != -1)
      pmu = (double) rootTokenAcceptor.marginTop / 1440. * 2.54 * 10.0;
    if (rootTokenAcceptor.marginBottom != -1)
      pml = (double) rootTokenAcceptor.marginBottom / 1440. * 2.54 * 10.0;
    if (rootTokenAcceptor.gutter != -1)
    {
        pmdplus = (double) rootTokenAcceptor.gutter / 1440. * 2.54 * 10.0;
    }

    String sizeString = "";
    // If either dimension is zero or below, the size becomes auto; otherwise both are truncated,
    // so 215.9 by 279.4 mm becomes size: 215mm 279mm.
    if ( (pw <= 0.0) | (ph <= 0.0)) {
      sizeString = "size: auto";
    } else {
      sizeString = "size: " + (int) pw + "mm " + (int) ph + "mm";
    }

    // Mirrored margins or facing pages get separate left and right rules. The gutter pmdplus is
    // added to one side margin; which side depends on mirrorMargins and on the gutter.
    if (rootTokenAcceptor.mirrorMargins
        | rootTokenAcceptor.facingPages
        ) {
      sb.append("@page :left { " + sizeString + "; margin-top: " + (int) pmu +
                "mm; margin-bottom: " + (int) pml +
                "mm; ");
      if (rootTokenAcceptor.mirrorMargins)
      {
          // With mirrored margins the left page swaps sides. For example, left 31.75, right 20 and
          // gutter 10 mm give margin-left: 20mm; margin-right: 41mm.
          sb.append("margin-left: " + (int) pmr +
                    "mm; margin-right: " + (int) (pmd + pmdplus) +
                    "mm; }");
      }
      else
      {
          // Facing pages without mirroring put a non-zero gutter on the right. An unset gutter of
          // -1 also takes this branch, but pmdplus is then 0, so only the plain right margin is
          // written.
          if (rootTokenAcceptor.gutter != 0)
          {
              sb.append("margin-left: " + (int) pmd +
                        "mm; margin-right: " + (int) (pmr + pmdplus) +
                        "mm; }");
          }
          else
          {
              sb.append("margin-left: " + (int) (pmd + pmdplus) +
                        "mm; margin-right: " + (int) pmr +
                        "mm; }");
          }
      }
      sb.append(HostProperties.getLineSep());
      sb.append("@page :right { " + sizeString + "; margin-top: " + (int) pmu +
                "mm; margin-bottom: " + (int) pml +
                "mm; ");
      sb.append("margin-left: " + (int) (pmd + pmdplus) +
                "mm; margin-right: " + (int) pmr +
                "mm; }");
    } else {
      // One rule covers all pages. Each margin is emitted only when positive, so a zero margin is
      // left out rather than written as 0mm; any gutter is added to the left margin.
      sb.append("@page { " + sizeString +
                (pmu > 0. ? "; margin-top: " + (int) pmu + "mm" : "") +
                (pml > 0. ? "; margin-bottom: " + (int) pml + "mm" : "") +
                (pmd > 0. ? "; margin-left: " + (int) (pmd + pmdplus) + "mm" : "") +
                (pmr > 0. ? "; margin-right: " + (int) pmr + "mm " : "") +
                "; }");
    }

    sb.append(HostProperties.getLineSep());
    sb.append(HostProperties.getLineSep());

    sb.append("/** Page Size information for parts **/");
    sb.append(HostProperties.getLineSep());

    // Each pair holds a rule name and the RtfStyle written for it, followed by a blank line.
    Vector vec = importer.getPageRules();
    for (int i = 0; i < vec.size(); i++) {
      Pair p = (Pair) vec.elementAt(i);
      sb.append( ( (RtfStyle) p.second()).buildPageRule(false, null, 255, 2, (String)p.first()));
      sb.append(HostProperties.getLineSep());
      sb.append(HostProperties.getLineSep());
    }

    return (sb.toString());
  }


  /**
   * Loads the bundled cssexporter-static.css as UTF-8 and replaces every UCNS: and HTMLNS: token
   * with the given prefixes, which callers pass already colon-terminated. An empty prefix removes
   * the token and leaves unprefixed selectors.
   */
  public static String calculateDTDElementsCSSDefaults(String UCNS,
      String HTMLNS) {
    StringBuffer sb = new StringBuffer();
    String sep = HostProperties.getLineSep();
    String upcastNamespacePrefix = UCNS;
    String htmlNamespacePrefix = HTMLNS;

    DiskFile cssDefauts = new DiskFile("jar:!/de/lanrovia/upcast/resources/config/cssexporter-static.css");
    sb.append(cssDefauts.readToStringBuffer("UTF-8"));
    String rv = new String(sb).replace("UCNS:", upcastNamespacePrefix);
    rv = new String(rv).replace("HTMLNS:",htmlNamespacePrefix);

    return (rv);
  }

  protected void writeStyleSheet(java.io.Writer out, String encoding) throws
      IOException {

    String sep = HostProperties.getLineSep();

    out.write("@charset \"" + encoding + "\";" + sep);
    out.write("/***");
    out.write(sep);
    out.write(" * Style Sheet generated from RTF document's formatting info.");
    out.write(sep);
    out.write(" * This file was generated from RTF source by upCast " +
              Utility.makeVersionString(2064, "2251") + " " +
              "(c) 1999-2016  Acme Document Tools GmbH" +
              " <www.acme-doctools.example> on " +
              Utility.makeRFCDateString(new GregorianCalendar()));
    out.write(sep);
    out.write(" ***/");
    out.write(sep);
    out.write(sep);
    out.write(sep);

    out.write("/** Document page size (generated based on document's page size information) **/");
    out.write(sep);
    out.write(calculatePagesizeCSS(rtfImporter, getPipeline()));

    out.write("@media screen { "); out.write(sep);
   out.write("      body { padding: 8px; }");
    out.write(sep);out.write("}");out.write(sep);out.write(sep);out.write(sep);

    /* write Upcast and HTML DTD-Defaults with namespace */
    boolean selectorAll = true;
    boolean css1CompatibleMode = true;
    // Maps SelectorSyntax to the selector forms written per style. css1 and xml give class
    // selectors only, css2 gives *[class~=...] attribute selectors only, and all gives both. Any
    // other value also gives both, because both flags end up true.
    String ss = getParameterString("SelectorSyntax", "all");

    if (ss.equalsIgnoreCase("css1") || ss.equalsIgnoreCase("xml")) {
      selectorAll = false;
      css1CompatibleMode = true;
    } else if (ss.equalsIgnoreCase("css2")) {
      selectorAll = false;
      css1CompatibleMode = false;
    } else if (ss.equalsIgnoreCase("all")) {
      selectorAll = true;
      css1CompatibleMode = false;
    } else {
      selectorAll = true;
      css1CompatibleMode = true;
    }

    out.write(CSSExporter2.calculateDTDElementsCSSDefaults(upcastNamespacePrefix, htmlNamespacePrefix));

    out.write(sep);
    out.write(sep);

    out.write("/** Document Styles (generated based on document's stylesheet information) **/");
    out.write(sep);

    if (rtfImporter.hasStyles()) {
      int i = 0;
      for (java.util.Enumeration en = rtfImporter.getStyleKeys();
           en.hasMoreElements(); ) {
        String strName = (String) en.nextElement();
        RtfStyle s = rtfImporter.getStyleTableNative().getStyleByName(strName);

        // Keys must be one prefix character followed by a decimal number; any other key makes
        // parseInt throw, which ends the export through performAction's catch.
        int val = Integer.parseInt(strName.substring(1));
        i++;
        getProgressMeter().setSubProgress(i);

        // Abort is checked after the progress update, so styles already written stay in the output
        // and the file is still closed normally.
        if (getPipeline().isAborted()) {
          break;
        }

        // Selectors use the style name made into a CSS2 identifier, not the key. The trailing
        // comment records the style type prefix and id so a rule can be traced to its RTF style.
        String strName2 = CSSProperties.makeValidCSS2Identifier(s.getStyleName());

        if (selectorAll || css1CompatibleMode) {
          out.write("." + strName2 + " {" + sep);
          out.write(rtfImporter.getCSS2StyleRepresentation(s,true,s.getUnitsMap()));
          out.write("}");
          out.write(" /* was original "+RtfStyle.styleTypePrefixes[s.getStyleType()] +"-style #"+s.getStyleId(true)+" */ ");
          out.write(sep);
          out.write(sep);
        }

        if (selectorAll || !css1CompatibleMode) {
          out.write("*[class~=" + strName2 + "] {" + sep);
          out.write(rtfImporter.getCSS2StyleRepresentation(s,true,s.getUnitsMap()));
          out.write("}");
          out.write(" /* was original "+RtfStyle.styleTypePrefixes[s.getStyleType()] +"-style #"+s.getStyleId(true)+" */ ");
          out.write(sep);
          out.write(sep);
        }

        out.write(sep);
        out.write(sep);

      }
    }
  }

  /**
   * Created lazily by getEditorUI and reused afterwards. readCurrentUIValues and
   * storeCurrentUIValues call it without a null check, so getEditorUI must have run first.
   */
  private CSSExporterUI editorUI = null;

  public JComponent getEditorUI(java.awt.Frame parent) {
    if (editorUI == null) {
      editorUI = new CSSExporterUI(parent, this);
    }
    return (editorUI);
  }

  public void readCurrentUIValues() {
    super.readCurrentUIValues();
    editorUI.readCurrentUIValues();
  }

  public void storeCurrentUIValues() {
    super.storeCurrentUIValues();
    editorUI.storeCurrentUIValues();
  }
}
