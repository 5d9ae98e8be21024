package de.lanrovia.common;

import de.lanrovia.util.Preferences;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * This class provides default values and contants for various purposes in upCast
 * 
 */
public class Constants
{

	// ---[ XML Namespace constants ]--------------------------------------------

	/**
	 * The XML namespace, as defined by the "XML Namespace Specification" (http://www.w3.org/XML/1998/namespace)
	 */
	public static final String kXMLNamespaceName       = "http://www.w3.org/XML/1998/namespace";
	/**
	 * The Namespaces rules bind this prefix to kXMLNamespaceName. It needs no declaration and
	 * cannot be bound to another name.
	 */
	public static final String kXMLNamespacePrefix     = "xml";
	/**
	 * The XML namespace for namespace definitions, as defined by the "Namespaces in XML" Specification (http://www.w3.org/2000/xmlns/)
	 */
	public static final String kXMLNSNamespaceName     = "http://www.w3.org/2000/xmlns/";
	/**
	 * This prefix is reserved and is never declared. Attributes using it are namespace
	 * declarations themselves.
	 */
	public static final String kXMLNSNamespacePrefix   = "xmlns";
	public static final String kXMLSchemaInstanceNamespaceName = "http://www.w3.org/2001/XMLSchema-instance";
	/**
	 * Unlike xml and xmlns, this is only a conventional prefix, and a document may bind the
	 * namespace to another one.
	 */
	public static final String kXMLSchemaInstanceNamespacePrefix = "xsi";
	/**
	 * The HTML 4 namespace, as used in the XHTML 1.0 DTD files
	 */
	public static final String kHTML4NamespaceName     = "http://www.w3.org/HTML/1998/html4";
	public static final String kHTML4NamespacePrefix   = "html";
	/**
	 * The MathML namespace, matching the MathML DTDs
	 */
	public static final String kMathMLNamespaceName    = "http://www.w3.org/1998/Math/MathML";
	/**
	 * As with every prefix here except xml and xmlns, a document may use a different prefix for
	 * this namespace. Elements should be matched by namespace name, not by prefix.
	 */
	public static final String kMathMLNamespacePrefix  = "m";
	public static final String kXLinkNamespaceName = "http://www.w3.org/1999/xlink";
	public static final String kXLinkNamespacePrefix = "xlink";
	/**
	 * The CALS Table namespace
	 */
	public static final String kCALSNamespaceName = "http://www.infinity-loop.de/namespace/2006/upcast-cals";
	public static final String kCALSNamespacePrefix = "cals";
	/**
	 * The upCast main output namespace name.
	 */
	public static final String kUpcastNamespaceName = "http://www.infinity-loop.de/namespace/2006/upcast";
	/**
	 * The preferred namespace prefix for the upCast main output namespace.
	 */
	public static final String kUpcastNamespacePrefix = "uc";
	/**
	 * The public ID of the standard upCast output document type.
	 */
	public static final String kUpcastPublicID = "-//infinity-loop//DTD upCast 5.0//EN";
	/**
	 * The system ID path component for the upCast DTD files.
	 */
	public static final String kUpcastSystemIDPath = "http://www.infinity-loop.de/DTD/upcast/5.0/";
	public static final String kILExtendedDocBookPublicID = "-//infinity-loop//DTD DocBook V4.4-based Extension V1.0//EN";
	public static final String kILExtendedDocBookSystemID = "http://www.infinity-loop.de/DTD/docbook/extended/1.0/il-extended-docbook.dtd";
	/**
	 * The folder name (relative to the DTD documents main folder) of the DTDs matching the standard upCast document type.
	 */
	public static final String kUpcastDTDLocalFolder = "upCast V5.0";
	/**
	 * The namespace URL of XML Namespaces used for internal representation within upCast.
	 */
	public static final String kUpcastInternalNamespaceName = "http://www.infinity-loop.de/namespace/2006/upcast-internal";
	/**
	 * The preferred namespace prefix for the upCast internal namespace.
	 */
	public static final String kUpcastInternalNamespacePrefix = "uci";
	/**
	 * These CSS namespace names and prefixes are repeated literally in
	 * kDefaultSerializationFilterCode.
	 */
	public static final String kUpcastCSSNamespaceName = "http://www.infinity-loop.de/namespace/2006/upcast-css";
	public static final String kUpcastCSSNamespacePrefix = "css";
	/**
	 * The namespace URL of the Extended CSS namespace, used for formatting output and internal representation within upCast.
     * The older version is kept as the namespace name for backward compatibility.
     */
    public static final String kUpcastCSSXNamespaceName = "http://www.infinity-loop.de/namespace/cssx";
    /**
     * The preferred namespace prefix for the upCast Extended CSS namespace.
     */
    public static final String kUpcastCSSXNamespacePrefix = "cssx";
    public static final String kUpcastCSSOverrideNamespaceName = "http://www.infinity-loop.de/namespace/2006/upcast-cssoverride";
	public static final String kUpcastCSSOverrideNamespacePrefix = "csso";
	public static final String kUpcastCSSClassNamespaceName = "http://www.infinity-loop.de/namespace/2006/upcast-cssclass";
	public static final String kUpcastCSSClassNamespacePrefix = "cssc";
	/**
	 * The namespace URL for the UPL standard function library.
	 */
	public static final String kUPLExtensionFunctionsNamespaceName = "http://www.infinity-loop.de/namespace/upl/utility-functions";
	public static final String kUPLExtensionFunctionsNamespacePrefix = "util";
	public static final String kUPLRegexContextNamespaceName = "http://www.infinity-loop.de/namespace/upl/regex-context";
	public static final String kUPLRegexContextNamespacePrefix = "regex";
	
	
	// ---[ URL target constants ]-----------------------------------------------

	public static final String kUpcastEvalRequestURL
		= "http://www.vendor.example/buy/upcast/evalrequest.html";

	public static final String kDowncastEvalRequestURL
		= "http://www.vendor.example/buy/downcast/evalrequest.html";

	/**
	 * An external URL for upCast product information
	 */
	public static final String kUpcastProductURL
		= "http://www.vendor.example/products/upcast/index.html";

	/**
	 * An external URL for downCast product information
	 */
	public static final String kDowncastProductURL
		= "http://www.vendor.example/products/downcast/index.html";

	
	// --[ XSLT stylesheet configuration parameters ]----------------------------

	public static final String kPrivateStylesheetIsScrambledParameter
		= "il.stylesheet.is.scrambled";

	
	// --[ Java system configuration properties ]--------------------------------

	/**
	 * The prefix "de.lanrovia.upcast." of all de.lanrovia.upcast.* application environment properties
	 */
	public static final String kApplicationEvironmentPropertyPrefix = "de.lanrovia.upcast.";
	/**
	 * This name starts with kApplicationEvironmentPropertyPrefix, so a scan for that prefix finds
	 * it. The property names further down do not start with that prefix and are not found by such
	 * a scan.
	 */
	public static final String kUpcastServicePort = "de.lanrovia.upcast.service.port";

	// --[ Document info property names ]----------------------------------------
	/**
	 * The following constants MUST correspond to the constants used to define document properties and to their
	 * actual names ("the actual names must not be changed, ever". "Historical" comment)
	 */
	public static final String kDITitlePropname          = "title";
	public static final String kDISubjectPropname        = "subject";
	public static final String kDIAuthorPropname         = "author";
	public static final String kDIManagerPropname        = "manager";
	public static final String kDICompanyPropname        = "company";
	public static final String kDIOperatorPropname       = "operator";
	public static final String kDICategoryPropname       = "category";
	public static final String kDIKeywordsPropname       = "keywords";
	public static final String kDICommentPropname        = "comment";
	public static final String kDIDoccommentPropname     = "doccomment";
	public static final String kDIHlinkbasePropname      = "hlinkbase";
	public static final String kDICreationTimePropname   = "creationTime";
	public static final String kDIRevisionTimePropname   = "revisionTime";
	public static final String kDILastPrintTimePropname  = "lastPrintTime";
	public static final String kDILastBackupTimePropname = "lastBackupTime";
	public static final String kDIEditingMinutesPropname = "editingMinutes";
	public static final String kDINumberOfPagesPropname  = "numberOfPages";
	public static final String kDINumberOfWordsPropname  = "numberOfWords";
	public static final String kDINumberOfCharsPropname  = "numberOfChars";
	public static final String kDINumberOfCharsWSPropname  = "numberOfCharsWS";
	public static final String kDIInternalIDPropname     = "internalID";
	public static final String kDICreatorPropname        = "creator";
	/**
	 * All Pre codes are negative, so the sign alone separates them from the plain codes and from
	 * 256 and 257.
	 */
	public static final int kIntegerPropTypePre = -3;
	public static final int kRealPropTypePre    = -5;
	public static final int kDatePropTypePre    = -7;
	public static final int kBooleanPropTypePre = -11;
	public static final int kTextPropTypePre    = -30;
	public static final int kIntegerPropType = 3;
	public static final int kRealPropType  = 5;
	/**
	 * Date is 64 while its Pre code is -7. For integer, real, boolean and text the Pre code is the
	 * negated type (3/-3, 5/-5, 11/-11, 30/-30), so a date code cannot be converted by flipping
	 * the sign.
	 */
	public static final int kDatePropType  = 64;
	public static final int kBooleanPropType  = 11;
	public static final int kTextPropType    = 30;
	/**
	 * 256 and 257 lie above every plain type code.
	 */
	public static final int kDocvarPropType = 256;
	
	/**
	 * Contains a reference to a variable specified in a 'template'
	 * pipeline. These variables will be declared to pipeline variables which
	 * will not have any configuration UI available. The pipeline modules will
	 * then have to figure out where these variables' values come from
	 * (e.g. from a variable directly added to the upCast App Configuration, 
	 * or some other location).
	 * One example where this is used is the upCast Annotation Interface.  
	 */
	public static final int kTemplateRefPropType = 257;
	/**
	 * These names are the values stored in PropTypeToStringHash.
	 */
	public static final String kIntegerPropTypeName = "integer";
	public static final String kRealPropTypeName    = "real";
	public static final String kDatePropTypeName    = "date";
	public static final String kBooleanPropTypeName = "boolean";
	public static final String kTextPropTypeName    = "text";
	/**
	 * Although named as text property types, docvar and templateref have their own strings,
	 * distinct from "text".
	 */
	public static final String kTextPropTypeDocvar    = "docvar";
	public static final String kTextPropTypeTemplateRef    = "templateref";
	public static final Hashtable PropTypeToStringHash = new Hashtable();

	// --[ HashMap lookup for property type ]------------------------------------ 
	static
	{
		// Keys are boxed Integer values, and Hashtable matches keys by equals, so a lookup must
		// pass an Integer; a Long or Short of the same value finds nothing. Hashtable rejects null
		// keys, so get(null) throws NullPointerException.
		PropTypeToStringHash.put( new Integer( kIntegerPropType ), kIntegerPropTypeName );
		PropTypeToStringHash.put( new Integer( kRealPropType    ), kRealPropTypeName );
		PropTypeToStringHash.put( new Integer( kDatePropType    ), kDatePropTypeName );
		PropTypeToStringHash.put( new Integer( kBooleanPropType ), kBooleanPropTypeName );
		PropTypeToStringHash.put( new Integer( kTextPropType    ), kTextPropTypeName );

		// The negative Pre codes map to the same names as the plain codes, so a name does not tell
		// which of the two a value was. Turning this table around is not one-to-one.
		PropTypeToStringHash.put( new Integer( kIntegerPropTypePre ), kIntegerPropTypeName );
		PropTypeToStringHash.put( new Integer( kRealPropTypePre    ), kRealPropTypeName );
		PropTypeToStringHash.put( new Integer( kDatePropTypePre    ), kDatePropTypeName );
		PropTypeToStringHash.put( new Integer( kBooleanPropTypePre ), kBooleanPropTypeName );
		PropTypeToStringHash.put( new Integer( kTextPropTypePre    ), kTextPropTypeName );
		// Docvar and templateref have no negative counterpart. Any int not put here returns null
		// from get.
		PropTypeToStringHash.put( new Integer( kDocvarPropType ), kTextPropTypeDocvar );		
		PropTypeToStringHash.put( new Integer( kTemplateRefPropType ), kTextPropTypeTemplateRef );		
	}

	
	// --[ Pseudo field type strings (indicated by leading "upcast-") ]----------

	/**
	 * The field type string for heading number fields. This "field type" is actually not contained in field instructions,
	 * but instead represents the automatic heading numbering mechanisms of upCast
	 */
	public static final String kUCFieldTypeHeadingNumber = "upcast-HEADINGNUMBER";
	public static final String kUCFieldTypeNoteNumber = "upcast-NOTENUMBER";
	/**
	 * The field type string for footnote number fields. This field type is actually represented by footnote-specific eXtensions
	 * in the internal representation. It should not be used in the code anymore. Same goes for Endnotes
	 */
	//TODO: remove this? or keep as a reference
	@Deprecated
	public static final String kUCFieldTypeFootnoteNumber = "upcast-FOOTNOTENUMBER";
	@Deprecated
	public static final String kUCFieldTypeEndnoteNumber  = "upcast-ENDNOTENUMBER";
	//TODO: create real constant
	public static final String kUCFieldTypeAnnotationNumber  = "upcast-ANNOTATIONNUMBER";
	
	
	// --[ Pseudo block types ]--------------------------------------------------

	public static final String kBlockTypeSectionIntroduction = "upcast-SECTIONINTRO";
	//TODO: introduction section for parts


	// --[ Object container types ]--------------------------------------------------
	public static final String kObjectContainerUnknownType = "unspecified";
	public static final String kObjectContainerMathTypeType = "math";
	
	
	// --[ Native API constants ]------------------------------
	public static final String kNativeAPIDLLName = "i-loop.dll";


	// --[ upCast preferences handling ]----------------------------------------------------
	public static final String kPreferencesFileName = "preferences7.plist";

	
	// --[ upCast document extensions ]----------------------------------------------------
	public static final String kFileExtensionUpcastDocument = "ucdoc";
	public static final String kFileExtensionLicenseFile = "uclicense";
	public static final String kFileExtensionParameterSet = "ucpar";
	
	/**
	 * Both license file names end in kFileExtensionLicenseFile.
	 */
	public static final String kEvalLicenseFileName  = "upcast-eval.uclicense";
	public static final String kLicenseFileName      = "upcast.uclicense";

	// --[ Configuration property names ]---------------------------------------------------

	/**
	 * The name of the Java property containing the EXE directory location.
	 */
	public static final String kEXEInstallationDirPropertyName = "de.lanrovia.exe.location";
	/**
	 * The name of the Java property containing the Windows system directory or null if not on Windows.
	 * <strong>Provided for backward compatibility! Do not use new, very! rarely relevant.</strong>
	 */
	public static final String kWindowsSystemDirPropertyName = "de.lanrovia.host.system";
	/**
	 * The name of the Java property containing the Application directory location.
	 */
	public static final String kApplicationInstallationDirPropertyName = "de.lanrovia.application.location";
	/**
	 * Whether Debug-Level messages of the logger should be output.
	 * (Default is true; if set to false, this is omitted)
	 * Can be set by Console Option "-debug" as well; the preferences value has a lower priority than the Console Option
	 */
	public static final String kLoggerDebug = "de.lanrovia.logger.debug";
	/**
	 * The name of the Java property which, when set to some, enables special debug behaviour for Windows-specific parts in pipeline modules
	 * (e.g. System-Specific rendering extensions) on a Mac system.  
	 */
	public static final String kDebugForceWindowsPropertyName ="de.lanrovia.debug.forcewindows";
	/**
	 * The name of the Java property containing the global preferences directory location of upCast.
	 */
	public static final String kPreferencesDirPropertyName = "de.lanrovia.preferencesdir";
	/**
	 * The name of the Java property containing the support files directory location of upCast.
	 * (empty when upCast is not installed)
	 */
	public static final String kSupportDirPropertyName = "de.lanrovia.supportdir";
	/**
	 * The name of the Java property containing the upCast application support directory location of upCast.
	 */
	public static final String kApplicationSupportDirPropertyName = "de.lanrovia.application.supportdir";
	/**
	 * The name of the Java property containing the upCast application preferences directory location of upCast.
	 */
	public static final String kApplicationPreferencesDirPropertyName = "de.lanrovia.application.preferencesdir";
	/**
	 * The name of the Java property containing the upCast application log directory location of upCast.
	 */
	public static final String kApplicationLogDirPropertyName = "de.lanrovia.application.logdir";
	/**
	 * The name of the Java property containing the upCast application log file name
	 */
	public static final String kApplicationLogFilePropertyName = "de.lanrovia.application.logfile";
	/**
	 * The name of the Java property containing the upCast application log file size limit in bytes.
	 */
	public static final String kApplicationLogSizePropertyName = "de.lanrovia.application.logsize";
	/**
	 * The name of the Java property containing the upCast application temporary folder location of upCast.
	 */
	public static final String kApplicationTmpDirPropertyName = "de.lanrovia.application.tmpdir";
	public static final String kApplicationLicenseDirPropertyName = "de.lanrovia.application.licensedir";
	/**
	 * The name of the Java property containing the logging level specification of upCast.
	 * It is used to set a simple Console.LOG_LEVEL property on the commandline.
	 */
	public static final String kApplicationLogLevelPropertyName = "de.lanrovia.loglevel";

	public static final String kApplicationLogEventFilterConfigPropertyName = "de.lanrovia.logfilterspec";

	/* Translation adjustment constants:
		(these should only be used in very rare circumstances and should be declared here, if at all) */

	/**
	 * The name of the property that controls whether the new image reference rendering is used.
	 */
	public static final String kDowncastUseNewImageReferenceRenderingPropertyName = "de.lanrovia.downcast.newimgrefrendering";

	/**
	 * The name of the user preference that limits variable resolution recursion.
	 */
	public static final String kMaxResolutionRecursionDepthPropertyName = "de.lanrovia.application.maxvarrecursion";

	
	/**
	 * The URL of the upCast version information document.
	 */
	public static final String kVersionInformationURL = "http://versioncheck.vendor.example/upcast7.plist";

	
	// --[ MODE_XXX constants used in PatternUtils ]-----------------------------
	/** resolve escaping by backslash (prefixing the character with a backslash renders it literal) */
	public static final int kMODE_BACKSLASH    = 0;
	/** resolve escaping by doubling the character (a doubled character is rendered literally) */
	public static final int kMODE_DOUBLING     = 1;

	     
	// --[ Default upCast map content ]------------------------------------------

	public static final String kPUM_UpcastCSSUnitMap =
		"${include(encoding:\"UTF-8\"):jar:!/de/lanrovia/upcast/resources/config/cssunits.map}";
	
	/**
	 * These map strings are include variables: "include" is kVarRealmINCLUDE, and the path after
	 * "jar:!" names a resource inside the jar, read as UTF-8. Only the CSS unit map goes into
	 * kPUMDefaults and only the XML map goes into kUTMDefaults. The XMLNS and HTML strings are in
	 * neither default.
	 */
	public static final String kUTM_UpcastXMLMap =
		"${include(encoding:\"UTF-8\"):jar:!/de/lanrovia/upcast/resources/config/xml.map}";
    public static final String kUTM_UpcastXMLNSMap =
        "${include(encoding:\"UTF-8\"):jar:!/de/lanrovia/upcast/resources/config/xmlNS.map}";

	public static final String kUTM_UpcastHTMLMap =
		"${include(encoding:\"UTF-8\"):jar:!/de/lanrovia/upcast/resources/config/html.map}";
			
	/**
	 * The default contents of the entity map
	 * Note:
	 * As soon as more default character maps are added, the constructor of EntityMap must be modified accordingly!
	 */
	public static final String kPUMDefaults =
		kPUM_UpcastCSSUnitMap + "\n";

	/**
	 * The default contents of the character map
	 * Note:
	 * As soon as more default character maps are added, the constructor of UnicodeTranslationMap must be modified accordingly!
	 */
	public static final String kUTMDefaults =
		kUTM_UpcastXMLMap + "\n";


	// ---[ Element names used across the system ]-------------------------------
	
	public static final String kVirtualRootTagNameString = "VirtualRoot";

	// --[ Additional attribute names used across the system are ]--------------------------------------------------

	public static final String kAlternativeTextAttrNameString = "description"; // attribute for generically typed objects
	/**
	 * The attr used for significance of index targets
	 */
	public static final String kIndexSignificanceAttrNameString = "significance";
	/**
	 * It remembers the selected item in a dropdown choice list.
	 */
	public static final String kFormDropdownChoiceIndexAttrNameString = "dropdown-index";
	/**
	 * This is used in FTEXT/@upcast:selected-value in order to store form field text data.
	 */
	public static final String kFormSelectedValueAttrNameString = "selected-value";
	/**
	 * This is used to specify the default value of a form field.
	 */
	public static final String kFormDefaultValueAttrNameString = "default-value";
	/**
	 * Marks that a listbox must be shown for the form field rather than a dropdown menu.
	 */
	public static final String kFormHasListboxAttrNameString = "listbox";
	/**
	 * This is only for form fields and indicates that the field may not be accessed due to "form protection".
	 */
	public static final String kFormProtectedAttrNameString = "protected";
	/**
	 * Form field attribute containing the status line text for that form field (can come from F1 popup help - should be refactored out)
	 */
	public static final String kFormStatusLineTextAttrNameString = "statusline-text";
	/**
	 * Form field attribute containing the help text for that form field (can come from F1 popup help - should be refactored out)
	 */
	public static final String kFormHelpTextAttrNameString = "help-text";
	/**
	 * Usable on many elements. Stores Word style name (usually from paragraph)
	 */
	public static final String kFormStyleNameAttrNameString = "stylename";
	/**
	 * An internal form field name
	 */
	public static final String kFormFieldNameAttrNameString = "fieldname";
	/**
	 * The maximum length in characters of the text contained in the text field.
	 */
	public static final String kFormTextMaxLengthAttrNameString = "textlength";
	/**
	 * The type information on the text data in the text field.
	 */
	public static final String kFormTextTypeAttrNameString = "texttype";
	/**
	 * For use in Footnote references: this attribute states if this is really an endnote reference - where the NOTE element is converted into an ENDNOTE element. 
	 */
	public static final String kIsEndnoteAttrNameString = "is-endnote";
	/**
	 * The note number display
	 */
	public static final String kNotenumberAttrNameString = "notenumber";
	/**
	 * The note numbering and counter restart specification
	 */
	public static final String kNumberingStyleAttrNameString = "numberingstyle";
	/**
	 * An OLE object's binary data data
	 */
	public static final String kDataAttrNameString = "data";
	/**
	 * The list item's marker formatting
	 */
	public static final String kListMarkerFormattingAttrNameString = "listmarkerformat";
	/**
	 * The list item's marker position relative to the text
	 */
	public static final String kListMarkerPositionAttrNameString = "listmarkerpos";
	/**
	 * An attribute to communicate in the list item what follows the list marker
	 */
	public static final String kListMarkerFollowAttrNameString = "listmarkerfollow";
	/**
	 * An attribute to communicate in the list item what the list marker's horizontal alignment is in respect to the space 
	 * between the list margin and the position where the list content begins (following the list item marker, if any is present).
	 */
	public static final String kListMarkerAlignmentAttrNameString = "listmarkeralign";
	/**
	 * Saves the amount of space between the left page margin or the border of the left margin column and the left margin of the non-first
	 * list lines of the list item (with justified text, the left border of the lines from the 2nd line on)
	 */
	public static final String kListLeftMarginAttrNameString ="listleftmargin";
	/**
	 * The attribute indicating the id of the author of an annotation.
	 */
	public static final String kAnnotationAuthorIDAttrNameString = "authorid";
	/**
	 * The attribute indicating the name of the author of an annotation.
	 */
	public static final String kAnnotationAuthorNameAttrNameString = "authorname";
	/**
	 * The attribute indicating Mirror margins are set for the document.
	 */
	public static final String kMirrorMarginsAttrNameString = "mirrormargins";
	/**
	 * The attribute indicating Facing pages are set for the document.
	 */
	public static final String kFacingPagesAttrNameString = "facingpages";
	/**
	 * The attribute which governs the distance from the page bottom that the footer is.
	 */
	public static final String kFooterDistAttrNameString = "footerdist";
	/**
	 * The attribute which governs the distance from the page top that the header is.
	 */
	public static final String kHeaderDistAttrNameString = "headerdist";
	/**
	 * The attribute containing the distance between the two columns of page text (only used in text width optimizer).
	 */
	public static final String kGutterWidthAttrNameString = "gutterwidth";
	/**
	 * The widowctrl attribute
	 */
	public static final String kWidowControlAttrNameString = "widowctrl";
	/**
	 * The "page break after" attribute
	 */
	public static final String kPageBreakAfterAttrNameString = "pbafter";
	/**
	 * The "page break before" attribute
	 */
	public static final String kPageBreakBeforeAttrNameString = "pbbefore";
	/**
	 * The "page break inside" attribute
	 */
	public static final String kPageBreakInsideAttrNameString = "pbinside";
	/**
	 * The paragraph's border lines.
	 */
	public static final String kParagraphBordersAttrNameString = "parborders";
	/**
	 * The table cell's margin.
	 */
	public static final String kTableCellMarginAttrNameString = "cellmargin";
	/**
	 * The cell's inner borders. (I.e. the table's column separators.)
	 */
	public static final String kTableCellBordersAttrNameString = "cellborders";
	/**
	 * The row's inner borders. (I.e. the table's row separators.)
	 */
	public static final String kTableRowBordersAttrNameString = "rowborders";
	/**
	 * The table's column count.
	 */
	public static final String kTableColumnCountAttrNameString = "columns";
	/**
	 * A table row's "is header" attribute.
	 */
	public static final String kTableRowIsHeaderAttrNameString="rowisheader";
	/**
	 * The table's column widths as a list of percentages
	 */
	public static final String kTableRelColWidthsAttrNameString = "tablecolwidths-percent";
	/**
	 * The table's column widths.
	 * A comma-separated list of integers specifies the (contextually dependent - usually twip) widths of the corresponding columns.
	 */
	public static final String kTableColWidthsAttrNameString = "tablecolwidths";
	/**
	 * The attribute saving the original horizontal alignment as passed to tblpPr.
	 */
	public static final String kHorizontalAlignmentOrigAttrNameString="orighalign";
	/**
	 * The attribute on an image naming the horizontal alignment: page; right; left; center; margins.
	 * The calling tag naming the anchor position of left- and right- margins is 'tblpPr' (left and right are used again as individual values)
	 */
	public static final String kHorizontalAlignmentAttrNameString = "halign";
	/**
	 * The left indent specified by the object (not used for wrap-positioned objects)
	 */
	public static final String kLeftIndentAttrNameString = "lindent";
	/**
	 * The data source type (remote http document/local-document/computed)
	 */
	public static final String kSourceTypeAttrNameString = "sourcetype";
	/**
	 * The document's MIME type.
	 */
	public static final String kMimeTypeAttrNameString = "mimetype";
	/**
	 * The image's name (obtained from a VML PICT object), or the embedded object's name
	 */
	public static final String kSourceNameAttrNameString = "source";
	/**
	 * The source name as originally specified.
	 */
	public static final String kSpecifiedSourceNameAttrNameString = "specified-source";
	/**
	 * A pseudo file path representing data (binary and text) and used for consistent system-wide handling
	 * of binary data and duplicate file references
	 */
	public static final String kFileHashAttrNameString = "filehash";
	/**
	 * The target image height in (usually twips).
	 */
	public static final String kHeightAttrNameString = "height";
	/**
	 * The table border width (or 0 if no border is displayed)
	 */
	public static final String kTableBorderAttrNameString = "border";
	/**
	 * The visible width of an object (as opposed to kWidthAttrNameString)
	 */
	public static final String kVisualWidthAttrNameString = "visible-width";
	/**
	 * The target image width in (usually twips)
	 */
	public static final String kWidthAttrNameString = "width";
	/**
	 * The paragraph and annotation background color.
	 */
	public static final String kParBgColorAttrNameString = "parbgcolor";
	/**
	 * The table cell background color.
	 */
	public static final String kCellBgColorAttrNameString = "cellbgcolor";
	/**
	 * Cell Vertical alignment
	 */
	public static final String kCellVerticalAlignAttrNameString = "valign";
	/**
	 * The hyperlink's "target type"
	 */
	public static final String kTargetTypeAttrNameString = "targettype";
	/**
	 * The role of the content in the output document.
	 * Rendition hints must be mapped to this in the mapping rules
	 */
	public static final String kRoleAttrNameString = "role";
	/**
	 * Obtains some information (upl code-added) about the style numbering system of headings.
	 * (NumPr, Letter, Roman)
	 */
	public static final String kNumberingAttrNameString = "numbering";
	/**
	 * An indirection link / code to reference directly 
	 */
	public static final String kIDRefAttrNameString = "idref";
	/**
	 * A very special case of kIDRefAttrNameString at the moment to link choicelists
	 */
	public static final String kChoicelistRefAttrNameString = "choicelistref";
	/**
	 * An indirection link / code to reference directly, this is the source of the reference
	 */
	public static final String kIDAttrNameString = "id";
	/**
	 * An human-readable display string to display in lists of available targets for the hyperlink creation dialog
	 */
	public static final String kRefDisplayAttrNameString = "refdisplay";
	/**
	 * The "raw" target reference, as extracted from the HYPERLINK instruction
	 */
	public static final String kRawTargetAttrNameString = "rawtarget";
	/**
	 * The fully qualified target name/path/reference
	 */
	public static final String kHrefTargetAttrNameString = "href";
	/**
	 * The action part of the link
	 */
	public static final String kActionAttrNameString = "action";
	/**
	 * The base URL of the link
	 */
	public static final String kBaseUrlAttrNameString = "base-url";
	/**
	 * The abstract jump location, either a Word fragment (upper case) or a part/text fragment
	 */
	public static final String kFragmentAttrNameString = "fragment";
	/**
	 * The raw jump location (not including the "#")
	 */
	public static final String kRawFragmentAttrNameString  = "rawfragment";

	/**
	 * Text style associated to this element
	 */
	public static final String kStyleNameAttrNameString = "styleId";
	/**
	 * Invisible cell flag.  Emitted when true.
	 */
	public static final String kCellInvisibleAttrNameString = "invisible";
	
	public static final String kCellRowspanAttrNameString = "rowspan";

	public static final String kCellColspanAttrNameString = "colspan";
	public static final String kColsepAttrNameString = "colsep";
	public static final String kRowsepAttrNameString = "rowsep";
	/**
	 * This has the same "valign" value as kCellVerticalAlignAttrNameString. Both constants name
	 * one attribute and must change together.
	 */
	public static final String kVAlignAttrNameString = "valign"; // used by table and table cell
	/**
	 * Extra attribute for marking the DIV/TABLE pair as an upCast floater. Values: none, left, center, right
	 */
	public static final String kFrameAttrNameString = "frame";
	/**
	 * Information about the rotation of the content.
	 */
	public static final String kRotateAttrNameString = "rotate";
	/**
	 * Attribute for expressing desired table model: limited/ straight table / none for dissolving
	 */ 
	public static final String kTableModelAttrNameString = "table-model";
	/**
	 * The list item's numbering text
	 */
	public static final String kListItemNumberingStringAttrNameString = "numberingtext";
	/**
	 * The listitem's style.
	 */
	public static final String kListStyleAttrNameString = "liststyle";
	/**
	 * URL displayed e.g. on status line
	 */
	public static final String kURLAttrNameString = "url";

	
	public static final String kSubDocTypeAttrNameString = "subdoctype";

	public static final String kLevelAttrNameString = "level";
	public static final String kTypeAttrNameString = "type";
	
	public static final String kMarkupRegexActionNameString = "markupregexaction";
	public static final String kMarkupRegexGroupIndexString = "markupregexgroupindex";	
	
	/**
	 * Attribute hierarchy: used to show the hierarchy between different numbered headings: chapter x.x.SKIP.x
	 */
	public static final String kHierarchyAttrNameString = "hierarchy";


	public static final String kContentTagNameString = "content";	
	public static final String kReferenceTagNameString = "reference";

	public static final String kPagefooterTagNameString = "pagefooter";
	public static final String kPagefootersTagNameString = "pagefooters";	
	public static final String kPageheaderTagNameString = "pageheader";
	public static final String kPageheadersTagNameString = "pageheaders";

	public static final String kBinariesTagNameString = "binaries";
	public static final String kChoicelistsTagNameString = "choicelists";
	public static final String kChoicelistTagNameString = "choicelist";
	public static final String kIndextargetsTagNameString = "indextargets";
	public static final String kSeeTagNameString = "see";
	public static final String kBoxTagNameString = "box";
	public static final String kBoxesTagNameString = "boxes";
	public static final String kTOCsTagNameString = "tocs";
	public static final String kTOCTagNameString = "toc";
	public static final String kAnnotationTagNameString = "annotation";
	public static final String kAnnotationsTagNameString = "annotations";
	public static final String kEndnoteTagNameString = "endnote";
	public static final String kEndnotesTagNameString = "endnotes";
	public static final String kFootnoteTagNameString = "footnote";
	public static final String kFootnotesTagNameString = "footnotes";
	public static final String kExtflowTagNameString = "extflow";

	public static final String kContentRefTagNameString = "contentref";
	public static final String kHeadTagNameString = "head";
	public static final String kBodyTagNameString = "body";
	public static final String kPagebreakTagNameString = "pagebreak";
	public static final String kColumnbreakTagNameString = "columnbreak";
	public static final String kLinebreakTagNameString = "linebreak";
	public static final String kLinestartTagNameString = "linestart";
	public static final String kPagestartTagNameString = "pagestart";
	
	public static final String kAlternativeContainerTagNameString = "alternatives";
	public static final String kGenTextTagNameString = "gentext";
	public static final String kBlockTagNameString = "block";
	public static final String kSectionIntroTagNameString = "sectionintro";
	/**
	 * The tag name of the inline element
	 */
	public static final String kInlineTagNameString = "inline";
	public static final String kFormDropdownChoiceTagNameString = "choice";
	/**
	 * "choicelist" equals kChoicelistTagNameString, so both constants name the same element.
	 */
	public static final String kFormDropdownChoicesTagNameString = "choicelist";
	public static final String kFormDropdownTagNameString = "formdropdown";
	public static final String kFormCheckboxTagNameString = "formcheckbox";
	public static final String kFormTextTagNameString = "formtext";
	public static final String kImageTagNameString = "image";
	public static final String kShapeTagNameString = "shape";
	public static final String kOLETagNameString = "ole";
	public static final String kObjectTagNameString = "object";
	public static final String kExtObjectTagNameString = "extobject";
	public static final String kEndTargetTagNameString = "endtarget";
	public static final String kTargetTagNameString = "target";
	public static final String kLinkTagNameString = "link";
	/**
	 * Used in downcast to represent a marked spot within the text - usually an indexentry in the text.
	 */
	public static final String kIndexTargetTagNameString = "indextarget";
	/**
	 * Used for mapping to xhtml/Wordstyle indexentry.
	 */
	public static final String kIndexEntryTagNameString = "indexentry";
	/**
	 * The level inside the index.
	 */
	public static final String kIndexEntryLevelAttrNameString = "indexlevel";
	public static final String kParagraphTagNameString = "par";
	public static final String kHeadingTagNameString = "heading";
	public static final String kListItemTagNameString = "item";
	/**
	 * ID is true when this item is the very first one of the list. It is not to contain other attributes.
	 */
	public static final String kListFirstItemAttrNameString = "list-firstitem";
	/**
	 * The display list item attribute that controls whether a text-list marker should be displayed for that item.
	 * Used in slide mode. Derived from paragraph property attribute "outline-level".
	 */
	public static final String kListHasMarkerAttrNameString = "list-hasmarker";
	public static final String kListTagNameString = "list";
	public static final String kTableCellTagNameString = "cell";
	public static final String kTableRowTagNameString = "row";
	public static final String kTableTagNameString = "table";
	public static final String kSectionTagNameString = "section";
	public static final String kPartTagNameString = "part";
	/**
	 * A sub document is what we conventionally call a floater <div> 
	 */
	public static final String kSubDocumentTagNameString = "floater";
	/**
	 * This is the root tag for the language content in the XML/XHTML.
	 */
	public static final String kDocumentTagNameString = "document";


	/**
	 * These have the same values as kAnnotationAuthorIDAttrNameString and
	 * kAnnotationAuthorNameAttrNameString, so renaming one pair without the other splits a single
	 * attribute in two.
	 */
	public static final String kAuthorIdAttrNameString = "authorid";
	public static final String kAuthorNameAttrNameString = "authorname";
	/**
	 * The date attribute.
	 */
	public static final String kDateAttrNameString = "date";
	/**
	 * This message attribute defines some information (upl-code-amended) about the style name.
	 */
	public static final String kStyleAttrNameString = "style";
	/**
	 * The raw class attribute.
  	 */
	public static final String kRawClassAttrNameString = "rawclass";
	/**
	 * The quoted CSS class. Usually added by CSS processing etc. - creates a new CSS element style
	 */
	public static final String kCSSQuotedClassAttrNameString = "class";
	/**
	 * An attribute for the page number in the text content area.
	 */
	public static final String kPagenumberAttrNameString = "pagenumber";
	public static final String kDocumentinfoTagNameString = "documentinfo";
	public static final String kPropertyTagNameString = "property";

	/**
	 * The tag name for hidden content (content that is not wanted in the output).
	 */
	public static final String kHiddenTagNameString = "hidden";
	public static final String kDeletedTagNameString = "deleted";
	public static final String kInsertedTagNameString = "inserted";
	public static final String kHighlightTagNameString = "highlight";
	/**
	 * "style" is also the value of kStyleAttrNameString. Only its use as an element or attribute
	 * name tells the two apart.
	 */
	public static final String kStyleTagNameString = "style";
	/**
	 * is-firstpart is a boolean attribute that marks the first part's PART tag. Each section starts with
	 * a PART.  It is only present if true.
	 */
	public static final String kIsFirstPartAttrNameString="is-firstpart";
	/**
	 * If type is group, this means it is some collected stuff at start of section.
	 */
	public static final String kPartIsGroupingAttrNameString="is-grouping";
	/**
	 * This is on a <part> element to indicate what level this is as a heading.
	 * This is taken from the paragraph's tag or attribute.
	 */
	public static final String kHeadingLevelAttrNameString="heading-level";
	
	/**
	 * Describes a full element style information string.
	 */
	public static final String kFullStyleAttrName = "fullStyle";
	
	/**
	 * Describes a style info string for the differentia to the parent element's style
	 */
	public static final String kOverrideStyleAttrName = "diffStyle";
	
	/**
	 * The catch-all block of kDefaultSerializationFilterCode excludes this attribute together with
	 * fullStyle and diffStyle.
	 */
	public static final String kClassStyleAttrName = "classStyle";
	
	/** ?? This is a hack. There has to be a better (approved) way to deal with this elements which dont have style info - they are often entirely different
	 * objects and should not have style info. But some should be added to the output for things to work. Not all are dealt with which is a problem
	 */
	public static HashSet<String> kNoFullStyleInfoElements = new HashSet<>();
	static {
		// The set holds bare element names with no namespace. One entry covers every constant with
		// the same string: kChoicelistTagNameString and kFormDropdownChoicesTagNameString are both
		// "choicelist". Adding an equal string a second time has no effect.
		kNoFullStyleInfoElements.add(Constants.kDocumentinfoTagNameString);
		kNoFullStyleInfoElements.add(Constants.kPropertyTagNameString);
		kNoFullStyleInfoElements.add(Constants.kExtflowTagNameString);
		kNoFullStyleInfoElements.add(Constants.kFootnotesTagNameString);
		kNoFullStyleInfoElements.add(Constants.kEndnotesTagNameString);
		kNoFullStyleInfoElements.add(Constants.kIndextargetsTagNameString);
		kNoFullStyleInfoElements.add(Constants.kBinariesTagNameString);
		kNoFullStyleInfoElements.add(Constants.kAnnotationsTagNameString);
		kNoFullStyleInfoElements.add(Constants.kBoxesTagNameString);
		kNoFullStyleInfoElements.add(Constants.kHeadTagNameString);
		kNoFullStyleInfoElements.add(Constants.kChoicelistsTagNameString);
		kNoFullStyleInfoElements.add(Constants.kPageheadersTagNameString);
		kNoFullStyleInfoElements.add(Constants.kPagefootersTagNameString);
		kNoFullStyleInfoElements.add(Constants.kIndexEntryTagNameString); 
		kNoFullStyleInfoElements.add(Constants.kIndexTargetTagNameString); 
		kNoFullStyleInfoElements.add(Constants.kChoicelistTagNameString);
		kNoFullStyleInfoElements.add(Constants.kFormDropdownChoiceTagNameString);
		kNoFullStyleInfoElements.add(Constants.kOLETagNameString);
		kNoFullStyleInfoElements.add(Constants.kFormCheckboxTagNameString);
		kNoFullStyleInfoElements.add(Constants.kContentRefTagNameString);
		kNoFullStyleInfoElements.add(Constants.kPagebreakTagNameString);
		kNoFullStyleInfoElements.add(Constants.kLinebreakTagNameString);
		kNoFullStyleInfoElements.add(Constants.kColumnbreakTagNameString);
		kNoFullStyleInfoElements.add(Constants.kTOCsTagNameString);
		kNoFullStyleInfoElements.add(Constants.kSeeTagNameString);
	}


	/**
	 * Don't change this! we need to used the same default wrap distance that Word uses on
	 * the calculation side. If wrapping calculations aren't made the same, chaos ensues.
	 */
	public static String kDefaultWrapDistance = "114305"; 
	
	// --[ Paths under the scm supportdir ]-----------------------------------------
	/** The subfolder where the DLLs are located */
	public static final String kDLLFolderRelative = "DLLs";
	/** The subfolder where the ILGW windows applications are installed to */
	public static final String kEXEFolderRelative = "EXEs";

	/** The Windows Word Access Gateway Filename! */
	public static final String kOFFICEGATEWAY_EXEName = "il-gw.exe";
	public static final String kMATHTYPEGATEWAY_EXEName = "il-mt.exe";
	public static final String kREGISTRYWRITER_EXEName = "il-rw.exe";
	
	// --[ Paths under the user supportdir ]-----------------------------------------
	public static final String kCustomEncodingsDirectoryName = "Encodings";
	
	/** The name of the user-defined stdfonts.config file to override the in-built one */
	public static final String kStandardFontsFilename = "stdfonts.config";
	/** The location of the stdfonts data within the Jar / App bundle */
	public static final String kStandardFontsDefinitionLocation = "/de/lanrovia/resources/config/stdfonts.config";

	/**
	 * The file name ends in kFileExtensionUpcastDocument.
	 */
	public static final String kPipelineTemplateRootFilename = "template.ucdoc";
	
	// --[ Miscellaneous purpose constants ]------------------------------------------------

	public static final int kDefaultPixmapResolutionDPI = 96;
	public static final int kDefaultWordLinkKillTimeout = 300 ;  // 5 minutes wait time for Word listening on Windows...

	public static final String kMathMLModeNone = "none";
	public static final String kMathMLModeMathML = "mathml";
	public static final String kMathMLModeImage = "image";

	public static final String kUnknownUnicodeReplacementString = "_";

	public static final String kNumberOfTasksParamName = "il:NumberOfTasks";

	// --[ numeric OURDEBUGSPEC leve values and levels ]------------------------------------------------
	public static final int kDebugAlways = 0;

	/**
	 * In every group Hi is the smallest number and Lo the largest, and kDebugAlways (0) is below
	 * all of them. Values repeat across groups (4 is ValHi, TraceMed and StateMed), so a number
	 * alone does not show which group it came from.
	 */
	public static final int kDebugValHi = 4;
	public static final int kDebugValMed = 7;
	public static final int kDebugValLo = 9;

	public static final int kDebugActionHi = 2;
	public static final int kDebugActionLo = 7;

	public static final int kDebugTraceHi = 1;
	public static final int kDebugTraceMed = 4;
	public static final int kDebugTraceLo = 8;

	public static final int kDebugStateHi = 1;
	public static final int kDebugStateMed = 4;
	public static final int kDebugStateLo = 8;

	public static final int kDebugSystemHi = 1;
	public static final int kDebugSystemMed = 2;
	public static final int kDebugSystemLo = 3;

	public static final int kDebugSugar = 1;


	// --[ Pipeline modules (their names and indices) ]--------------------------------------------------
	public static final String kModuleRTFImporter = "rtfimport";
	/**
	 * Each module name pairs with the index on the next line.
	 */
	public static final int kModuleRTFImporterIndex = 1;
	
	public static final String kModuleGroupingProcessor = "grouper";
	public static final int kModuleGroupingProcessorIndex = 2;
	
	public static final String kModuleUPLTreeProcessor  = "upl";
	public static final int kModuleUPLTreeProcessorIndex = 3;
	
	public static final String kModuleUPLProcessor  = "uplcode";
	public static final int kModuleUPLProcessorIndex = 4;
	
    public static final String kModuleXMLExporter = "xmlexport";
    /** @deprecated Use kModuleXMLExporter */
    @Deprecated
    public static final String kModuleXMLRawExporter = "xmlraw";
    
	/**
	 * Index 5 belongs to kModuleXMLExporter. The deprecated raw name just above has no index of
	 * its own.
	 */
	public static final int kModuleXMLExporterIndex = 5;
	
	public static final String kModuleSectionProcessor  = "sectioner";
	public static final int kModuleSectionProcessorIndex = 6;
	
	public static final String kModuleCommandlineProcessor  = "commandline";
	public static final int     kModuleCommandlineProcessorIndex = 7;

	public static final String kModuleXSLTProcessor = "xslt";
	public static final int kModuleXSLTProcessorIndex = 8;

	public static final String kModuleUnicodeTranslationProcessor = "unicodetranslator";
	public static final int kModuleUnicodeTranslationProcessorIndex = 9;
	
	public static final String kModuleValidationProcessor = "validator";
	public static final int kModuleValidationProcessorIndex = 10;

	public static final String kModuleCSSExporter = "css";
	public static final int kModuleCSSExporterIndex = 11;

	public static final String kModuleDocbookExporter = "docbook";
	public static final int kModuleDocbookExporterIndex = 12;

	public static final String kModulePipelineVariablesProcessor = "pipelinevars";
    public static final int kModulePipelineVariablesProcessorIndex = 13;
    
    public static final String kModuleXMLImporter = "xmlimport";
    public static final int kModuleXMLImporterIndex = 14;

    public static final String kModuleExternalPipelineProcessor = "extpipeline";
    public static final int kModuleExternalPipelineProcessorIndex = 15;
    
    public static final String kModuleListBuilderProcessor = "listbuilder";
    public static final int kModuleListBuilderProcessorIndex = 16;
    
    public static final String kModuleRTFExporter = "rtfexport";
    /**
     * The indices run 1 to 16 and then 20; no constant here uses 17 to 19. Every module has its
     * own index, so a new module needs an unused number.
     */
    public static final int kModuleRTFExporterIndex = 20;
    
	// --[ Global Pipeline variables ]--------------------------------------------------
	public static final String kGlobalDestinationFolder = "DestinationFolder";
	public static final String kGlobalImageDestinationFolder = "ImageDestinationFolder";
	public static final String kGlobalDebugFolder = "DebugFolder";
	public static final String kGlobalSourceFile = "SourceFile";
	public static final String kGlobalDestinationFile = "DestinationFile";
	public static final String kGlobalTemporaryItemsFolder = "TemporaryItemsFolder";

	// --[ Module local map keys ]--------------------------------------------------
	public final static String kGrouperMarkerColors       = "grouper:MarkerColors";
	/**
	 * As with the grouper key above, the part before the colon is the module name
	 * (kModuleRTFImporter), so each module's keys stay apart.
	 */
	public final static String kRTFDocComments            = "rtfimport:DocComments";
	public final static String kRTFImporterObject         = "rtfimport:ImporterObject";

	
	// --[ Variable realm string identifiers ]----------------------------------------------------
	public static final String kVarRealmINCLUDE = "include";
	public static final String kVarRealmJAVAPROPERTY = "javaproperty";
	public static final String kVarRealmWORKFLOW = "workflow";
	public static final String kVarRealmPIPELINE = "pipeline";
	public static final String kVarRealmMODULE = "module";
	public static final String kVarRealmMAP = "map";
	public static final String kVarRealmAPPLICATION = "application";
	public static final String kVarRealmENVIRONMENT = "environment";

	/**
	 * Each alias pairs with the realm name above in the same order.
	 */
	public static final String kVarRealmINCLUDEAlias = "inc";
	public static final String kVarRealmJAVAPROPERTYAlias = "java";
	public static final String kVarRealmWORKFLOWAlias = "wf";
	public static final String kVarRealmPIPELINEAlias = "pl";
	public static final String kVarRealmMODULEAlias = "local";
	public static final String kVarRealmMAPAlias = "";
	public static final String kVarRealmAPPLICATIONAlias = "app";
	public static final String kVarRealmENVIRONMENTAlias = "env";

	public static final String kVarRealmINCLUDENamespaceName = "http://www.infinity-loop.de/namespace/upcast-realm/include";
	public static final String kVarRealmJAVAPROPERTYNamespaceName = "http://www.infinity-loop.de/namespace/upcast-realm/javaproperty";
	public static final String kVarRealmPIPELINENamespaceName = "http://www.infinity-loop.de/namespace/upcast-realm/pipeline";
	public static final String kVarRealmMODULENamespaceName = "http://www.infinity-loop.de/namespace/upcast-realm/module";
	public static final String kVarRealmMAPNamespaceName = "http://www.infinity-loop.de/namespace/upcast-realm/map";
	public static final String kVarRealmAPPLICATIONNamespaceName = "http://www.infinity-loop.de/namespace/upcast-realm/application";
	public static final String kVarRealmENVIRONMENTNamespaceName = "http://www.infinity-loop.de/namespace/upcast-realm/environment";

	/**
	 * A list of all environment variable realm namespace names used by the UPL preprocessor.
	 */
	public static final ArrayList kVarRealmNamespaceNames = new ArrayList();
	static {
		// The list order fixes the iteration order: include, javaproperty, pipeline, module, map,
		// application, environment. The workflow realm has a name and an alias but no namespace
		// name, so it is neither in this list nor in the map below. This list and the map must
		// cover the same seven namespaces.
		kVarRealmNamespaceNames.add( kVarRealmINCLUDENamespaceName );
		kVarRealmNamespaceNames.add( kVarRealmJAVAPROPERTYNamespaceName );
		kVarRealmNamespaceNames.add( kVarRealmPIPELINENamespaceName );
		kVarRealmNamespaceNames.add( kVarRealmMODULENamespaceName );
		kVarRealmNamespaceNames.add( kVarRealmMAPNamespaceName );
		kVarRealmNamespaceNames.add( kVarRealmAPPLICATIONNamespaceName );
		kVarRealmNamespaceNames.add( kVarRealmENVIRONMENTNamespaceName );
	}
	/**
	 * A mapping hash from realm namespace name to realm name
	 */
	public static final HashMap kVarRealmNamespaceNameToRealmNameMapping = new HashMap();
	/**
	 * HashMap iteration order is unspecified, so walk kVarRealmNamespaceNames when order matters.
	 * A namespace name not put here yields null.
	 */
	static
	{
		kVarRealmNamespaceNameToRealmNameMapping.put( kVarRealmINCLUDENamespaceName,       kVarRealmINCLUDE );
		kVarRealmNamespaceNameToRealmNameMapping.put( kVarRealmJAVAPROPERTYNamespaceName,  kVarRealmJAVAPROPERTY );
		kVarRealmNamespaceNameToRealmNameMapping.put( kVarRealmPIPELINENamespaceName,      kVarRealmPIPELINE );
		kVarRealmNamespaceNameToRealmNameMapping.put( kVarRealmMODULENamespaceName,        kVarRealmMODULE );
		kVarRealmNamespaceNameToRealmNameMapping.put( kVarRealmMAPNamespaceName,           kVarRealmMAP );
		kVarRealmNamespaceNameToRealmNameMapping.put( kVarRealmAPPLICATIONNamespaceName,   kVarRealmAPPLICATION );
		kVarRealmNamespaceNameToRealmNameMapping.put( kVarRealmENVIRONMENTNamespaceName,   kVarRealmENVIRONMENT );
	}
	
	
	// --[ UPL2 preprocessor directive names ]----------------------------------------------------
	public static final String kUPLDirectiveSingleStep           = "singleStep";
	public static final String kUPLDirectiveTraceRuleApplication = "traceRuleApplication";
	public static final String kUPLDirectiveLeaveEvents          = "leaveEvents";
	public static final String kUPLDirectiveDefaultRuleMode      = "defaultRuleMode";
	public static final String kUPLDirectiveIDAttributes         = "IDAttributes";

	
	// --[ Preference file types and version constants ]-------------------------------------------

	public static final String kPrefTypeVersionQueryResult = "versionquery";
	/**
	 * Each preference file type pairs with the version number on the next line.
	 */
	public static final int    kPrefVersionVersionQueryResult = 1;
	
	public static final String kPrefTypeUpcastPipeline = "upcast-pipeline";
	public static final int kPrefVersionUpcastPipeline = 4;

	public static final String kPrefTypeUpcastPreferences = "upcast-prefs";
	public static final int kPrefVersionUpcastPreferences = 1;
	
	public static final String kPrefTypeUpcastLicense = "upcast-license";
	public static final int kPrefVersionUpcastLicense = 2;

	public static final String kPrefTypeUpcastPipelineVars = "upcast-pipelinevars";
	public static final int kPrefVersionUpcastPipelineVars = 1;	

	public static final String kPrefTypeUpcastParameterSet = "upcast-parameterset";
	public static final int kPrefVersionUpcastParameterSet = 1;	

	
	// --[ Strings used for class and object name mangling ]---------------------------------------
	public static final char kNameManglingSeparator = '\uEEEE';

	
	// --[ Invisible characters ]---------------------------------------
	public static final char kInvisibleCharacter = '\uE001';
	/**
	 * 12 is the ASCII form feed, a real control character. The neighbouring marker characters,
	 * like kNameManglingSeparator, are in the Unicode Private Use Area (U+E000 to U+F8FF), which
	 * has no standard meaning.
	 */
	public static final char kNewPageCharacter = 12;
	public static final char kColumnBreakCharacter = '\uE002';
	public static final char kHyphenationHintCharacter = '\uE003';

	public static final int kDefaultCodepage = 1252;


	// --[ Grouping Processor signal options and strings ]--------------------------------------------

	public static final String kSignalContinue = "continue";

	public static final String kSignalFATAL   = "signal-fatal";
	public static final String kSignalERROR   = "signal-error";
	public static final String kSignalWARNING = "signal-warning";
	public static final String kSignalCustom  = "custom";


	// --[ Section Processor NewNumerationRestart defines ]--------------------------------------
	public static final int kNNRestartContinuous = 0;
	public static final int kNNRestartSection    = 1;
	public static final int kNNRestartPage       = 2;

	public static final String kTimeoutErrorMessageText =
		"RUNNING TIME EXCEEDED - " +
		"This pipeline run has exceeded the maximum running time for a " +
		"single pipeline conversion (as determined by the license) " + 
		"and has therefore been force-stopped.";
	
	/**
	 * The RGB components are in the range 0 to 255.
	 */
	public static final Color kParamsetWindowBackgroundColor = new Color( 211, 221, 232 );

	/**
	 * The #namespace lines repeat the namespace name and prefix constants above literally (uci,
	 * css, cssc, csso, html, cals, xlink). Changing any of those constants needs the same edit
	 * here. xml and xmlns are used without a #namespace line because the XML Namespaces rules fix
	 * those two prefixes. uci:fullStyle, uci:diffStyle and uci:classStyle are the values of
	 * kFullStyleAttrName, kOverrideStyleAttrName and kClassStyleAttrName. Every block starts with
	 * { EXCLUDE, *:* } and then lists the attributes it lets through. The catch-all [element()]
	 * block is the last one.
	 */
	public static final String kDefaultSerializationFilterCode =	
		"#namespace uci \"http://www.infinity-loop.de/namespace/2006/upcast-internal\";\n" +
		"#namespace css \"http://www.infinity-loop.de/namespace/2006/upcast-css\";\n" +
		"#namespace cssc \"http://www.infinity-loop.de/namespace/2006/upcast-cssclass\";\n" +
		"#namespace csso \"http://www.infinity-loop.de/namespace/2006/upcast-cssoverride\";\n" +
        "#namespace html \"http://www.w3.org/HTML/1998/html4\";\n" +
        "#namespace cals \"http://www.infinity-loop.de/namespace/2006/upcast-cals\";\n" +
		"#namespace xlink \"http://www.w3.org/1999/xlink\";\n" +
		"\n" +
		"/*** Paragraphs and Inlines ***/\n" +
		"[\n" +
		"  element(uci:par) \n" +
		"  or element(uci:inline)\n" +
		"] {\n" +
		"  filter-attrs(\n" +
		"  {\n" +
		"    { EXCLUDE, *:* },\n" +
		"    { INCLUDE, xml:* },\n" +
		"    { INCLUDE, uci:* },\n" +
		"    { INCLUDE, css:* },\n" +
		"    { INCLUDE, csso:* }\n" +
		"  } );\n" +
		"}\n" +
		"\n" +
		"/*** Part ***/\n" +
		"[element(uci:part)] {\n" +
		"  filter-attrs(\n" + 
		"  {\n" + 
		"    { EXCLUDE, *:* },\n" +
		"    { INCLUDE, uci:diffStyle }\n" +
		"  } );\n" + 
		"}\n" +
		"\n" +
		"/*** Tables ***/\n" +
		"[\n" +
		"  element(html:col) \n" +
		"  or element(html:colgroup) \n" +
		"] {\n" +
		"  filter-attrs(\n" +
		"  {\n" +
		"    { EXCLUDE, *:* },\n" +
		"    { INCLUDE, uci:* },\n" +
        "    { INCLUDE, html:* }\n" +
        "  } );\n" +
		"}\n" +
		"\n" +
        "[\n" +
        "  element(cals:*)\n" +
        "] {\n" +
        "  filter-attrs(\n" +
        "  {\n" +
        "    { EXCLUDE, *:* },\n" +
        "    { INCLUDE, cals:* }\n" +
        "  } );\n" +
        "}\n" +
        "\n" +
		"[\n" +
		"  element(uci:table) \n" +
		"  or element(uci:row)\n" +
		"  or element(uci:cell)\n" +
        "  or element(html:*)\n" +
		"] {\n" +
		"  filter-attrs(\n" +
		"  {\n" +
		"    { EXCLUDE, *:* },\n" +
		"    { INCLUDE, uci:* },\n" +
		"    { INCLUDE, css:* },\n" +
        "    { INCLUDE, html:* },\n" +
		"    { INCLUDE, csso:* },\n" +
		"    { INCLUDE, uci:diffStyle }\n" + 
		"  } );\n" +
		"}\n" +
		"\n" +
		"\n" +
		"/*** Lists ***/\n" +
		"[\n" +
		"  element(uci:list) \n" +
		"] {\n" +
		"  filter-attrs(\n" +
		"  {\n" +
		"    { EXCLUDE, *:* },\n" +
		"    { INCLUDE, uci:* },    \n" +
		"    { INCLUDE, css:* },\n" +
		"    { INCLUDE, csso:* }\n" +
		"  } );\n" +
		"}\n" +
		"\n" +
		"[\n" +
		"  element(uci:item) \n" +
		"] {\n" +
		"  filter-attrs(\n" +
		"  {\n" +
		"    { EXCLUDE, *:* },\n" +
		"    { INCLUDE, uci:* }\n" +
		"  } );\n" +
		"}\n" +
		"\n" +
		"\n" +
		"/*** All other elements ***/\n" +
		"[element()] {\n" +
		"  filter-attrs(\n" +
		"  {\n" +
		"    { EXCLUDE, *:* },\n" +
		"    { INCLUDE, xml:* },\n" +
		"    { INCLUDE, xmlns:* },\n" +
		"    { INCLUDE, csso:* },\n" +
		"    { INCLUDE, uci:* },\n" +
        "    { INCLUDE, html:* },\n" +
        "    { INCLUDE, cals:* },\n" +
		"    { INCLUDE, xlink:* },\n" +
		"    { EXCLUDE, uci:fullStyle },\n" +
		"    { EXCLUDE, uci:diffStyle },\n" +
		"    { EXCLUDE, uci:classStyle }\n" +
		"  } );\n" +
		"}\n" +
		"\n";

	/**
	 * This is "windows" followed by the preference path separator, so window-state keys form one
	 * subpath of the preferences.
	 */
	public static final String kWindowStateParamPrefix = "windows" + Preferences.kPrefpathSeparatorString;

	// --[ Document type strings ]---------------------------------------

	/** Content type for the upCast Pipeline user language ("inofficial IANA media type") */
	public static final String SYNTAX_STYLE_UPL = "text/upl";
	 
	/**
	 * These are process exit statuses. 0 means success by convention, and the other values tell
	 * failure causes apart.
	 */
	public static final int kCMDEXITCODE_SUCCESS = 0;
	public static final int kCMDEXITCODE_GENERALERROR = 1;	
	public static final int kCMDEXITCODE_PIPELINENOTFOUND = 2;
	public static final int kCMDEXITCODE_ARGUMENTERROR = 3;
		
	
	// --[ XTCE Interface ]----------------------------------------------------------------------
	public static final int kSameIndentDelta = 200;

	// --[ Status icons in the UI ]--------------------------------------------------------------
	public static Icon[] gIcons = new Icon[5];
	static {
		// The load order must match kIconStop through kIconRunning (0 to 4) and the array length
		// of 5. getResource returns null for a missing image, and ImageIcon's URL constructor then
		// throws NullPointerException. Class initialization then fails with
		// ExceptionInInitializerError, and every non-constant field of this class becomes
		// unusable.
		gIcons[0] = new ImageIcon( Constants.class.getResource("/de/lanrovia/resources/images/stop.png") );
		gIcons[1] = new ImageIcon( Constants.class.getResource("/de/lanrovia/resources/images/warning.png") );
		gIcons[2] = new ImageIcon( Constants.class.getResource("/de/lanrovia/resources/images/info.png") );
		gIcons[3] = new ImageIcon( Constants.class.getResource("/de/lanrovia/resources/images/ok.png") );
		gIcons[4] = new ImageIcon( Constants.class.getResource("/de/lanrovia/resources/images/wheel.png") );
	}
	
	/**
	 * These are indices into gIcons and must stay 0 to 4 in the order the icons are loaded above.
	 */
	static public final int kIconStop    = 0;
	static public final int kIconWarning = 1;
	static public final int kIconInfo    = 2;
	static public final int kIconOk      = 3;
	static public final int kIconRunning = 4;
	
	// --[ Default size limits ]------------------------------------------------------------------
	public static final int kDefaultLogfileSizeLimitBytes = 8 * 1024 * 1024;

}
