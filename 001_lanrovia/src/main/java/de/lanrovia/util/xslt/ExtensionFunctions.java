package de.lanrovia.util.xslt;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.UpcastApplication;
import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.modules.impl.util.css.CSSSerializer;
import de.lanrovia.upcast.util.namespace.NamespaceManager;
import de.lanrovia.upcast.util.variable.VariableDescription;
import de.lanrovia.upcast.catalog.VariableResolver;
import de.lanrovia.upcast.util.variable.resolver.PassThroughResolver;
import de.lanrovia.util.UnitConverter;
import de.lanrovia.util.Units;
import de.lanrovia.util.Utility;
import de.lanrovia.util.enc.FontProxy;
import de.lanrovia.util.enc.UnicodeEncodingConverter;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.log.LogEvent;
import de.lanrovia.util.log.LogEventCollector;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.log.StaticLogger;
import de.lanrovia.util.markup.FragmentBuildingHandler;
import de.lanrovia.util.markup.PreservingXmlSerializer;
import de.lanrovia.util.markup.XMLProcessingConfiguration;
import de.lanrovia.util.markup.XMLTools;
import de.lanrovia.util.style.CSS2Parser;
import de.lanrovia.util.style.CSSPropertyFilter;
import de.lanrovia.util.sys.HostProperties;
import de.lanrovia.util.xslt.tables.colgroup.ColgroupCalculator;
import de.lanrovia.util.xslt.util.calstables.CALSTable;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xml.serialize.OutputFormat;
import org.w3c.css.sac.DocumentHandler;
import org.w3c.css.sac.InputSource;
import org.w3c.css.sac.Parser;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;

/**
 * Contains static functions that can be used as library of extension
 * functions in XSLT stylesheets.
 */
public class ExtensionFunctions {

    private static Pipeline getPipeline( String pipelineId ) {
        return UpcastApplication.applicationInstanceSingleton.getPipelineObject(pipelineId);
    }

    private static Module getModule( String pipelineId ) {
        // Any Throwable during the lookup, including one raised when the pipeline cannot be used,
        // yields null, so callers must check for null.
        try {
            return getPipeline(pipelineId).getGuiModule();
        } catch (Throwable ig) {
            // ignored
            return null;
        }
    }

    // === String manipulation functions =======================================

    // static function (string)
    public static String emptyString( String sDummy ) {
        // The argument is ignored. The string and boolean overloads let a stylesheet call this
        // with either type.
        return "";
    }

    // static function (boolean)
    public static String emptyString( boolean bDummy ) {
        return ""; 
    }

    /**
     * @deprecated delegates to DiskFile.toURLString
     */
    @Deprecated
    public static String localToURL(String sPath) {
        return new DiskFile( sPath ).toURLString();
    }

    /**
     * @deprecated delegates to DiskFile.toLocalPathString
     */
    @Deprecated
    public static String URLToLocal(String sPath) {
        return new DiskFile( sPath ).toLocalPathString();
    }

    /**
     * @deprecated use fileExists instead
     */
    @Deprecated
    public static boolean FileExists(String sPath) {
        return fileExists(sPath);
    }

    public static boolean fileExists(String sPath) {
        return new DiskFile(sPath).exists();
    }
    
    /**
     * Returns the base name of the given path, or an empty string.
     */
    @Deprecated
    public static String FileGetBasename(String sPath) {
        // null returns "" before any DiskFile is built.
        if (sPath != null ) {
            String sGetBasename = new DiskFile(sPath).getBaseName();
            return sGetBasename == null ? "" : sGetBasename;
        } else return "";
    }

    /**
     * Resolves a component of the given path; returns an empty string on failure.
     */
    public static String getPathComponent( String sPath, String sComponentName ) {
        VariableDescription vd = null;
        
        try {
            PassThroughResolver ptr = new PassThroughResolver();
            vd = ptr.resolveWith(new VariableDescription( sPath, sComponentName ), true);

        } catch (Exception ig) {
            // ignored
        }
        
        // "" covers three cases: an exception during resolution, no descriptor, or a descriptor
        // flagged as an error.
        if      (vd == null) 
            return "";
        else if (vd.getErrorFlag()) 
            return "";
        else
            return vd.getResolvedValue().toString();
    }

    /**
     * @deprecated delegates to DiskFile.getName
     */
    @Deprecated
    public static String FileGetName(String sPath) {
        String sGetName = new DiskFile(sPath).getName();
        return sGetName == null ? "" : sGetName;
    }

    /**
     * @deprecated delegates to DiskFile.getPathOnly
     */
    @Deprecated
    public static String FileGetPathOnly(String sPath) {
        String sGetPathOnly = new DiskFile(sPath).getPathOnly().toLocalPathString();
        return sGetPathOnly == null ? "" : sGetPathOnly;
    }

    /**
     * @deprecated delegates to DiskFile.calcAbsolutePath
     */
    @Deprecated
    public static String FileCalcAbsolutePath(String sRelPath, String sBasePath) {
        try {
            String sCalcAbsPath = DiskFile.calcAbsolutePath(sRelPath, sBasePath);
            // "" is returned for a null result or an IOException. Other exceptions reach the
            // caller.
            if (sCalcAbsPath == null) return "";
            return DiskFile.makePathString(sCalcAbsPath);
        } catch (IOException ex) {
            return "";
        }
    }

    /**
     * @deprecated use relativizeUri instead.
     * This equals relativizeUri ( sBasePath, sRefPath ), i.e. the arguments are swapped.
     */
    @Deprecated
    public static String FileCalcRelativePath(String sRefPath, String sBasePath) {
        return relativizeUri ( sBasePath, sRefPath );
    }
    
    /** IMPORTANT!!! the order of the parameters is (base, ref)!!! NOT (ref, base)!!! */
    public static String relativizeUri ( String sBasePath, String sRefPath ) {
        String sCalcRelPath = null;
        try {
            // DiskFile takes the reference first and the base second, the reverse of this method's
            // parameters.
            sCalcRelPath = DiskFile.calcRelativePathToFileURL(sRefPath, sBasePath, "..");
        } catch (Exception ex) {
            // ignored
        }
        if (sCalcRelPath == null) return "";
        return sCalcRelPath;
    }

    public static String logCustom(String pipelineUid, String levelName, int code, String message) {
        String ret = "";
        
        try {
            int level = LogEvent.getLevelId(levelName);
            LogEvent event = new LogEvent( level, code, message );
            
            // The current module's logger takes precedence over the pipeline's. getModule swallows
            // every Throwable, so a failed lookup shows up here as null.
            if      ( getModule(pipelineUid) != null ) getModule(pipelineUid).getLogger().broadcast(event);
            else if ( getPipeline(pipelineUid) != null ) getPipeline(pipelineUid).getLogger().broadcast(event);
            else event = null;
            
            // When neither a module nor a pipeline was found, event was set to null, so this line
            // throws. The catch below then leaves ret as "". Any other failure also returns "".
            ret = event.getFullMessage();

        } catch (Exception ig) {
            // ignored
        }
        
        return ret;
    }

    // === Length manipulation functions =======================================

    public static double addLengths( String sLengthA, String sLengthB, String sTargetUnit ) {
        UnitConverter uc = new UnitConverter();
        // Both operands are converted to the target unit before they are added.
        return uc.convert(sLengthA, UnitConverter.getUnitId(sTargetUnit, Units.MM)) 
        +      uc.convert(sLengthB, UnitConverter.getUnitId(sTargetUnit, Units.MM));
    }

    public static double convertLength( String sLength, String sTargetUnit ) {
        UnitConverter uc = new UnitConverter();
        return uc.convert(sLength, UnitConverter.getUnitId(sTargetUnit, Units.MM));
    }

    public static double absolutizeLength( String sLengthA, String sLengthB, String sLengthC, String sTargetUnit ) {
        double ret = Double.NaN;
        // "12" becomes "12px", while "12pt" fails to parse and stays as it is. null also fails to
        // parse and passes through unchanged.
        try { 
            // a plain number without unit is taken as pixels
            Double.parseDouble(sLengthA); 
            sLengthA = sLengthA + "px"; 
        } catch (Exception nfe) {}
        
        try { 
            // a plain number without unit is taken as pixels
            Double.parseDouble(sLengthC);
            sLengthC = sLengthC + "px"; 
        } catch (Exception nfe) {}
        
        // The converter gets C first and B second, the reverse of the parameter order.
        UnitConverter uc = new UnitConverter(sLengthC,sLengthB);
        int targetUnit = UnitConverter.getUnitId(sTargetUnit, Units.MM);
        
        // A failed conversion yields NaN instead of an exception. The unit lookup above lies
        // outside this try and is not covered.
        try {
            ret = uc.convert(sLengthA, targetUnit);
        } catch (Exception ignore) {
            ret = Double.NaN;
        }

        return ret;
    }

    public static double subtractLengths( String sLengthA, String sLengthB, String sTargetUnit ) {
        UnitConverter uc = new UnitConverter();
        // The result is A minus B, both expressed in the target unit.
        return uc.convert(sLengthA, UnitConverter.getUnitId(sTargetUnit, Units.MM))
        -      uc.convert(sLengthB, UnitConverter.getUnitId(sTargetUnit, Units.MM));
    }

    public static double multiplyLength( String sLength, double factor, String sTargetUnit ) {
        UnitConverter uc = new UnitConverter();
        // The factor is applied after conversion, so the result is in the target unit.
        return uc.convert(sLength, UnitConverter.getUnitId(sTargetUnit, Units.MM))
        * factor;
    }

    // === XML name manipulation functions =====================================

    /**
     * @param sSource input string.
     * @return the source made into a valid XML name.
     */
    public static String makeValidXMLName(String sSource) {
        return XMLTools.makeValidXMLName(sSource);
    }

    /**
     * @param sSource input string.
     * @return the source made into a valid XML ID.
     */
    public static String makeValidXML_ID(String sSource) {
        return XMLTools.makeValidXML_ID(sSource);
    }

    // === CSS manipulation functions =========================================

    /**
     * Filters a CSS declaration in textual representation and returns the filtered declaration.
     * 
     * @param declaration list of properties that declare a single, non-nested CSS declaration
     * @param excludeTheseProps list of properties to exclude
     * @return filtered declaration
     */
    public static String filterCSSExcluding(String declaration, List excludeTheseProps) {
        if (declaration == null) declaration = "";
        
        try {
            // A null list or a non-String element throws, and the catch then returns the
            // declaration unchanged.
            String[] aExclTheseProps = (String[])excludeTheseProps.toArray ( new String[0] );
            return CSS2Parser.filterPropertyString(declaration, new CSSPropertyFilter( 1, aExclTheseProps ));
        } catch (Exception ig) {
            // ignored
            return declaration;
        }
    }

    /**
     * Filters a CSS declaration in textual representation and returns the filtered declaration.
     * 
     * @param sPropertyList list of properties that declare a single, non-nested CSS declaration (without selector)
     * @param includeTheseProps list of property names
     * @return filtered declaration
     */
    public static String filterCSSIncluding(String sPropertyList, List includeTheseProps) {
        if (sPropertyList == null) sPropertyList = "";
        
        try {
            // A null list or a non-String element throws, and the catch then returns the property
            // list unchanged.
            String[] aInclTheseProps = (String[])includeTheseProps.toArray ( new String[0] );
            return CSS2Parser.filterPropertyString(sPropertyList, new CSSPropertyFilter( 0, aInclTheseProps ));
        } catch (Exception ig) {
            // ignored
            return sPropertyList;
        }
    }

    // === Numeric base conversion functions ==================================

    public static String toHexString( long num ) {
        return Utility.toHexString(num, -1, false);
    }

    public static String toHexString( long num, int minCharCount ) {
        return Utility.toHexString(num, minCharCount, true);
    }

    // === Numbers ============================================================

    public static int parseInteger( String fromString, int base ) {
        // Surrounding whitespace is ignored: " ff " in base 16 gives 255. Invalid digits or null
        // throw to the caller.
        return Integer.parseInt(fromString.trim(), base);
    }

    // === Persons and names ==================================================

    private static HashSet set = new HashSet();
    private static HashSet merge = new HashSet();
    
    static {
        // The sets are filled once when the class loads, and the shown code only reads them
        // afterwards. set holds honorifics and merge holds lineage suffixes.
        set.add("Dr.");
        set.add("Dipl.-Ing.");
        set.add("Dipl. Ing.");
        set.add("Mr.");
        set.add("Ms.");
        set.add("Mrs.");
        merge.add("Jr.");
        merge.add("Sr.");
        merge.add("(Sohn)");
        merge.add("(Vater)");
        merge.add("Jr");
        merge.add("Sr");
    }

    public static org.w3c.dom.DocumentFragment parsePersonname(String originalName) {
        boolean bNaturalOrder = true;
        boolean bHasGivenName = false;
        boolean bHasSurName = false;
        String firstname, surname, honorific, lineage, othername;
        Hashtable hash = new Hashtable();
        
        // Delimiters are dropped, so "Smith,John" and "Smith, John" give the same tokens. A null
        // name throws here.
        StringTokenizer st = new StringTokenizer(originalName, " ,;", false);
        String token;
        // A comma anywhere in the input switches to inverted order ("Surname, Given"). Semicolons
        // do not switch the order.
        if (originalName.indexOf(',') >= 0) bNaturalOrder = false;
        
        while (st.hasMoreTokens()) {
            token = st.nextToken();
            
            // The checks run in this order for every token. Honorifics and lineage suffixes must
            // match exactly, including case and period, so "dr." is not recognized. A repeated
            // honorific or suffix replaces the earlier one. An all-uppercase token longer than one
            // character is taken as surname at any position and replaces an earlier surname.
            // Single letters such as the initial "A" fall through to the positional rules.
            if ( set.contains(token) ) 
                // known honorific found
                hash.put("honorific", token);
            
            else if ( merge.contains(token) ) 
                // known suffix found
                hash.put("lineage", token);

            else if ( token.toUpperCase().equals(token) && token.length() > 1 ) {
                // detected surname (family name)
                hash.put("surname", token);
                bHasSurName = true;
            
            } else if ( bNaturalOrder && !bHasGivenName && !bHasSurName ) {
                // In natural order the first plain token is the given name, the second the
                // surname, and the rest become othername. "John Paul Smith" gives firstname John,
                // surname Paul, othername Smith. When an uppercase surname comes first, no later
                // branch sets the given name, so "SMITH John" gives surname SMITH and othername
                // John.
                hash.put("firstname", token);
                bHasGivenName = true;
                
            } else if ( bNaturalOrder && bHasGivenName && !bHasSurName ) {
                hash.put("surname", token);
                bHasSurName = true;
                
            } else if ( !bNaturalOrder && !bHasGivenName && !bHasSurName ) {
                // In inverted order the first plain token is the surname and the next the given
                // name. "Smith, John Paul" gives surname Smith, firstname John, othername Paul.
                hash.put("surname", token);
                bHasSurName = true;
                
            } else if ( !bNaturalOrder && !bHasGivenName && bHasSurName ) {
                hash.put("firstname", token);
                bHasGivenName = true;
            
            } else {
                if (!bHasSurName) {
                    hash.put("surname", token);
                    bHasSurName = true;
                } else {
                    // Other names are joined with single spaces in input order.
                    String s = (String) hash.get("othername");
                    if (s == null)
                        // no other names found so far
                        hash.put("othername", token);
                    else
                        // one or more other names found
                        hash.put("othername", s + " " + token);
                }
            }
        }
        
        org.w3c.dom.Document doc = new org.apache.xerces.dom.DocumentImpl();
        org.w3c.dom.DocumentFragment df = doc.createDocumentFragment();
        org.w3c.dom.Element el = doc.createElement("personname");
        org.w3c.dom.Element compo;
        
        // contruct personname element
        if ( ( honorific = (String) hash.get("honorific") ) != null ) {
            compo = doc.createElement("honorific");
            compo.appendChild( doc.createTextNode(honorific) );
            el.appendChild(compo);
        }

        if ( ( firstname = (String) hash.get("firstname") ) != null ) {
            compo = doc.createElement("firstname");
            compo.appendChild( doc.createTextNode(firstname) );
            el.appendChild(compo);
        }

        if ( ( surname = (String) hash.get("surname") ) != null ) {
            compo = doc.createElement("surname");
            compo.appendChild( doc.createTextNode(surname) );
            el.appendChild(compo);
        }

        if ( ( lineage = (String) hash.get("lineage") ) != null ) {
            compo = doc.createElement("lineage");
            compo.appendChild( doc.createTextNode(lineage) );
            el.appendChild(compo);
        }

        if ( ( othername = (String) hash.get("othername") ) != null ) {
            compo = doc.createElement("othername");
            compo.appendChild( doc.createTextNode(othername) );
            el.appendChild(compo);
        }

        df.appendChild(el);
        return df;
    }

    // === Date manipulation functions ========================================

    public static String parseDate(String dateExpr, String formatExpr) {
        try {
            // SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
            // failing. Text after the matched prefix is ignored. Parsing uses the host's default
            // locale and time zone, and any failure returns "".
            Date d = (new SimpleDateFormat(formatExpr)).parse(dateExpr);
            GregorianCalendar gc = new GregorianCalendar();
            gc.setTime(d);
            return Utility.makeISODateString(gc);

        } catch (Exception ig) {
            // ignored
            return "";
        }
    }

    public static String parseDate(String dateExpr, String formatExpr, String lang) {
        try {
            // lang is a language tag such as "de", which sets the month and day names the pattern
            // accepts. Any failure returns "".
            Date d = (new SimpleDateFormat(formatExpr, Locale.forLanguageTag(lang))).parse(dateExpr);
            GregorianCalendar gc = new GregorianCalendar();
            gc.setTime(d);
            return Utility.makeISODateString(gc);

        } catch (Exception ig) {
            // ignored
            return "";
        }
    }

    // === Process-related functions ==========================================

    public static String getVersion() {
        return Utility.makeVersionString(2064, "2251");
    }

    // === I/O-related functions ==============================================

    /**
     * Writes a single string into a given file.
     * 
     * @param path file where the string shall be written to
     * @param text the string that shall be written to the file
     * @param append if file at <code>path</code> exists and this parameter
     * is set to true, the text is appended at the end of that file
     * @return true if the action succeeded and false otherwise
     */
    public static synchronized boolean writeStringToFile( String path, String text, boolean append ) {
        return writeStringToFile ( path, text, append, null );
    }
    
    /**
     * Writes a single string into a given file.
     * 
     * @param path file where the string shall be written to
     * @param text the string that shall be written to the file
     * @param append if file at <code>path</code> exists and this parameter
     * is set to true, the text is appended at the end of that file
     * @param encoding optional encoding
     * @return true if the action succeeded and false otherwise
     */
    public static synchronized boolean writeStringToFile( String path, String text, boolean append, String encoding ) {
        // Failures are printed to standard error and reported as false, never thrown.
        try {
            new DiskFile(path).writeString(text, encoding, append);
            return true;
            
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Writes a single line into a given file, followed by the host's line separator.
     * 
     * @param path file where the line shall be written to
     * @param text the line of text that shall be written to the file
     * @param append if file at <code>path</code> exists and this parameter
     * is set to true, the line is appended at the end of that file
     * @return true if the action succeeded and false otherwise
     */
    public static synchronized boolean writeLineToFile( String path, String text, boolean append ) {
        return writeLineToFile ( path, text, append, null );
    }
    
    /**
     * Writes a single line into a given file, followed by the host's line separator.
     * 
     * @param path file where the line shall be written to
     * @param text the line of text that shall be written to the file
     * @param append if file at <code>path</code> exists and this parameter
     * is set to true, the line is appended at the end of that file
     * @param encoding optional encoding
     * @return true if the action succeeded and false otherwise
     */
    public static synchronized boolean writeLineToFile( String path, String text, boolean append, String encoding ) {
        try {
            // The host's line separator is appended after text, so successive appends yield one
            // line per call.
            new DiskFile(path).writeString(text + HostProperties.getLineSep(), encoding, append);
            return true;
            
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    // === CSS parsing functions ==============================================

    /**
     * Parses a single CSS declaration and returns the declaration parsed as cssx stylesheet
     * @param declaration a single CSS declaration with or without omitted braces 
     * @return the serialized CSS declaration as cssx stylesheet
     */
    public static synchronized String parseCSSDeclaration(String declaration) {
        // Static synchronized methods share the class lock, so this runs one call at a time
        // together with every other synchronized function in this class.
        try {
        
            OutputFormat of = new OutputFormat("xml", "UTF-8", false);
            StringWriter result = new StringWriter();
            
            of.setLineSeparator(HostProperties.getLineSep());
            of.setOmitComments(true);
            of.setOmitXMLDeclaration(false);
            of.setVersion("1.0");
            of.setLineWidth(0);
            
            // Input that already starts with "{" is passed unchanged, with no selector. A null
            // declaration throws here and ends in the empty stylesheet returned below.
            if (!declaration.trim().startsWith("{"))
                // this special hack allows you to omit the surrounding braces in
                // single declarations like "color: blue" so that the parser
                // doesn't get confused
                declaration = "* {" + declaration + "}";
            
            DocumentHandler dh = new CSSSerializer (
                new PreservingXmlSerializer (null, result, of)
            ); 
            Parser psr = CSS2Parser.newParserInstance();
            
            psr.setDocumentHandler(dh);
            psr.parseStyleSheet(new InputSource(new StringReader(declaration)));
            
            result.flush();
            result.close();
        
            // Blank output and any error both produce the same empty cssx stylesheet, so callers
            // cannot tell invalid input from an empty declaration.
            if (result.toString().trim().equals("")) {
                // when the resulting declaration is empty then use our standard
                // empty declaration
                return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                +   "<cssx:css-stylesheet xmlns:cssx=\"http://www.infinity-loop.de/namespace/cssx\"/>";
            } else
                return result.toString();
        } catch (Throwable ig) {
            // parsed declaration invalid, use empty CSS declaration
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            +   "<cssx:css-stylesheet xmlns:cssx=\"http://www.infinity-loop.de/namespace/cssx\"/>";
        }
    }

    /**
     * Parses a single CSS declaration and returns the declaration parsed as cssx stylesheet in a document fragment node
     */     
    public static synchronized DocumentFragment parseCSSDeclarationToDocFrag(String declaration) throws Exception
    {
        Document doc = new DocumentImpl();
        NamespaceManager nsm = new NamespaceManager();
        
        FragmentBuildingHandler handler = new FragmentBuildingHandler(doc, nsm);
        
        XMLProcessingConfiguration conf = new XMLProcessingConfiguration(handler);
        
        // parseCSSDeclaration never throws, so exceptions here can only come from re-parsing its
        // output. The catch rethrows them unchanged.
        String serialized = parseCSSDeclaration(declaration);
    
        try { XMLTools.parseSAX(conf, new InputProxy(new StringReader(serialized))); } 
        catch (Exception e) { throw e; }
    
        return handler.getFragment();
    }

    /**
     * Parses a CSS stylesheet and returns the stylesheet parsed as cssx stylesheet
     * 
     * @param stylesheet the CSS stylesheet to parse
     * @return the serialized CSS stylesheet
     */
    public static synchronized String parseCSSStylesheet(String stylesheet) {
        try {

            OutputFormat of = new OutputFormat("xml", "UTF-8", false);
            StringWriter result = new StringWriter();
            
            of.setLineSeparator(HostProperties.getLineSep());
            of.setOmitComments(true);
            of.setOmitXMLDeclaration(false);
            of.setVersion("1.0");
            of.setLineWidth(0);
            
            DocumentHandler dh = new CSSSerializer (
                new PreservingXmlSerializer (null, result, of)
            ); 
            Parser psr = CSS2Parser.newParserInstance();
            
            psr.setDocumentHandler(dh);
            psr.parseStyleSheet(new InputSource(new StringReader(stylesheet)));
            
            result.flush();
            result.close();
        
            if (result.toString().trim().equals("")) {
                // when the resulting declaration is empty then use our standard
                // empty declaration
                return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                +   "<cssx:css-stylesheet xmlns:cssx=\"http://www.infinity-loop.de/namespace/cssx\"/>";
            } else
                return result.toString();
        } catch (Throwable ig) {
            // parsed stylesheet invalid, use empty CSS stylesheet
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            +   "<cssx:css-stylesheet xmlns:cssx=\"http://www.infinity-loop.de/namespace/cssx\"/>";
        }
    }

    /**
     * @param originalURL URL to be converted
     * @return the result of DiskFile.parseURLintoXML for the given URL
     */
    public static String url2xml(String originalURL) {
        return DiskFile.parseURLintoXML(originalURL);
    }

    /**
     * @param cals_table_header CALS table that is to be parsed
     * @return the calculated table grid
     */
    public static String calcCALSTablegrid(String cals_table_header) {
        CALSTable cct 
        = new CALSTable();
        cct.parseTable(cals_table_header);
        return cct.serializeGrid();
    }

    public static synchronized String calcTableColgroup(String sTableXML) {
        StringBuffer result = new StringBuffer();
        ColgroupCalculator tc = null;
        
        try {
        
            tc = new ColgroupCalculator(sTableXML);
            tc.analyze();
            tc.computeColumnWidths();
            
            LogEventCollector lc = tc.getLogCollector();
            // Collected log messages, and the rows that had no errors, are written inside an XML
            // comment ahead of the col elements.
            result.append ("<colgroup>");
            if (lc.size() > 0) {
                result.append ("<!-- ");
                    result.append ( lc.toString() );
                    if (tc.getValidRows().size() > 0) {
                    result.append ("The following rows had no errors: ");
                    for (int i = 0; i < tc.getValidRows().size(); i++) {
                        result.append ( tc.getValidRows().get(i).toString() );
                        result.append (" ");
                    }
                    result.append ("\n\n");
                }
                result.append(" -->");
            }
            
            // Column widths become whole percentages that add up to exactly 100 whenever there is
            // at least one column. comsum is the sum of the widths scaled by 100 and rounded, so
            // each temp is round(width * 10000 / comsum). With three widths of 1.0, comsum is 300
            // and each temp is 33. The sum reaches 99, and the last column gets the missing 1,
            // which gives 33/33/34.
            int sum = 0;
            int comsum = 0;
            for (int i = 0; i < tc.getDimensionY(); i++)
                comsum += (int)Math.round(tc.columnWidths[i]*100.0);
            double norm = 100.0/comsum;
            for (int i = 0; i < tc.getDimensionY(); i++) {
                int temp = (int)Math.round(tc.columnWidths[i]*norm*100.0);
                sum += temp;
                // sum already includes the uncorrected last value, so adding 100 - sum to that
                // column alone makes the total exactly 100. Any rounding excess or shortfall
                // always lands on the last column.
                if (i == tc.getDimensionY()-1)
                    // correct possible rounding errors here;
                    temp += (100-sum);
                result.append ("<col width=\"");
                result.append (temp);
                result.append ("%\"/>");
            }
            
            result.append ("</colgroup>");

        } catch (Exception ex) {
            // On failure the colgroup holds no col elements, only a comment. tc is still null here
            // if the constructor threw, and then the comment carries nothing but the ERROR marker.
            result.append ("<colgroup>");
            result.append("<!-- ERROR: \n");
            if (tc != null) {
                LogEventCollector lc = tc.getLogCollector();
                if (lc.size() > 0) result.append ( lc.toString() );
                if (tc.getValidRows().size() > 0) {
                    result.append ("The following rows had no errors: ");
                    for (int i = 0; i < tc.getValidRows().size(); i++) {
                        result.append ( tc.getValidRows().get(i).toString() );
                        result.append (" ");
                    }
                    result.append ("\n\n");
                }
            }
            result.append((" -->"));
            result.append("</colgroup>");
        }

        return result.toString();
    }

    // === Variable ===========================================================

    /**
     * @param pipelineUid UID of the pipeline whose variables are resolved
     * @param realm name of the realm
     * @param key key of the property within the realm
     * @param defaultValue value returned if nothing could be resolved
     */
    public static String getRealmValue ( String pipelineUid, String realm, String key, String defaultValue ) {
        Pipeline pipeline;
        String value;
        String toResolve;
        
        pipeline = getPipeline ( pipelineUid );
        
        if (pipeline != null) {
            // Realm "pipeline" and key "x" give "${pipeline:x}". defaultValue is returned when the
            // pipeline is unknown or the expansion yields null.
            toResolve = "${" + realm + ":" + key + "}";
            value = VariableResolver.expandDefault( pipeline.createVariableResolutionContext(), toResolve );
            return value == null ? defaultValue : value;
        }
        
        else return defaultValue;
    }

    public static String getUpcastNodeId( Node node ) {
        UpcastDocument.ensureNodeId(node);
        return UpcastDocument.getNodeId(node);
    }

    /**
     * Sets a value to a given realm key pair. Only the realm "pipeline" is supported.
     */
    public static void setRealmValue ( String pipelineUid, String realm, String key, String value) {
        Pipeline pipeline = getPipeline (pipelineUid);
        
        // The realm is compared case-insensitively, so "Pipeline" is accepted. An unknown pipeline
        // or any other realm throws IllegalArgumentException. A null realm only throws
        // NullPointerException once the pipeline exists.
        if (
                pipeline != null
            &&  realm.equalsIgnoreCase("pipeline")
        ) {
            pipeline.setPipelineVariable(key, value);
            
        } else throw new IllegalArgumentException( "could not set variable ${" + realm + ":" + key + "} to value '" + value + "'" );

    }

    // === Fonts and Unicode mapping ==========================================
    /**
     * This method resolves a CharCode (font dependent character position) form a given Font and returns the 
     * correcponding Unicode-Value. If no pipeline is found for the given UID, this method will return the
     * Unicode replacement character U+FFFD.
     * 
     * @param pipelineUid The pipeline that called the method.
     * @param fontname The lookup font
     * @param charCode the character position within the font.
     * @return the Unicode encoded character or U+FFFD
     */
    public static int getUnicodeFromFontchar ( String pipelineUid, String fontname, int charCode ) {
        Pipeline pl = getPipeline( pipelineUid );
        if ( pl == null )  {
            // unknown pipeline: log via the static logger
            StaticLogger.getLogger().error( "invalid pipeline UID " + pipelineUid );
            return 0xFFFD;
        }
        FontProxy fp = pl.getFontConfig().makeFontProxy( fontname );
        UnicodeEncodingConverter ut = new UnicodeEncodingConverter( pl.getLogger(), fp.getEncoding() );

        // Codes from 0 to 0xFF go to the translator as a single char. A negative code also takes
        // this path and wraps when cast to char.
        if ( charCode <= 0xff ) return ut.decodeChar( fp, (char)charCode );
        // Codes above 0xFF are split into a high byte and a low byte, and the high byte is passed
        // first. Its result is dropped, and the value returned is the translation of the low byte.
        // For 0x41B7, 0x41 is passed and then the translation of 0xB7 is returned. Bits above the
        // lowest 16 are masked away, so 0x141B7 behaves like 0x41B7. Swapping the two calls
        // changes which byte's translation is returned.
        ut.decodeChar( fp, (char)( ( charCode >> 8 ) & 0xff ) );
        return ut.decodeChar( fp, (char)( charCode & 0xff ) );
    }

    /**
     * This method resolves a CharCode (font dependent character position) form a given Font and returns the 
     * correcponding Unicode-Value. If no pipeline is found for the given UID, this method will return the
     * Unicode replacement character U+FFFD.
     * 
     * @param pluid The pipeline that called the method.
     * @param fontname The lookup font
     * @param charCode the character position within the font as hex number without the <code>0x</code> prefix
     * @return the Unicode encoded character or U+FFFD
     */
    public static int getUnicodeFromFontchar ( String pluid, String fontname, String charCode ) {
        // The code is read as hex without a prefix: "41B7" becomes 16823 and takes the two-byte
        // path. "0x41" or an empty string throws NumberFormatException, which reaches the caller.
        return getUnicodeFromFontchar( pluid, fontname, Integer.parseInt( charCode, 16 ) );
    }

    public static String generateUUID() {
        return Utility.generateUUID();
    }

    public static Double random() {
        // The value is boxed as Double and lies in [0.0, 1.0).
        return Math.random();
    }

    public static String generateUniqueResultURL (String subElementName) {
        return UpcastOutputResolver.getInstance().createUniqueOutputURL(subElementName);
    }
    
    /**
     * Parses the given tag soup 
     * @param tagSoup tag soup input
     * @return DocumentFragment
     * @throws Exception if the input could not be parsed
     */
    public static DocumentFragment parseTagSoup ( String tagSoup ) throws Exception {
        return parseTagSoupLogged ( StaticLogger.getLogger(), tagSoup );
    }

    public static DocumentFragment parseTagSoup ( String pipelineUid, String tagSoup ) throws Exception {
        Pipeline pl = getPipeline(pipelineUid);
        return parseTagSoupLogged ( pl != null ? pl.getLogger() : StaticLogger.getLogger(), tagSoup );
    }

    private static DocumentFragment parseTagSoupLogged ( LogSource logger, String tagSoup ) throws Exception {
        Document doc = new DocumentImpl();
        NamespaceManager nsm = new NamespaceManager();
        
        FragmentBuildingHandler handler = new FragmentBuildingHandler(doc, nsm);
        
        XMLProcessingConfiguration conf = new XMLProcessingConfiguration(handler);
        
        // These features must be set before parsing. root-bogons allows an unknown element as the
        // root. default-attributes off stops TagSoup from adding attributes that its schema
        // defaults. ignorable-whitespace reports whitespace as ignorable.
        conf.setFeature("http://www.ccil.org/~cowan/tagsoup/features/root-bogons", "true");
        conf.setFeature("http://www.ccil.org/~cowan/tagsoup/features/default-attributes", "false");
        conf.setFeature("http://www.ccil.org/~cowan/tagsoup/features/ignorable-whitespace", "true");
        
        try { XMLTools.parseSAXTagSoup(conf, new InputProxy(new StringReader(tagSoup))); } 
        catch (Exception e) {
            // The whole input text is logged, and the same exception is then rethrown to the
            // caller.
            logger.fatal("could not TagSoup-parse the following text: " + tagSoup, e);
            throw e;
        }
    
        return handler.getFragment();
    }
    
    public static void main(String[] args) {
        // Prints one sample result for checking by hand.
        System.out.println(absolutizeLength("100%", "-UNSET-", "-UNSET-", "pt"));
    }

}
