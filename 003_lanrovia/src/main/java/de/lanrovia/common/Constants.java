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
 * Listing for global aplication constants.
 */
public class Constants {

	/*** XML Name Constants ***/

	/**
	 * Name of the XML Namespace.
	 */
	public  static final String kXMLNamespaceName = "http://www.w3.org/XML/1998/namespace";

	/**
	 * Namespace prefix used for the XML Namespace.
	 */
	public  static final String kXMLNamespacePrefix = "xml";


	/**
	 * Name of the XMLNS Namespace.
	 */
	public  static final String kXMLNSNamespaceName = "http://www.w3.org/2000/xmlns/";

	/**
	 * Namespace prefix used for the XMLNS Namespace.
	 */
	public  static final String kXMLNSNamespacePrefix = "xmlns";


	/**
	 * Name of the XML Schema Instance Namespace.
	 */
	public  static final String kXMLSchemaInstanceNamespaceName = "http://www.w3.org/2001/XMLSchema-instance";

	/**
	 * Namespace prefix used for the XML Schema Instance Namespace.
	 */
	public  static final String kXMLSchemaInstanceNamespacePrefix = "xsi";


	/**
	 * Name of the OOXML Bibliography Namespace.
	 */
	public  static final String kOOXMLBibliographyNamespaceName = "http://schemas.openxmlformats.org/officeDocument/2006/bibliography";

	/**
	 * Namespace prefix used for the OOXML Bibliography Namespace.
	 */
	public  static final String kOOXMLBibliographyNamespacePrefix = "bib";


	/**
	 * Name of the HTML 4.0 Namespace.
	 */
	public  static final String kHTML4NamespaceName = "http://www.w3.org/HTML/1998/html4";

	/**
	 * Namespace prefix used for the HTML 4.0 Namespace.
	 */
	public  static final String kHTML4NamespacePrefix = "html";


	/**
	 * Name of the XHTML Namespace.
	 */
	public  static final String kXHTMLNamespaceName = "http://www.w3.org/1999/xhtml";

	/**
	 * Namespace prefix used for the XHTML Namespace.
	 */
	public  static final String kXHTMLNamespacePrefix = "xhtml";


	/**
	 * Name of the MathML Namespace.
	 */
	public  static final String kMathMLNamespaceName = "http://www.w3.org/1998/Math/MathML";

	/**
	 * Namespace prefix used for the MathML Namespace.
	 */
	public  static final String kMathMLNamespacePrefix = "m";


	/**
	 * Name of the XLink Namespace.
	 */
	public  static final String kXLinkNamespaceName = "http://www.w3.org/1999/xlink";

	/**
	 * Namespace prefix used for the XLink Namespace.
	 */
	public  static final String kXLinkNamespacePrefix = "xlink";


	/**
	 * Name of the CALS Namespace.
	 */
	public  static final String kCALSNamespaceName = "http://www.infinity-loop.de/namespace/2006/upcast-cals";

	/**
	 * Namespace prefix used for the CALS Namespace.
	 */
	public  static final String kCALSNamespacePrefix = "cals";


	/**
	 * Name of the upCast XML Namespace managed by upCast.
	 */
	public  static final String kUpcastNamespaceName = "http://www.infinity-loop.de/namespace/2006/upcast";

	/**
	 * Namespace prefix used for the upCast XML Namespace.
	 */
	public  static final String kUpcastNamespacePrefix = "uc";

	/**
	 * Base path of the system identifiers of the upCast DTDs.
	 */
	public  static final String kUpcastSystemIDPath = "http://www.infinity-loop.de/DTD/upcast/5.0/";

	/**
	 * URN for the public identifier of the upCast XML Namespace.
	 */
	public  static final String kUpcastPublicID = "-//infinity-loop//DTD upCast 5.0//EN";

	/**
	 * URN for the public identifier of the extended il-docbook DTD.
	 */
	public  static final String kILExtendedDocBookPublicID = "-//infinity-loop//DTD DocBook V4.4-based Extension V1.0//EN";

	/**
	 * URN for the system identifier of the extended il-docbook DTD.
	 */
	public  static final String kILExtendedDocBookSystemID = "http://www.infinity-loop.de/DTD/docbook/extended/1.0/il-extended-docbook.dtd";

	/**
	 * Folder name (in local configuration repository) containing upCast DTDs.
	 */
	public  static final String kUpcastDTDLocalFolder = "upCast V5.0";


	/**
	 * Name of the internal upCast XML Namespace.
	 */
	public  static final String kUpcastInternalNamespaceName = "http://www.infinity-loop.de/namespace/2006/upcast-internal";

	/**
	 * Namespace prefix used for the internal upCast XML Namespace.
	 */
	public  static final String kUpcastInternalNamespacePrefix = "uci";


	/**
	 * Name of the upCast Word Shapes Namespace.
	 */
	public  static final String kUpcastShapeNamespaceName = "http://www.infinity-loop.de/namespace/upcast-shape";

	/**
	 * Namespace prefix used for the upCast Word Shapes Namespace.
	 */
	public  static final String kUpcastShapeNamespacePrefix = "shp";


	/**
	 * Name of the upCast Word Namespace.
	 */
	public  static final String kUpcastWordNamespaceName = "http://www.infinity-loop.de/namespace/upcast-word";

	/**
	 * Namespace prefix used for the upCast Word Namespace.
	 */
	public  static final String kUpcastWordNamespacePrefix = "word";


	/**
	 * Name of the upCast CSS Namespace.
	 */
	public  static final String kUpcastCSSNamespaceName = "http://www.infinity-loop.de/namespace/2006/upcast-css";

	/**
	 * Namespace prefix used for the upCast CSS Namespace.
	 */
	public  static final String kUpcastCSSNamespacePrefix = "css";


	/**
	 * Name of the upCast CSS Extension Namespace.
	 */
	public  static final String kUpcastCSSXNamespaceName = "http://www.infinity-loop.de/namespace/cssx";

	/**
	 * Namespace prefix used for the upCast CSS Extension Namespace.
	 */
	public  static final String kUpcastCSSXNamespacePrefix = "cssx";


	/**
	 * Name of the upCast CSS Override Namespace.
	 */
	public  static final String kUpcastCSSOverrideNamespaceName = "http://www.infinity-loop.de/namespace/2006/upcast-cssoverride";

	/**
	 * Namespace prefix used for the upCast CSS Override Namespace.
	 */
	public  static final String kUpcastCSSOverrideNamespacePrefix = "csso";


	/**
	 * Name of the upCast CSS Class Namespace.
	 */
	public  static final String kUpcastCSSClassNamespaceName = "http://www.infinity-loop.de/namespace/2006/upcast-cssclass";

	/**
	 * Namespace prefix used for the upCast CSS Class Namespace.
	 */
	public  static final String kUpcastCSSClassNamespacePrefix = "cssc";


	/**
	 * Name of the upCast UPL extension functions Namespace.
	 */
	public  static final String kUPLExtensionFunctionsNamespaceName = "http://www.infinity-loop.de/namespace/upl/utility-functions";

	/**
	 * Namespace prefix used for the upCast UPL extension functions Namespace.
	 */
	public  static final String kUPLExtensionFunctionsNamespacePrefix = "util";


	/**
	 * Name of the upCast UPL Regex context Namespace.
	 */
	public  static final String kUPLRegexContextNamespaceName = "http://www.infinity-loop.de/namespace/upl/regex-context";

	/**
	 * Namespace prefix used for the upCast UPL Regex context Namespace.
	 */
	public  static final String kUPLRegexContextNamespacePrefix = "regex";



	/**
	 * URL to the upCast evaluation request page.
	 */
	public  static final String kUpcastEvalRequestURL    = "http://www.vendor.example/buy/upcast/evalrequest.html";

	/**
	 * URL to the downCast evaluation request page.
	 */
	public  static final String kDowncastEvalRequestURL  = "http://www.vendor.example/buy/downcast/evalrequest.html";

	/**
	 * URL to the upCast product page.
	 */
	public  static final String kUpcastProductURL        = "http://www.vendor.example/products/upcast/index.html";

	/**
	 * URL to the downCast product page.
	 */
	public  static final String kDowncastProductURL      = "http://www.vendor.example/products/downcast/index.html";


	/*** Preference Name Constants ***/

	/**
	 * Parameter which defines whether the selected stylesheet is scrambled.
	 */
	public static final String kPrivateStylesheetIsScrambledParameter = "il.stylesheet.is.scrambled";

	/**
	 * Java property with path to global intermediates directory, used to save user-visible intermediate conversion results.
	 */
	public static final String kPrivateStylesheetIntermediatesFolder = "il.stylesheet.intermediates.folder";


	/**
	 * Prefix for preferences key names, used by the macro processor.
	 */
	public static final String kApplicationEvironmentPropertyPrefix = "de.lanrovia.upcast.";

	/**
	 * Preference Name for remote control port.
	 */
	public static final String kUpcastServicePort = kApplicationEvironmentPropertyPrefix + "service.port";



	/*** Document Property Name Constants ***/

	/**
	 * Preference Name for private 'Document Info' property for the title.
	 */
	public static final String kDITitlePropname    = "title";

	/**
	 * Preference Name for private 'Document Info' property for the subject.
	 */
	public static final String kDISubjectPropname  = "subject";

	/**
	 * Preference Name for private 'Document Info' property for the author.
	 */
	public static final String kDIAuthorPropname   = "author";

	/**
	 * Preference Name for private 'Document Info' property for the manager.
	 */
	public static final String kDIManagerPropname  = "manager";

	/**
	 * Preference Name for private 'Document Info' property for the company.
	 */
	public static final String kDICompanyPropname  = "company";

	/**
	 * Preference Name for private 'Document Info' property for the operator.
	 */
	public static final String kDIOperatorPropname = "operator";

	/**
	 * Preference Name for private 'Document Info' property for the category.
	 */
	public static final String kDICategoryPropname = "category";



	/**
	 * Preference Name for private 'Document Info' property for the keywords.
	 */
	public static final String kDIKeywordsPropname = "keywords";

	/**
	 * Preference Name for private 'Document Info' property for the comment.
	 */
	public static final String kDICommentPropname = "comment";

	/**
	 * Preference Name for private 'Document Info' property for the doc comment.
	 */
	public static final String kDIDoccommentPropname = "doccomment";

	/**
	 * Preference Name for private 'Document Info' property for the hlinkbase.
	 */
	public static final String kDIHlinkbasePropname = "hlinkbase";

	/**
	 * Preference Name for private 'Document Info' property for the creation time.
	 */
	public static final String kDICreationTimePropname = "creationTime";

	/**
	 * Preference Name for private 'Document Info' property for the revision time.
	 */
	public static final String kDIRevisionTimePropname = "revisionTime";

	/**
	 * Preference Name for private 'Document Info' property for the last print time.
	 */
	public static final String kDILastPrintTimePropname = "lastPrintTime";

	/**
	 * Preference Name for private 'Document Info' property for the last backup time.
	 */
	public static final String kDILastBackupTimePropname = "lastBackupTime";



	/**
	 * Preference Name for private 'Document Info' property for the editing time in minutes.
	 */
	public static final String kDIEditingMinutesPropname = "editingMinutes";

	/**
	 * Preference Name for private 'Document Info' property for the number of pages.
	 */
	public static final String kDINumberOfPagesPropname = "numberOfPages";

	/**
	 * Preference Name for private 'Document Info' property for the number of words.
	 */
	public static final String kDINumberOfWordsPropname = "numberOfWords";

	/**
	 * Preference Name for private 'Document Info' property for the number of characters (not whitespace).
	 */
	public static final String kDINumberOfCharsPropname = "numberOfChars";

	/**
	 * Preference Name for private 'Document Info' property for the number of characters (incl. whitespace).
	 */
	public static final String kDINumberOfCharsWSPropname = "numberOfCharsWS";

	/**
	 * Preference Name for upcast_internal document info property
	 */
	public static final String kDIInternalIDPropname = "internalID";

	/**
	 * Preference Name for upcast_internal document info property
	 */
	public static final String kDICreatorPropname = "creator";



	/**
	 * Preference type ID for integer values which use a fixed preference name.
	 */
	public static final int kIntegerPropTypePre = -3;

	/**
	 * Preference type ID for real values which use a fixed preference name.
	 */
	public static final int kRealPropTypePre = -5;

	/**
	 * Preference type ID for date values which use a fixed preference name.
	 */
	public static final int kDatePropTypePre = -7;

	/**
	 * Preference type ID for boolean values which use a fixed preference name.
	 */
	public static final int kBooleanPropTypePre = -11;

	/**
	 * Preference type ID for text values which use a fixed preference name.
	 */
	public static final int kTextPropTypePre = -30;


	/**
	 * Preference type ID for integer values.
	 */
	public static final int kIntegerPropType = 3;

	/**
	 * Preference type ID for real values.
	 */
	public static final int kRealPropType = 5;

	/**
	 * Preference type ID for date values.
	 */
	public static final int kDatePropType = 64;

	/**
	 * Preference type ID for boolean values.
	 */
	public static final int kBooleanPropType = 11;

	/**
	 * Preference type ID for text values.
	 */
	public static final int kTextPropType = 30;

	/**
	 * Preference type ID for doc var values.
	 */
	public static final int kDocvarPropType = 256;

	/**
	 * Preference type ID for template ref var values.
	 */
	public static final int kTemplateRefPropType = 257;


	/**
	 * Preference type ID string for integer values.
	 */
	public static final String kIntegerPropTypeName   = "integer";

	/**
	 * Preference type ID string for real values.
	 */
	public static final String kRealPropTypeName      = "real";

	/**
	 * Preference type ID string for date values.
	 */
	public static final String kDatePropTypeName      = "date";

	/**
	 * Preference type ID string for boolean values.
	 */
	public static final String kBooleanPropTypeName   = "boolean";

	/**
	 * Preference type ID string for text values.
	 */
	public static final String kTextPropTypeName      = "text";

	/**
	 * Preference type ID string for doc var values.
	 */
	public static final String kTextPropTypeDocvar    = "docvar";

	/**
	 * Preference type ID string for template ref values.
	 */
	public static final String kTextPropTypeTemplateRef = "templateref";



	/*** Preferences Utility Objects ***/

	/**
	 * Static hash for translation of a Preference Type ID to a string.
	 */
	public static final Hashtable PropTypeToStringHash = new Hashtable();
	static {
		// Keys are boxed Integers, so a lookup must also pass an Integer. Any boxed int with the
		// same value is equal, but a Long or a String key finds nothing. Hashtable rejects null
		// keys and values, which cannot happen here because every entry is a non-null constant.
		// All twelve keys are distinct. A repeated key would silently replace the name stored
		// earlier.
		PropTypeToStringHash.put(new Integer(kIntegerPropType), kIntegerPropTypeName);
		PropTypeToStringHash.put(new Integer(kRealPropType), kRealPropTypeName);
		PropTypeToStringHash.put(new Integer(kDatePropType), kDatePropTypeName);
		PropTypeToStringHash.put(new Integer(kBooleanPropType), kBooleanPropTypeName);
		PropTypeToStringHash.put(new Integer(kTextPropType), kTextPropTypeName);

		// The fixed-name type IDs reuse the names of the plain ones, so the mapping is
		// many-to-one. Both 3 and -3 yield "integer", and a name cannot be turned back into a
		// single ID. For integer, real, boolean and text the fixed-name ID is the negated plain ID
		// (3/-3, 5/-5, 11/-11, 30/-30). Date does not follow that pattern (64 against -7), so
		// relate the two kinds through these entries rather than by flipping the sign.
		PropTypeToStringHash.put(new Integer(kIntegerPropTypePre), kIntegerPropTypeName);
		PropTypeToStringHash.put(new Integer(kRealPropTypePre), kRealPropTypeName);
		PropTypeToStringHash.put(new Integer(kDatePropTypePre), kDatePropTypeName);
		PropTypeToStringHash.put(new Integer(kBooleanPropTypePre), kBooleanPropTypeName);
		PropTypeToStringHash.put(new Integer(kTextPropTypePre), kTextPropTypeName);

		// Doc var and template ref have no fixed-name counterpart and get names of their own, even
		// though their name constants start with kTextPropType. Their IDs, 256 and 257, lie above
		// every other type ID (which range from -30 to 64).
		PropTypeToStringHash.put(new Integer(kDocvarPropType), kTextPropTypeDocvar);
		PropTypeToStringHash.put(new Integer(kTemplateRefPropType), kTextPropTypeTemplateRef);
	}



	/*** Utility Field Constants ***/

	/**
	 * UpCast Field Type for upCast-generated heading numbers.
	 */
	public static final String kUCFieldTypeHeadingNumber   = "upcast-HEADINGNUMBER";

	/**
	 * UpCast FieldType for upCast-generated note numbers. Note Numbers are for example:
	 * <ul xmlns:uc="http://www.infinity-loop.de/namespace/2006/upcast">
	 *   <li>MSWord Footnote numbers</li>
	 *   <li>MSWord Endnote numbers</li>
	 *   <li>MSWord Annotation numbers</li>
	 * </ul>
	 */
	public static final String kUCFieldTypeNoteNumber = "upcast-NOTENUMBER";

	/**
	 * UpCast Field Type for upCast-generated footnote numbers.
	 * @see <var>kUCFieldTypeNoteNumber</var>
	 * @deprecated use <var>kUCFieldTypeNoteNumber</var>
	 */
	@Deprecated
	public static final String kUCFieldTypeFootnoteNumber  = "upcast-FOOTNOTENUMBER";

	/**
	 * UpCast Field Type for upCast-generated endnote numbers.
	 * @see <var>kUCFieldTypeNoteNumber</var>
	 * @deprecated use <var>kUCFieldTypeNoteNumber</var>
	 */
	@Deprecated
	public static final String kUCFieldTypeEndnoteNumber   = "upcast-ENDNOTENUMBER";

	/**
	 * UpCast Field Type for upCast-generated annotation numbers.
	 * @see <var>kUCFieldTypeNoteNumber</var>
	 */
	public static final String kUCFieldTypeAnnotationNumber  = "upcast-ANNOTATIONNUMBER";


	/*** Utility Block Type Constants ***/

	public static final String kBlockTypeSectionIntroduction = "upcast-SECTIONINTRO";


	// TODO: Remove this constant!
	/** @deprecated remove.*/
	public  static final String kObjectContainerUnknownType  = "unspecified";
	/** @deprecated remove.*/
	public  static final String kObjectContainerMathTypeType = "math";


	/*** Utility File Name Constants ***/

	/**
	 * Name of the DLL that serves as a bridge between C++ and Java (JNI).
	 */
	public static final String kNativeAPIDLLName  = "i-loop.dll";

	/**
	 * Application preferences file name.
	 */
	public static final String kPreferencesFileName = "preferences8.plist";


	/**
	 * Default file extension for upCast documents.
	 */
	public static final String kFileExtensionUpcastDocument = "ucdoc";

	/**
	 * Default file extension for upCast License files.
	 */
	public static final String kFileExtensionLicenseFile = "uclicense";

	/**
	 * Default file extension for upCast Parameter Sets files.
	 */
	public static final String kFileExtensionParameterSet = "ucpar";


	/**
	 * File name for the non-registered eval version. 
	 */
	public static final String kEvalLicenseFileName = "upcast-eval.uclicense";

	/**
	 * File name for the registered version. 
	 */
	public static final String kLicenseFileName = "upcast.uclicense";


	/*** Utility Preferences Names Constants ***/


	/**
	 * Preference Name for the EXE folder property.
	 * This must be available as a VM variable before starting the Gateway Bridge.<br>
	 * The Gateway bridge then registers the NPAPI callback functions.
	 */
	public static final String kEXEInstallationDirPropertyName = "de.lanrovia.exe.location";

	/**
	 * Preference name for the property used to save the windows system folder location for MSOffice
	 * automation calls.
	 */
	public static final String kWindowsSystemDirPropertyName = "de.lanrovia.host.system";

	/**
	 * Preferences name for the application's installation dir.
	 */
	public static final String kApplicationInstallationDirPropertyName = "de.lanrovia.application.location";

	/**
	 * Preferences name for the logger debug flag. If this is <i>true</i>, the log output is printed to stderr.
	 */
	public static final String kLoggerDebug = "de.lanrovia.logger.debug";


	/**
	 * Unit test property.<br>
	 * This is needed for unit tests on mac wich can't test the OS dependent memory scrambler.
	 */
	public static final String kDebugForceWindowsPropertyName = "de.lanrovia.debug.forcewindows";


	/**
	 * Preferences name for the OS location of the preferences directory.
	 */
	public static final String kPreferencesDirPropertyName = "de.lanrovia.preferencesdir";

	/**
	 * Preferences name for the OS location of the support directory.
	 */
	public static final String kSupportDirPropertyName = "de.lanrovia.supportdir";

	/**
	 * Preferences name for the location of the application support directory.<br>
	 * This is the subdirectory located inside the OS' standard support dir.
	 */
	public static final String kApplicationSupportDirPropertyName = "de.lanrovia.application.supportdir";

	/**
	 * Preferences name for the location of the application-specific preferences directory.<br>
	 * This is the subdirectory located inside the OS' standard preferences dir.
	 */
	public static final String kApplicationPreferencesDirPropertyName = "de.lanrovia.application.preferencesdir";

	/**
	 * Preferences name for the file name of the application-specific preferences.plist file.
	 */
	public static final String kApplicationPreferencesNamePropertyName = "de.lanrovia.application.preferencesname";

	/**
	 * Preferences name for the logdir location.
	 */
	public static final String kApplicationLogDirPropertyName = "de.lanrovia.application.logdir";

	/**
	 * Preferences name for the logfile location, name and extension.<br>
	 * Example: /Library/Logs/upCast547876.log
	 */
	public static final String kApplicationLogFilePropertyName = "de.lanrovia.application.logfile";

	/**
	 * Preferences name for the logfile size.
	 */
	public static final String kApplicationLogSizePropertyName = "de.lanrovia.application.logsize";

	/**
	 * Preferences name for the central location where all upCast temporary files and directories are placed.
	 * This global location can be cleared if upCast is not running any more.
	 */
	public static final String kApplicationTmpDirPropertyName = "de.lanrovia.application.tmpdir";

	/**
	 * Preferences name for the location of upCast license files.
	 */
	public static final String kApplicationLicenseDirPropertyName = "de.lanrovia.application.licensedir";


	/**
	 * Preferences key name which provides the next desired application log level.
	 */
	public static final String kApplicationLogLevelPropertyName = "de.lanrovia.loglevel";

	/**
	 * Preferences key name for the event filter configuration string.
	 * This configures which events are logged to the logger's main output channel (normal logfile).
	 */
	public static final String kApplicationLogEventFilterConfigPropertyName = "de.lanrovia.logfilterspec";

	/**
	 * Preferences key name for the flag that determines whether the downcast ImageRef handling mode is activated.
	 * Default = off (legacy image extraction).
	 */
	public static final String kDowncastUseNewImageReferenceRenderingPropertyName = "de.lanrovia.downcast.newimgrefrendering";

	/**
	 * Preferences key name (a software configuration key) for the maximum recursion
	 * depth when resolving included varaibles / value recursion loops
	 */
	public static final String kMaxResolutionRecursionDepthPropertyName = "de.lanrovia.application.maxvarrecursion";


	/**
	 * Location of a property-list resource. As a compile-time constant it is copied into every
	 * class that uses it, so a changed value takes effect there only after recompiling.
	 */
	public static final String kVersionInformationURL = "http://updates.vendor.example/version8.plist";

	/*** Constants for the UPL TextSource API ***/

	/**
	 * Mode type used by the UPL TextSource API, defines that escape character backslashes '\' shall be used.
	 * Use this code as parameter to EncodingMap().getTextSource().
	 */
	public static final int  kMODE_BACKSLASH   = 0;

	/**
	 * Mode type used by the UPL TextSource API, defines that character sequences shall be used for escaping texts,
	 * e.g. '&lt;' becomes '&lt;lt&gt;'.
	 * Use this code as parameter to EncodingMap().getTextSource().
	 */
	public static final int  kMODE_DOUBLING    = 1;

	/**
	 * Mode type used by the UPL TextSource API, defines that the backslash in the input text shall be escaped,
	 * the other entities are not important to the raw text output.
	 * Use this code as parameter to EncodingMap().getTextSource().
	 */
	public static final int  kMODE_XML         = 2;

	/**
	 * Mode type used by the UPL TextSource API, defines that the backslash in the input text shall be escaped,
	 * the other entities are not important to the raw text output.
	 * Use this code as parameter to EncodingMap().getTextSource().
	 */
	public static final int  kMODE_XMLATTRIBUTE = 3;


	/*** Utility Encoding Map Constants ***/

	/**
	 * Preference Name for the built-in CSS Unit Map.<br>
	 * This is used as default for the UPL keyword 'getPropertyTypeMap'.
	 */
	public static final String kPUM_UpcastCSSUnitMap = "${include(encoding:\"UTF-8\"):jar:!/de/lanrovia/upcast/resources/config/cssunits.map}";

	/**
	 * Preference Name for the built-in XML Encoding Map.<br>
	 * This is used as default for the UPL keyword 'getTextModeMap'.
	 */
	public static final String kUTM_UpcastXMLMap = "${include(encoding:\"UTF-8\"):jar:!/de/lanrovia/upcast/resources/config/xml.map}";

	/**
	 * Preference Name for the built-in XML Namespace handling specification.<br>
	 * This instructs the standard HTML export to encode the Namespace prefix upcast markup attributes.<br>
	 * This is used as default for the UPL keyword 'getTextModeMap'.
	 */
	public static final String kUTM_UpcastXMLNSMap = "${include(encoding:\"UTF-8\"):jar:!/de/lanrovia/upcast/resources/config/xmlNS.map}";

	/**
	 * Preference Name for the built-in HTML Encoding Map.<br>
	 * This is used as default for the UPL keyword 'getTextModeMap'.
	 */
	public static final String kUTM_UpcastHTMLMap = "${include(encoding:\"UTF-8\"):jar:!/de/lanrovia/upcast/resources/config/html.map}";


	/**
	 * Default CSS Unit Map.
	 */
	public static final String kPUMDefaults = "${include(encoding:\"UTF-8\"):jar:!/de/lanrovia/upcast/resources/config/cssunits.map}\n";

	/**
	 * Default UPL Text Mode Map.
	 */
	public static final String kUTMDefaults = "${include(encoding:\"UTF-8\"):jar:!/de/lanrovia/upcast/resources/config/xml.map}\n";




	/*** Utility Attribute Name Constants ***/

	/**
	 * Name of the 'Virtual Root' element as used from the parsers to create an artificial document root for 
	 * multiple root document trees.
	 * The xslt module will be positioned at this node to generate multiple documents at a time (one document per
	 * target element in virtual root), e.g. to generate many HTML pages in a batch run, the Versatile
	 * input module shall be used to create a virtual root.
	 */
	public static final String  kVirtualRootTagNameString          = "VirtualRoot";

	/**
	 * Name of attribute for alternative text (Alt-Text) of an object.
	 */
	public static final String  kAlternativeTextAttrNameString    = "description";

	/**
	 * Name of attribute specifying that a index entry has a level, which is used
	 * to sort the entry into suitable levels of subindices
	 */
	public static final String  kIndexSignificanceAttrNameString  = "significance";

	/**
	 * Name of attribute specifying the drop-down index for a choice option.
	 */
	public static final String  kFormDropdownChoiceIndexAttrNameString = "dropdown-index";
	
	/**
	 * Name of attribute specifying the selected value of a formdropdown field.
	 */
	public static final String  kFormSelectedValueAttrNameString = "selected-value";

	/**
	 * Name of attribute specifying the default value of a formdropdown field.
	 */
	public static final String  kFormDefaultValueAttrNameString = "default-value";
	
	/**
	 * Determines whether a drop-down form field is rendered as listbox.
	 */
	public static final String  kFormHasListboxAttrNameString  = "listbox";
	
	/**
	 * Determines whether a form field is protected.
	 */
	public static final String  kFormProtectedAttrNameString   = "protected";
	
	/**
	 * Statusline help text for a form field.
	 */
	public static final String  kFormStatusLineTextAttrNameString = "statusline-text";
	
	/**
	 * Help text for tool tips
	 */
	public static final String  kFormHelpTextAttrNameString = "help-text";

	/**
	 * Name of attribute specifying the style name of a formtext field.
	 */
	public static final String  kFormStyleNameAttrNameString  = "stylename";

	/**
	 * Name of attribute specifying the field name of a formfield.
	 */
	public static final String  kFormFieldNameAttrNameString  = "fieldname";

	/**
	 * Name of attribute specifying the max length of a formtext field.
	 */
	public static final String  kFormTextMaxLengthAttrNameString  = "textlength";

	/**
	 * Name of attribute specifying the type of a formtextfield.
	 */
	public static final String  kFormTextTypeAttrNameString = "texttype";



	/**
	 * Flag whether note is an endnote (true) or footnote (false)
	 */
	public static final String kIsEndnoteAttrNameString = "is-endnote";

	/**
	 * The number of a note in the document
	 */
	public static final String kNotenumberAttrNameString = "notenumber";


	/**
	 * The formatting style used to display a footnotnote, annotation or endnote
	 */
	public static final String kNumberingStyleAttrNameString = "numberingstyle";

	/**
	 * Name of attribute which contains data in CDATA format.
	 */
	public static final String  kDataAttrNameString               = "data";


	/**
	 * Name of attribute which contains listmarker formatting information in CDATA format.
	 */
	public static final String  kListMarkerFormattingAttrNameString = "listmarkerformat";


	/**
	 * Name of attribute which contains the position of the listmarker, e.g. left.
	 */
	public static final String  kListMarkerPositionAttrNameString = "listmarkerpos";

	/**
	 * Name of attribute which decsribes how to follow the listmarker, e.g. by a new line.
	 */
	public static final String  kListMarkerFollowAttrNameString   = "listmarkerfollow";

	/**
	 * Name of attribute which decsribes how to align the listmarker, e.g. center.
	 */
	public static final String  kListMarkerAlignmentAttrNameString= "listmarkeralign";

	/**
	 * Name of list left margin attribute.
	 */
	public static final String  kListLeftMarginAttrNameString     = "listleftmargin";

	/**
	 * Name of annotation AuthorIDName attribute, used to give annotations a unique author even if two different authors have the same name
	 */
	public static final String  kAnnotationAuthorIDAttrNameString   = "authorid";

	/**
	 * Name of annotation AuthorName attribute
	 */
	public static final String  kAnnotationAuthorNameAttrNameString = "authorname";


	/**
	 * Name of margin formatting attribute.
	 */
	public static final String  kMirrorMarginsAttrNameString      = "mirrormargins";
	/**
	 * Name of margin formatting attribute.
	 */
	public static final String  kFacingPagesAttrNameString        = "facingpages";
	/**
	 * Name of margin formatting attribute.
	 */
	public static final String  kFooterDistAttrNameString         = "footerdist";
	/**
	 * Name of margin formatting attribute.
	 */
	public static final String  kHeaderDistAttrNameString         = "headerdist";
	/**
	 * Name of margin formatting attribute.
	 */
	public static final String  kGutterWidthAttrNameString        = "gutterwidth";

	/**
	 * Name of margin formatting attribute.
	 */
	public static final String  kWidowControlAttrNameString       = "widowctrl";
	/**
	 * Name of margin formatting attribute.
	 */
	public static final String  kPageBreakAfterAttrNameString     = "pbafter";
	/**
	 * Name of margin formatting attribute.
	 */
	public static final String  kPageBreakBeforeAttrNameString    = "pbbefore";
	/**
	 * Name of margin formatting attribute.
	 */
	public static final String  kPageBreakInsideAttrNameString    = "pbinside";


	/**
	 * Name of a boolean parameter that distinguishes whether a paragraph is directly
	 * in a table cell (false) or indented (true) 
	 */
	public static final String kParagraphBordersAttrNameString    = "parborders";


	/**
	 * Name of attribute which describes the margin of a table cell.
	 */
	public static final String  kTableCellMarginAttrNameString    = "cellmargin";


	/**
	 * Name of attribute which describes the cell borders.
	 */
	public static final String  kTableCellBordersAttrNameString   = "cellborders";

	/**
	 * Name of attribute which describes the border settings of a row 
	 */
	public static final String  kTableRowBordersAttrNameString   = "rowborders";


	/**
	 * Name of attribute which describes the column count.
	 */
	public static final String  kTableColumnCountAttrNameString   = "columns";

	/**
	 * Name of attribute which indicates that a table row is marked as header.
	 */
	public static final String  kTableRowIsHeaderAttrNameString   = "rowisheader";


	/**
	 * Name of attribute which contains relative table column widths.
	 */
	public static final String  kTableRelColWidthsAttrNameString  = "tablecolwidths-percent";

	/**
	 * Name of attribute which contains preferred width units for a table (acknowledges that we no longer have a fixed unit).
	 */
	public static final String  kTableColWidthsPreferredUnitsAttrNameString = "tablecolwidths-preferred-units";


	/**
	 * Name of attribute which contains absolute table column widths.
	 */
	public static final String  kTableColWidthsAttrNameString     = "tablecolwidths";


	/**
	 * Name of the backupattribute for the more detailed horizontal alignment information.
	 */
	public static final String  kHorizontalAlignmentOrigAttrNameString = "orighalign";

	/**
	 * Name of the horizontal alignment attribute.
	 */
	public static final String  kHorizontalAlignmentAttrNameString= "halign";


	/**
	 * Name of list left indent attribute.
	 */
	public static final String  kLeftIndentAttrNameString         = "lindent";


	/**
	 * Name of attribute which contains the source type, e.g. "image/wmf" or "GEM"
	 */
	public static final String  kSourceTypeAttrNameString         = "sourcetype";

	/**
	 * Performance Optimization Attribute: We copy the mime type from the binary resource so we do not have to query it repeatedly.
	 */
	public static final String  kMimeTypeAttrNameString         = "mimetype";


	/**
	 * Name of attribute which contains a the image source.<br>
	 * <b>After resolver step must contain WebSafe URI!</b>
	 */
	public static final String  kSourceNameAttrNameString         = "source";


	/**
	 * Name of attribute which contains a user-set image source. This attribute
	 * is not edited by upCast and remains unmodified for archiving purposes.
	 */
	public static final String  kSpecifiedSourceNameAttrNameString= "specified-source";




	/**
	 * Name of attribute which contains the MD5 hash value of a file.
	 */
	public static final String  kFileHashAttrNameString           = "filehash";



	/**
	 * Name of attribute for image height.
	 */
	public static final String  kHeightAttrNameString             = "height";




	/**
	 * Name of of attribute used for table rendering. Indicate whether table borders are visible (border 1) or invisible (border 0).
	 */
	public static final String  kTableBorderAttrNameString        = "border";


	/**
	 * Name of attribute for image width.<br>
	 * This is used as a helper attribute for XHTML generation. It holds preferred dimensions.<br>
	 * <b>This attribute is never recalculated and may contain images which are too big to fit on the page!</b>
	 */
	public static final String  kVisualWidthAttrNameString        = "visible-width";





	/**
	 * @deprecated use {@link #kWidthPreferredUnitAttrNameString}
	 */
	@Deprecated
	public static final String  kSpecifiedWidthAttrNameString        = "specified-width";


	/**
	 * Name of preferred width units attribute.<br>
	 * <h4>Meaning of this attribute:</h4>
	 * <table><tr><td><pre>width=&quot;2.3in&quot; width_preferred-unit=&quot;centimeter&quot;</pre></td><td><b>means:</b></td><td><pre>2.3 inches converted to centimeters</pre></td></tr>
	 * <tr><td><pre>width=&quot;3.3cm&quot; width_preferred-unit=&quot;inches&quot;</pre></td><td><b>means:</b></td><td><pre>3.3 centimeters converted to inches</pre></td></tr></table><br>
	 */
	public static final String  kWidthPreferredUnitAttrNameString        = "width_preferred-unit";




	/**
	 * Name of attribute for absolute horizontal cell spans. This can be used to make colspans and cellsets consistent with a fixed table grid layout.
	 */
	public static final String  kWidthAbsAttrNameString           = "width_abs";
	/**
	 * Name of attribute for percent horizontal cell spans. This can be used to create webSafe table layouts.
	 */
	public static final String  kWidthPercentAttrNameString       = "width_percent";
	/**
	 * Name of attribute for measuring horizontal cell relations.
	 */
	public static final String  kWidthProportionalAttrNameString  = "width_proportional";



	/**
	 * Name of attribute that holds the upCast column index of a cell (regardless whether its a put, moved or spanned cell)<br>
	 * An upCast column index is a fixed abstract column index smaller than the table's layouted number of columns.
	 */
	public static final String  kColumnIndexAttrNameString     = "column-index";

	/**
	 * Name of attribute that holds the upCast row index of a cell (regardless whether its a put, moved or spanned cell)<br>
	 * An upCast row index is a fixed abstract row index smaller than the table's number of rows.
	 */
	public static final String  kRowIndexAttrNameString     = "row-index";



	/**
	 * Name of image (or generally) widrh attribute.<br>
	 * This attribute is used for downCast and contains the preferred unit representation of the width
	 * found in OOXML <i>kWidthAttrNameString</i> contains a value determined by the layouter and may
	 * have a different unit (currently always in cm). The latter is used for rendering purposes, whereas
	 * the former one is used for writing DOCX output for downCast.<br>
	 * <h4>Example:</h4>
	 * <table><tr><td><pre>width=&quot;2.3in&quot; width_preferred-unit=&quot;inch&quot;</pre></td><td><b>means:</b></td><td><pre>In the reference context (downCast export) the object width&nbsp; was 2.3 inches!</pre></td></tr></table><br>
	 */
	public static final String  kWidthAttrNameString           = "width";

	
	/**
	 * Name of attribute used for table rendering. Stores the paragraph background color.
	 */
	public static final String  kParBgColorAttrNameString       = "parbgcolor";


	/**
	 * Name of attribute used for table rendering. Stores the table's cell background color.
	 */
	public static final String  kCellBgColorAttrNameString        = "cellbgcolor";


	/**
	 * Name of attribute for exact vertical table cell alignment definition. This is the same as XHTML valign attribute.
	 */
	public static final String  kCellVerticalAlignAttrNameString  = "valign";




	/**
	 * Name of the attribute that contains the target Type.
	 */
	public static final String  kTargetTypeAttrNameString      = "targettype";


	/**
	 * Name of target role attribute.
	 */
	public static final String  kRoleAttrNameString      = "role";



	/**
	 * Name of target numbering attribute.
	 */
	public static final String  kNumberingAttrNameString      = "numbering";


	/** @deprecated */
	public static final String  kIDRefAttrNameString              = "idref";

	/**
	 * Name of attribute that is used to distinguish a choice list from other Dropdown field elements during preprocessing.
	 */
	public static final String kChoicelistRefAttrNameString = "choicelistref";


	/** @deprecated */
	public static final String  kIDAttrNameString                 = "id";

	/**
	 * Name of the attribute that stores the display of a complex field reference.
	 */
	public static final String  kRefDisplayAttrNameString      = "refdisplay";

	/**
	 * Name of the attribute that stores the raw target of a complex field reference.
	 */
	public static final String  kRawTargetAttrNameString          = "rawtarget";

	/**
	 * Name of action attribute.
	 */
	public static final String kActionAttrNameString              = "action";


	/**
	 * Name of href attribute.<br>
	 * <b>After resolver step must contain WebSafe URI!</b>
	 */
	public static final String  kHrefTargetAttrNameString         = "href";

	/**
	 * Name of attribute which contains the image id.<br>
	 * This is sometimes used for image layouting.
	 */
	public static final String kImageIdAttrNameString             = "image-id";

	/**
	 * Name of attribute which contains a base URL for relative URLs.
	 */
	public static final String  kBaseUrlAttrNameString            = "base-url";

	/**
	 * Name of attribute which contains the fragment.
	 */
	public static final String  kFragmentAttrNameString         = "fragment";

	/**
	 * Companion of kFragmentAttrNameString, following the same raw/plain naming as rawtarget. Only
	 * the attribute name is fixed here.
	 */
	public static final String  kRawFragmentAttrNameString      = "rawfragment";


	/**
	 * Name of attribute which contains a the style Name.
	 */
	public static final String  kStyleNameAttrNameString          = "styleId";



	/**
	 * Name of attribute which is set to 1 if cell is invisible.
	 */
	public static final String  kCellInvisibleAttrNameString      = "invisible";

	/**
	 * Name of attribute which contains the cell row span.
	 */
	public static final String  kCellRowspanAttrNameString        = "rowspan";

	/**
	 * Name of attribute which contains the cell column span.
	 */
	public static final String  kCellColspanAttrNameString        = "colspan";


	/**
	 * Name of attribute for the colsep attribute defining table cell borders.
	 */
	public static final String  kColsepAttrNameString             = "colsep";

	/**
	 * Name of attribute for the rowsep attribute defining table cell borders.
	 */
	public static final String  kRowsepAttrNameString             = "rowsep";

	/**
	 * Name of attribute for the valign attribute defining cell vertical alignment.
	 */
	public static final String  kVAlignAttrNameString             = "valign";

	/**
	 * Name of attribute for the frame attribute defining table frame.
	 */
	public static final String  kFrameAttrNameString             = "frame";

	/**
	 * Name of attribute for a (text-)rotated table cell.
	 */
	public static final String  kRotateAttrNameString             = "rotate";

	/**
	 * Name of attribute for a backup of the table model to be able to recreate a halign template after
	 * that was mangled by an automatic translator.
	 */
	public static final String  kTableModelAttrNameString             = "table-model";


	/**
	 * Name of attribute which contains the generated listitem marker in a list.<br>
	 * This is used for downCast to generate markup which is closer to the
	 * representation of the internal upCast list numbering algorithm.
	 */
	public static final String  kListItemNumberingStringAttrNameString		 = "numberingtext";


	/**
	 * Name of attribute which describes the list style: "textlist", "bulletlist", "numberedlist"
	 */
	public static final String  kListStyleAttrNameString           = "liststyle";


	/**
	 * Name of a url attribute.
	 */
	public static final String  kURLAttrNameString                = "url";


	/**
	 * Name of the attribute that stores the sub-doc type of a floater.
	 */
	public static final String  kSubDocTypeAttrNameString      = "subdoctype";

	/**
	 * @deprecated use {@link #kHeadingLevelAttrNameString}
	 */
	public static final String  kLevelAttrNameString              = "level";

	/**
	 * @deprecated remove this attr, we don't need to log this.
	 */
	public static final String kTypeAttrNameString               = "type";

	/**
	 * Attribute holding the default paragraph AFTER a pagebreak, columnbreak or linebreak is found.
	 * Use the 'handleSplitCharacters' upCast UPL extension function to parse the value.
	 */
	public static final String kSplitBeforeValueName = "split-before-value";

	/**
	 * Attribute holding the default paragraph BEFORE  a pagebreak, columnbreak or linebreak is found.
	 * Use the 'handleSplitCharacters' upCast UPL extension function to parse the value.
	 */
	public static final String kSplitAfterValueName = "split-after-value";

	/*** DEBUGGING - BEGIN ***/

	/**
	 * Debug value for the starttag start line, used by the RTF2XML converter / Import Plugin.
	 */
	public static final String kStarttagStartLine = "starttag-start-line";

	/**
	 * Debug value for the starttag start col, used by the RTF2XML converter / Import Plugin.
	 */
	public static final String kStarttagStartColumn = "starttag-start-col";

	/**
	 * Debug value for the starttag end line, used by the RTF2XML converter / Import Plugin.
	 */
	public static final String kStarttagEndLine = "starttag-end-line";

	/**
	 * Debug value for the starttag end col, used by the RTF2XML converter / Import Plugin.
	 */
	public static final String kStarttagEndColumn = "starttag-end-col";

	/**
	 * Debug value for the endtag start line, used by the RTF2XML converter / Import Plugin.
	 */
	public static final String kEndtagStartLine = "endtag-start-line";

	/**
	 * Debug value for the endtag start col, used by the RTF2XML converter / Import Plugin.
	 */
	public static final String kEndtagStartColumn = "endtag-start-col";

	/**
	 * Debug value for the endtag end line, used by the RTF2XML converter / Import Plugin.
	 */
	public static final String kEndtagEndLine = "endtag-end-line";

	/**
	 * Debug value for the endtag end col, used by the RTF2XML converter / Import Plugin.
	 */
	public static final String kEndtagEndColumn = "endtag-end-col";


	/**
	 * Name of the attribute that stores the markup regex action type, used in the RTF2XML converter / Import Plugin.
	 */
	public static final String kMarkupRegexActionTypeString = "markupregexactiontype";

	/**
	 * Name of the attribute that stores the markup regex group index, used in the RTF2XML converter / Import Plugin.
	 */
	public static final String kMarkupRegexGroupIndexString = "markupregexgroupindex";

	/**
	 * Name of the attribute that stores the markup regex match index, used in the RTF2XML converter / Import Plugin.
	 */
	public static final String kMarkupRegexMatchIndexString = "markupregexmatchindex";

	/*** DEBUGGING - END ***/



	/**
	 * Attribute for tracking the grouping history of an element.
	 * Used in upCast grouping, for internal purposes.
	 */
	public static final String kGroupingHistoryAttrNameString  = "grouping-history";


	/**
	 * Name of the upcast_node identifier attribute.
	 */
	public static final String kUpcastInternalNodeIdAttrName = "node-id";


	/**
	 * Name of the hierarchy attribute, or bookmark heading attribute for optional definition of an own bookmark string (which does not have to be the same as the
	 * heading's text!).
	 */
	public static final String  kHierarchyAttrNameString          = "hierarchy";



	/*** Utility Tag Name Constants ***/

	/**
	 * Name of temporary <content> Tags.
	 */
	public static final String  kContentTagNameString             = "content";

	/**
	 * Name of generic <reference> Tags.
	 */
	public static final String  kReferenceTagNameString           = "reference";



	/*** Actual XML Tag Name Constants ***/

	/**
	 * Name of <pagefooter> Tags.
	 */
	public static final String  kPagefooterTagNameString          = "pagefooter";

	/**
	 * Name of <pagefooters> Tags.
	 */
	public static final String  kPagefootersTagNameString          = "pagefooters";

	
	/**
	 * Name of <pageheader> Tags.
	 */
	public static final String  kPageheaderTagNameString          = "pageheader";

	/**
	 * Name of <pageheaders> Tags.
	 */
	public static final String  kPageheadersTagNameString          = "pageheaders";

	/**
	 * Name of <binaries> Tags.
	 */
	public static final String  kBinariesTagNameString            = "binaries";


	/**
	 * Name of <choicelists> Tags.
	 */
	public static final String  kChoicelistsTagNameString            = "choicelists";
	/**
	 * Name of <choicelist> Tags.
	 */
	public static final String  kChoicelistTagNameString            = "choicelist";
	
	/**
	 * Name of <indextargets> Tags.
	 */
	public static final String  kIndextargetsTagNameString            = "indextargets";

	/**
	 * Name of <see> Tags.
	 */
	public static final String  kSeeTagNameString          = "see";

	/** @deprecated remove.*/
	public static final String  kBoxTagNameString                 = "box";

	/** @deprecated remove */
	public static final String  kBoxesTagNameString               = "boxes";

	/**
	 * Name of <tocs> Tags.
	 */
	public static final String  kTOCsTagNameString                = "tocs";

	/**
	 * Name of generic <toc> Tags.
	 */
	public static final String  kTOCTagNameString                 = "toc";

	/**
	 * Name of <shapegroups> Tags.
	 */
	public static final String  kShapeGroupsTagNameString         = "shapegroups";

	/**
	 * Name of <shapegroup> Tags.
	 */
	public static final String  kShapeGroupTagNameString          = "shapegroup";

	/**
	 * Name of <shapetext> Tags.
	 */
	public static final String  kShapeTextTagNameString           = "shapetext";

	/**
	 * Name of <shapes> Tags.
	 */
	public static final String  kShapesTagNameString              = "shapes";

	/**
	 * UPL Name of <shape> Tags.
	 */
	public static final String  kShapeTagNameString               = "shape";

	/**
	 * Name of <equations> Tags.
	 */
	public static final String  kEquationsTagNameString           = "equations";

	/**
	 * Name of <equation> Tags.
	 */
	public static final String  kEquationTagNameString            = "equation";

	/** TODO: This name is used to render Annotations in Downcast, but its not good because this not specific enough.<br>
	 * Recognition and resolution of actions needs to distinguish between different object versions.
	 */
	public static final String  kAnnotationTagNameString          = "annotation";

	/**
	 * Name of <annotations> Tags.
	 */
	public static final String  kAnnotationsTagNameString         = "annotations";

	/** TODO: This name is used to render Endnotes in Downcast, but its not good because this not specific enough.<br>
	 * Recognition and resolution of actions needs to distinguish between different object versions.
	 */
	public static final String  kEndnoteTagNameString             = "endnote";

	/**
	 * Name of <endnotes> Tags.
	 */
	public static final String  kEndnotesTagNameString            = "endnotes";

	/** TODO: This name is used to render Footnotes in Downcast, but its not good because this not specific enough.<br>
	 * Recognition and resolution of actions needs to distinguish between different object versions.
	 */
	public static final String  kFootnoteTagNameString            = "footnote";

	/**
	 * Name of <footnotes> Tags.
	 */
	public static final String  kFootnotesTagNameString           = "footnotes";

	/** @deprecated*/
	public static final String  kExtflowTagNameString             = "extflow";


	/** @deprecated*/
	public static final String  kContentRefTagNameString          = "contentref";


	/** 
	 * Name of <text> Tags.
	 */
	public static final String  kTextTagNameString                = "text";

	/**
	 * Name of <head> Tags.
	 */
	public static final String  kHeadTagNameString                = "head";

	/**
	 * Name of <body> Tags.
	 */
	public static final String  kBodyTagNameString                = "body";

	/**
	 * Name of <pagebreak> Tags.
	 */
	public static final String  kPagebreakTagNameString           = "pagebreak";
	
	/**
	 * Name of <columnbreak> Tags.
	 */
	public static final String  kColumnbreakTagNameString         = "columnbreak";

	/**
	 * Name of <linebreak> Tags.
	 */
	public static final String  kLinebreakTagNameString           = "linebreak";



	/**
	 * Name of (temporary) compute-ops <linestart> Tags (which are removed after pipeline execution).
	 */
	public static final String  kLinestartTagNameString           = "linestart";

	/**
	 * Name of (temporary) compute-ops <pagestart> Tags.
	 */
	public static final String  kPagestartTagNameString           = "pagestart";


	/**
	 * Name of <alternatives> Tags.
	 */
	public static final String  kAlternativeContainerTagNameString= "alternatives";

	/**
	 * Name of <gentext> Tags.
	 */
	public static final String  kGenTextTagNameString             = "gentext";

	/**
	 * Name of <block> Tags.
	 */
	public static final String  kBlockTagNameString               = "block";

	/**
	 * Name of <sectionintro> Tags.
	 */
	public static final String  kSectionIntroTagNameString        = "sectionintro";

	/**
	 * Name of <inline> Tags.
	 */
	public static final String  kInlineTagNameString              = "inline";

	/**
	 * Name of <choice> Tags.
	 */
	public static final String  kFormDropdownChoiceTagNameString  = "choice";
	/**
	 * Name of <choicelist> Tags.
	 */
	public static final String  kFormDropdownChoicesTagNameString = "choicelist";
	/**
	 * Name of <formdropdown> Tags.
	 */
	public static final String  kFormDropdownTagNameString        = "formdropdown";


	/**
	 * Name of <formcheckbox> tags.
	 */
	public static final String  kFormCheckboxTagNameString        = "formcheckbox";

	/**
	 * Name of <formtext> tags.
	 */
	public static final String  kFormTextTagNameString            = "formtext";

	/**
	 * Name of <image> Tags.
	 */
	public static final String  kImageTagNameString               = "image";


	/**
	 * Name of <ole> Tags.
	 */
	public static final String  kOLETagNameString                 = "ole";

	/**
	 * Name of <object> Tags.
	 */
	public static final String  kObjectTagNameString              = "object";

	/**
	 * Name of <extobject> Tags.
	 */
	public static final String  kExtObjectTagNameString           = "extobject";

	/**
	 * Name of <custom-xml> Tags.
	 */
	public static final String  kCustomXmlTagNameString           = "custom-xml";




	/**
	 * Name of <citation> Tags.
	 */
	public static final String  kCitationTagNameString            = "citation";

	/**
	 * Name of <sourceref> Tags.
	 */
	public static final String  kSourcerefTagNameString           = "sourceref";

	/**
	 * Name of <citation-text> Tags.
	 */
	public static final String  kCitationTextTagNameString        = "citation-text";


	/**
	 * Name of <bibliography> Tags.
	 */
	public static final String  kBibliographyTagNameString        = "bibliography";


	/**
	 * Name of attribute that can hold a prefix (e.g. used by Citation)
	 */
	public static final String  kPrefixAttrNameString             = "prefix";

	/**
	 * Name of attribute that can hold a suffix (e.g. used by Citation)
	 */
	public static final String  kSuffixAttrNameString             = "suffix";

	/**
	 * Name of attribute that can hold a tag (e.g. used by Citation for Bibliography sources).
	 */
	public static final String  kTagAttrNameString                = "tag";


	/**
	 * Name of attribute that can hold a volume number (e.g. used by Citation for Bibliography sources).
	 */
	public static final String  kVolumeAttrNameString             = "volume";



	/**
	 * Name of attribute for pageref text.
	 */
	public static final String kPagerefTextAttrNameString      = "pageref-text";


	/**
	 * Name of attribute to suppress the paragraph number of an crossreference.
	 */
	public static final String ksuppressTitleAttrNameString      = "suppress-title";

	/**
	 * Name of attribute to suppress the author of a bibliography source.
	 */
	public static final String ksuppressAuthorAttrNameString      = "suppress-author";

	/**
	 * Name of attribute to suppress the year of a bibliographie source.
	 */
	public static final String ksuppressYearAttrNameString      = "suppress-year";


	/**
	 * Name of temporary <target> Tags which marks the endpoint of a link.<br>
	 * Note: for RTF targets are common bookmark endpoints.
	 */
	public static final String  kEndTargetTagNameString           = "endtarget";

	/**
	 * Name of target Tags.
	 */
	public static final String  kTargetTagNameString              = "target";

	/**
	 * Name of <link> Tags.
	 */
	public static final String  kLinkTagNameString                = "link";

	/**
	 * Name of <indextarget> Tags.
	 */
	public static final String  kIndexTargetTagNameString         = "indextarget";


	/**
	 * Name of <indexentry> Tags.
	 */
	public static final String  kIndexEntryTagNameString          = "indexentry";


	/**
	 * Name of attribute specifying that a index entry has a level, which is used
	 * to sort the entry into suitable levels of subindices
	 */
	public static final String  kIndexEntryLevelAttrNameString    = "indexlevel";



	/**
	 * Name of <par> Tags.
	 */
	public static final String  kParagraphTagNameString           = "par";

	/**
	 * Name of <heading> Tags.
	 */
	public static final String  kHeadingTagNameString             = "heading";

	/**
	 * Name of <item> Tags.
	 */
	public static final String  kListItemTagNameString            = "item";

	/**
	 * Name of <marker> Tags.
	 */
	public static final String  kListMarkerTagNameString          = "marker";


	/**
	 * Name of list item numbering attribute - indicates whether this the first item of a list.
	 */
	public static final String  kListFirstItemAttrNameString      = "list-firstitem";


	/**
	 * Name of list item numbering attribute - indicates whether this list item has a (full) marker.
	 */
	public static final String  kListHasMarkerAttrNameString      = "list-hasmarker";


	/**
	 * Name of list item numbering attribute, which contains the index of the current list item.
	 */
	public static final String kListItemindexAttrNameString       = "list-itemindex";


	/**
	 * Name of list type attribute, which specifies whether the list is un/ordered.
	 */
	public static final String kListTypeAttrNameString         = "list-type";


	/**
	 * Name of <list> Tags.
	 */
	public static final String  kListTagNameString                = "list";




	/**
	 * Name of <cell> Tags.
	 */
	public static final String  kTableCellTagNameString           = "cell";

	/**
	 * Name of <row> Tags.
	 */
	public static final String  kTableRowTagNameString            = "row";

	/**
	 * Name of <table> Tags.
	 */
	public static final String  kTableTagNameString               = "table";





	/** @deprecated */
	public static final String  kSectionTagNameString             = "section";
	/** @deprecated */
	public static final String  kPartTagNameString                = "part";


	/** @deprecated */
	public static final String  kSubDocumentTagNameString         = "floater";





	/** @deprecated */
	public static final String  kDocumentTagNameString            = "document";




	/**
	 * Name of attribute that can hold the author id (e.g. used by Comments)
	 */
	public static final String  kAuthorIdAttrNameString           = "authorid";

	/**
	 * Name of attribute that can hold the author name (e.g. used by Comments)
	 */
	public static final String  kAuthorNameAttrNameString         = "authorname";

	/**
	 * Name of attribute that can hold the date (e.g. used by Comments)
	 */
	public static final String  kDateAttrNameString               = "date";


	/**
	 * Name of attribute that contains <i>upCast-internal memory designs</i> only!<br>
	 * <p>
	 * Do not confuse with kCSSQuotedClassAttrNameString! This class attribute is used to
	 * refer to a memory object, e.g. to make a writer aware of a paragraph style. This
	 * is needed, for example, to specify a chosen paragraph style for an annotation during
	 * style editing.
	 * <p>
	 * <b>Within the XML the classes are structured in a list, for example like this:</b>
	 * <pre><div class="heading1 lineStartPage1 text flow">...</div>
	 * <br>
	 * Iterating over this list, entries can be passed to <code>stylesheet.getClassByID()</code>
	 * </p>
	 */
	public static final String  kStyleAttrNameString              = "style";


	/**
	 * Name of attribute that can hold a unique css class (e.g. used by Comments).
	 * <br>
	 * This attribute may be used to define user-defined formatting names, which can be changed
	 * in the output stylesheets.
	 * <p>
	 * <b>Within the XML the classes are structured in a list, for example like this:</b>
	 * <pre><div class="heading1 lineStartPage1 text flow">...</div>
	 * <br>
	 * Iterating over this list, entries can be passed to <code>css.getClassXXX()</code>
	 * </p>
	 */
	public static final String  kRawClassAttrNameString           = "rawclass";

	/**
	 * Name of quoted class attribute to pass to writers - do NOT use when reading or editing!
	 * <br>
	 * Note: The Attribute is quoted for HTML embedding, the quotation  can be used within HTML entities
	 * in order to deal with special characters (e.g. for generating CSS helper classes from UPL variables).
	 * <p>
	 * See <a href="http://www.w3.org/TR/CSS21/syndata.html#characters">
	 * http://www.w3.org/TR/CSS21/syndata.html#characters</a> for details.
	 * </p>
	 */
	public static final String  kCSSQuotedClassAttrNameString     = "class";


	/**
	 * Name of attribute that can hold the page number of a crossreference source.
	 */
	public static final String  kPagenumberAttrNameString         = "pagenumber";






	/** @deprecated remove*/
	public static final String  kDocumentinfoTagNameString        = "documentinfo";

	/**
	 * Name of <property> Tags.
	 */
	public static final String  kPropertyTagNameString            = "property";


	/** @deprecated get rid of them!*/
	public static final String  kHiddenTagNameString              = "hidden";

	/**
	 * Name of <deleted> Tags.
	 */
	public static final String  kDeletedTagNameString             = "deleted";

	/**
	 * Name of <inserted> Tags.
	 */
	public static final String  kInsertedTagNameString             = "inserted";

	/**
	 * Name of <highlight> Tags.
	 */
	public static final String  kHighlightTagNameString           = "highlight";

	/**
	 * Name of <style> Tags.
	 */
	public static final String  kStyleTagNameString               = "style";




	/**
	 * Name of attribute that specifies whether a section is a "first part" (the first
	 * one in the document tree) or not.
	 */
	public static final String kIsFirstPartAttrNameString         = "is-firstpart";

	/**
	 * Name of attribute that specifies whether a part is a grouping part or not.
	 */
	public static final String kPartIsGroupingAttrNameString      = "is-grouping";
	
	/**
	 * Name of attribute that specifies the heading level of a heading
	 */
	public static final String kHeadingLevelAttrNameString               = "heading-level";

	
	
	/**
	 * Name of element Style Definition.<br>
	 * This is used for formatting directly on the actual markup (as opposed to style classes).
	 */
	public static final String kFullStyleAttrName				= "fullStyle";

	/**
	 * Name of Element Override style attribute.<br>
	 * This is used for formatting directly on the actual markup (as opposed to style classes).
	 */
	public static final String kOverrideStyleAttrName			= "diffStyle";

	/**
	 * Name of User-defined Class Style Definition.<br>
	 * This is used for formatting directly within a class container (as opposed to {@linkplain kFullStyleAttrName}. 
	 */
	public static final String kClassStyleAttrName				= "classStyle";


	/**
	 * Elements which are to be ignored when checking, whether an element has style
	 * information. Used during export, so that not all elements have style information
	 * even though these elements are part of the DTD.
	 */
	public static HashSet<String> kNoFullStyleInfoElements = new HashSet<String>();
	static {
		// Membership is tested by string equality against bare element names without a prefix. A
		// name matches only if the caller passes exactly that local name. The field is neither
		// final nor wrapped, so both the reference and the contents can change at run time. Class
		// initialization completes before any other thread can read the field, so every reader
		// sees at least the entries added here. Several entries use deprecated constants
		// (documentinfo, extflow, boxes, contentref). Removing one of those constants means
		// removing its line here too, or this block no longer compiles.
		kNoFullStyleInfoElements.add(kDocumentinfoTagNameString);
		kNoFullStyleInfoElements.add(kPropertyTagNameString);
		kNoFullStyleInfoElements.add(kExtflowTagNameString);

		// Only the note containers are listed. The footnote and endnote elements themselves are
		// not, so they are still checked for style information.
		kNoFullStyleInfoElements.add(kFootnotesTagNameString);
		kNoFullStyleInfoElements.add(kEndnotesTagNameString);

		// Index targets are exempt both as the container and, further down, as single elements,
		// together with index entries.
		kNoFullStyleInfoElements.add(kIndextargetsTagNameString);

		kNoFullStyleInfoElements.add(kBinariesTagNameString);
		// Annotations are exempt only as a container. The single annotation element is not listed.
		kNoFullStyleInfoElements.add(kAnnotationsTagNameString);
		// Exempts the deprecated boxes container. The single box element is not listed.
		kNoFullStyleInfoElements.add(kBoxesTagNameString); 
		kNoFullStyleInfoElements.add(kHeadTagNameString);
		kNoFullStyleInfoElements.add(kChoicelistsTagNameString);
		// Page headers and footers are exempt only as containers. The single pageheader and
		// pagefooter elements are not listed.
		kNoFullStyleInfoElements.add(kPageheadersTagNameString);
		kNoFullStyleInfoElements.add(kPagefootersTagNameString);

		kNoFullStyleInfoElements.add(kIndexEntryTagNameString);
		kNoFullStyleInfoElements.add(kIndexTargetTagNameString);

		// This constant has the same value, "choicelist", as kChoicelistTagNameString, so this one
		// entry covers both. A set keeps a single copy however often an equal name is added.
		kNoFullStyleInfoElements.add(kFormDropdownChoicesTagNameString);
		kNoFullStyleInfoElements.add(kFormDropdownChoiceTagNameString);

		// Of the object-like elements, only ole is exempt. Image, object and extobject still count
		// as carrying style information.
		kNoFullStyleInfoElements.add(kOLETagNameString);

		// The checkbox form field is exempt, but the text and dropdown form fields are not listed.
		kNoFullStyleInfoElements.add(kFormCheckboxTagNameString);

		kNoFullStyleInfoElements.add(kContentRefTagNameString);
		// The three break elements are listed together. A new break element would need its own
		// entry to be exempt.
		kNoFullStyleInfoElements.add(kPagebreakTagNameString);
		kNoFullStyleInfoElements.add(kLinebreakTagNameString);
		kNoFullStyleInfoElements.add(kColumnbreakTagNameString);

		// Only the tocs container is exempt, not the single toc element.
		kNoFullStyleInfoElements.add(kTOCsTagNameString);

		kNoFullStyleInfoElements.add(kSeeTagNameString);

		// Because entries are bare names, this exempts any element whose name, as passed by the
		// caller, is exactly "text".
		kNoFullStyleInfoElements.add(kTextTagNameString);
	}



	/**
	 * The default wrapping distance used by the image-group-boxes-tables
	 * layouter and writers during output generation. This default
	 * distance may be used if no other wrapping distance is configured in the
	 * output parameter set.
	 */
	public static String kDefaultWrapDistance = "114305"; // 114305 EMUs is 0.125 inches or 0.317500 cm

	/*** Evironment Property Names Constants ***/

	/**
	 * Path of the directory in which the DLLs are located. This is specified relative to
	 * the installation directory of the EXEs.
	 */
	public static final String kDLLFolderRelative = "DLLs";

	/**
	 * Path of the directory in which the EXEs are located. This is specified relative to
	 * the installation directory of the application.
	 */
	public static final String kEXEFolderRelative = "EXEs";

	/**
	 * Name of executable that converts OOXML shapes (now simply a guard of the OOXML core plugin, so that user references don't break).
	 */
	public static final String kOFFICEGATEWAY_EXEName = "il-gw.exe";

	/**
	 * Name of executable that converts MathTypes.
	 */
	public static final String kMATHTYPEGATEWAY_EXEName  = "il-mt.exe";

	/**
	 * Name of executable that writes to windows' central registry.
	 */
	public static final String kREGISTRYWRITER_EXEName = "il-rw.exe";


	/**
	 * Name of directory where custom encodings (command line ddt mapping files) are stored.
	 */
	public static final String kCustomEncodingsDirectoryName     = "Encodings";


	/**
	 * Default file name for the Standard Fonts Config file.<br>
	 */
	public static final String kStandardFontsFilename          = "stdfonts.config";

	/**
	 * Standard Fonts Config file location in upCast Archive.<br>
	 * This location is used as reference for <code>getStandardFontsFileURL()</code>
	 */
	public static final String kStandardFontsDefinitionLocation  = "/de/lanrovia/resources/config/stdfonts.config";





	/**
	 * Default file name for the UPL Theme file.<br>
	 */
	public static final String kStandardUPLThemeFilename                = "uplDefaultTheme.xml";

	/**
	 * Standard UPL Theme file location in upCast Archive.<br>
	 * This location is used as reference for <code>getStandardUPLThemeURL()</code>
	 */
	public static final String kStandardUPLThemeLocation              = "/de/lanrovia/resources/config/uplDefaultTheme.xml";


	/**
	 * Name of the XML file which holds the entry point for the document in an expanded pipeline's storage.
	 */
	public static final String kPipelineTemplateRootFilename              = "template.ucdoc";



	/**
	 * Default pixmap resolution (in DPI).
	 * This value is used whenever WMF pixmaps are translated to PNG pixmaps or
	 * when other unitless sizes are translated to sizes with units.
	 */
	public static final int kDefaultPixmapResolutionDPI                     = 96;


	/**
	 * Default linkkilling timeout in milliseconds.<br>
	 * This value is used for the linkkiller, which kills all non-responding WORD windows.
	 */
	public static final int kDefaultWordLinkKillTimeout                     = 300;  // milliseconds

	/**
	 * String representation of <var>WordGlueLogic</var> MathML mode 'none', which means that no MathML shall be used in output (images).<br>
	 */
	public static final String kMathMLModeNone = "none";

	/**
	 * String representation of <var>WordGlueLogic</var> MathML mode 'MathML', which means that MathML shall be used in output.<br>
	 */
	public static final String kMathMLModeMathML = "mathml";

	/**
	 * String representation of <var>WordGlueLogic</var> MathML mode 'image', which means that images shall be used in output.<br>
	 */
	public static final String kMathMLModeImage = "image";





	/*** Utility Annotation Constants ***/

	/**
	 * Prefix for annotation ID numbers used in range annotations (<uc:annotation> tags that specify an area between a start marker
	 * and an end marker, e.g. a bookmark or an extended comment attached to a text span)
	 */
	public static final String kAnnotationRangeMarkerPrefix = "ucannot__";




	/*** Utility Unicode Constants ***/

	/**
	 * This is substituted for all unknown unicode characters on export.
	 */
	public static final String kUnknownUnicodeReplacementString = "_";



	/**
	 * Parameter name for a java property passed to command line to instruct pipeline
	 * to report the given number of tasks.
	 * Each task may consist of one or more pipeline modules running in a separate thread.
	 */
	public static final String kNumberOfTasksParamName = "il:NumberOfTasks";




	/*** Debugging constants ***/
	public static final int    kDebugAlways                       = 0;

	/**
	 * Debug levels are plain small integers, not bit flags: 7 equals 4|2|1, so masking would mix
	 * levels. Within each group the Hi level has the lowest number and the Lo level the highest,
	 * and kDebugAlways is 0, below all of them. Values repeat across groups (4 is ValHi, TraceMed
	 * and StateMed), so a level only means something together with the group its constant belongs
	 * to.
	 */
	public static final int    kDebugValHi                        = 4;
	public static final int    kDebugValMed                       = 7;
	public static final int    kDebugValLo                        = 9;

	/**
	 * The action group has only two levels, and ActionLo shares the value 7 with ValMed.
	 */
	public static final int    kDebugActionHi                     = 2;
	public static final int    kDebugActionLo                     = 7;

	/**
	 * The trace and state groups use identical values (1, 4, 8), so comparing a trace level with a
	 * state level cannot tell them apart.
	 */
	public static final int    kDebugTraceHi                      = 1;
	public static final int    kDebugTraceMed                     = 4;
	public static final int    kDebugTraceLo                      = 8;

	public static final int    kDebugStateHi                      = 1;
	public static final int    kDebugStateMed                     = 4;
	public static final int    kDebugStateLo                      = 8;

	/**
	 * The system group is the tightest, running from 1 to 3. Even SystemLo (3) is a lower number
	 * than ValHi (4).
	 */
	public static final int    kDebugSystemHi                     = 1;
	public static final int    kDebugSystemMed                    = 2;
	public static final int    kDebugSystemLo                     = 3;


	/**
	 * This shares the value 1 with the Hi levels of the trace, state and system groups.
	 */
	public static final int    kDebugSugar                        = 1;


	/*** Module (Debug) Constants ***/

	/**
	 * Name for RTFImporter module.
	 */
	public static final String kModuleRTFImporter              = "rtfimport";

	/**
	 * Module indexes pair each module name with a number. They run from 1 to 16 with no value
	 * repeated and then jump to 20. A new module needs a number no other module uses, or two
	 * modules can no longer be told apart by index.
	 */
	public static final int    kModuleRTFImporterIndex         = 1;

	/**
	 * Name for grouping module.
	 */
	public static final String kModuleGroupingProcessor        = "grouper";

	public static final int    kModuleGroupingProcessorIndex   = 2;

	/**
	 * Name for upCast Tree Processing Language (UPL).
	 */
	public static final String kModuleUPLTreeProcessor          = "upl";

	/**
	 * The UPL tree processor and the UPL code processor are separate modules, with the names "upl"
	 * and "uplcode" and the indexes 3 and 4.
	 */
	public static final int    kModuleUPLTreeProcessorIndex     = 3;

	/**
	 * Name for UPL code Processor.
	 */
	public static final String kModuleUPLProcessor             = "uplcode";

	public static final int    kModuleUPLProcessorIndex        = 4;

	/**
	 * Name for XML Exporter module.
	 */
	public static final String kModuleXMLExporter              = "xmlexport";


	/**
	 * Name for XML Exporter module.
	 * @deprecated use {@link #kModuleXMLExporter}
	 */
	@Deprecated
	public static final String kModuleXMLRawExporter        = "xmlraw";


	/**
	 * Index 5 is declared after the deprecated xmlraw name but belongs to kModuleXMLExporter. The
	 * deprecated name has no index constant of its own.
	 */
	public static final int    kModuleXMLExporterIndex         = 5;

	/**
	 * Name for Section Processor module.
	 */
	public static final String kModuleSectionProcessor         = "sectioner";

	public static final int    kModuleSectionProcessorIndex    = 6;


	/**
	 * Name for Commandline Processor module.
	 */
	public static final String kModuleCommandlineProcessor          = "commandline";

	public static final int    kModuleCommandlineProcessorIndex     = 7;


	/**
	 * Name for XSLT Processor module.
	 */
	public static final String kModuleXSLTProcessor              = "xslt";

	public static final int    kModuleXSLTProcessorIndex         = 8;



	/**
	 * Name for UnicodeTranslator module.
	 */
	public static final String kModuleUnicodeTranslationProcessor             = "unicodetranslator";

	public static final int    kModuleUnicodeTranslationProcessorIndex        = 9;



	/**
	 * Name for validator module.
	 */
	public static final String kModuleValidationProcessor              = "validator";

	public static final int    kModuleValidationProcessorIndex         = 10;



	/**
	 * Name for the CSS Exporter module.
	 */
	public static final String kModuleCSSExporter              = "css";

	/**
	 * The module name "css" happens to equal one of the namespace prefixes declared above, but
	 * module names and namespace prefixes are separate values and are not interchangeable.
	 */
	public static final int    kModuleCSSExporterIndex         = 11;

	/**
	 * Name for the Docbook Exporter module.
	 */
	public static final String kModuleDocbookExporter            = "docbook";

	public static final int    kModuleDocbookExporterIndex       = 12;

	/**
	 * Name for the PipelineVariablesProcessor module.
	 */
	public static final String kModulePipelineVariablesProcessor            = "pipelinevars";

	public static final int    kModulePipelineVariablesProcessorIndex      = 13;

	/**
	 * Name for upCast xml Importer module.
	 */
	public static final String kModuleXMLImporter              = "xmlimport";

	/**
	 * The XML importer (14) and the XML exporter (5) have unrelated numbers. Indexes follow
	 * declaration order, not pairs of related modules.
	 */
	public static final int    kModuleXMLImporterIndex         = 14;


	/**
	 * Name for ExternalPipelineProcessor module.
	 */
	public static final String kModuleExternalPipelineProcessor        = "extpipeline";

	/**
	 * Index for ExternalPipelineProcessor module.
	 */
	public static final int    kModuleExternalPipelineProcessorIndex   = 15;


	/**
	 * Name for ListBuilderProcessor module.
	 */
	public static final String kModuleListBuilderProcessor        = "listbuilder";

	/**
	 * Index for ListBuilderProcessor module.
	 */
	public static final int    kModuleListBuilderProcessorIndex   = 16;



	/**
	 * Name for RTF Exporter module.  This is used for testing only!
	 */
	public static final String kModuleRTFExporter              = "rtfexport";

	/**
	 * The value 20 leaves 17 to 19 unused, so the indexes do not form a dense range. An array
	 * indexed directly by them needs at least 21 slots, and a loop from 1 to the number of modules
	 * would miss this one.
	 */
	public static final int    kModuleRTFExporterIndex         = 20;


	/*** Global Variable Constants ***/

	/**
	 * Global value name for destination folder.
	 */
	public static final String kGlobalDestinationFolder        = "DestinationFolder";

	/**
	 * Global value name for image destination folder.<br>
	 * The parameter not only contains the location of where to write the images but can also contain an URI prefix.
	 */
	public static final String kGlobalImageDestinationFolder        = "ImageDestinationFolder";

	/**
	 * This is a global value name used as an exact key, like the folder and file names beside it.
	 * Spelling and case must match wherever the value is stored or read.
	 */
	public static final String kGlobalDebugFolder              = "DebugFolder";

	/**
	 * Global value name for source file.
	 */
	public static final String kGlobalSourceFile               = "SourceFile";

	/**
	 * Global value name for destination file.
	 */
	public static final String kGlobalDestinationFile          = "DestinationFile";
	
	/**
	 * Global value name for the job's temporary storage location.
	 */
	public static final String kGlobalTemporaryItemsFolder     = "TemporaryItemsFolder";


	/**
	 * Global value name for grouper annotations marker's color.
	 * 
	 * The value is a list of #RRGGBB colors, comma-separated
	 */
	public static final String kGrouperMarkerColors	    = "grouper:MarkerColors";
	
	
	/**
	 * Global value for storing RTF doccomments (obsolete, but used since no DOM tree exists yet during import)
	 */
	public static final String kRTFDocComments = "rtfimport:DocComments";


	/**
	 * This uses the same "rtfimport:" prefix as kRTFDocComments. The prefix equals the name of the
	 * RTF importer module, so global values belonging to the importer share one prefix.
	 */
	public static final String kRTFImporterObject = "rtfimport:ImporterObject";	

	/*** Global Variable Constants (arguments / prefixes) ***/

	/**
	 * Prefix for include variables.
	 */
	public static final String  kVarRealmINCLUDE            = "include";

	/**
	 * Prefix for include JAVAPROPERTY.
	 */
	public static final String  kVarRealmJAVAPROPERTY       = "javaproperty";


	/**
	 * Prefix for WORKFLOW variables.
	 */
	public static final String  kVarRealmWORKFLOW    = "workflow";

	/**
	 * Prefix for PIPELINE variables.
	 */
	public static final String  kVarRealmPIPELINE           = "pipeline";

	

	/**
	 * Prefix for MODULE variables.
	 */
	public static final String  kVarRealmMODULE             = "module";

	/**
	 * Prefix for MAP variables.
	 */
	public static final String  kVarRealmMAP                = "map";

	/**
	 * Prefix for APPLICATION variables.
	 */
	public static final String  kVarRealmAPPLICATION        = "application";

	/**
	 * Prefix for ENVIRONMENT variables.
	 */
	public static final String  kVarRealmENVIRONMENT  = "environment";



	/**
	 * Alias for include variables.
	 */
	public static final String  kVarRealmINCLUDEAlias       = "inc";

	/**
	 * Alias for include JAVAPROPERTY.
	 */
	public static final String  kVarRealmJAVAPROPERTYAlias  = "java";


	/**
	 * Alias for WORKFLOW variables.
	 */
	public static final String  kVarRealmWORKFLOWAlias = "wf";

	/**
	 * Alias for PIPELINE variables.
	 */
	public static final String  kVarRealmPIPELINEAlias      = "pl";
	
	

	/**
	 * Alias for MODULE variables.
	 */
	public static final String  kVarRealmMODULEAlias        = "local";

	/**
	 * Alias for MAP variables.
	 */
	public static final String  kVarRealmMAPAlias           = "";

	/**
	 * Alias for APPLICATION variables.
	 */
	public static final String  kVarRealmAPPLICATIONAlias   = "app";

	/**
	 * Alias for ENVIRONMENT variables.
	 */
	public static final String  kVarRealmENVIRONMENTAlias = "env";




	/**
	 * Namespace Name for include variables.
	 */
	public static final String  kVarRealmINCLUDENamespaceName            = "http://www.infinity-loop.de/namespace/upcast-realm/include";

	/**
	 * Namespace Name for include JAVAPROPERTY.
	 */
	public static final String  kVarRealmJAVAPROPERTYNamespaceName       = "http://www.infinity-loop.de/namespace/upcast-realm/javaproperty";


	/**
	 * Namespace Name for PIPELINE variables.
	 */
	public static final String  kVarRealmPIPELINENamespaceName = "http://www.infinity-loop.de/namespace/upcast-realm/pipeline";

	

	/**
	 * Namespace Name for MODULE variables.
	 */
	public static final String  kVarRealmMODULENamespaceName             = "http://www.infinity-loop.de/namespace/upcast-realm/module";

	/**
	 * Namespace Name for MAP variables.
	 */
	public static final String  kVarRealmMAPNamespaceName                = "http://www.infinity-loop.de/namespace/upcast-realm/map";

	/**
	 * Namespace Name for APPLICATION variables.
	 */
	public static final String  kVarRealmAPPLICATIONNamespaceName        = "http://www.infinity-loop.de/namespace/upcast-realm/application";

	/**
	 * Namespace Name for ENVIRONMENT variables.
	 */
	public static final String  kVarRealmENVIRONMENTNamespaceName  = "http://www.infinity-loop.de/namespace/upcast-realm/environment";


	/**
	 * Array with all Namespace Names for UPL Variable Realms.
	 */
	public static final ArrayList kVarRealmNamespaceNames = new ArrayList();
	static {
		// Seven namespaces, one for each realm that has a namespace of its own; workflow shares
		// the pipeline namespace and adds none. This is a raw, mutable ArrayList. Entries keep
		// this insertion order, and a repeated add would list a namespace twice because lists
		// accept duplicates.
		kVarRealmNamespaceNames.add(kVarRealmINCLUDENamespaceName);
		kVarRealmNamespaceNames.add(kVarRealmJAVAPROPERTYNamespaceName);
		kVarRealmNamespaceNames.add(kVarRealmPIPELINENamespaceName);
		kVarRealmNamespaceNames.add(kVarRealmMODULENamespaceName);
		kVarRealmNamespaceNames.add(kVarRealmMAPNamespaceName);
		kVarRealmNamespaceNames.add(kVarRealmAPPLICATIONNamespaceName);
		kVarRealmNamespaceNames.add(kVarRealmENVIRONMENTNamespaceName);
	}


	/**
	 * Map which maps UPL Variable Realm specific Namespace Names to a Realm names.
	 */
	public static final HashMap kVarRealmNamespaceNameToRealmNameMapping = new HashMap();
	static {
		// This is the reverse of the name-to-namespace map, for canonical realm names only. It has
		// exactly one entry per namespace and leaves the aliases out, so each namespace yields the
		// full realm name. Its seven keys must stay in step with the namespace list above and with
		// the forward map. A namespace missing here makes get() return null for it.
		kVarRealmNamespaceNameToRealmNameMapping.put(kVarRealmINCLUDENamespaceName, kVarRealmINCLUDE);
		kVarRealmNamespaceNameToRealmNameMapping.put(kVarRealmJAVAPROPERTYNamespaceName, kVarRealmJAVAPROPERTY);
		kVarRealmNamespaceNameToRealmNameMapping.put(kVarRealmPIPELINENamespaceName, kVarRealmPIPELINE);
		kVarRealmNamespaceNameToRealmNameMapping.put(kVarRealmMODULENamespaceName, kVarRealmMODULE);
		kVarRealmNamespaceNameToRealmNameMapping.put(kVarRealmMAPNamespaceName, kVarRealmMAP);
		kVarRealmNamespaceNameToRealmNameMapping.put(kVarRealmAPPLICATIONNamespaceName, kVarRealmAPPLICATION);
		kVarRealmNamespaceNameToRealmNameMapping.put(kVarRealmENVIRONMENTNamespaceName, kVarRealmENVIRONMENT);
	}


	/**
	 * Map which maps UPL Variable Realm names and all possible Aliases to the Realm specific Namespace Names.
	 */
	public static final HashMap<String,String> kVarRealmNameToRealmNamespaceNameMapping = new HashMap<String,String>();
	static {
		// Every realm name and every alias is a key, so sixteen keys lead to only seven
		// namespaces. Keys compare case-sensitively: "PL" or "Env" find nothing, and get() returns
		// null for them. If an alias ever equalled another realm's name or alias, the later put
		// would overwrite the earlier mapping, so aliases must stay distinct.
		kVarRealmNameToRealmNamespaceNameMapping.put(kVarRealmINCLUDE, kVarRealmINCLUDENamespaceName);
		kVarRealmNameToRealmNamespaceNameMapping.put(kVarRealmINCLUDEAlias, kVarRealmINCLUDENamespaceName);

		kVarRealmNameToRealmNamespaceNameMapping.put(kVarRealmJAVAPROPERTY, kVarRealmJAVAPROPERTYNamespaceName);
		// The Java property realm is reachable both as "javaproperty" and by its shorter alias
		// "java". Both map to the same namespace.
		kVarRealmNameToRealmNamespaceNameMapping.put(kVarRealmJAVAPROPERTYAlias, kVarRealmJAVAPROPERTYNamespaceName);

		kVarRealmNameToRealmNamespaceNameMapping.put(kVarRealmPIPELINE, kVarRealmPIPELINENamespaceName);
		// The workflow realm has no namespace of its own. "workflow", "wf", "pipeline" and "pl"
		// all resolve to the pipeline namespace. Going back through the namespace-to-realm map
		// therefore always yields "pipeline", never "workflow". For example, "wf" leads to the
		// pipeline namespace, which leads back to "pipeline".
		kVarRealmNameToRealmNamespaceNameMapping.put(kVarRealmWORKFLOW, kVarRealmPIPELINENamespaceName);
		kVarRealmNameToRealmNamespaceNameMapping.put(kVarRealmWORKFLOWAlias, kVarRealmPIPELINENamespaceName);
		kVarRealmNameToRealmNamespaceNameMapping.put(kVarRealmPIPELINEAlias, kVarRealmPIPELINENamespaceName);
		
		kVarRealmNameToRealmNamespaceNameMapping.put(kVarRealmMODULE, kVarRealmMODULENamespaceName);
		// The module realm's alias is "local", which does not resemble the realm name. Both
		// "module" and "local" must stay as keys for lookups by either spelling to succeed.
		kVarRealmNameToRealmNamespaceNameMapping.put(kVarRealmMODULEAlias, kVarRealmMODULENamespaceName);

		kVarRealmNameToRealmNamespaceNameMapping.put(kVarRealmMAP, kVarRealmMAPNamespaceName);
		kVarRealmNameToRealmNamespaceNameMapping.put(kVarRealmMAPAlias, kVarRealmMAPNamespaceName);

		kVarRealmNameToRealmNamespaceNameMapping.put(kVarRealmAPPLICATION, kVarRealmAPPLICATIONNamespaceName);
		kVarRealmNameToRealmNamespaceNameMapping.put(kVarRealmAPPLICATIONAlias, kVarRealmAPPLICATIONNamespaceName);

		kVarRealmNameToRealmNamespaceNameMapping.put(kVarRealmENVIRONMENT, kVarRealmENVIRONMENTNamespaceName);
		kVarRealmNameToRealmNamespaceNameMapping.put(kVarRealmENVIRONMENTAlias, kVarRealmENVIRONMENTNamespaceName);
	}
	
	

	/*** UPL Compiler Directive Constants ***/

	/**
	 * Directive name to enable single step UPL processing.
	 */
	public static final String kUPLDirectiveSingleStep              = "singleStep";

	/**
	 * Directive name to enable rule application tracing in UPL processing,
	 * use with 'singleStep' parameter.
	 */
	public static final String kUPLDirectiveTraceRuleApplication    = "traceRuleApplication";

	/**
	 * Directive name which determines whether bubbling UPL events should
	 * be removed from the document to make it SAX-compatible. The default value
	 * should be <i>false</i> (remove them).
	 */
	public static final String kUPLDirectiveLeaveEvents    = "leaveEvents";


	/**
	 * Directive name which, if set to 'false', makes sure (mainly for debugging)
	 * that rule set entry point is actually entered.
	 * If set to 'true', the entry point is handled just like all other
	 * elements, with rule delivery depending on rule preconditions.
	 */
	public static final String kUPLDirectiveDefaultRuleMode = "defaultRuleMode";

	/**
	 * Directive name which enables/disables the attempt to find id attributes.
	 * This directive is normally enabled. If this is disabled, id()-function
	 * will only return a result for actual DOM attributes of type 'ID'.
	 */
	public static final String kUPLDirectiveIDAttributes    = "IDAttributes";

	/**
	 * Directive name for the attr name which contains the qname attribute for groups.
	 * This directive is also used as a flag to enable the built-in automatical grouping in the input phase.
	 * If this is specified, the nodes will be automatically grouped
	 * depending on the attribute with this name contained in the node
	 */
	public static final String kUPLDirectiveGroupQName    = "groupQName";

	/*** StyleXML constants ***/

	public static final String kPrefTypeVersionQueryResult  = "versionquery";

	/**
	 * Each document type string is paired with the version number declared right after it. The
	 * counters are independent, so a version only means something together with its type. Pipeline
	 * is at 4 and license at 2, while all other types are at 1.
	 */
	public static final int    kPrefVersionVersionQueryResult  = 1;

	public static final String kPrefTypeUpcastPipeline  = "upcast-pipeline";

	/**
	 * Pipeline documents are the only type at version 4.
	 */
	public static final int    kPrefVersionUpcastPipeline  = 4;


	public static final String kPrefTypeUpcastPreferences  = "upcast-prefs";

	public static final int    kPrefVersionUpcastPreferences  = 1;


	public static final String kPrefTypeUpcastLicense  = "upcast-license";

	/**
	 * License documents are at version 2, independent of every other type's counter.
	 */
	public static final int    kPrefVersionUpcastLicense  = 2;


	public static final String kPrefTypeUpcastPipelineVars  = "upcast-pipelinevars";

	public static final int    kPrefVersionUpcastPipelineVars  = 1;


	public static final String kPrefTypeUpcastParameterSet  = "upcast-parameterset";

	public static final int    kPrefVersionUpcastParameterSet  = 1;

	/**
	 * The diff-parameter type follows the same pairing: its string above and its own version
	 * counter below.
	 */
	public static final String kPrefTypeUpcastDiffParams  = "upcast-diffparams";

	public static final int    kPrefVersionUpcastDiffParams  = 1;


	/*** Utility Marker and Characters Constants ***/

	/**
	 * A character which can be used to mangle character ranges in names. 
	 * E.g. the range "table1" can be translated to "table[q]1" and then back to "table1".
	 * It has no actual usage in normal upCast processing, it is used by downCast to translate
	 * OOXML range marker names which contain forbidden XML characters to XML representation
	 * and for the export of merge field names!
	 */
	public static final char kNameManglingSeparator    = (char)0xEEEE;

	/**
	 * Character which is used to mark an invisible glyph (e.g. whitespace).
	 * Such characters are generally indicated by a font's display style and
	 * have no self-representation in the source.
	 */
	public static final char  kInvisibleCharacter      = (char)0xE001;


	/**
	 * Character according to ASCII specification for a page break.
	 */
	public static final char  kNewPageCharacter        = (char)0x0c;

	/**
	 * Character according to Unicode specification for a column break.
	 */
	public static final char  kColumnBreakCharacter    = (char)0xE002;


	/**
	 * Character according to Unicode specification for a hyphenation hint character.
	 */
	public static final char  kHyphenationHintCharacter    = (char)0xe003;




	/**
	 * This is a Windows code page number, not a Java charset name. The matching Java charset is
	 * named "windows-1252". It is a single-byte encoding, so each input byte always gives exactly
	 * one character.
	 */
	public static final int  kDefaultCodepage          = 1252; // defaults to Windows Western Europe




	/*** Constants for unbreaking error handling ***/

	/**
	 * Indicates that the pipeline can continu, see also: <code>gNoSignal</code>.
	 */
	public static final String kSignalContinue                    = "continue";

	/**
	 * Indicates that the pipeline received a "breaking error", see also: <code>gSignalFATAL</code>.
	 */
	public static final String kSignalFATAL                       = "signal-fatal";

	/**
	 * Indicates that the pipeline received an "unbreaking error", see also: <code>gSignalERROR</code>.
	 */
	public static final String kSignalERROR                       = "signal-error";

	/**
	 * Indicates that the pipeline received an "ignorable error", see also: <code>gSignalWARNING</code>.
	 */
	public static final String kSignalWARNING                     = "signal-warning";

	/**
	 * Indicates that the pipeline received a "custom signal", see also: <code>gSignalCustom</code>.
	 */
	public static final String kSignalCustom                      = "custom";



	/**
	 * Determines recovery method after severe pipeline errors (-11): CONTINUE AFTER RUNNING, MARKUP STREAM PROCESSED SO FAR IS VALID.
	 */
	public static final int kNNRestartContinuous                   = 0;

	/**
	 * Determines recovery method after severe pipeline errors (-11): SEEK NEXT section/floater level if possible, otherwise ignore cvation entirely.
	 */
	public static final int kNNRestartSection                      = 1;

	/**
	 * Determines recovery method after severe pipeline errors (-11): SEEK NEXT paragraph via par end/start tag if possible, otherwise ignore cvation entirely.
	 */
	public static final int kNNRestartPage                         = 2;




	/**
	 * Although split over two literals joined with +, this is still a compile-time constant. The
	 * same holds for every String and primitive field here that is initialized with constant
	 * expressions. Such values are copied into the classes that use them when those classes are
	 * compiled. Reading them does not initialize this class, and a changed value reaches other
	 * classes only after they are recompiled.
	 */
	public static final String kTimeoutErrorMessageText                = "RUNNING TIME EXCEEDED - This pipeline run has exceeded the maximum running time for a single pipeline conversion (as determined by the license) " +
	"and has therefore been force-stopped.";


	/*** Constants for upCast ***/

	/**
	 * java.awt.Color instance describing the default params panel's background color.
	 */
	public static final Color kParamsetWindowBackgroundColor = new Color(211, 221, 232);



	/*** Constants for StyleXML ***/
	public static final String kDefaultSerializationFilterCode = "#namespace uci \"http://www.infinity-loop.de/namespace/2006/upcast-internal\";\n" +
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
	 * Default additional pipeline parameters, provided to freshly created job descriptions by the parameterset panel.<br>
	 * This contains fields for 'SourceFile' and 'DestinationFolder', which are the minimum of unconfigured information
	 * that a job description contains.
	 */
	public static final String kDefaultPipelineParametersCode = 				
	"#label {\n" +
	"  type: label;\n" + 
	"  font-weight: bold;\n" +
	"  font-size: 16pt;\n" +
	"  text: \"Pipeline Parameters\";\n" +
	"}\n" +
	"\n" +
	"SourceFile {\n" +
	"  type: filechooser;\n" +
	"  label: \"Source file:\";\n" +
	"  description: \"the source document to process\";\n" +
	"  mode: file;\n" +
	"  persistent: true;\n" +
	"  required: yes;\n" +
	"}\n" +
	"\n" +
	"DestinationFolder {\n" +
	"  type: filechooser;\n" +
	"  label: \"Destination folder:\";\n" +
	"  description: \"the destination folder where the result will be written to\";\n" +
	"  mode: folder;\n" +
	"  persistent: true;\n" +
	"  required: yes;\n" +
	"}";



	/**
	 * The prefix added to the window identifier for the UPL ApplicationState realm (e.g. when saving a UPL ApplicationState parameter value).
	 */
	public static final String kWindowStateParamPrefix = "windows" + Preferences.kPrefpathSeparatorString;


	/*** Static Utility Methods and Objects ***/

	public static final String SYNTAX_STYLE_UPL = "text/upl";

	/**
	 * Unlike almost every other field here, this array is built at run time. Reading it, or any
	 * other field that is not a compile-time constant (the maps, the sets, the colour),
	 * initializes the whole class, and that runs every static block in textual order, which loads
	 * these five images. If a resource path is not found, getResource returns null and the
	 * ImageIcon constructor throws a NullPointerException. Class initialization then fails with
	 * ExceptionInInitializerError, and every later use of a non-constant field of this class fails
	 * with NoClassDefFoundError. The array is not final, so callers can replace the reference as
	 * well as any slot.
	 */
	public static Icon[] gIcons = new Icon[5];
	static {
		// Slot order must match the kIcon indices declared below: 0 stop, 1 warning, 2 info, 3 ok,
		// 4 running. Reordering one list without the other shows the wrong image. The array length
		// of 5 equals kIconRunning + 1, so a sixth icon needs both a larger array and a new index.
		gIcons[0] = new ImageIcon(Constants.class.getResource("/de/lanrovia/resources/images/stop.png"));
		gIcons[1] = new ImageIcon(Constants.class.getResource("/de/lanrovia/resources/images/warning.png"));
		gIcons[2] = new ImageIcon(Constants.class.getResource("/de/lanrovia/resources/images/info.png"));
		gIcons[3] = new ImageIcon(Constants.class.getResource("/de/lanrovia/resources/images/ok.png"));
		gIcons[4] = new ImageIcon(Constants.class.getResource("/de/lanrovia/resources/images/wheel.png"));
	}
	/**
	 * These are indices into gIcons, and only 0 to 4 are valid. Any other value throws
	 * ArrayIndexOutOfBoundsException when the array is read.
	 */
	public static final int kIconStop = 0;
	public static final int kIconWarning = 1;
	public static final int kIconInfo = 2;
	public static final int kIconOk = 3;
	public static final int kIconRunning = 4;

	/*** Constants for VoidPipelineModule ***/
	/**
	 * Command line exit codes.
	 */
	public static final int kCMDEXITCODE_SUCCESS            = 0;
	/**
	 * These are process exit codes. 0 means success by the common convention, and the non-zero
	 * values 1 to 3 distinguish kinds of failure. Each value must stay distinct so that callers
	 * can tell the failures apart. All of them fit within 0 to 255, the range a POSIX parent
	 * process receives.
	 */
	public static final int kCMDEXITCODE_GENERALERROR       = 1;
	public static final int kCMDEXITCODE_PIPELINENOTFOUND   = 2;
	public static final int kCMDEXITCODE_ARGUMENTERROR      = 3;
	/**
	 * The radius used to roughly identify the positions of the element paths, e.g. to calculate the context line of event listener's.
	 */
	public static final int    SAME_POSITION_FUZZYRANGE           = 200;

	/**
	 * 8 * 1024 * 1024 = 8,388,608 bytes. The product is computed at compile time and stays far
	 * below Integer.MAX_VALUE (2,147,483,647). A limit of 2 GB or more would overflow int and need
	 * long arithmetic.
	 */
	public static final int kDefaultLogfileSizeLimitBytes = 8 * 1024 * 1024; // 8 MB

	
} // END - Constants
