/*
 * Resolves one call of the rule language to a builtin or to a user-defined function and runs it.
 * testForInternalFunctionCall compares the expanded name with the builtin names, sets functionID
 * and registers the accepted signatures in the inner ParamInfos; testForUserDefinedFunctionCall is
 * consulted only while no builtin has matched. On evaluation, eval keeps the call's symbol on the
 * context around evalInternal. evalInternal resolves the call if that has not happened yet,
 * evaluates and type-checks the arguments, and switches on functionID; the id of the matched
 * ParamInfo selects a builtin's variant. Builtins listed in ENGINE_BUILTINS go through
 * evalByEngine to the engine's own call class, while the rest work on the Context: its node and
 * attributes, painting marks, loggers, files and the web-server request. functionID, paramInfos
 * and functionDefinition stay in fields, so one object carries its resolution from one evaluation
 * to the next.
 */
package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.modules.ui.PipelineUI;
import de.lanrovia.upcast.params.ParameterizedPipeline;
import de.lanrovia.upcast.upl.ast.ArgumentList;
import de.lanrovia.upcast.upl.ast.Statement;
import de.lanrovia.upcast.upl.ast.UPLFunctionCall;
import de.lanrovia.upcast.upl.ast.ValueStatement;
import de.lanrovia.upcast.upl.compile.NodeContext;
import de.lanrovia.upcast.upl.compile.ValueConverter;
import de.lanrovia.upcast.upl.core.Lexer;
import de.lanrovia.upcast.upl.core.ParseException;
import de.lanrovia.upcast.upl.core.Token;
import de.lanrovia.upcast.upl.parser.UPLParsingException;
import de.lanrovia.upcast.upl.parser.UPLSymbol;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.util.ParameterStack;
import de.lanrovia.upcast.upl.util.Parameters;
import de.lanrovia.upcast.upl.util.range.MarkupRegexRangeProcessor;
import de.lanrovia.upcast.upl.util.range.MarkupStyleRangeProcessor;
import de.lanrovia.upcast.upl.util.range.RangeProcessor;
import de.lanrovia.upcast.upl.val.UPLBool;
import de.lanrovia.upcast.upl.val.UPLColor;
import de.lanrovia.upcast.upl.val.UPLId;
import de.lanrovia.upcast.upl.val.UPLLambda;
import de.lanrovia.upcast.upl.val.UPLList;
import de.lanrovia.upcast.upl.val.UPLNull;
import de.lanrovia.upcast.upl.val.UPLNumeric;
import de.lanrovia.upcast.upl.val.UPLPrg;
import de.lanrovia.upcast.upl.val.UPLString;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLValueException;
import de.lanrovia.upcast.upl.val.UPLVoid;
import de.lanrovia.upcast.util.namespace.NamespaceManager;
import de.lanrovia.upcast.util.namespace.QualifiedName;
import de.lanrovia.upcast.webserver.answercache.AnswerRecord;
import de.lanrovia.upcast.webserver.answercache.AnswerRegistry;
import de.lanrovia.upcast.webserver.server.Server;
import de.lanrovia.upcast.webserver.server.ServerComponent;
import de.lanrovia.upcast.webserver.session.Session;
import de.lanrovia.upcast.webserver.user.LegacyUserFileReader;
import de.lanrovia.upcast.webserver.util.ContentType;
import de.lanrovia.util.Charset;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.log.LogEvent;
import de.lanrovia.util.log.LogEventCollector;
import de.lanrovia.util.log.filter.LogEventFilter;
import de.lanrovia.msg.Msg;
import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.modules.impl.util.SplitProperties;
import de.lanrovia.upcast.upl.util.range.MarkupNodeRangeProcessor;
import de.lanrovia.util.Utility;
import de.lanrovia.util.diff.DiffPreferences;
import de.lanrovia.util.diff.DiffResult;
import de.lanrovia.util.diff.DirectoryDiff;
import de.lanrovia.util.diff.XmlDiff;
import de.lanrovia.util.graphics.ImageInformation;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.inout.OutputProxy;
import de.lanrovia.util.inout.zip.ZipArchiver;
import de.lanrovia.util.log.helpers.BrowserLauncherCallbackLogger;
import de.lanrovia.util.markup.CatalogUriResolver;
import de.lanrovia.util.markup.XMLProcessingConfiguration;
import de.lanrovia.util.markup.XMLTools;
import de.lanrovia.util.markup.XSLTTransformationUtil;
import edu.stanford.ejalbert.BrowserLauncher;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Pattern;

@SuppressWarnings ("unchecked")
public class FunctionCall extends Prg {

	// Function ids: functionID holds one of them, and both the switch in evalInternal and the
	// ENGINE_BUILTINS set dispatch on the number, so a new builtin needs a value that no other
	// constant here uses. kUNKNOWN marks a call that is not resolved yet, which is what makes
	// evalInternal run the two test methods.
	public static final int kUNKNOWN = 0;
	// Set by testForUserDefinedFunctionCall rather than by the name chain; evalInternal then binds
	// the evaluated arguments as local parameters and evaluates the FunctionDef that
	// argumentEvalAndCheck looked up.
	private static final int kUSERFUNCTION = 1;
	private static final int kSTOP = 2;
	private static final int kTHROW_EXCEPTION = 3;
	private static final int kTEST = 4;
	private static final int kDEBUG = 5;

	private static final int kPRINT = 6;
	private static final int kLOG = 7;
	private static final int kISNULL = 8;
	private static final int kEXISTS = 9;
	private static final int kSETRULEMODE = 10;
	private static final int kGETRULEMODE = 11;
	private static final int kSETPROCESSCHILDREN = 12;
	private static final int kENTERINGNODE = 13;
	private static final int kLEAVINGNODE = 14;
	private static final int kPRINTLN = 15;
	private static final int kWRITE = 16;
	private static final int kWRITELN = 17;
	private static final int kPERCENTAGE = 18;
	private static final int kNAME = 19;
	private static final int kSETATTR = 20;
	private static final int kSTARTSWITH = 21;
	private static final int kENDSWITH = 22;
	private static final int kCONTAINS = 23;
	private static final int kISIN = 24;
	private static final int kMATCHES = 25;
	private static final int kMATCHESLIST = 26;
	private static final int kMARKUPREGEX = 27;
	private static final int kGETATTR = 28;
	private static final int kREMOVEATTRS = 29;
	private static final int kSTRINGLENGTH = 30;
	private static final int kNORMALIZESPACE = 31;
	private static final int kVALUEAT = 32;
	private static final int kAPPEND = 33;
	private static final int kAPPENDALL = 34;
	private static final int kREMOVE = 35;
	private static final int kUPPERCASE = 36;
	private static final int kLOWERCASE = 37;
	private static final int kSUBSTRING_BEFORE = 38;
	private static final int kSUBSTRING_AFTER = 39;
	private static final int kSUBSTRING = 40;
	private static final int kSUBSTRING_TAIL = 41;
	private static final int kINDEX_OF = 42;
	private static final int kUNMANGLE_STRING = 43;
	private static final int kCOUNT = 44;
	private static final int kFALSE = 45;
	private static final int kTRUE = 46;
	private static final int kNOT = 47;
	private static final int kELEMENT = 48;
	private static final int kTEXT = 49;
	private static final int kCOMMENT = 50;
	private static final int kPROCESSINGINSTRUCTION = 51;
	private static final int kESCAPE_CHARACTERS = 52;
	private static final int kREPLACE = 53;
	private static final int kLIST_FILES = 54;
	private static final int kLIST_FILES_RECURSIVELY = 55;
	private static final int kFILE_EXISTS = 56;
	private static final int kCOPY_FILE = 57;
	private static final int kFILE_PATHCOMPONENT = 58;
	private static final int kFILE_ISFILE = 59;
	private static final int kFILE_ISFOLDER = 60;
	private static final int kFILE_DELETE = 61;
	private static final int kMOVE_FILE = 62;
	private static final int kUNIQUE_TIMESTAMP = 63;
	private static final int kSETUITEXT = 64;
	private static final int kSETPROGRESS = 65;
	private static final int kDELAY = 66;
	private static final int kAPPBUILDNUMBER = 67;
	private static final int kGETLOGMESSAGES = 68;
	private static final int kSTARTLOGGER = 69;
	private static final int kSTOPLOGGER = 70;
	private static final int kLOGCUSTOM = 71;
    private static final int kSTRING = 72;
	private static final int kTONULL = 73;
	private static final int kTOCOLOR = 74;
    private static final int kTOSTRING = 75;
    private static final int kTOID = 76;
    private static final int kTOBOOL = 77;
    private static final int kTONUMERIC = 78;
    private static final int kTOLIST = 79;
    private static final int kFORMAT_NUMERIC = 80;
	private static final int kGETVAR = 81;
	private static final int kGETOUTLINELEVEL = 82;
	private static final int kSETHEADINGLEVEL = 83;
	private static final int kGETPARINLISTLEVEL = 84;
	private static final int kHOISTSINGLELISTPAR = 85;
	private static final int kREPLACEWITHCHILDREN = 86;
	private static final int kSETPAINTER = 89;
	private static final int kMARKSTART = 90;
	private static final int kMARKEND = 91;
	private static final int kPAINTADJACENT = 92;
	private static final int kSETGROUPING = 93;
	private static final int kEVALXPATH = 94;
	private static final int kPAINTFOLLOWING = 95;
	private static final int kPAINTPRECEDING = 96;
	private static final int kDELETENODE = 97;
	private static final int kISPAINTED = 98;
	private static final int kSETPAINTATTR = 99;
	private static final int kSETPAINTVALUE = 100;
	private static final int kISTEXTNODE = 101;
	private static final int kMARKUPSTYLE = 102;
	private static final int kRENAMEELEMENT = 103;
	private static final int kGETREALMVALUENAMES = 104;
	private static final int kRUNMODULE = 105;
	private static final int kSPECIFIES = 106;
	private static final int kATTACH_VALUE = 107;
	private static final int kDETACH_VALUES = 108;
	private static final int kGET_VALUE = 109;
	private static final int kSHOW_DIALOG = 110;
	private static final int kMARKSPLIT = 111;
	private static final int kPROCESSADJACENTTEXT = 112;
	private static final int kREPLACEWITHTEXT = 113;
	private static final int kFILTERATTRS = 114;
	private static final int kCURRENT_DATETIME = 115;
	private static final int kFORMAT_DATETIME = 116;
	private static final int kCREATE_ZIPFILE = 117;
	private static final int kAPPEND_TO_ZIPFILE = 118;
	private static final int kCLEARLOGMESSAGES = 119;
	private static final int kEXISTSVAR = 120;
	private static final int kFSCOPY = 121;
	private static final int kFSMOVE = 122;
	private static final int kFSDELETE = 123;
	private static final int kFORWARD_LOG_MESSAGES = 124;
	private static final int kFORWARD_LOG_MESSAGE = 125;
	private static final int kGETCOLORCOMPONENT = 126;
	private static final int kSTRING_TO_CODEPOINTS = 128;
	private static final int kCODEPOINTS_TO_STRING = 129;
	private static final int kFSCREATE = 130;
	private static final int kGET_ENVIRONMENT_VALUE = 131;
	private static final int kSETVAR = 132;
	private static final int kPARSE_NUMBERING = 133;
	private static final int kWL_CONVERTDOC2RTF = 134;
	private static final int kWL_CONVERTRTF2DOC = 135;
	private static final int kINSERT_NODES = 136;
	private static final int kMIN = 137;
	private static final int kMAX = 138;
	private static final int kABS = 139;
	private static final int kSTRING_JOIN = 140;
	private static final int kIS_FILETYPE = 141;
	private static final int kFLATTEN = 142;
	private static final int kSET_VALUE_AT = 143;
	private static final int kGET_STRING_WIDTH = 144;
	private static final int kREAD = 145;
	private static final int kREADLN = 146;
	private static final int kHOIST_ATTR = 147;
	private static final int kEVAL = 148;
	private static final int kRESOLVE_URI= 149;
    private static final int kRELATIVIZE_URI = 150;
	private static final int kGENERATE_UUID = 151;
	private static final int kWL_RUN_COMMAND = 152;
	private static final int kCREATE_LOG_WRITER = 153;
	private static final int kDISCARD_LOG_WRITER = 154;
	private static final int kTRIM = 155;
	private static final int kDISTINCT_VALUES = 156;
	private static final int kFILTER_LIST = 157;
	private static final int kGET_LOG_MESSAGE_COMPONENT = 158;
	private static final int kOPEN_URL_IN_BROWSER = 159;
	private static final int kSTART_SERVER = 160;
	private static final int kSTOP_SERVER = 161;
	private static final int kGET_ANSWER = 163;
	private static final int kRELEASE_ANSWER = 164;
	private static final int kHTML_TO_IMAGE = 165;
	private static final int kBITWISE_AND = 166;
	private static final int kBITWISE_OR = 167;
	private static final int kBITWISE_NOT = 168;
	
	private static final int kBITWISE_XOR = 169;
	private static final int kEXTRACT_ZIP_ARCHIVE = 170;
	private static final int kCOPY = 171;
	private static final int kSORT = 172;
	private static final int kFS_EXISTS = 173;
	private static final int kMARKUP_STYLE_WITH_ROOTS = 174;
	private static final int kENCODE_FOR_URI = 175;
	private static final int kDECODE_FROM_URI = 176;
	private static final int kSYSTEM_EXEC = 177;
	private static final int kYJP_CONTROL = 178;
	private static final int kCREATE_ZIP_ARCHIVE = 179;
	private static final int kTEST_XPATH = 180;
	private static final int kMOVE_NODES = 181;
	private static final int kTOKENIZE = 182;
	private static final int kSQRT = 183;
	private static final int kAVG = 184;
	private static final int kSUM=185;
	private static final int kAPPEND_ATTR=186;
	private static final int kUNESCAPE_CHARACTERS=187;
	private static final int kSOURCEFILE_URI=188;
	private static final int kXSLT_PROCESSOR=189;
	private static final int kADD_TO_ZIP_ARCHIVE=190;
	private static final int kGET_IMAGE_INFORMATION=191;
	private static final int kFS_INFO=192;
	private static final int kRESOLVE_BY_CATALOG=193;
	private static final int kFS_COMPARE=194;
	private static final int kGENERATE_ID=195;
	private static final int kSERIALIZE_NODE=196;
	private static final int kMARKUP_RANGE=197;
	private static final int kMERGE_ADJACENT_TEXTNODES=198;
	private static final int kLIST_PUSH=199;
	private static final int kLIST_PEEK=200;
	private static final int kLIST_POP=201;
	private static final int kLIST_REPLACE_TOP=202;
	private static final int kSET_NODE_VALUE=203;
	private static final int kGET_NODE_VALUE=204;
	private static final int kLOCAL_NAME=205;
	private static final int kPREPEND_ATTR=206;
	private static final int kIMPORT_DOCUMENT=207;
	private static final int kOVERTYPE_TEXT=208;
	private static final int kTITLE_CASE=209;
	private static final int kGET_VALUE_KEYS=210;
	private static final int kGET_FONT_INFORMATION=211;
	private static final int kIS_IN_RANGE=212;

	
	// From here on the ids serve the web server, sessions and pipelines, next to insert-value-at,
	// position, last and eval-lambda; the response, request and session-info builtins check
	// through assertInServerContext that the component is a ServerComponent before they cast it.
	private static final int kCREATE_APP_SESSION=500;
	private static final int kSET_APP_SESSION_INFO=501;
	private static final int kREWRITE_REQUEST=502;
	private static final int kRESPONSE_INITIALIZE=503;
	private static final int kRESPONSE_WRITE=504;
	private static final int kRESPONSE_SET_CODE=505;
	private static final int kRESPONSE_CLOSE=506;
	
	private static final int kREQUEST_FILE_NAMES=507;
	private static final int kREQUEST_HTTP_HEADER_NAMES=508;
	private static final int kREQUEST_HTTP_HEADER_VALUES=509;
	private static final int kTEST_SERVER=510;
	private static final int kPORT_AVAILABLE=511;
	private static final int kBASE64_2_STRING=512;
	private static final int kSTRING_2_BASE64=513;
	private static final int kRESOLVE_SERVER_PLACEHOLDERS=514;
	private static final int kCREATE_PIPELINE=515;
	private static final int kRUN_PIPELINE=516;
	private static final int kBROADCAST_MESSAGE=517;
	private static final int kGET_HOST_ADDRESS=518;
	private static final int kINSERT_VALUE_AT=519;
	
	private static final int kPOSITION=520;
	private static final int kLAST=521;
	
	private static final int kREMOVE_SESSION = 522; 
	private static final int kEVAL_LAMBDA = 523;



	// an internal function call is a function call which is generated by the
	// interpreter.
	private boolean internalFunctionCall = false;
	// The called name; its expanded form is what the builtin chain, the user-function lookup and
	// the error messages compare and print, so two names that expand to the same string resolve to
	// the same function.
	private QualifiedName qualifiedfunctionName = null;
	// Source symbol of the call, also handed to the superclass; it is null for calls built in
	// code, which is why evalInternal tests it for null before reading a position, a namespace
	// manager or a document URI from it.
	private UPLSymbol callingFunctionNameSymbol = null;
	// The call's argument expressions. Builtins read the values that argumentEvalAndCheck
	// computed, by position, while those that must evaluate an expression again per node or per
	// sibling take its program through getArgumentPrg.
	Arguments arguments = null;
	// Accepted signatures of the resolved builtin, filled by testForInternalFunctionCall; for a
	// user function argumentEvalAndCheck replaces it on every evaluation with one signature taken
	// from the FunctionDef.
	private ParamInfos paramInfos = null;
	// Stays kUNKNOWN until one of the test methods matches; once set it is not reset anywhere
	// here, so later evaluations skip resolution.
	private int functionID = kUNKNOWN; // ID which specifies which of the pre
										// defined functions is called.
	UPLValue sharedRunnableVar = null; // a var which is shared by all
										// functionCall executions
	String sharedContextString = "";
	  
	PipelineUI sharedPipelineUI = null;
	
	// contains info about function name, function signature and function
	// context
	FunctionDef functionDefinition=null;

	// User-defined functions and sheet settings: the user-function test asks it whether a name,
	// and a name with a given argument count, exists, argumentEvalAndCheck fetches the FunctionDef
	// from it, and the range processors receive it.
	private Definitions definitions=null;

	
	// Counter behind uniqueTimestamp; being static it is shared by all calls, and it is changed
	// only inside that synchronized method.
	static long circularCounter = 0;

	
	// Results of the two test methods; neither of them returns kFUNCTION_KNOWN, they report a
	// known name as PARAMCOUNT_OK or PARAMCOUNT_WRONG depending on the argument count.
	public static final int kFUNCTION_UNKNOWN=0;
	public static final int kFUNCTION_KNOWN=1;
	public static final int kFUNCTION_KNOWN_PARAMCOUNT_OK=2;
	public static final int kFUNCTION_KNOWN_PARAMCOUNT_WRONG=3;
	
	// paramInfos starts empty and is filled only by testForInternalFunctionCall, so its signature
	// list means nothing until the call is resolved; functionID starts as kUNKNOWN.
	public FunctionCall(QualifiedName qualifiedfunctionName, UPLSymbol callingFunctionNameSymbol, Arguments arguments, Definitions definitions) {
		super(callingFunctionNameSymbol); // store calling symbol to get right
											// line etc in logging etc.
		this.qualifiedfunctionName = qualifiedfunctionName;
		this.callingFunctionNameSymbol = callingFunctionNameSymbol;
		this.arguments = arguments;
		this.definitions = definitions;
		paramInfos = new ParamInfos();
	}
	
	public FunctionCall(String functionName, UPLSymbol callingFunctionNameSymbol, Arguments arguments, Definitions definitions) {
		// Delegates with a QualifiedName built from the plain string, so the rest of the state is
		// set up exactly as in the main constructor.
		this(new QualifiedName(functionName),callingFunctionNameSymbol,arguments,definitions);
		
	}
	
    public void setDefinitions(Definitions definitions) {
        // Replaces the function table; it is read when the call is resolved and again on each
        // evaluation of a user function, so a later swap takes effect at the next eval.
        this.definitions = definitions;
    }

    // returns 0 if no builtin function matches the name, 2 if the argument count fits
    // and 3 if it does not
    public int testForInternalFunctionCall() throws UPLParsingException {
        // Compares the expanded name with one builtin name after another; the first equal branch
        // sets functionID and registers signatures as (id, expected type codes), where the id is
        // what evalInternal later reads as signature. The argument count is checked after the
        // chain. A matched branch appends its signatures on each run, so a second run would list
        // them twice; evalInternal runs this only while functionID is still kUNKNOWN, which a
        // match changes.
        int result = kFUNCTION_UNKNOWN;
        if (qualifiedfunctionName.getExpandedName().equals("stop")) {
            functionID = kSTOP;
            // Two signatures, no argument (id 1) or one argument (id 2); stop is carried out by
            // evalByEngine on the evaluated values.
            paramInfos.addParamInfo(1, new int[0]);
            paramInfos.addParamInfo(2, new int[]{4});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("throw")) {
            functionID = kTHROW_EXCEPTION;
            // Id 1 takes a message, id 2 adds a second argument; evalInternal appends the second
            // argument's text only when id 2 matched, giving "position: message: detail".
            paramInfos.addParamInfo(1, new int[]{4});
            paramInfos.addParamInfo(2, new int[]{4, 5});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("yjp-control")) {
            functionID = kYJP_CONTROL;
            paramInfos.addParamInfo(1, new int[]{4, 9});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("eval")) {
            functionID = kEVAL;
            // Ids 1 to 3 take one, two and three arguments; the eval case in evalInternal
            // evaluates the program of id 1 itself.
            paramInfos.addParamInfo(1, new int[]{10});
            paramInfos.addParamInfo(2, new int[]{5, 4});
            paramInfos.addParamInfo(3, new int[]{5, 4, 9});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("eval-lambda")) {
            functionID = kEVAL_LAMBDA;
            // Ids 1 and 2 start with the lambda and may add a list of argument values;
            // evalInternal runs these two and passes an empty list for id 1.
            paramInfos.addParamInfo(1, new int[]{11});
            paramInfos.addParamInfo(2, new int[]{11, 9});
            paramInfos.addParamInfo(3, new int[]{5, 11});
            paramInfos.addParamInfo(4, new int[]{5, 11, 9});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("test")) {
            // builtin test function
            functionID = kTEST;
            paramInfos.addParamInfo(1, new int[0]);
            
        } else if (qualifiedfunctionName.getExpandedName().equals("debug")) {
            // builtin debug function
            functionID = kDEBUG;
            // No count or type check: checkParamsCount accepts any number of arguments, and
            // checkArgumentsTypes only rejects arguments whose value is Void.
            paramInfos.setNoParamCheckNeeded();
            
        } else if (qualifiedfunctionName.getExpandedName().equals("print")) {
            // builtin print function
            functionID = kPRINT;
            paramInfos.setNoParamCheckNeeded();
            
        } else if (qualifiedfunctionName.getExpandedName().equals("println")) {
            // builtin println function
            functionID = kPRINTLN;
            paramInfos.setNoParamCheckNeeded();
            
        } else if (qualifiedfunctionName.getExpandedName().equals("log")) {
            functionID = kLOG;
            // Only the first argument is type-checked and the signature's single entry counts as a
            // minimum, so log takes a level plus any number of further values, which evalInternal
            // concatenates into the message.
            paramInfos.checkOnlyFirstParams(1);
            paramInfos.addParamInfo(1, new int[]{4});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("log-custom")) {
            functionID = kLOGCUSTOM;
            // The first three arguments (realm, level, message code) are checked; the text parts
            // after them are free in number and type.
            paramInfos.checkOnlyFirstParams(3);
            paramInfos.addParamInfo(1, new int[]{4, 4, 6});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("forward-log-message")) {
            functionID = kFORWARD_LOG_MESSAGE;
            // Same prefix rule with two checked arguments; the call itself is carried out by
            // evalByEngine.
            paramInfos.checkOnlyFirstParams(2);
            paramInfos.addParamInfo(1, new int[]{4, 6});
           
        } else if (qualifiedfunctionName.getExpandedName().equals("start-logger")) {
            // builtin start-logger function
            functionID = kSTARTLOGGER;
            // start-logger and stop-logger check only the first argument, the logger's name, by
            // the prefix rule; evalInternal reads the level of start-logger from the second
            // argument.
            paramInfos.checkOnlyFirstParams(1);
            paramInfos.addParamInfo(1, new int[]{4});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("stop-logger")) {
            // builtin stop-logger function
            functionID = kSTOPLOGGER;
            paramInfos.checkOnlyFirstParams(1);
            paramInfos.addParamInfo(1, new int[]{4});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("create-log-writer")) {
            functionID = kCREATE_LOG_WRITER;
            // Two signatures of four and five arguments; both are carried out by evalByEngine.
            paramInfos.addParamInfo(1, new int[]{4, 5, 5, 4});
            paramInfos.addParamInfo(2, new int[]{4, 5, 5, 4, 4});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("discard-log-writer")) {
            functionID = kDISCARD_LOG_WRITER;
            paramInfos.addParamInfo(1, new int[]{4});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("write")) {
            functionID = kWRITE;
            paramInfos.addParamInfo(1, new int[]{5, 5, 4, 5});
           
        } else if (qualifiedfunctionName.getExpandedName().equals("writeln")) {
            functionID = kWRITELN;
            paramInfos.addParamInfo(1, new int[]{5, 5, 4, 5});
           
        } else if (qualifiedfunctionName.getExpandedName().equals("read")) {
            functionID = kREAD;
            paramInfos.addParamInfo(1, new int[]{5, 5});
           
        } else if (qualifiedfunctionName.getExpandedName().equals("readln")) {
            functionID = kREADLN;
            paramInfos.addParamInfo(1, new int[]{5, 5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("list-push")) {
            functionID = kLIST_PUSH;
            // The pushed value may have any type, while the first argument's type is fixed.
            paramInfos.addParamInfo(1, new int[]{9, 2});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("list-replace-top")) {
            functionID = kLIST_REPLACE_TOP;
            paramInfos.addParamInfo(1, new int[]{9, 2});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("list-peek")) {
            functionID = kLIST_PEEK;
            paramInfos.addParamInfo(1, new int[]{9});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("list-pop")) {
            functionID = kLIST_POP;
            paramInfos.addParamInfo(1, new int[]{9});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("get-node-value")) {
            functionID = kGET_NODE_VALUE;
            // Id 1 reads the context node, id 2 first takes an XPath; evalInternal picks the node
            // by that id.
            paramInfos.addParamInfo(1, new int[0]);
            paramInfos.addParamInfo(2, new int[]{5});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("set-node-value")) {
            functionID = kSET_NODE_VALUE;
            // Id 1 writes a value of any type to the context node, id 2 first takes an XPath; in
            // both the value is the last argument.
            paramInfos.addParamInfo(1, new int[]{2});
            paramInfos.addParamInfo(2, new int[]{5, 2});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("overtype-text")) {
            functionID = kOVERTYPE_TEXT;
            // Ids 1 and 2 work on the context node, ids 3 and 4 first take an XPath, and even ids
            // carry a length; evalInternal derives both facts from the id, so the ids must keep
            // this pairing.
            paramInfos.addParamInfo(1, new int[]{6, 5, 9});
            paramInfos.addParamInfo(2, new int[]{6, 6, 5, 9});
            paramInfos.addParamInfo(3, new int[]{5, 6, 5, 9});
            paramInfos.addParamInfo(4, new int[]{5, 6, 6, 5, 9});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("is-file")) {
            functionID = kFILE_ISFILE;
            paramInfos.addParamInfo(1, new int[]{5});
        
        } else if (qualifiedfunctionName.getExpandedName().equals("is-filetype")) {
            functionID = kIS_FILETYPE;
            paramInfos.addParamInfo(1, new int[]{4, 5});
        
        } else if (qualifiedfunctionName.getExpandedName().equals("is-folder")) {
            functionID = kFILE_ISFOLDER;
            paramInfos.addParamInfo(1, new int[]{5});
           
        } else if (qualifiedfunctionName.getExpandedName().equals("fs-info")) {
            functionID = kFS_INFO;
            paramInfos.addParamInfo(1, new int[]{5});
            paramInfos.addParamInfo(2, new int[]{5, 4});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("get-font-information")) {
            functionID = kGET_FONT_INFORMATION;
            paramInfos.addParamInfo(1, new int[]{5});
            paramInfos.addParamInfo(2, new int[]{5, 4});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("is-in-range")) {
            functionID = kIS_IN_RANGE;
            // Id 1 includes both bounds; id 2 places a mode after each bound, which evalInternal
            // reads at positions 2 and 4.
            paramInfos.addParamInfo(1, new int[]{6, 6, 6});
            paramInfos.addParamInfo(2, new int[]{6, 6, 4, 6, 4});
           
        } else if (qualifiedfunctionName.getExpandedName().equals("specifies")) {
            functionID = kSPECIFIES;
            paramInfos.addParamInfo(1, new int[]{4});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("get-path-component")) {
            functionID = kFILE_PATHCOMPONENT;
            paramInfos.addParamInfo(1, new int[]{5, 4});
        
        } else if (qualifiedfunctionName.getExpandedName().equals("resolve-uri")) {
            functionID = kRESOLVE_URI;
            paramInfos.addParamInfo(1, new int[]{5});
            paramInfos.addParamInfo(2, new int[]{5, 5});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("resolve-by-catalog")) {
            functionID = kRESOLVE_BY_CATALOG;
            paramInfos.addParamInfo(1, new int[]{5});
            paramInfos.addParamInfo(2, new int[]{5, 5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("fs-compare")) {
            functionID = kFS_COMPARE;
            paramInfos.addParamInfo(1, new int[]{4, 5, 5, 9});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("relativize-uri")) {
            functionID = kRELATIVIZE_URI;
            paramInfos.addParamInfo(1, new int[]{5, 5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("encode-for-uri")) {
            functionID = kENCODE_FOR_URI;
            paramInfos.addParamInfo(1, new int[]{5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("sourcefile-uri")) {
            functionID = kSOURCEFILE_URI;
            paramInfos.addParamInfo(1, new int[0]);
            
        } else if (qualifiedfunctionName.getExpandedName().equals("xslt")) {
            // The ids are registered out of order, so list position and id differ (the fifth entry
            // has id 3). evalInternal does not branch on them; the xslt case tests whether source
            // and result are Ids and whether the stylesheet argument is a list. The
            // unsupported-signature message numbers the entries by position, not by id.
            functionID = kXSLT_PROCESSOR;
            paramInfos.addParamInfo(1, new int[]{5, 5, 9, 5, 4});
            paramInfos.addParamInfo(5, new int[]{5, 5, 9, 4, 4});
            paramInfos.addParamInfo(2, new int[]{4, 5, 9, 5, 4});
            paramInfos.addParamInfo(6, new int[]{4, 5, 9, 4, 4});
            paramInfos.addParamInfo(3, new int[]{5, 9, 9, 5, 4});
            paramInfos.addParamInfo(7, new int[]{5, 9, 9, 4, 4});
            paramInfos.addParamInfo(4, new int[]{4, 9, 9, 5, 4});
            paramInfos.addParamInfo(8, new int[]{4, 9, 9, 4, 4});
           
        } else if (qualifiedfunctionName.getExpandedName().equals("decode-from-uri")) {
            functionID = kDECODE_FROM_URI;
            paramInfos.addParamInfo(1, new int[]{5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("get-color-component")) {
            functionID = kGETCOLORCOMPONENT;
            paramInfos.addParamInfo(1, new int[]{8, 4});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("get-image-information")) {
            functionID = kGET_IMAGE_INFORMATION;
            paramInfos.addParamInfo(1, new int[]{5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("delete-file")) {
            functionID = kFILE_DELETE;
            paramInfos.addParamInfo(1, new int[]{5});
           
        } else if (qualifiedfunctionName.getExpandedName().equals("set-ui-text")) {
            functionID = kSETUITEXT;
            paramInfos.addParamInfo(1, new int[]{4, 5});
        
        } else if (qualifiedfunctionName.getExpandedName().equals("set-progress")) {
            functionID = kSETPROGRESS;
            paramInfos.addParamInfo(1, new int[]{6, 6});
           
        } else if (qualifiedfunctionName.getExpandedName().equals("delay")) {
            functionID = kDELAY;
            paramInfos.addParamInfo(1, new int[]{6});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("generate-uuid")) {
            functionID = kGENERATE_UUID;
            paramInfos.addParamInfo(1, new int[0]);
            
        } else if (qualifiedfunctionName.getExpandedName().equals("app-buildnumber")) {
            functionID = kAPPBUILDNUMBER;
            paramInfos.addParamInfo(1, new int[0]);
          
        } else if (qualifiedfunctionName.getExpandedName().equals("get-log-message-component")) {
            functionID = kGET_LOG_MESSAGE_COMPONENT;
            paramInfos.addParamInfo(1, new int[]{9, 4});
           
        } else if (qualifiedfunctionName.getExpandedName().equals("get-log-messages")) {
            functionID = kGETLOGMESSAGES;
            // Id 1 filters by lists of levels, code prefixes and codes, id 2 by one filter
            // expression; evalInternal turns an empty list into null through logIds.
            paramInfos.addParamInfo(1, new int[]{4, 9, 9, 9});
            paramInfos.addParamInfo(2, new int[]{4, 5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("hoist-attribute")) {
            functionID = kHOIST_ATTR;
            // Four forms: direction and attribute, plus an Id (id 2), a list (id 3), or a list and
            // an Id (id 4); evalInternal picks the argument positions from the id.
            paramInfos.addParamInfo(1, new int[]{4, 4});
            paramInfos.addParamInfo(2, new int[]{4, 4, 4});
            paramInfos.addParamInfo(3, new int[]{4, 4, 9});
            paramInfos.addParamInfo(4, new int[]{4, 4, 9, 4});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("forward-log-messages")) {
            functionID = kFORWARD_LOG_MESSAGES;
            paramInfos.addParamInfo(1, new int[]{9, 9, 9});
            paramInfos.addParamInfo(2, new int[]{5});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("clear-log-messages")) {
            functionID = kCLEARLOGMESSAGES;
            paramInfos.addParamInfo(1, new int[]{4});
           
        } else if (qualifiedfunctionName.getExpandedName().equals("set-process-children")) {
            // builtin set-process-children function
            functionID = kSETPROCESSCHILDREN;
            paramInfos.addParamInfo(1, new int[]{7});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("set-rulemode")) {
            functionID = kSETRULEMODE;
            paramInfos.addParamInfo(1, new int[]{5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("get-rulemode")) {
            functionID = kGETRULEMODE;
            paramInfos.addParamInfo(1, new int[0]);
            
        } else if (qualifiedfunctionName.getExpandedName().equals("%") || qualifiedfunctionName.getExpandedName().equals("percentage")) {
            // builtin function % / percentage
            functionID = kPERCENTAGE; 
            paramInfos.addParamInfo(1, new int[]{7});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("get-string-width")) {
            functionID = kGET_STRING_WIDTH; 
            paramInfos.addParamInfo(1, new int[]{5, 5, 6, 7, 7});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("mark-split")) {
            functionID = kMARKSPLIT;
            // Id 2 adds a value of any type, which evalInternal attaches to the rule for both
            // split positions.
            paramInfos.addParamInfo(1, new int[]{4, 7, 4});
            paramInfos.addParamInfo(2, new int[]{4, 7, 4, 2});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("process-adjacent-text")) {
            functionID = kPROCESSADJACENTTEXT;
            paramInfos.addParamInfo(1, new int[]{4, 5, 5, 7});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("name")) {
            // builtin name function
            functionID = kNAME; 
            paramInfos.addParamInfo(1, new int[0]);
            
        } else if (qualifiedfunctionName.getExpandedName().equals("local-name")) {
            // builtin local-name function
            functionID = kLOCAL_NAME; 
            paramInfos.addParamInfo(1, new int[0]);
            paramInfos.addParamInfo(2, new int[]{5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("false")) {
            functionID = kFALSE; 
            paramInfos.addParamInfo(1, new int[0]);
            
        } else if (qualifiedfunctionName.getExpandedName().equals("true")) {
            functionID = kTRUE; 
            paramInfos.addParamInfo(1, new int[0]);
         
        } else if (qualifiedfunctionName.getExpandedName().equals("not")) {
            functionID = kNOT; 
            paramInfos.addParamInfo(1, new int[]{2});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("min")) {
            functionID = kMIN; 
            paramInfos.addParamInfo(1, new int[]{6, 6});
            // Id 1 compares two numbers, id 2 the values of one list; evalInternal reads from the
            // list only when id 2 matched.
            paramInfos.addParamInfo(2, new int[]{9});
           
        } else if (qualifiedfunctionName.getExpandedName().equals("max")) {
            functionID = kMAX; 
            paramInfos.addParamInfo(1, new int[]{6, 6});
            paramInfos.addParamInfo(2, new int[]{9});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("abs")) {
            functionID = kABS; 
            paramInfos.addParamInfo(1, new int[]{6});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("sqrt")) {
            functionID = kSQRT; 
            paramInfos.addParamInfo(1, new int[]{6});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("avg")) {
            functionID = kAVG; 
            paramInfos.addParamInfo(1, new int[]{9});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("sum")) {
            functionID = kSUM; 
            paramInfos.addParamInfo(1, new int[]{9});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("bitwise-and")) {
            functionID = kBITWISE_AND; 
            paramInfos.addParamInfo(1, new int[]{6, 6});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("bitwise-or")) {
            functionID = kBITWISE_OR; 
            paramInfos.addParamInfo(1, new int[]{6, 6});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("bitwise-not")) {
            functionID = kBITWISE_NOT; 
            paramInfos.addParamInfo(1, new int[]{6});
        
        } else if (qualifiedfunctionName.getExpandedName().equals("bitwise-xor")) {
            functionID = kBITWISE_XOR; 
            paramInfos.addParamInfo(1, new int[]{6, 6});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("current-dateTime")) {
            functionID = kCURRENT_DATETIME; 
            paramInfos.addParamInfo(1, new int[0]);
         
        } else if (qualifiedfunctionName.getExpandedName().equals("format-dateTime")) {
            functionID = kFORMAT_DATETIME; 
            paramInfos.addParamInfo(1, new int[]{5, 4});
            paramInfos.addParamInfo(2, new int[]{5, 5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("system-exec")) {
            functionID = kSYSTEM_EXEC; 
            paramInfos.addParamInfo(1, new int[]{5, 9, 9});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("wl-convert-doc-to-rtf")) {
            functionID = kWL_CONVERTDOC2RTF; 
            paramInfos.addParamInfo(1, new int[]{5, 5});
            paramInfos.addParamInfo(2, new int[]{5, 5, 5});
            paramInfos.addParamInfo(3, new int[]{5, 5, 5, 6});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("wl-convert-rtf-to-doc")) {
            functionID = kWL_CONVERTRTF2DOC; 
            paramInfos.addParamInfo(1, new int[]{5, 5});
            paramInfos.addParamInfo(2, new int[]{5, 5, 6});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("wl-run-command")) {
            functionID = kWL_RUN_COMMAND;
            paramInfos.addParamInfo(1, new int[]{5, 9});
            paramInfos.addParamInfo(2, new int[]{5, 9, 6});
        
        } else if (qualifiedfunctionName.getExpandedName().equals("parse-numbering")) {
            functionID = kPARSE_NUMBERING; 
            paramInfos.addParamInfo(1, new int[]{5, 9});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("entering")) {
            functionID = kENTERINGNODE;
            paramInfos.addParamInfo(1, new int[0]);
            
        } else if (qualifiedfunctionName.getExpandedName().equals("leaving")) {
            functionID = kLEAVINGNODE;
            paramInfos.addParamInfo(1, new int[0]);
        
        } else if (qualifiedfunctionName.getExpandedName().equals("element")) {
            functionID = kELEMENT;
            paramInfos.addParamInfo(1, new int[0]);
            paramInfos.addParamInfo(2, new int[]{4});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("text")) {
            functionID = kTEXT;
            paramInfos.addParamInfo(1, new int[0]);
            
        } else if (qualifiedfunctionName.getExpandedName().equals("comment")) {
            functionID = kCOMMENT;
            paramInfos.addParamInfo(1, new int[0]);
            
        } else if (qualifiedfunctionName.getExpandedName().equals("processing-instruction")) {
            functionID = kPROCESSINGINSTRUCTION;
            paramInfos.addParamInfo(1, new int[0]);
            
        }
        
        else if (qualifiedfunctionName.getExpandedName().equals("append-attr")) {
            functionID = kAPPEND_ATTR; 
            // Ids 1 and 3 work on the context node, ids 2 and 4 take a scope XPath first, and ids
            // 3 and 4 add a separator; evalInternal's shift for even ids and its separator test
            // for ids from 3 depend on this numbering.
            paramInfos.addParamInfo(1, new int[]{4, 2});
            paramInfos.addParamInfo(3, new int[]{4, 2, 5});
            paramInfos.addParamInfo(2, new int[]{5, 4, 2});
            paramInfos.addParamInfo(4, new int[]{5, 4, 2, 5});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("prepend-attr")) {
            functionID = kPREPEND_ATTR; 
            paramInfos.addParamInfo(1, new int[]{4, 2});
            paramInfos.addParamInfo(3, new int[]{4, 2, 5});
            paramInfos.addParamInfo(2, new int[]{5, 4, 2});
            paramInfos.addParamInfo(4, new int[]{5, 4, 2, 5});
           
        } else if (qualifiedfunctionName.getExpandedName().equals("set-attr")) {
            functionID = kSETATTR;
            paramInfos.addParamInfo(1, new int[]{4, 2});
            paramInfos.addParamInfo(2, new int[]{5, 4, 2});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("get-attr")) {
            functionID = kGETATTR;
            // Ids 1 and 2 read from the context node, ids 3 and 4 from a scope; ids 2 and 4 add a
            // default that evalInternal returns when the attribute is missing.
            paramInfos.addParamInfo(1, new int[]{4});
            paramInfos.addParamInfo(2, new int[]{4, 2});
            paramInfos.addParamInfo(3, new int[]{5, 4});
            paramInfos.addParamInfo(4, new int[]{5, 4, 2});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("remove-attrs")) {
            functionID = kREMOVEATTRS;
            paramInfos.addParamInfo(1, new int[0]);
            paramInfos.addParamInfo(2, new int[]{4});
            paramInfos.addParamInfo(3, new int[]{5, 4});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("filter-attrs")) {
            functionID = kFILTERATTRS;
            paramInfos.addParamInfo(1, new int[]{9});
            paramInfos.addParamInfo(2, new int[]{9, 9});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("starts-with")) {
            functionID = kSTARTSWITH;
            paramInfos.addParamInfo(1, new int[]{5, 5});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("ends-with")) {
            functionID = kENDSWITH;
            paramInfos.addParamInfo(1, new int[]{5, 5});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("contains")) {
            functionID = kCONTAINS;
            paramInfos.addParamInfo(1, new int[]{5, 5});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("is-in")) {
            functionID = kISIN;
            // Five signatures that differ only in the first argument's type, so the type check
            // decides which id matches; evalInternal treats them alike by comparing string forms.
            paramInfos.addParamInfo(1, new int[]{5, 9});
            paramInfos.addParamInfo(2, new int[]{6, 9});
            paramInfos.addParamInfo(3, new int[]{3, 9});
            paramInfos.addParamInfo(4, new int[]{4, 9});
            paramInfos.addParamInfo(5, new int[]{8, 9});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("matches")) {
            functionID = kMATCHES;
            paramInfos.addParamInfo(1, new int[]{5, 5});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("matches-list")) {
            functionID = kMATCHESLIST;
            paramInfos.addParamInfo(1, new int[]{5, 5});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("markup-regex")) {
            functionID = kMARKUPREGEX;
            paramInfos.addParamInfo(1, new int[]{5, 9});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("string-length")) {
            functionID = kSTRINGLENGTH;
            paramInfos.addParamInfo(1, new int[]{5});
     
        } else if (qualifiedfunctionName.getExpandedName().equals("normalize-space")) {
            functionID = kNORMALIZESPACE;
            paramInfos.addParamInfo(1, new int[]{5});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("trim")) {
            functionID = kTRIM;
            paramInfos.addParamInfo(1, new int[]{5});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("tokenize")) {
            functionID = kTOKENIZE;
            paramInfos.addParamInfo(1, new int[]{5, 5});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("value-at")) {
            functionID = kVALUEAT;
            paramInfos.addParamInfo(1, new int[]{9, 6});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("set-value-at")) {
            functionID = kSET_VALUE_AT;
            paramInfos.addParamInfo(1, new int[]{9, 6, 2});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("insert-value-at")) {
            functionID = kINSERT_VALUE_AT;
            paramInfos.addParamInfo(1, new int[]{9, 6, 2});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("append")) {
            functionID = kAPPEND;
            paramInfos.addParamInfo(1, new int[]{9, 2});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("position")) {
            functionID = kPOSITION;
            paramInfos.addParamInfo(1, new int[0]);
            
        } else if (qualifiedfunctionName.getExpandedName().equals("last")) {
            functionID = kLAST;
            paramInfos.addParamInfo(1, new int[0]);
            
        } else if (qualifiedfunctionName.getExpandedName().equals("copy")) {
            functionID = kCOPY;
            paramInfos.addParamInfo(1, new int[]{2});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("sort")) {
            functionID = kSORT;
            paramInfos.addParamInfo(1, new int[]{9, 4});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("flatten")) {
            functionID = kFLATTEN;
            paramInfos.addParamInfo(1, new int[]{9});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("distinct-values")) {
            functionID = kDISTINCT_VALUES;
            paramInfos.addParamInfo(1, new int[]{9});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("filter-list")) {
            functionID = kFILTER_LIST;
            paramInfos.addParamInfo(1, new int[]{4, 9, 9});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("append-all")) {
            functionID = kAPPENDALL;
            paramInfos.addParamInfo(1, new int[]{9, 9});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("remove")) {
            functionID = kREMOVE;
            paramInfos.addParamInfo(1, new int[]{9, 6});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("upper-case")) {
            functionID = kUPPERCASE;
            paramInfos.addParamInfo(1, new int[]{5});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("lower-case")) {
            functionID = kLOWERCASE;
            paramInfos.addParamInfo(1, new int[]{5});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("title-case")) {
            functionID = kTITLE_CASE;
            paramInfos.addParamInfo(1, new int[]{5});
            paramInfos.addParamInfo(2, new int[]{5, 2, 2});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("substring-before")) {
            functionID = kSUBSTRING_BEFORE;
            paramInfos.addParamInfo(1, new int[]{5, 5});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("substring-after")) {
            functionID = kSUBSTRING_AFTER;
            paramInfos.addParamInfo(1, new int[]{5, 5});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("substring")) {
            functionID = kSUBSTRING;
            paramInfos.addParamInfo(1, new int[]{5, 6});
            // Id 2 adds a length after the start position.
            paramInfos.addParamInfo(2, new int[]{5, 6, 6});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("substring-tail")) {
            functionID = kSUBSTRING_TAIL;
            paramInfos.addParamInfo(1, new int[]{5, 6});
            paramInfos.addParamInfo(2, new int[]{5, 6, 6});
        
        } else if (qualifiedfunctionName.getExpandedName().equals("index-of")) {
            functionID = kINDEX_OF;
            paramInfos.addParamInfo(1, new int[]{5, 5});
            paramInfos.addParamInfo(2, new int[]{5, 5, 6});
            // Id 3 searches a list for a value of any type instead of a string for a substring;
            // ids 1 and 2 are the string forms, id 2 with a start position.
            paramInfos.addParamInfo(3, new int[]{9, 2}); 
        
        } else if (qualifiedfunctionName.getExpandedName().equals("unmangle-string")) {
            functionID = kUNMANGLE_STRING;
            paramInfos.addParamInfo(1, new int[]{5});
        
        } else if (qualifiedfunctionName.getExpandedName().equals("count")) {
            functionID = kCOUNT;
            paramInfos.addParamInfo(1, new int[]{9});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("escape-characters")) {
            functionID = kESCAPE_CHARACTERS;
            paramInfos.addParamInfo(1, new int[]{5, 5, 6});
            paramInfos.addParamInfo(2, new int[]{5, 4});
            paramInfos.addParamInfo(3, new int[]{5, 4, 5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("unescape-characters")) {
            functionID = kUNESCAPE_CHARACTERS;
            paramInfos.addParamInfo(1, new int[]{5, 4});
            paramInfos.addParamInfo(2, new int[]{5, 4, 5});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("replace")) {
            functionID = kREPLACE;
            paramInfos.addParamInfo(1, new int[]{5, 5, 5});
            // Id 1 takes three strings for a regular-expression replacement; id 2 takes a string
            // and two lists.
            paramInfos.addParamInfo(2, new int[]{5, 9, 9});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("open-url-in-browser")) {
            functionID = kOPEN_URL_IN_BROWSER;
            paramInfos.addParamInfo(1, new int[]{5});
            paramInfos.addParamInfo(2, new int[]{5, 5});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("create-pipeline")) {
            functionID = kCREATE_PIPELINE;
            paramInfos.addParamInfo(1, new int[]{5, 9});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("run-pipeline")) {
            functionID = kRUN_PIPELINE;
            paramInfos.addParamInfo(1, new int[]{5, 7});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("start-server")) {
            functionID = kSTART_SERVER;
            // Port, three path strings and a flag, in the order the kSTART_SERVER case passes them
            // to Server.startServer.
            paramInfos.addParamInfo(1, new int[]{6, 5, 5, 5, 7});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("stop-server")) {
            functionID = kSTOP_SERVER;
            paramInfos.addParamInfo(1, new int[]{6});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("test-server")) {
            functionID = kTEST_SERVER;
            paramInfos.addParamInfo(1, new int[]{6});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("port-available")) {
            functionID = kPORT_AVAILABLE;
            paramInfos.addParamInfo(1, new int[]{6});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("base64-2-string")) {
            functionID = kBASE64_2_STRING;
            paramInfos.addParamInfo(1, new int[]{5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("string-2-base64")) {
            functionID = kSTRING_2_BASE64;
            paramInfos.addParamInfo(1, new int[]{5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("resolve-server-placeholders")) {
            functionID = kRESOLVE_SERVER_PLACEHOLDERS;
            paramInfos.addParamInfo(1, new int[]{5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("get-answer")) {
            functionID = kGET_ANSWER;
            paramInfos.addParamInfo(1, new int[0]);
            paramInfos.addParamInfo(2, new int[]{4});
        
        } else if (qualifiedfunctionName.getExpandedName().equals("release-answer")) {
            functionID = kRELEASE_ANSWER;
            paramInfos.addParamInfo(1, new int[0]);
            paramInfos.addParamInfo(2, new int[]{4});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("create-app-session")) {
            functionID = kCREATE_APP_SESSION;
            // Id 2 adds the id of a pipeline runner that evalInternal attaches to the new session.
            paramInfos.addParamInfo(1, new int[]{6, 5, 5, 5, 5});
            paramInfos.addParamInfo(2, new int[]{6, 5, 5, 5, 5, 5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("remove-session")) {
            functionID = kREMOVE_SESSION;
            paramInfos.addParamInfo(1, new int[]{4, 7});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("set-app-session-info")) {
            functionID = kSET_APP_SESSION_INFO;
            paramInfos.addParamInfo(1, new int[]{4, 5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("rewrite-request")) {
            functionID = kREWRITE_REQUEST;
            paramInfos.addParamInfo(1, new int[]{5});
            paramInfos.addParamInfo(2, new int[]{5, 7});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("response-initialize")) {
            functionID = kRESPONSE_INITIALIZE;
            paramInfos.addParamInfo(1, new int[]{4});
            paramInfos.addParamInfo(2, new int[]{4, 4});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("response-write")) {
            functionID = kRESPONSE_WRITE;
            paramInfos.addParamInfo(1, new int[]{5});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("response-set-code")) {
            functionID = kRESPONSE_SET_CODE;
            paramInfos.addParamInfo(1, new int[]{6});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("response-close")) {
            functionID = kRESPONSE_CLOSE;
            paramInfos.addParamInfo(1, new int[0]);
         
        } else if (qualifiedfunctionName.getExpandedName().equals("request-file-names")) {
            functionID = kREQUEST_FILE_NAMES;
            paramInfos.addParamInfo(1, new int[0]);
            
        } else if (qualifiedfunctionName.getExpandedName().equals("request-http-header-names")) {
            functionID = kREQUEST_HTTP_HEADER_NAMES;
            paramInfos.addParamInfo(1, new int[0]);
            
        } else if (qualifiedfunctionName.getExpandedName().equals("request-http-header-values")) {
            functionID = kREQUEST_HTTP_HEADER_VALUES;
            paramInfos.addParamInfo(1, new int[]{5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("broadcast-message")) {
            functionID = kBROADCAST_MESSAGE;
            paramInfos.addParamInfo(1, new int[]{5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("get-host-address")) {
            functionID = kGET_HOST_ADDRESS;
            paramInfos.addParamInfo(1, new int[0]);
            
        } else if (qualifiedfunctionName.getExpandedName().equals("html-to-image")) {
            functionID = kHTML_TO_IMAGE;
            paramInfos.addParamInfo(1, new int[]{5, 5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("list-files")) {
            functionID = kLIST_FILES;
            paramInfos.addParamInfo(1, new int[]{5});
            paramInfos.addParamInfo(2, new int[]{5, 4});
        } else if (qualifiedfunctionName.getExpandedName().equals("list-files-recursively")) {
            functionID = kLIST_FILES_RECURSIVELY;
            paramInfos.addParamInfo(1, new int[]{5});
            paramInfos.addParamInfo(2, new int[]{5, 4});
        
        } else if (qualifiedfunctionName.getExpandedName().equals("file-exists")) {
            functionID = kFILE_EXISTS;
            paramInfos.addParamInfo(1, new int[]{5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("fs-exists")) {
            functionID = kFS_EXISTS;
            paramInfos.addParamInfo(1, new int[]{5});
            paramInfos.addParamInfo(2, new int[]{5, 4});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("fs-copy")) {
            functionID = kFSCOPY;
            paramInfos.addParamInfo(1, new int[]{4, 5, 5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("fs-move")) {
            functionID = kFSMOVE;
            paramInfos.addParamInfo(1, new int[]{4, 5, 5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("fs-delete")) {
            functionID = kFSDELETE;
            paramInfos.addParamInfo(1, new int[]{4, 5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("fs-create")) {
            functionID = kFSCREATE;
            paramInfos.addParamInfo(1, new int[]{4, 5});
            // Id 2 takes a mode, a link target and a link path; evalInternal sends it to
            // createSymlink.
            paramInfos.addParamInfo(2, new int[]{4, 5, 5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("copy-file")) {
            functionID = kCOPY_FILE;
            paramInfos.addParamInfo(1, new int[]{5, 5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("move-file")) {
            functionID = kMOVE_FILE;
            paramInfos.addParamInfo(1, new int[]{5, 5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("unique-timestamp")) {
            functionID = kUNIQUE_TIMESTAMP;
            paramInfos.addParamInfo(1, new int[0]); 
            
        } else if (qualifiedfunctionName.getExpandedName().equals("string")) {
            functionID = kSTRING;
            paramInfos.addParamInfo(1, new int[0]);
            
        } else if (qualifiedfunctionName.getExpandedName().equals("codepoints-to-string")) {
            functionID = kCODEPOINTS_TO_STRING;
            paramInfos.addParamInfo(1, new int[]{9});
       
        } else if (qualifiedfunctionName.getExpandedName().equals("string-to-codepoints")) {
            functionID = kSTRING_TO_CODEPOINTS;
            paramInfos.addParamInfo(1, new int[]{5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("is-null")) {
            functionID = kISNULL;
            paramInfos.addParamInfo(1, new int[]{2});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("exists")) {
            functionID = kEXISTS;
            paramInfos.addParamInfo(1, new int[]{2});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("to-null")) {
            functionID = kTONULL;
            paramInfos.addParamInfo(1, new int[]{2});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("to-color")) {
            functionID = kTOCOLOR;
            paramInfos.addParamInfo(1, new int[]{2});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("to-string")) {
            functionID = kTOSTRING;
            paramInfos.addParamInfo(1, new int[]{2});
            // Id 1 accepts a value of any type and is the form evalInternal converts with
            // UPLString.castToString.
            paramInfos.addParamInfo(2, new int[]{6, 6});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("string-join")) {
            functionID = kSTRING_JOIN;
            paramInfos.addParamInfo(1, new int[]{9, 5});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("to-id")) {
            functionID = kTOID;
            paramInfos.addParamInfo(1, new int[]{2});
            paramInfos.addParamInfo(2, new int[]{2, 4});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("to-bool")) {
            functionID = kTOBOOL;
            paramInfos.addParamInfo(1, new int[]{2});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("to-numeric")) {
            functionID = kTONUMERIC;
            paramInfos.addParamInfo(1, new int[]{2});
            paramInfos.addParamInfo(2, new int[]{2, 6});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("to-list")) {
            functionID = kTOLIST;
            paramInfos.addParamInfo(1, new int[]{2});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("format-numeric")) {
            functionID = kFORMAT_NUMERIC;
            paramInfos.addParamInfo(1, new int[]{6, 4, 6});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("get-var")) {
            functionID = kGETVAR;
            paramInfos.addParamInfo(1, new int[]{4});
            // Id 2 adds a default of any type, returned when the variable cannot be resolved.
            paramInfos.addParamInfo(2, new int[]{4, 2});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("set-var")) {
            functionID = kSETVAR;
            paramInfos.addParamInfo(1, new int[]{4, 2});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("exists-var")) {
            functionID = kEXISTSVAR;
            paramInfos.addParamInfo(1, new int[]{4});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("get-outline-level")) {
            functionID = kGETOUTLINELEVEL;
            paramInfos.addParamInfo(1, new int[0]);
            
        } else if (qualifiedfunctionName.getExpandedName().equals("set-heading-level")) {
            functionID = kSETHEADINGLEVEL;
            paramInfos.addParamInfo(1, new int[]{6});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("single-listpar-level")) {
            functionID = kGETPARINLISTLEVEL;
            paramInfos.addParamInfo(1, new int[0]);
       
        } else if (qualifiedfunctionName.getExpandedName().equals("hoist-single-listpar")) {
            functionID = kHOISTSINGLELISTPAR;
            paramInfos.addParamInfo(1, new int[0]);
          
        } else if (qualifiedfunctionName.getExpandedName().equals("replace-with-children")) {
            functionID = kREPLACEWITHCHILDREN;
            paramInfos.addParamInfo(1, new int[0]);
          
        } else if (qualifiedfunctionName.getExpandedName().equals("replace-with-text")) {
            functionID = kREPLACEWITHTEXT;
            paramInfos.addParamInfo(1, new int[]{5});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("move-nodes")) {
            functionID = kMOVE_NODES;
            paramInfos.addParamInfo(1, new int[]{5, 5, 4});
            paramInfos.addParamInfo(2, new int[]{5, 5, 4, 4});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("generate-id")) {
            functionID = kGENERATE_ID;
            paramInfos.addParamInfo(1, new int[0]);
            paramInfos.addParamInfo(2, new int[]{5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("serialize-node")) {
            functionID = kSERIALIZE_NODE;
            paramInfos.addParamInfo(1, new int[]{9});
            paramInfos.addParamInfo(2, new int[]{5, 9});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("import-document")) {
            functionID = kIMPORT_DOCUMENT;
            paramInfos.addParamInfo(1, new int[]{4, 5, 9});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("insert-nodes")) {
            functionID = kINSERT_NODES;
            paramInfos.addParamInfo(1, new int[]{4, 5});
            paramInfos.addParamInfo(2, new int[]{5, 4, 5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("delete")) {
            functionID = kDELETENODE;
            paramInfos.addParamInfo(1, new int[0]);
            paramInfos.addParamInfo(2, new int[]{5});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("rename-element")) {
            functionID = kRENAMEELEMENT;
            paramInfos.addParamInfo(1, new int[]{4});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("get-realm-value-names")) {
            functionID = kGETREALMVALUENAMES;
            paramInfos.addParamInfo(1, new int[]{4});
       
        } else if (qualifiedfunctionName.getExpandedName().equals("set-painter")) {
            functionID = kSETPAINTER;
            paramInfos.addParamInfo(1, new int[]{4, 9});
            // Id 1 works on the context node, id 2 takes a scope XPath first; mark-start,
            // mark-end, set-paint-attr and set-paint-value follow the same pairing, which
            // evalInternal checks through id 2.
            paramInfos.addParamInfo(2, new int[]{5, 4, 9});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("mark-start")) {
            functionID = kMARKSTART;
            paramInfos.addParamInfo(1, new int[]{4});
            paramInfos.addParamInfo(2, new int[]{5, 4});
       
        } else if (qualifiedfunctionName.getExpandedName().equals("mark-end")) {
            functionID = kMARKEND;
            paramInfos.addParamInfo(1, new int[]{4});
            paramInfos.addParamInfo(2, new int[]{5, 4});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("paint-adjacent")) {
            functionID = kPAINTADJACENT;
            paramInfos.addParamInfo(1, new int[]{4, 6});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("paint-following")) {
            functionID = kPAINTFOLLOWING;
            // The middle argument is the condition; evalInternal hands on its program through
            // getArgumentPrg so it can be evaluated per sibling.
            paramInfos.addParamInfo(1, new int[]{4, 7, 4});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("paint-preceding")) {
            functionID = kPAINTPRECEDING;
            paramInfos.addParamInfo(1, new int[]{4, 7, 4});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("set-paint-attr")) {
            functionID = kSETPAINTATTR;
            paramInfos.addParamInfo(1, new int[]{4, 4, 5});
            paramInfos.addParamInfo(2, new int[]{5, 4, 4, 5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("set-paint-value")) {
            functionID = kSETPAINTVALUE;
            paramInfos.addParamInfo(1, new int[]{4, 5, 2});
            paramInfos.addParamInfo(2, new int[]{5, 4, 5, 2});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("merge-adjacent-textnodes")) {
            functionID = kMERGE_ADJACENT_TEXTNODES;
            paramInfos.addParamInfo(1, new int[0]);
            paramInfos.addParamInfo(2, new int[]{5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("markup-style")) {
            functionID = kMARKUPSTYLE;
            paramInfos.addParamInfo(1, new int[]{7, 5});
            // Id 2 adds a non-match action; without it evalInternal passes "ignore()".
            paramInfos.addParamInfo(2, new int[]{7, 5, 5});
           
        } else if (qualifiedfunctionName.getExpandedName().equals("markup-style-with-roots")) {
            functionID = kMARKUP_STYLE_WITH_ROOTS;
            paramInfos.addParamInfo(1, new int[]{7, 7, 5});
            // Like markup-style, with the range-roots condition in front, which shifts the other
            // arguments by one.
            paramInfos.addParamInfo(2, new int[]{7, 7, 5, 5});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("markup-range")) {
            functionID = kMARKUP_RANGE;
            paramInfos.addParamInfo(1, new int[]{5, 5, 5});
            // Ids 1 to 5 cover the offset forms: id 1 has none, ids 2 to 5 put a start offset
            // after the start node and an end offset after the end node, each a number or an Id.
            // Ids 6 to 10 repeat 1 to 5 with a trailing range-roots condition, which evalInternal
            // maps back by subtracting 5.
            paramInfos.addParamInfo(2, new int[]{5, 6, 5, 6, 5});
            paramInfos.addParamInfo(3, new int[]{5, 4, 5, 6, 5});
            paramInfos.addParamInfo(4, new int[]{5, 6, 5, 4, 5});
            paramInfos.addParamInfo(5, new int[]{5, 4, 5, 4, 5});
            paramInfos.addParamInfo(6, new int[]{5, 5, 5, 7});
            paramInfos.addParamInfo(7, new int[]{5, 6, 5, 6, 5, 7});
            paramInfos.addParamInfo(8, new int[]{5, 4, 5, 6, 5, 7});
            paramInfos.addParamInfo(9, new int[]{5, 6, 5, 4, 5, 7});
            paramInfos.addParamInfo(10, new int[]{5, 4, 5, 4, 5, 7});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("attach-value")) {
            functionID = kATTACH_VALUE;
            paramInfos.addParamInfo(1, new int[]{4, 2});
            paramInfos.addParamInfo(2, new int[]{5, 4, 2});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("detach-values")) {
            functionID = kDETACH_VALUES;
            paramInfos.addParamInfo(1, new int[0]);
            paramInfos.addParamInfo(2, new int[]{4});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("get-value")) {
            functionID = kGET_VALUE;
            paramInfos.addParamInfo(1, new int[]{4});
            paramInfos.addParamInfo(2, new int[]{4, 2});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("get-value-keys")) {
            functionID = kGET_VALUE_KEYS;
            paramInfos.addParamInfo(1, new int[0]);
            paramInfos.addParamInfo(2, new int[]{4});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("get-environment-value")) {
            functionID = kGET_ENVIRONMENT_VALUE;
            paramInfos.addParamInfo(1, new int[]{5});
            // Two one-argument forms that differ in the argument's type; evalByEngine carries out
            // both.
            paramInfos.addParamInfo(2, new int[]{4});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("show-dialog")) {
            functionID = kSHOW_DIALOG;
            paramInfos.addParamInfo(1, new int[]{4, 5, 5, 5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("set-grouping")) {
            functionID = kSETGROUPING;
            paramInfos.addParamInfo(1, new int[]{7});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("is-painted")) {
            functionID = kISPAINTED;
            paramInfos.addParamInfo(1, new int[]{4});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("eval-xpath")) {
            functionID = kEVALXPATH;
            paramInfos.addParamInfo(1, new int[]{5});
            paramInfos.addParamInfo(2, new int[]{5, 4});
        
        } else if (qualifiedfunctionName.getExpandedName().equals("test-xpath")) {
            functionID = kTEST_XPATH;
            paramInfos.addParamInfo(1, new int[]{5});
       
        } else if (qualifiedfunctionName.getExpandedName().equals("text")) {
            functionID = kISTEXTNODE;
            paramInfos.addParamInfo(1, new int[0]);
            
        } else if (qualifiedfunctionName.getExpandedName().equals("run-module")) {
            functionID = kRUNMODULE;
            paramInfos.addParamInfo(1, new int[]{4, 9});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("create-zipfile")) {
            functionID = kCREATE_ZIPFILE;
            paramInfos.addParamInfo(1, new int[]{5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("add-to-zipfile")) {
            functionID = kAPPEND_TO_ZIPFILE;
            paramInfos.addParamInfo(1, new int[]{5, 5, 5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("add-to-zip-archive")) {
            functionID = kADD_TO_ZIP_ARCHIVE;
            paramInfos.addParamInfo(1, new int[]{5, 5, 9});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("create-zip-archive")) {
            functionID = kCREATE_ZIP_ARCHIVE;
            paramInfos.addParamInfo(1, new int[]{5, 5, 9});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("extract-zipfile") || qualifiedfunctionName.getExpandedName().equals("extract-zip-archive")) {
            functionID = kEXTRACT_ZIP_ARCHIVE;
            paramInfos.addParamInfo(1, new int[]{5, 5});
         
        } else { // no internal function call
            // No builtin has this name; functionID stays kUNKNOWN so that
            // testForUserDefinedFunctionCall can still match it.
            functionID = kUNKNOWN;
            result = kFUNCTION_UNKNOWN;
        }
        // internalFunctionCall is set for a known builtin name even when the count is wrong;
        // evalInternal then keeps the builtin, and the empty list of count-fitting signatures
        // makes the type check fail with the accepted signatures in the message.
        if (functionID != kUNKNOWN) {
            internalFunctionCall = true;
            int param_num = 1;
            // Besides the answer, checkParamsCount stores the given count and the signatures of
            // fitting count, which checkArgumentsTypes searches later; two arguments to get-attr,
            // for example, keep ids 2 and 3.
            if (!paramInfos.checkParamsCount(arguments.getArgumentCount())) {
                result = kFUNCTION_KNOWN_PARAMCOUNT_WRONG;
            } else {
                result = kFUNCTION_KNOWN_PARAMCOUNT_OK;
            }
        }
        return result;
    }
    
    
    // Consulted only while no builtin claimed the name, so a builtin name hides a user function of
    // the same name whatever the count. It sets kUSERFUNCTION and returns PARAMCOUNT_OK when a
    // definition with this argument count exists, returns PARAMCOUNT_WRONG when the name exists
    // with other counts only, and kFUNCTION_UNKNOWN otherwise, leaving functionID unchanged in the
    // last two cases.
    public int testForUserDefinedFunctionCall() {
        int result = kFUNCTION_UNKNOWN;
        if (   functionID == kUNKNOWN) {
            if (definitions.userDefinedFunctionForNameExists(qualifiedfunctionName.getExpandedName())) {
                // in the current module there is (at least) one function 
                // of such name (but -> maybe with another number of params)
                int param_num = 1;
                // look, whether the number of params fits
                if (definitions.userDefinedFunctionForNameExists(qualifiedfunctionName.getExpandedName(), arguments.getArgumentCount())) {
                    // we have got a match -> that's the correct function call
                    functionID = kUSERFUNCTION;
                    result = kFUNCTION_KNOWN_PARAMCOUNT_OK;
                } else {
                    // in the current module is (at least) one function 
                    // of such name (but -> with another number of params)
                    result = kFUNCTION_KNOWN_PARAMCOUNT_WRONG;
                }
            }
        }
        return result;
    }
    
    // Pushes the call's symbol on the context before the body runs and pops it again on return and
    // in both catch blocks, so the symbol stack is balanced for the caller after normal and
    // failing calls. Exceptions other than UPLEvalException are printed and rethrown as
    // UPLEvalException with the function and position in front.
    public UPLValue eval(Context context) 
            throws UPLEvalException {
        context.pushSymbol(callingFunctionNameSymbol);
        // The breakpoint check runs after the push, so it sees this call's symbol on the stack.
        obeyBreakpoint(context);
        UPLValue retVal = null;
        try {
            retVal = evalInternal(context);
        } catch (UPLEvalException e) {
            context.popSymbol();
            throw e;
        } catch (Exception e) {
            // Runtime failures of the builtins that evalInternal does not catch, such as a
            // malformed regular expression or an unknown content-type name, arrive here and are
            // wrapped, so callers deal with UPLEvalException alone.
            context.popSymbol();
            e.printStackTrace();
            throw new UPLEvalException((callingFunctionNameSymbol == null ? "" : callingFunctionNameSymbol.getFunctionAndPosition()) + " unexpected exception occurred while evaluating a function: " + e);
        }
        context.popSymbol();
        return retVal;
    }

    /**
     * Runs the function this call names: a user-defined function (ID 1) with its arguments bound
     * as local parameters, or one of the builtin functions below. The arguments are evaluated and
     * checked against the accepted signatures first; a call that fits none of them fails with the
     * list of accepted signatures. Builtins not handled here fail with a message that names them.
     */
    protected UPLValue evalInternal(Context context) throws UPLEvalException {
        // Default result of the builtins that only act; whoever uses it receives a Void value
        // carrying this message.
        UPLValue functionValue = new UPLVoid("Void functions return no value.");
        if (functionID == kUNKNOWN) {
            // calls built in code (the sheet's entry points, range handlers) are resolved on their
            // first run, builtins before user-defined functions, as the parser does
            try {
                // A builtin name with the wrong count still sets functionID, so the user-function
                // test then does nothing and the failing type check reports the builtin's
                // signatures.
                if (testForInternalFunctionCall() != kFUNCTION_KNOWN_PARAMCOUNT_OK) {
                    testForUserDefinedFunctionCall();
                }
            } catch (UPLParsingException e) {
                // The test method declares UPLParsingException; at run time it becomes an
                // evaluation error of kind kEXCEPTION_EVAL.
                throw new UPLEvalException(e.toString(), UPLEvalException.kEXCEPTION_EVAL);
            }
            // Neither a builtin nor a user function of this name and count exists; for a call foo
            // with two arguments the message reads "No function 'foo' with 2 arguments defined."
            if (functionID == kUNKNOWN) {
                throw new UPLEvalException("No function '" + getExpandedFunctionName() + "' with " + arguments.getArgumentCount()
                    + " arguments defined.", UPLEvalException.kEXCEPTION_EVAL);
            }
        }
        // Evaluates every argument and then looks for a fitting signature; the arguments are
        // evaluated even when the check fails, so their side effects have happened before the
        // error is thrown.
        if (!argumentEvalAndCheck(context)) {
            throw new UPLEvalException(calcUnsupportedSignatureErrorMessage(), UPLEvalException.kEXCEPTION_EVAL);
        }
        // calls built in code have no symbol
        String position = callingFunctionNameSymbol == null ? "" : callingFunctionNameSymbol.getPosition();
        // A symbol-less call gets a new NamespaceManager, so names and XPaths in its arguments
        // resolve against that separate manager instead of one taken from a source symbol.
        NamespaceManager namespaces = callingFunctionNameSymbol == null ? new NamespaceManager() : callingFunctionNameSymbol.getNamespaceManager();
        // signature is the id of the matched ParamInfo, not its position in the list, and 0 when
        // nothing was matched, as for print, println and debug, which skip type matching;
        // get-attr(scope, name) with a string and an Id gives 3.
        int signature = paramInfos.getMatchingParamInfo() == null ? 0 : paramInfos.getMatchingParamInfo().getId();
        try {
            switch (functionID) {
            case kUSERFUNCTION: {
                // the arguments become the function's local parameters for the time of the call
                Parameters parameters = new Parameters("function " + getExpandedFunctionName());
                // The loop indexes the definition's names and types by argument position, so it
                // relies on getFunctionDef returning a definition with at least as many parameters
                // as there are arguments.
                QualifiedName[] names = functionDefinition.getParamNames();
                int[] types = functionDefinition.getParamTypesExpected();
                for (int i = 0; i < arguments.getArgumentCount(); i++) {
                    // Each parameter is declared local with the definition's expected type before
                    // its value is set.
                    parameters.initParameter(names[i], VariableDefinition.StorageType.LOCAL, types[i]);
                    parameters.setParameterValue(names[i], arguments.getArgumentValue(i));
                }
                ParameterStack stack = context.getRunner().getParameterStack();
                // the frame belongs to the new call level, so the function sees only its own
                // parameters and the global ones
                stack.incrementCallStackLevel();
                // Pushed after the call level is raised; the finally block pops and lowers in the
                // reverse order, so an exception inside the function still leaves the stack as it
                // was.
                stack.pushParameters(parameters);
                try {
                    // The definition receives this call's arguments and symbol right before its
                    // body is evaluated.
                    functionDefinition.setArguments(arguments);
                    functionDefinition.setCallingSymbol(callingFunctionNameSymbol);
                    functionValue = functionDefinition.eval(context);
                } finally {
                    stack.popParameters();
                    stack.decrementCallStackLevel();
                }
                // a return inside the function ends only this call
                functionValue.setReturnValue(false);
                return functionValue;
            }
            // The exception kind marks it as raised by the sheet rather than by the interpreter;
            // the second argument is read only for id 2, the signature that has one.
            case kTHROW_EXCEPTION:
                throw new UPLEvalException(position + ": " + arguments.getArgumentValue(0).getAsString()
                    + (signature == 2 ? ": " + arguments.getArgumentValue(1).getAsString() : ""),
                    UPLEvalException.kEXCEPTION_USER_DEFINED);
            // print and println write the string form of the arguments in order, without
            // separators, to standard output; println ends with a line break, even with no
            // arguments.
            case kPRINT:
            case kPRINTLN:
                for (int i = 0; i < arguments.getArgumentCount(); i++) {
                    System.out.print(arguments.getArgumentValue(i).getAsString());
                }
                if (functionID == kPRINTLN) {
                    System.out.println();
                }
                return functionValue;
            // The text is built from arguments 1 onward before the level is looked at, so
            // log("info", "a", "b") writes "ab"; an unknown level throws after the text was built
            // and logs nothing.
            case kLOG: {
                StringBuilder text = new StringBuilder();
                for (int i = 1; i < arguments.getArgumentCount(); i++) {
                    text.append(arguments.getArgumentValue(i).getAsString());
                }
                // Levels are compared case-sensitively: "warn" and "warning" both log a warning,
                // while "Info" is rejected.
                String level = arguments.getArgumentValue(0).getAsString();
                if (level.equals("fatal")) context.getComponent().getLogger().fatal(text.toString());
                else if (level.equals("error")) context.getComponent().getLogger().error(text.toString());
                else if (level.equals("warn") || level.equals("warning")) context.getComponent().getLogger().warn(text.toString());
                else if (level.equals("info")) context.getComponent().getLogger().info(text.toString());
                else if (level.equals("debug")) context.getComponent().getLogger().debug(text.toString());
                else if (level.equals("detail")) context.getComponent().getLogger().detail(text.toString());
                else throw new UPLEvalException(position + ": unknown log level value '" + level + "'");
                return functionValue;
            }

            // predicates and conversions
            case kISNULL:
                // is-null and exists test the evaluated value's class, so a value counts as null
                // only when it is a UPLNull, whatever the string form of other values.
                return new UPLBool(arguments.getArgumentValue(0) instanceof UPLNull);
            case kEXISTS:
                return new UPLBool(!(arguments.getArgumentValue(0) instanceof UPLNull));
            case kFALSE:
                return new UPLBool(false);
            case kTRUE:
                return new UPLBool(true);
            case kNOT:
                // Negation is left to the value's own not(), so what it means for non-boolean
                // values is decided there.
                return arguments.getArgumentValue(0).not();
            case kTOSTRING:
                if (signature == 1) {
                    return UPLString.castToString(arguments.getArgumentValue(0));
                }
                break;
            case kTOBOOL:
                return UPLBool.calcEffectiveBooleanValue(arguments.getArgumentValue(0));
            case kTONUMERIC:
                if (signature == 1) {
                    return UPLNumeric.castToNumeric(arguments.getArgumentValue(0));
                }
                break;
            case kTOLIST:
                return UPLList.castToList(arguments.getArgumentValue(0));
            case kTONULL:
                return UPLNull.castToNull(arguments.getArgumentValue(0));
            case kTOCOLOR:
                return UPLColor.castToColor(arguments.getArgumentValue(0));

            // string functions
            case kSTARTSWITH:
                // The first argument is the tested string and the second the prefix:
                // starts-with("abc", "ab") is true.
                return new UPLBool(stringArg(0).startsWith(stringArg(1)));
            case kENDSWITH:
                return new UPLBool(stringArg(0).endsWith(stringArg(1)));
            case kCONTAINS:
                return new UPLBool(stringArg(0).indexOf(stringArg(1)) != -1);
            // The pattern is compiled on every call; a malformed pattern throws
            // PatternSyntaxException, which evalInternal does not catch and which reaches the
            // wrapping in eval.
            case kMATCHES:
                // the whole string must match
                return new UPLBool(Pattern.compile(stringArg(1)).matcher(stringArg(0)).matches());
            case kSTRINGLENGTH:
                // Counts UTF-16 code units, so a character outside the Basic Multilingual Plane
                // adds 2.
                return new UPLNumeric(stringArg(0).length(), 0);
            case kNORMALIZESPACE:
                // Trims first and then collapses the inner whitespace runs to one space: "  a \n\t
                // b  " gives "a b".
                return new UPLString(stringArg(0).trim().replaceAll("\\s+", " "));
            case kTRIM:
                return new UPLString(stringArg(0).trim());
            case kUPPERCASE:
                // upper-case and lower-case use the JVM's default locale, so results can differ
                // between systems for letters such as the Turkish dotted i.
                return new UPLString(stringArg(0).toUpperCase());
            case kLOWERCASE:
                return new UPLString(stringArg(0).toLowerCase());
            case kSUBSTRING_BEFORE: {
                // substring-before("key=value", "=") finds "=" at 3 and gives "key"; an absent
                // separator gives an empty result rather than the input.
                int pos = stringArg(0).indexOf(stringArg(1));
                return new UPLString(pos < 0 ? "" : stringArg(0).substring(0, pos));
            }
            case kSUBSTRING_AFTER: {
                // substring-after("key=value", "=") starts the length of the separator past index
                // 3 and gives "value"; an absent separator gives an empty result, not the whole
                // input.
                int pos = stringArg(0).indexOf(stringArg(1));
                return new UPLString(pos < 0 ? "" : stringArg(0).substring(pos + stringArg(1).length()));
            }
            case kSUBSTRING: {
                // 1-based start, clamped to the string; the optional length is clamped as well
                String s = stringArg(0);
                // Position 1 is the first character and the rounded start is clamped to 0..length:
                // substring("Hello", 2, 3) has start 1 and end min(1 + 3, 5) = 4, giving "ell",
                // and a start of 0 or less begins at the first character.
                int start = Math.min(Math.max((int) Math.round(numberArg(1)) - 1, 0), s.length());
                int end = s.length();
                if (signature == 2) {
                    // A negative length counts as 0 and the end stops at the string's end, so
                    // substring("Hello", 4, 10) gives "lo".
                    end = Math.min(start + Math.max((int) Math.round(numberArg(2)), 0), s.length());
                }
                return new UPLString(s.substring(start, end));
            }
            case kINDEX_OF: {
                // 1-based result, -1 when not found
                int pos;
                if (signature == 3) {
                    // Id 3 searches the list with UPLList.indexOf; the conversion below adds 1 to
                    // whatever index it finds.
                    pos = ((UPLList) arguments.getArgumentValue(0)).indexOf(arguments.getArgumentValue(1));
                } else if (signature == 2) {
                    // The start is 1-based like the result: index-of("abcabc", "c", 4) searches
                    // from index 3, finds 5 and returns 6.
                    pos = stringArg(0).indexOf(stringArg(1), (int) Math.round(numberArg(2)) - 1);
                } else {
                    pos = stringArg(0).indexOf(stringArg(1));
                }
                // Turns a found 0-based index into a 1-based position and keeps -1 for not found,
                // so index-of("abc", "c") is 3.
                return new UPLNumeric(pos > -1 ? pos + 1 : -1, 0);
            }
            case kREPLACE:
                // Id 1 uses a Java regular expression and $-group references in the replacement,
                // so a literal "$" or backslash in the replacement has to be escaped.
                if (signature == 1) {
                    // pattern and replacement follow String.replaceAll
                    return new UPLString(stringArg(0).replaceAll(stringArg(1), stringArg(2)));
                }
                break;
            case kTOKENIZE: {
                UPLList result = new UPLList();
                // The separator is a regular expression and empty pieces are dropped:
                // tokenize("a,,b", ",") gives {"a", "b"}, and a leading separator adds no empty
                // first token.
                for (String token : stringArg(0).split(stringArg(1))) {
                    if (token.length() > 0) {
                        // The list returned by add is the one kept for the next token.
                        result = (UPLList) result.add(new UPLString(token));
                    }
                }
                return result;
            }
            case kSTRING_JOIN: {
                UPLList list = (UPLList) arguments.getArgumentValue(0);
                StringBuilder joined = new StringBuilder();
                // The separator goes before each value but the first: {"a", "b", "c"} with "-"
                // gives "a-b-c", and an empty list gives an empty string.
                for (int i = 0; i < list.getLength(); i++) {
                    if (i > 0) {
                        joined.append(stringArg(1));
                    }
                    joined.append(list.getValue(i).getAsString());
                }
                return new UPLString(joined.toString());
            }

            // number functions
            case kMIN:
            case kMAX: {
                // Id 2 reads the values from the list argument; id 1 compares the two arguments
                // themselves, so count is then fixed at 2.
                UPLList values = signature == 2 ? (UPLList) arguments.getArgumentValue(0) : null;
                int count = values == null ? 2 : values.getLength();
                UPLNumeric best = null;
                for (int i = 0; i < count; i++) {
                    // Values are cast to numeric one by one, so an entry that cannot be converted
                    // raises a type conversion error.
                    UPLNumeric n = UPLNumeric.castToNumeric(values == null ? arguments.getArgumentValue(i) : values.getValue(i));
                    // The comparison is strict, so of equal values the first is kept: max(3, 3)
                    // returns the first argument's value.
                    if (best == null || (functionID == kMIN ? n.getValue() < best.getValue() : n.getValue() > best.getValue())) {
                        best = n;
                    }
                }
                // An empty list leaves best unset and gives Null instead of a number.
                return best == null ? new UPLNull("no values") : best;
            }
            case kABS: {
                UPLNumeric n = (UPLNumeric) arguments.getArgumentValue(0);
                // The result keeps the argument's getPow part unchanged; only the value is made
                // non-negative.
                return new UPLNumeric(Math.abs(n.getValue()), n.getPow());
            }
            case kSQRT:
                // A negative argument yields NaN from Math.sqrt rather than an error.
                return new UPLNumeric(Math.sqrt(numberArg(0)), 0);
            case kSUM:
            case kAVG: {
                UPLList values = (UPLList) arguments.getArgumentValue(0);
                double sum = 0;
                // Each entry is cast to numeric: {1, 2, 3} gives a sum of 6 and an average of 2.
                for (int i = 0; i < values.getLength(); i++) {
                    sum += UPLNumeric.castToNumeric(values.getValue(i)).getValue();
                }
                if (functionID == kAVG) {
                    // An empty list averages to Null, which avoids a division by zero, while its
                    // sum is 0.
                    return values.getLength() == 0 ? new UPLNull("no values") : new UPLNumeric(sum / values.getLength(), 0);
                }
                return new UPLNumeric(sum, 0);
            }

            // list functions
            case kCOUNT:
                return new UPLNumeric(((UPLList) arguments.getArgumentValue(0)).getLength(), 0);
            case kVALUEAT: {
                UPLList list = (UPLList) arguments.getArgumentValue(0);
                // value-at is 1-based and rounds the position, so 2 and 2.4 both select the second
                // value, while 0 or a position past the end raises the out-of-bounds error that
                // names the valid range.
                int index = (int) Math.round(numberArg(1) - 1);
                if (index < 0 || index >= list.getLength()) {
                    throw new UPLEvalException(position + ": index out of bounds: '" + arguments.getArgumentValue(1).getAsString()
                        + "' - valid values are between 1 and " + list.getLength(), UPLEvalException.kEXCEPTION_EVAL);
                }
                return list.getValue(index);
            }
            case kAPPEND:
                return ((UPLList) arguments.getArgumentValue(0)).append(arguments.getArgumentValue(1));
            case kAPPENDALL:
                return ((UPLList) arguments.getArgumentValue(0)).appendAll((UPLList) arguments.getArgumentValue(1));
            case kREMOVE:
                // The 1-based position is rounded and shifted as in value-at; the bounds are left
                // to UPLList.remove.
                return ((UPLList) arguments.getArgumentValue(0)).remove((int) Math.round(numberArg(1) - 1));
            case kFLATTEN:
                return ((UPLList) arguments.getArgumentValue(0)).flatten();
            case kISIN: {
                // compared by their string forms; a null is in no list
                UPLList list = (UPLList) arguments.getArgumentValue(1);
                // Values are compared by their string forms, so values of different types are
                // equal here when those forms agree; the first hit ends the search.
                if (!(arguments.getArgumentValue(0) instanceof UPLNull)) {
                    for (int i = 0; i < list.getLength(); i++) {
                        if (arguments.getArgumentValue(0).getAsString().equals(list.getValue(i).getAsString())) {
                            return new UPLBool(true);
                        }
                    }
                }
                return new UPLBool(false);
            }

            // node functions
            case kNAME:
                return new UPLString(context.getNodeName());
            case kELEMENT:
                // Id 2 also compares the element's name with the given Id, after converting it
                // with QualifiedName.fromEngineName.
                if (signature == 2) {
                    return new UPLBool(context.isElementWithName(QualifiedName.fromEngineName(((UPLId) arguments.getArgumentValue(0)).getQualifiedName())));
                }
                return new UPLBool(context.isElement());
            case kTEXT:
                return new UPLBool(context.isText());
            case kCOMMENT:
                return new UPLBool(context.isComment());
            case kPROCESSINGINSTRUCTION:
                return new UPLBool(context.isProcessingInstruction());
            case kSTRING:
                // The string value of the context node is the content of its text nodes as Context
                // collects them.
                return new UPLString(context.getTextNodesContent());
            case kSETATTR:
                // Id 2 sets the attribute on the nodes a scope XPath selects, id 1 on the context
                // node; both report success as a boolean.
                if (signature == 2) {
                    return new UPLBool(context.setAttributes(namespaces, stringArg(0),
                        QualifiedName.fromEngineName(((UPLId) arguments.getArgumentValue(1)).getQualifiedName()), arguments.getArgumentValue(2).getAsString()));
                }
                return new UPLBool(context.setAttribute(QualifiedName.fromEngineName(((UPLId) arguments.getArgumentValue(0)).getQualifiedName()),
                    arguments.getArgumentValue(1).getAsString()));
            case kGETATTR: {
                // get-attr([scope,] name[, default])
                String scope = signature >= 3 ? stringArg(0) : null;
                // The name is the first argument for ids 1 and 2 and the second when a scope comes
                // first (ids 3 and 4).
                UPLId name = (UPLId) arguments.getArgumentValue(signature >= 3 ? 1 : 0);
                UPLValue value = context.getAttributeByXPath(namespaces, scope, QualifiedName.fromEngineName(name.getQualifiedName()));
                // A missing attribute gives the default, the last argument of ids 2 and 4, or a
                // Null that names the attribute.
                if (value == null) {
                    return signature == 2 || signature == 4 ? arguments.getArgumentValue(arguments.getArgumentCount() - 1)
                        : new UPLNull("Attribute '" + name.getAsString() + "' does not exist.");
                }
                return value;
            }
            case kRENAMEELEMENT:
                return context.ensureElement(QualifiedName.fromEngineName(((UPLId) arguments.getArgumentValue(0)).getQualifiedName()));
            case kREPLACEWITHTEXT:
                context.replaceWithText(stringArg(0));
                return functionValue;
            case kDELETENODE:
                // Id 2 deletes the nodes an XPath selects, id 1 the context node; Context's answer
                // for the deletion is the result.
                return signature == 2 ? context.deleteSelectedNodes(namespaces, stringArg(0)) : context.deleteContextNode();

            // painting: marks of the context node (or of the nodes an XPath selects, signature 2)
            // under a group name, read later by the painters and the grouper
            case kSETPAINTER:
                // Id 2 sets the painter on the nodes a scope XPath selects, id 1 on the context
                // node; the list goes to Context as its ArrayList form.
                if (signature == 2) {
                    context.addGroupMembersOnSelected(namespaces, stringArg(0), stringArg(1),
                        ((UPLList) arguments.getArgumentValue(2)).getAsArrayList());
                } else {
                    context.addGroupMember(stringArg(0), ((UPLList) arguments.getArgumentValue(1)).getAsArrayList());
                }
                return functionValue;
            case kMARKSTART:
            case kMARKEND:
                // mark-start and mark-end share this code: id 2 marks the nodes a scope XPath
                // selects, id 1 the context node, and functionID decides which end is marked.
                if (signature == 2) {
                    if (functionID == kMARKSTART) context.markStartOnSelected(namespaces, stringArg(0), stringArg(1));
                    else context.markEndOnSelected(namespaces, stringArg(0), stringArg(1));
                } else if (functionID == kMARKSTART) {
                    context.markStart(stringArg(0));
                } else {
                    context.markEnd(stringArg(0));
                }
                return functionValue;
            case kPAINTADJACENT:
                // The count is rounded to an int before Context marks the sibling range, and
                // Context's answer is returned as a number.
                return new UPLNumeric(context.markSiblingRange(stringArg(0), (int) Math.round(numberArg(1))), 0);
            case kPAINTFOLLOWING:
            case kPAINTPRECEDING: {
                // the condition is evaluated again for each sibling, so its program is passed
                Prg cond = arguments.getArgumentPrg(1);
                // The condition's program, not its value, goes to Context with the group and the
                // third string; the count Context returns is the result.
                int count = functionID == kPAINTFOLLOWING ? context.markFollowingSiblings(stringArg(0), cond, stringArg(2))
                    : context.markPrecedingSiblings(stringArg(0), cond, stringArg(2));
                return new UPLNumeric(count, 0);
            }
            case kISPAINTED:
                return new UPLBool(context.hasMarker(stringArg(0)));
            case kSETPAINTATTR:
                // As with set-painter, id 2 works on the nodes a scope XPath selects and id 1 on
                // the context node; the attribute name is an Id converted with
                // QualifiedName.fromEngineName.
                if (signature == 2) {
                    context.setAttributeOnSelected(namespaces, stringArg(0), stringArg(1),
                        QualifiedName.fromEngineName(((UPLId) arguments.getArgumentValue(2)).getQualifiedName()), stringArg(3));
                } else {
                    context.setTrackedAttribute(stringArg(0), QualifiedName.fromEngineName(((UPLId) arguments.getArgumentValue(1)).getQualifiedName()), stringArg(2));
                }
                return functionValue;
            case kSETPAINTVALUE:
                if (signature == 2) {
                    context.setAttachedValueOnSelected(namespaces, stringArg(0), stringArg(1), stringArg(2),
                        arguments.getArgumentValue(3));
                } else {
                    context.setAttachedValue(stringArg(0), stringArg(1), arguments.getArgumentValue(2));
                }
                return functionValue;

            // modules and servers
            case kRUNMODULE:
                // run-module(module, [[name, value], ...]); Context.runModule applies the licence check
                return context.runModule((UPLId) arguments.getArgumentValue(0), (UPLList) arguments.getArgumentValue(1));
            // The port is rounded to an int and the last argument reduced to its effective
            // boolean; the result is the boolean Server.startServer returns.
            case kSTART_SERVER:
                // start-server(port, localUserBaseDir, serverWorkDir, overrideRootDir, deleteTmp)
                return new UPLBool(Server.startServer(context.getComponent().getAppObject(), context.getComponent().getLogger(),
                    (int) Math.round(numberArg(0)), stringArg(1), stringArg(2), stringArg(3),
                    arguments.getArgumentValue(4).getEffectiveBooleanValue()));
            // range markup on the text below the context node
            case kMARKUPREGEX: {
                // markup-regex(regex, {action of the whole match, action of group 1, ...})
                RangeProcessor processor = new MarkupRegexRangeProcessor(context, namespaces, null, "markup-regex()",
                    stringArg(0), ((UPLList) arguments.getArgumentValue(1)).getAsArrayList());
                // Calculating and performing the range actions are two steps on the same
                // processor; the false flag, the call's symbol and the definitions go to the
                // second step, whose boolean is the result.
                return new UPLBool(processor.performRangeActions(processor.calculateRangeActions(), false, callingFunctionNameSymbol, definitions));
            }
            case kMARKUPSTYLE:
            case kMARKUP_STYLE_WITH_ROOTS: {
                // markup-style(condition, match action[, non-match action]); -with-roots takes the range roots first
                int first = functionID == kMARKUP_STYLE_WITH_ROOTS ? 1 : 0;
                // first is 1 for markup-style-with-roots, whose first argument is the range-roots
                // condition, so the condition, match action and non-match action shift by one;
                // without id 2 the non-match action is "ignore()".
                RangeProcessor processor = new MarkupStyleRangeProcessor(context, namespaces, first == 1 ? arguments.getArgumentPrg(0) : null,
                    getExpandedFunctionName() + "()", arguments.getArgumentPrg(first), stringArg(first + 1),
                    signature == 2 ? stringArg(first + 2) : "ignore()");
                return new UPLBool(processor.performRangeActions(processor.calculateRangeActions(), false, callingFunctionNameSymbol, definitions));
            }
            case kSTOP_SERVER:
                // stop-server and port-available both take the port rounded to an int.
                return new UPLBool(Server.stopServer((int) Math.round(numberArg(0))));
            case kPORT_AVAILABLE:
                return new UPLBool(Server.isPortAvailable((int) Math.round(numberArg(0))));
            case kGET_HOST_ADDRESS:
                try {
                    // The local host's address as Java resolves it; a failed resolution becomes an
                    // IO evaluation error.
                    return new UPLString(java.net.InetAddress.getLocalHost().getHostAddress());
                } catch (java.net.UnknownHostException e) {
                    throw new UPLEvalException(position + ": " + e.toString(), UPLEvalException.kEXCEPTION_IO);
                }

            case kTEST:
                return new UPLString("test");
            case kDEBUG:
                for (int i = 0; i < arguments.getArgumentCount(); i++) {
                    // Prints each argument's debug string with the debug string of the program it
                    // came from, numbered from 0.
                    System.out.println("debug(" + i + "): " + arguments.getArgumentValue(i).getDebugString() + " from " + arguments.getArgumentPrg(i).getDebugString());
                }
                return functionValue;

            // loggers of the run: named collectors of the module's log events
            case kSTARTLOGGER: {
                // start-logger(name, level); a logger that exists is cleared and gets the new level
                LogEventCollector logger = context.getRunner().findCollector(stringArg(0));
                // A new collector is registered under the name with a filter built from the level
                // string and the module's collector as its parent argument; an existing one is
                // cleared and given the new level instead.
                if (logger == null) {
                    context.getRunner().registerCollector(stringArg(0), new LogEventCollector(stringArg(0),
                        context.getComponent().getLogEventCollector(), new LogEventFilter(stringArg(1))));
                } else {
                    logger.clear();
                    logger.setLevel(LogEvent.getLevelId(stringArg(1)));
                }
                return functionValue;
            }
            case kSTOPLOGGER: {
                // OFF silences the logger; it stays registered for clear-log-messages
                LogEventCollector logger = context.getRunner().findCollector(stringArg(0));
                // An unknown logger name is ignored here, while clear-log-messages throws for it.
                if (logger != null) {
                    logger.setLevel(LogEvent.OFF);
                }
                return functionValue;
            }
            case kCLEARLOGMESSAGES:
                // The realm names "module" and "pipeline" in any case take precedence over a
                // logger of the same name.
                if (stringArg(0).equalsIgnoreCase("module")) {
                    context.getComponent().getLogEventCollector().clear();
                } else if (stringArg(0).equalsIgnoreCase("pipeline")) {
                    context.getComponent().getPipeline().getLogEventCollector().clear();
                } else if (context.getRunner().findCollector(stringArg(0)) != null) {
                    context.getRunner().findCollector(stringArg(0)).clear();
                } else {
                    throw new UPLEvalException(position + ": unknown logger realm value '" + stringArg(0) + "'", UPLEvalException.kEXCEPTION_EVAL);
                }
                return functionValue;

            // rule mode, passes and the context node
            case kSETPROCESSCHILDREN:
                // The argument's effective boolean goes to context.setActive, and the argument
                // itself is returned unchanged.
                context.setActive(arguments.getArgumentValue(0).getEffectiveBooleanValue());
                return arguments.getArgumentValue(0);
            case kLOCAL_NAME: {
                // getLocalName is null for DOM nodes created without namespace support, so the
                // node name is used then; id 2 takes the first node an XPath selects and fails if
                // there is none.
                Node node = signature == 2 ? firstNode(context, namespaces, stringArg(0), position) : context.getContextNode();
                return new UPLString(node.getLocalName() != null ? node.getLocalName() : node.getNodeName());
            }
            case kSETRULEMODE:
                context.setRulemode((UPLString) arguments.getArgumentValue(0));
                return functionValue;
            case kGETRULEMODE:
                // outside the rules (main(), initialize()) the sheet's default rule mode
                return context.getRulemode() != null ? context.getRulemode() : context.getDefinitions().getSetValue("defaultRuleMode");
            case kENTERINGNODE:
                return new UPLBool(context.isTopLevel());
            case kLEAVINGNODE:
                return new UPLBool(context.isNotTopLevel());
            case kISTEXTNODE:
                return new UPLBool(context.isText());
            case kPOSITION:
                return new UPLNumeric(context.getPosition(), 0);
            case kLAST:
                return new UPLNumeric(context.getForEachLast(), 0);
            case kGETOUTLINELEVEL:
                return new UPLNumeric(context.getNodeDepth(), 0);
            case kGETPARINLISTLEVEL:
                return new UPLNumeric(context.getListDepth(), 0);
            case kSETHEADINGLEVEL:
                // The level is rounded with Math.round before it is passed on, so 2.5 becomes 3.
                context.setHeadingLevel((int) Math.round(numberArg(0)));
                return functionValue;
            case kREPLACEWITHCHILDREN:
                context.unwrapNode();
                return functionValue;
            case kHOISTSINGLELISTPAR:
                context.unwrapListItem();
                return functionValue;
            case kGET_STRING_WIDTH:
                // The five arguments are handed on as their UPL types, in the order of the
                // get-string-width signature.
                return new UPLNumeric(context.measureTextWidth((UPLString) arguments.getArgumentValue(0), (UPLString) arguments.getArgumentValue(1),
                    (UPLNumeric) arguments.getArgumentValue(2), (UPLBool) arguments.getArgumentValue(3), (UPLBool) arguments.getArgumentValue(4)), 0);

            // attributes and nodes; a missing scope is the context node
            case kREMOVEATTRS:
                // Id 1 removes from the context node with a null name, id 2 names the attribute at
                // position 0, and id 3 takes a scope first and the name at position 1; signature -
                // 2 yields exactly these positions.
                return context.removeAttributes(namespaces, signature == 3 ? stringArg(0) : ".",
                    signature == 1 ? null : QualifiedName.fromEngineName(((UPLId) arguments.getArgumentValue(signature - 2)).getQualifiedName()));
            case kFILTERATTRS:
                // The second list is passed only for id 2; with id 1 Context receives null.
                return context.filterAttributes(namespaces, (UPLList) arguments.getArgumentValue(0),
                    signature == 2 ? (UPLList) arguments.getArgumentValue(1) : null);
            case kAPPEND_ATTR:
            case kPREPEND_ATTR: {
                // ([scope,] name, value[, separator])
                int k = signature % 2 == 0 ? 1 : 0;
                // An even id means a scope XPath comes first and shifts name, value and separator
                // by one; without it the scope is the context node ".".
                String scope = k == 1 ? stringArg(0) : ".";
                QualifiedName name = QualifiedName.fromEngineName(((UPLId) arguments.getArgumentValue(k)).getQualifiedName());
                // Ids 3 and 4 carry the separator at k + 2, that is at 2 and 3; ids 1 and 2 use
                // none.
                String separator = signature >= 3 ? stringArg(k + 2) : "";
                return new UPLBool(functionID == kAPPEND_ATTR ? context.appendAttributes(namespaces, scope, name, stringArg(k + 1), separator)
                    : context.prependAttributes(namespaces, scope, name, stringArg(k + 1), separator));
            }
            // Id 2 names the target by XPath; id 1 uses the context node "." and reads mode and
            // source from positions 0 and 1.
            case kINSERT_NODES:
                // insert-nodes([target,] mode, source)
                return new UPLBool(signature == 2 ? context.insertNodes(namespaces, stringArg(0), stringArg(1), stringArg(2))
                    : context.insertNodes(namespaces, ".", stringArg(0), stringArg(1)));
            case kMOVE_NODES:
                // Id 2 adds a fourth argument, an Id converted to a qualified name; id 1 passes
                // null.
                return new UPLBool(context.moveNodes(namespaces, stringArg(0), stringArg(1), stringArg(2),
                    signature == 2 ? QualifiedName.fromEngineName(((UPLId) arguments.getArgumentValue(3)).getQualifiedName()) : null));
            case kTEST_XPATH:
                // Context's value for the XPath is returned as it is, without wrapping.
                return context.evaluateBoolean(namespaces, stringArg(0));
            case kSPECIFIES:
                return new UPLBool(context.hasCssOrAttribute(QualifiedName.fromEngineName(((UPLId) arguments.getArgumentValue(0)).getQualifiedName())));
            // The Id sits at position 2 for id 2 and at 3 for id 4, the list at 2 for ids 3 and 4;
            // missing parts are passed as null.
            case kHOIST_ATTR:
                // hoist-attribute(direction, attribute[, childName | childList[, newName]])
                context.runLoop(namespaces, (UPLId) arguments.getArgumentValue(0), (UPLId) arguments.getArgumentValue(1),
                    signature == 2 || signature == 4 ? (UPLId) arguments.getArgumentValue(signature == 2 ? 2 : 3) : null,
                    signature >= 3 ? (UPLList) arguments.getArgumentValue(2) : null);
                return functionValue;

            // variables of the realms (pipeline, module, java properties ...)
            case kGETVAR: {
                // A variable that cannot be resolved gives the default of id 2, or for id 1 a Null
                // that names the variable.
                UPLValue value = context.resolveVariable(QualifiedName.fromEngineName(((UPLId) arguments.getArgumentValue(0)).getQualifiedName()));
                if (value == null) {
                    return signature == 2 ? arguments.getArgumentValue(1) : new UPLNull("Variable '" + stringArg(0) + "' is not defined.");
                }
                return value;
            }
            case kEXISTSVAR:
                // Uses the same resolution as get-var, so it is true exactly when get-var would
                // return a resolved value instead of its default.
                return new UPLBool(context.resolveVariable(QualifiedName.fromEngineName(((UPLId) arguments.getArgumentValue(0)).getQualifiedName())) != null);
            case kSETVAR:
                // Writes the value under the converted name through Context.setRealmValue; the
                // call itself returns Void.
                context.setRealmValue(QualifiedName.fromEngineName(((UPLId) arguments.getArgumentValue(0)).getQualifiedName()), arguments.getArgumentValue(1));
                return functionValue;
            case kGETREALMVALUENAMES:
                return context.listRealmEntries(stringArg(0));

            // values attached to nodes
            case kATTACH_VALUE:
                // attach-value([scope,] name, value)
                return new UPLBool(signature == 2
                    ? context.attachValueToSelected(namespaces, stringArg(0), QualifiedName.fromEngineName(((UPLId) arguments.getArgumentValue(1)).getQualifiedName()), arguments.getArgumentValue(2))
                    : context.attachValue(QualifiedName.fromEngineName(((UPLId) arguments.getArgumentValue(0)).getQualifiedName()), arguments.getArgumentValue(1)));
            case kDETACH_VALUES:
                // Id 2 passes the converted name, id 1 null; the result is what
                // context.getAttachedValue returns for it.
                return context.getAttachedValue(signature == 2 ? QualifiedName.fromEngineName(((UPLId) arguments.getArgumentValue(0)).getQualifiedName()) : null);
            case kGET_VALUE: {
                // A name with nothing stored gives the default of id 2 or a Null that names it.
                UPLValue value = context.getFlaggedValue(QualifiedName.fromEngineName(((UPLId) arguments.getArgumentValue(0)).getQualifiedName()));
                if (value == null) {
                    return signature == 2 ? arguments.getArgumentValue(1) : new UPLNull("No '" + stringArg(0) + "' found on the context node.");
                }
                return value;
            }
            case kSETGROUPING:
                // The effective boolean of the argument is passed on, so a value of any type can
                // switch grouping.
                context.setGroupingFlag(arguments.getArgumentValue(0).getEffectiveBooleanValue());
                return functionValue;

            // files and folders: mode, path[, target]
            case kFSCOPY:
                // The first argument is the mode and the next ones are paths; the result is the
                // boolean Context reports.
                return new UPLBool(context.copyPath(stringArg(0), stringArg(1), stringArg(2)));
            case kFSMOVE:
                return new UPLBool(context.movePath(stringArg(0), stringArg(1), stringArg(2)));
            case kFSDELETE:
                return new UPLBool(context.deletePath(stringArg(0), stringArg(1)));
            case kFS_EXISTS: {
                // fs-exists(path[, file | folder])
                File file = new DiskFile(stringArg(0)).getFile();
                // Without the second argument the test is plain existence, and a second argument
                // other than exactly "file" or "folder" also falls back to exists().
                String kind = signature == 2 ? stringArg(1) : "";
                return new UPLBool(kind.equals("file") ? file.isFile() : kind.equals("folder") ? file.isDirectory() : file.exists());
            }

            // programs and lambdas
            case kEVAL: {
                // Only a program whose statement is an ExpressionWrapper is evaluated here, and
                // its expression runs in the caller's context.
                Statement statement = ((UPLPrg) arguments.getArgumentValue(0)).getStatement();
                if (signature == 1 && statement instanceof ExpressionWrapper) {
                    return ((ExpressionWrapper) statement).getExpression().eval(context);
                }
                break;
            }
            case kEVAL_LAMBDA:
                // Id 1 runs the lambda with an empty argument list, id 2 with the given list.
                if (signature <= 2) {
                    return ((UPLLambda) arguments.getArgumentValue(0)).evalActually(context,
                        signature == 2 ? (UPLList) arguments.getArgumentValue(1) : new UPLList(), definitions);
                }
                break;

            // lists used as stacks: the top is the last value
            case kLIST_PUSH:
                // The top of the stack is the end of the list, so push appends.
                return ((UPLList) arguments.getArgumentValue(0)).append(arguments.getArgumentValue(1));
            case kLIST_PEEK:
            case kLIST_POP:
            case kLIST_REPLACE_TOP: {
                UPLList list = (UPLList) arguments.getArgumentValue(0);
                // Peek, pop and replace-top fail on an empty list, naming the function in the
                // message.
                if (list.getLength() == 0) {
                    throw new UPLEvalException(position + ": " + getExpandedFunctionName() + " on an empty list", UPLEvalException.kEXCEPTION_EVAL);
                }
                // The top is read before a pop or a replacement, so all three return the value
                // that was on top before the call.
                UPLValue top = list.getValue(list.getLength() - 1);
                if (functionID == kLIST_POP) {
                    list.remove(list.getLength() - 1);
                } else if (functionID == kLIST_REPLACE_TOP) {
                    list.setValue(list.getLength() - 1, arguments.getArgumentValue(1));
                }
                return top;
            }
            case kINSERT_VALUE_AT: {
                // insert-value-at(list, position, value): the value goes before the one at the
                // position (1 is the first); the list itself is changed, like set-value-at
                UPLList list = (UPLList) arguments.getArgumentValue(0);
                // Position 1 inserts at the front and length + 1 appends: with {a, b, c}, position
                // 2 and value x the index is 1, the append gives {a, b, c, x}, the shift gives {a,
                // b, b, c} and the last step gives {a, x, b, c}.
                int index = (int) Math.round(numberArg(1) - 1);
                if (index < 0 || index > list.getLength()) {
                    throw new UPLEvalException(position + ": index out of bounds: '" + arguments.getArgumentValue(1).getAsString()
                        + "' - valid values are between 1 and " + (list.getLength() + 1), UPLEvalException.kEXCEPTION_EVAL);
                }
                // Appending first adds the slot at the end, so the loop can move values one place
                // back, starting from the end so none is overwritten before it is moved.
                list.append(arguments.getArgumentValue(2));
                for (int i = list.getLength() - 1; i > index; i--) {
                    list.setValue(i, list.getValue(i - 1));
                }
                list.setValue(index, arguments.getArgumentValue(2));
                return list;
            }
            case kFILTER_LIST: {
                // filter-list(EXCLUDE | INCLUDE, list, filter), as for filter-attrs: a new list
                // without or with only the values found in the filter
                UPLList list = (UPLList) arguments.getArgumentValue(1);
                UPLList filter = (UPLList) arguments.getArgumentValue(2);
                // "EXCLUDE" in any case drops the filter's values; any other mode string keeps
                // only them.
                return stringArg(0).equalsIgnoreCase("EXCLUDE") ? list.exclude(filter) : list.keep(filter);
            }
            case kCOPY:
                return arguments.getArgumentValue(0).deepCopy();
            case kSORT: {
                UPLList list = (UPLList) arguments.getArgumentValue(0);
                // Sorting reuses Arguments.sort: each list value becomes an argument with a
                // ValueExpr, the Id argument chooses the order as Arguments.sort reads it, and the
                // sorted values are copied into a new list.
                Arguments values = new Arguments();
                for (int i = 0; i < list.getLength(); i++) {
                    values.addArgumentWithValue(new ValueExpr(list.getValue(i)), list.getValue(i));
                }
                values.sort((UPLId) arguments.getArgumentValue(1));
                UPLList sorted = new UPLList();
                for (int i = 0; i < values.getArgumentCount(); i++) {
                    sorted.append(values.getArgumentValue(i));
                }
                return sorted;
            }
            case kDISTINCT_VALUES: {
                UPLList list = (UPLList) arguments.getArgumentValue(0);
                UPLList distinct = new UPLList();
                for (int i = 0; i < list.getLength(); i++) {
                    // The first occurrence of each value is kept, in the original order: {1, 2, 1,
                    // 3} gives {1, 2, 3}, with equality as UPLList.indexOf decides it.
                    if (distinct.indexOf(list.getValue(i)) < 0) {
                        distinct.append(list.getValue(i));
                    }
                }
                return distinct;
            }

            // strings and numbers
            case kTITLE_CASE:
                if (signature == 1) {
                    // The text is lower-cased first, so "hELLO wORLD" gives "Hello World"; a
                    // letter is capitalised at position 0 or after whitespace only, so "o'neil"
                    // becomes "O'neil".
                    StringBuilder text = new StringBuilder(stringArg(0).toLowerCase());
                    for (int i = 0; i < text.length(); i++) {
                        if (i == 0 || Character.isWhitespace(text.charAt(i - 1))) {
                            text.setCharAt(i, Character.toUpperCase(text.charAt(i)));
                        }
                    }
                    return new UPLString(text.toString());
                }
                break;
            // the web server: the request, its response and session, as Server.runUpl hands them on
            case kRESPONSE_INITIALIZE: {
                // response-initialize(content type[, charset]): ids of the ContentType and Charset constants
                // (text-html, TEXT_XHTML, UTF_8, ...); a text type without a charset is sent as UTF-8
                assertInServerContext(context);
                // The name is upper-cased and its hyphens become underscores before the enum
                // lookup, so "text-html" finds TEXT_HTML; an unknown name throws from valueOf.
                ContentType type = ContentType.valueOf(stringArg(0).toUpperCase().replace('-', '_'));
                // With id 2 the charset name is converted the same way, so "utf-8" finds UTF_8;
                // without it the content type's hasCharset decides between UTF-8 and none.
                Charset charset = signature == 2 ? Charset.valueOf(stringArg(1).toUpperCase().replace('-', '_'))
                    : type.hasCharset() ? Charset.UTF_8 : null;
                try {
                    ((ServerComponent) context.getComponent()).getManagedResponse().startContent(type, charset);
                } catch (IOException e) {
                    throw new UPLEvalException(position + ": " + e.toString(), UPLEvalException.kEXCEPTION_IO);
                }
                return functionValue;
            }
            case kRESPONSE_WRITE:
                assertInServerContext(context);
                ((ServerComponent) context.getComponent()).getManagedResponse().print(stringArg(0));
                return functionValue;
            case kRESPONSE_SET_CODE:
                assertInServerContext(context);
                ((ServerComponent) context.getComponent()).getManagedResponse().setStatusCode((int) Math.round(numberArg(0)));
                return functionValue;
            case kRESPONSE_CLOSE:
                assertInServerContext(context);
                ((ServerComponent) context.getComponent()).getManagedResponse().close();
                return functionValue;
            case kREQUEST_FILE_NAMES:
                // the files the request uploaded, as the request analysis stored them in the request's tmp dir
                assertInServerContext(context);
                return new UPLList(((ServerComponent) context.getComponent()).getAnalyzedRequest().getSentFileNames());
            case kREQUEST_HTTP_HEADER_NAMES:
                assertInServerContext(context);
                return new UPLList(((ServerComponent) context.getComponent()).getAnalyzedRequest().getNamesOfHttpHeaders());
            case kREQUEST_HTTP_HEADER_VALUES: {
                assertInServerContext(context);
                java.util.List<String> values = ((ServerComponent) context.getComponent()).getAnalyzedRequest().getHttpHeaderValues(stringArg(0));
                // A header the request lacks gives an empty list, not Null.
                return values == null ? new UPLList() : new UPLList(values);
            }
            case kREWRITE_REQUEST:
                // rewrite-request(path[, run the _initialize/_finalize pages of the rewritten path]): the server
                // dispatches the request again on the new path once this level is done
                assertInServerContext(context);
                ((ServerComponent) context.getComponent()).getAnalyzedRequest().getSegmentManager().setRewrite(stringArg(0),
                    "rewrite-request()", signature == 2 && arguments.getArgumentValue(1).getEffectiveBooleanValue());
                return functionValue;
            case kRESOLVE_SERVER_PLACEHOLDERS: {
                // the ###server:...###, ###session:...###, ###request:...### and ###param:...### placeholders of the page
                assertInServerContext(context);
                ServerComponent bridge = (ServerComponent) context.getComponent();
                // The base for the placeholders is the request's rootDir variable, read under the
                // request namespace.
                UPLValue rootDir = bridge.getAnalyzedRequest().getVariableValue(
                    new QualifiedName("http://www.infinity-loop.de/namespace/2015/httpinterface/request", "request", "rootDir"));
                return new UPLString(Server.replacePlaceholders(stringArg(0), bridge.getServer(), bridge.getAnalyzedRequest(), rootDir.getAsString(), false));
            }
            case kTEST_SERVER:
                // True when Server.getServer knows a server on the rounded port.
                return new UPLBool(Server.getServer((int) Math.round(numberArg(0))) != null);
            case kCREATE_APP_SESSION: {
                // create-app-session(port, name, root dir, start path, user file[, pipeline id]): a pipeline app session
                // on the server of the port, whose users log in from the user file; gives its SSID
                Server server = Server.getServer((int) Math.round(numberArg(0)));
                // Unlike the response builtins this needs no server context; it only needs a
                // server that Server.getServer knows on the port.
                if (server == null) {
                    throw new UPLEvalException(position + ": there is no server started on port " + (int) Math.round(numberArg(0)) + ".",
                        UPLEvalException.kEXCEPTION_EVAL);
                }
                Session session = server.createSession(stringArg(1), null, stringArg(3));
                session.setRootDir(new DiskFile(stringArg(2)).toURLString());
                // The temporary and closed folders are named after the session's SSID below the
                // server's session folders, and the temporary one is created at once.
                session.setTmpDir(server.getSessionsTmpDir() + "/" + session.getSsid());
                new DiskFile(session.getTmpDir(), true).ensurePath();
                session.setCloseDir(server.getSessionsClosedDir() + "/" + session.getSsid());
                session.setUserDatabase(new LegacyUserFileReader(stringArg(4), server.getLogSource()));
                if (signature == 2) {
                    // Id 2 attaches the pipeline runner that create-pipeline registered under the
                    // given id.
                    session.setPipeline(Server.getPipelineRunner(stringArg(5)));
                }
                return new UPLString(session.getSsid());
            }
            case kSET_APP_SESSION_INFO: {
                // set-app-session-info(rootDir|closeDir|tmpDir|pendingUrl, value) on the session of the request
                assertInServerContext(context);
                // The session of the current request; a request without one fails here.
                Session session = ((ServerComponent) context.getComponent()).getSession();
                if (session == null) {
                    throw new UPLEvalException(position + ": the request has no session.", UPLEvalException.kEXCEPTION_EVAL);
                }
                // Keys are compared case-sensitively; an unknown key fails with a message naming
                // the four accepted ones.
                if (stringArg(0).equals("rootDir")) {
                    session.setRootDir(stringArg(1));
                } else if (stringArg(0).equals("closeDir")) {
                    session.setCloseDir(stringArg(1));
                } else if (stringArg(0).equals("tmpDir")) {
                    session.setTmpDir(stringArg(1));
                } else if (stringArg(0).equals("pendingUrl")) {
                    session.setPendingUrl(stringArg(1));
                } else {
                    throw new UPLEvalException(position + ": '" + stringArg(0) + "' is no session info (rootDir, closeDir, tmpDir or pendingUrl).",
                        UPLEvalException.kEXCEPTION_EVAL);
                }
                return functionValue;
            }
            case kREMOVE_SESSION: {
                // remove-session(ssid, delete the session's files): true if a server had the session
                Session session = Server.findSession(stringArg(0));
                // removeSession runs only when a session was found, and the files are deleted only
                // after a successful removal and with a true second argument.
                boolean removed = session != null && session.getServer().getSessionManager().removeSession(session);
                if (removed && arguments.getArgumentValue(1).getEffectiveBooleanValue()) {
                    session.deleteFiles();
                }
                return new UPLBool(removed);
            }
            case kBROADCAST_MESSAGE: {
                // sends the text to every websocket client of the request's session; false if there is none
                assertInServerContext(context);
                Session session = ((ServerComponent) context.getComponent()).getSession();
                // The message counts as sent when both the session and its state exist; the
                // broadcast itself is done by the state.
                boolean sent = session != null && session.getState() != null;
                if (sent) {
                    session.getState().broadcastTextFrame(stringArg(0), true, null);
                }
                return new UPLBool(sent);
            }
            case kCREATE_PIPELINE: {
                // create-pipeline(pipeline document or parameter set, {{name, value}, ...}): a pipeline runner
                // registered at the server; gives its id for run-pipeline and create-app-session
                DiskFile file = new DiskFile(stringArg(0));
                // A path with the extension "ucpar" in any case is taken as a parameter set and
                // passed in the fourth constructor position; anything else is a pipeline document
                // in the third.
                boolean parameterSet = file.getExtension().equalsIgnoreCase("ucpar");
                ParameterizedPipeline runner;
                try {
                    runner = new ParameterizedPipeline(context.getComponent().getAppObject(), null, parameterSet ? null : file,
                        parameterSet ? file : null, null);
                } catch (Exception e) {
                    throw new UPLEvalException(position + ": " + e.toString(), UPLEvalException.kEXCEPTION_EVAL);
                }
                UPLList params = (UPLList) arguments.getArgumentValue(1);
                // Each entry must be a {name, value} list; the value is converted with
                // ValueConverter.toJavaValue and handed to the runner with the name.
                for (int i = 0; i < params.getLength(); i++) {
                    UPLList param = (UPLList) params.getValue(i);
                    runner.getPreferenceObject(param.getValue(0).getAsString(), ValueConverter.toJavaValue(param.getValue(1)));
                }
                // Registered before its id is returned, so run-pipeline and create-app-session can
                // find the runner by that id.
                Server.registerPipelineRunner(runner);
                return new UPLString(runner.getUuid());
            }
            case kRUN_PIPELINE: {
                // run-pipeline(id, in the background): gives the pipeline's result, or true once it runs in a thread of its own
                ParameterizedPipeline runner = Server.getPipelineRunner(stringArg(0));
                if (runner == null) {
                    throw new UPLEvalException(position + ": there is no pipeline with the id '" + stringArg(0) + "'.", UPLEvalException.kEXCEPTION_EVAL);
                }
                // With a true second argument the pipeline runs in a new thread and the call
                // returns true at once; failures there are only logged, since nothing waits for
                // them.
                if (arguments.getArgumentValue(1).getEffectiveBooleanValue()) {
                    new Thread(() -> {
                        try {
                            runner.process();
                        } catch (Exception e) {
                            runner.getLogger().error(8000, "run-pipeline(): the pipeline " + runner.getUuid() + " failed.", e);
                        }
                    }).start();
                    return new UPLBool(true);
                }
                try {
                    // In the foreground the result of process is converted back with
                    // ValueConverter.fromJavaValue, and failures become evaluation errors.
                    return ValueConverter.fromJavaValue(runner.process());
                } catch (Exception e) {
                    throw new UPLEvalException(position + ": " + e.toString(), UPLEvalException.kEXCEPTION_EVAL);
                }
            }
            case kGET_ANSWER:
            case kRELEASE_ANSWER: {
                // get-answer([id]) registers an awaited answer of the running pipeline (without id under a generated one)
                // and gives its id; release-answer([id]) releases it (without id: the pipeline's generated one)
                Pipeline pipeline = context.getComponent().getPipeline();
                try {
                    if (functionID == kGET_ANSWER) {
                        // Id 2 passes a chosen answer id, id 1 null; the record is added to the
                        // awaited answers before its id is returned.
                        AnswerRecord answer = AnswerRegistry.prepareAnswer(signature == 2 ? stringArg(0) : null, pipeline);
                        AnswerRegistry.addAnswerWeWaitFor(answer);
                        return new UPLString(answer.getId());
                    }
                    AnswerRegistry.releaseAnswer(signature == 2 ? AnswerRegistry.getAnswerForId(stringArg(0))
                        : AnswerRegistry.getAnswerWithGeneratedIdForPipeline(pipeline));
                    return functionValue;
                } catch (Exception e) {
                    throw new UPLEvalException(position + ": " + e.getMessage(), UPLEvalException.kEXCEPTION_EVAL);
                }
            }
            case kBITWISE_AND:
                // Both operands are truncated to long, not rounded: bitwise-and(6.9, 3) works on 6
                // and 3 and gives 2, bitwise-or(6, 3) gives 7 and bitwise-xor(6, 3) gives 5.
                return new UPLNumeric((long) numberArg(0) & (long) numberArg(1), 0);
            case kBITWISE_OR:
                return new UPLNumeric((long) numberArg(0) | (long) numberArg(1), 0);
            case kBITWISE_XOR:
                return new UPLNumeric((long) numberArg(0) ^ (long) numberArg(1), 0);
            case kBITWISE_NOT:
                // Two's complement over a long, so bitwise-not(6) gives -7.
                return new UPLNumeric(~(long) numberArg(0), 0);
            case kSTRING_2_BASE64:
                // The text is encoded as UTF-8 before Base64, and decoding reads the bytes back as
                // UTF-8, so the two builtins undo each other for ordinary text.
                return new UPLString(Base64.getEncoder().encodeToString(stringArg(0).getBytes(StandardCharsets.UTF_8)));
            case kBASE64_2_STRING:
                // Input that is not valid Base64 throws IllegalArgumentException, which eval
                // wraps.
                return new UPLString(new String(Base64.getDecoder().decode(stringArg(0)), StandardCharsets.UTF_8));
            case kENCODE_FOR_URI:
                // URLEncoder writes a space as "+", which is replaced by "%20": "a b&c" becomes
                // "a%20b%26c".
                return new UPLString(URLEncoder.encode(stringArg(0), StandardCharsets.UTF_8).replace("+", "%20"));
            case kDECODE_FROM_URI:
                // A literal "+" becomes "%2B" first, so URLDecoder keeps it as a plus instead of
                // turning it into a space: "a+b%20c" gives "a+b c".
                return new UPLString(URLDecoder.decode(stringArg(0).replace("+", "%2B"), StandardCharsets.UTF_8));

            // log collectors and writers
            case kGETLOGMESSAGES: {
                // get-log-messages(realm, levels, code prefixes, codes) or (realm, filter expression): a list
                // of {level, message} per log event of the module, the pipeline or a logger of start-logger()
                LogEventCollector collector = stringArg(0).equalsIgnoreCase("module") ? context.getComponent().getLogEventCollector()
                    : stringArg(0).equalsIgnoreCase("pipeline") ? context.getComponent().getPipeline().getLogEventCollector()
                    : context.getRunner().findCollector(stringArg(0));
                // Realm "module" or "pipeline" in any case selects that collector, any other
                // string a logger of start-logger; an unknown name fails.
                if (collector == null) {
                    throw new UPLEvalException(position + ": unknown realm value '" + stringArg(0) + "'", UPLEvalException.kEXCEPTION_EVAL);
                }
                // Id 2 parses a filter expression together with the collector's own filter; id 1
                // passes the three lists as id arrays, each null when its list is empty.
                LogEventCollector found = signature == 2
                    ? collector.extractSignificantEntries(new LogEventFilter(stringArg(1), collector.getFilter()))
                    : collector.extractSignificantEntries(logIds(1, true, position), logIds(2, false, position), logIds(3, false, position));
                UPLList result = new UPLList();
                for (int i = 0; i < found.size(); i++) {
                    UPLList entry = new UPLList();
                    // Each entry is {level Id, message string}, the layout
                    // get-log-message-component reads: index 0 is the level, index 1 the message.
                    entry.append(new UPLId(LogEvent.getLevelName(found.getLogEvent(i).getMessageLevel())));
                    entry.append(new UPLString(found.getLogEvent(i).getMessage()));
                    result.append(entry);
                }
                return result;
            }
            case kGET_LOG_MESSAGE_COMPONENT:
                // get-log-message-component(entry of get-log-messages(), level | message)
                if (stringArg(1).equalsIgnoreCase("level") || stringArg(1).equalsIgnoreCase("message")) {
                    // "level" selects index 0 and "message" index 1 of the entry, both in any
                    // case.
                    return ((UPLList) arguments.getArgumentValue(0)).getValue(stringArg(1).equalsIgnoreCase("level") ? 0 : 1);
                }
                throw new UPLEvalException(position + ": unknown log message component '" + stringArg(1) + "' (must be level or message)",
                    UPLEvalException.kEXCEPTION_EVAL);
            case kLOGCUSTOM: {
                // log-custom(realm, level, message code, text*): module and pipeline send the event to
                // their loggers, any other realm names a logger of start-logger()
                StringBuilder text = new StringBuilder();
                // Arguments from position 3 on are concatenated as the message text; the prefix
                // check of three arguments allows any number of them.
                for (int i = 3; i < arguments.getArgumentCount(); i++) {
                    text.append(stringArg(i));
                }
                // The level name becomes a level id and the code is rounded to an int; the event
                // is built once and then routed by realm.
                LogEvent event = new LogEvent(LogEvent.getLevelId(stringArg(1)), (int) Math.round(numberArg(2)), text.toString());
                // module and pipeline broadcast the event through their loggers, while a logger of
                // start-logger receives it directly.
                if (stringArg(0).equalsIgnoreCase("module")) {
                    context.getComponent().getLogger().broadcast(event);
                } else if (stringArg(0).equalsIgnoreCase("pipeline")) {
                    context.getComponent().getPipeline().getLogger().broadcast(event);
                } else if (context.getRunner().findCollector(stringArg(0)) != null) {
                    context.getRunner().findCollector(stringArg(0)).receiveLogEvent(event);
                } else {
                    throw new UPLEvalException(position + ": unknown realm value '" + stringArg(0) + "'", UPLEvalException.kEXCEPTION_EVAL);
                }
                return functionValue;
            }
            case kDISCARD_LOG_WRITER:
                // the writer id that create-log-writer() returned
                return new UPLBool(context.getComponent().getAppObject().discardLogWriter(stringArg(0)));

            // the text and the markup of the context node
            case kPERCENTAGE:
                // %(condition): the share (0 to 100) of the text below the context node whose text nodes fulfil the condition
                return new UPLNumeric(context.getMatchingTextRatio(arguments.getArgumentPrg(0)) * 100, 0);
            // With id 2 only the word "text" in any case switches to text values; any other second
            // argument keeps the markup.
            case kEVALXPATH:
                // eval-xpath(expression[, text]): the selected values; with text, elements give their text instead of their markup
                return context.selectValues(namespaces, stringArg(0), signature == 2 && stringArg(1).equalsIgnoreCase("text"));
            case kPROCESSADJACENTTEXT:
                // process-adjacent-text(start | end, range element, regex, condition of the scope ancestor)
                return new UPLBool(context.transferText(namespaces, stringArg(0), stringArg(1), stringArg(2), arguments.getArgumentPrg(3)));
            case kMARKSPLIT: {
                // mark-split(before | after | both | hoist, condition, self | below[, value]): the element splitter
                // splits the ancestors of the context node up to the one that fulfils the condition (self) or
                // up to its child (below); the value is attached to the split-off parts
                SplitProperties rule = new SplitProperties();
                // The location word is matched in lower case; an unrecognised word sets kNoSplit
                // instead of failing.
                String where = stringArg(0).toLowerCase();
                rule.setSplitLocation(where.equals("before") ? SplitProperties.kSplitBefore : where.equals("after") ? SplitProperties.kSplitAfter
                    : where.equals("both") ? SplitProperties.kSplitBoth : where.equals("hoist") ? SplitProperties.kSplitHoist : SplitProperties.kNoSplit);
                rule.setCondition(arguments.getArgumentPrg(1));
                // Only "self" in any case selects the self mode; any other string means below.
                rule.setConditionMode(stringArg(2).equalsIgnoreCase("self") ? SplitProperties.kSplitSelf : SplitProperties.kSplitBelow);
                // Without id 2 no split values are set on the rule.
                if (signature == 2) {
                    rule.setSplitBeforeValue(arguments.getArgumentValue(3));
                    rule.setSplitAfterValue(arguments.getArgumentValue(3));
                }
                // The rule is stored on the XNode of the context node, where the element splitter
                // reads it.
                UpcastDocument.getXNodeNoPipeline(context.getContextNode()).setSplitRule(rule);
                return functionValue;
            }
            case kMARKUP_RANGE: {
                // markup-range(start node, [start offset,] end node, [end offset,] action[, range roots]): the nodes
                // are XPaths; an offset is a text offset or before | after (default: before the start, after the end)
                int n = signature > 5 ? signature - 5 : signature;
                // n folds ids 6 to 10 onto 1 to 5, and k is 0 only for the form without offsets:
                // with id 1 the end node is at 1 and the action at 2, while ids 2 to 5 read start
                // 0, offset 1, end 2, offset 3 and action 4.
                int k = n == 1 ? 0 : 1;
                // For ids 6 to 10 the range-roots condition is the program of the last argument;
                // without offsets the range runs from before the start node to after the end node.
                RangeProcessor processor = new MarkupNodeRangeProcessor(context, namespaces,
                    signature > 5 ? arguments.getArgumentPrg(arguments.getArgumentCount() - 1) : null, "markup-range()",
                    firstNode(context, namespaces, stringArg(0), position), k == 0 ? MarkupNodeRangeProcessor.kBefore : rangeOffset(1),
                    firstNode(context, namespaces, stringArg(1 + k), position), k == 0 ? MarkupNodeRangeProcessor.kAfter : rangeOffset(3),
                    stringArg(2 + 2 * k));
                return new UPLBool(processor.performRangeActions(processor.calculateRangeActions(), false, callingFunctionNameSymbol, definitions));
            }
            case kOVERTYPE_TEXT: {
                // overtype-text([node,] position, [length,] text, options): the characters from the position (1 is
                // the first) of the node's text are replaced by the text (as many as the length says, else as
                // many as the text has)
                int k = signature >= 3 ? 1 : 0;
                Node node = k == 1 ? firstNode(context, namespaces, stringArg(0), position) : context.getContextNode();
                // Even ids carry a length and ids 3 and 4 a node XPath, so the text sits at k + 2
                // with a length and at k + 1 without one.
                boolean hasLength = signature % 2 == 0;
                String text = stringArg(k + (hasLength ? 2 : 1));
                // The 1-based position becomes a 0-based offset into the joined text of the node's
                // text nodes; without a length as many characters are replaced as the new text
                // has.
                int start = (int) Math.round(numberArg(k)) - 1;
                int length = hasLength ? (int) Math.round(numberArg(k + 1)) : text.length();
                ArrayList<Text> texts = new ArrayList<Text>();
                // The text nodes are collected in document order, so the offsets add up as in the
                // node's text content.
                collectTexts(node, texts);
                int offset = 0;
                Text last = null;
                for (Text t : texts) {
                    String data = t.getData();
                    // from and to are the part of [start, start + length) that falls into this
                    // text node, in the node's own offsets.
                    int from = Math.max(start - offset, 0);
                    int to = Math.min(start + length - offset, data.length());
                    // For "Hello world" split into "Hel" and "lo world", position 3 and text "XY":
                    // the first node replaces 2 to 3 and becomes "HeXY", the second loses 0 to 1
                    // and becomes "o world", giving "HeXYo world".
                    if (from < to) {
                        // the whole new text goes to the first text node the range touches
                        t.setData(data.substring(0, from) + (last == null ? text : "") + data.substring(to));
                        // last records that a node was touched, so later nodes only lose their
                        // covered characters and the result shows whether anything was replaced.
                        last = t;
                    }
                    // offset grows by the length before the change, so later nodes are still
                    // placed against the original text.
                    offset += data.length();
                }
                // A position beyond the text touches no node and gives false.
                return new UPLBool(last != null);
            }
            // normalize merges adjacent text nodes and, as DOM defines it, also removes empty text
            // nodes below each node.
            case kMERGE_ADJACENT_TEXTNODES:
                // merge-adjacent-textnodes([nodes]): adjacent text nodes below the context node (or the selected nodes) become one
                for (Object node : signature == 2 ? context.selectNodes(namespaces, stringArg(0)) : Collections.singletonList(context.getContextNode())) {
                    ((Node) node).normalize();
                }
                return functionValue;
            case kGENERATE_ID:
                // generate-id([node]): the document-wide id of the context node or of the first selected node
                return new UPLString(UpcastDocument.generateId(signature == 2 ? firstNode(context, namespaces, stringArg(0), position) : context.getContextNode()));
            case kGET_NODE_VALUE:
            case kSET_NODE_VALUE: {
                // get-node-value([node]) / set-node-value([node,] value): the text of an element, the value of
                // an attribute, the data of a text node
                Node node = signature == 2 ? firstNode(context, namespaces, stringArg(0), position) : context.getContextNode();
                // An element yields its text content, all descendant text, and other nodes yield
                // their node value.
                if (functionID == kGET_NODE_VALUE) {
                    return new UPLString(node.getNodeType() == Node.ELEMENT_NODE ? node.getTextContent() : node.getNodeValue());
                }
                // The value is the last argument for both ids, so id 1 reads position 0 and id 2
                // position 1.
                String value = arguments.getArgumentValue(arguments.getArgumentCount() - 1).getAsString();
                // setTextContent replaces all children of an element with a single text node, so
                // markup inside the element is lost.
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    node.setTextContent(value);
                } else {
                    node.setNodeValue(value);
                }
                return functionValue;
            }
            case kGET_VALUE_KEYS:
                // the names of the values attach-value() gave the context node (all, or those matching the name)
                return context.getCachedValue(signature == 2 ? QualifiedName.fromEngineName(((UPLId) arguments.getArgumentValue(0)).getQualifiedName()) : null);
            // The options list is the last argument, at position signature - 1; indenting is on
            // only for the string "true" in any case.
            case kSERIALIZE_NODE: {
                // serialize-node([nodes,] {{indent, true}}): the markup of the context node or of the selected nodes
                boolean indent = "true".equalsIgnoreCase(optionMap((UPLList) arguments.getArgumentValue(signature - 1)).get("indent"));
                StringBuilder markup = new StringBuilder();
                // With id 2 the markup of the selected nodes is concatenated without separators.
                for (Object node : signature == 2 ? context.selectNodes(namespaces, stringArg(0)) : Collections.singletonList(context.getContextNode())) {
                    markup.append(XMLTools.serializeNodeToString((Node) node, indent));
                }
                return new UPLString(markup.toString());
            }
            case kIMPORT_DOCUMENT: {
                // import-document(before | after | first-child | last-child, path, {{parser feature, true | false}, ...}):
                // the document's root element is inserted there relative to the context node, as insert-nodes() does
                XMLProcessingConfiguration config = new XMLProcessingConfiguration();
                // Each feature value goes through Boolean.valueOf, so only "true" in any case
                // enables a feature and any other string disables it.
                for (java.util.Map.Entry<String, String> feature : optionMap((UPLList) arguments.getArgumentValue(2)).entrySet()) {
                    config.setFeature(feature.getKey(), Boolean.valueOf(feature.getValue()));
                }
                Document imported;
                try {
                    // Parse failures of any kind become IO evaluation errors that name the
                    // builtin.
                    imported = XMLTools.parseDOM(config, new InputProxy(new DiskFile(stringArg(1))));
                } catch (Exception e) {
                    throw new UPLEvalException(position + ": import-document(): " + e, UPLEvalException.kEXCEPTION_IO);
                }
                // The imported root element is serialized to a string and handed to insertNodes
                // with the context node as target.
                return new UPLBool(context.insertNodes(namespaces, ".", stringArg(0), XMLTools.serializeNodeToString(imported.getDocumentElement(), false)));
            }
            case kXSLT_PROCESSOR: {
                // xslt(source file | current, stylesheet | {stylesheet, ...}, {{parameter, value}, ...}, result file | string,
                // saxon | saxon6 | xalan): an Id as source transforms the context node, an Id as result returns the result
                try {
                    // An Id as first argument serializes the context node into the source; any
                    // other value is a file path.
                    InputProxy source = arguments.getArgumentValue(0) instanceof UPLId
                        ? new InputProxy(new StringReader(XMLTools.serializeNodeToString(context.getContextNode(), false))) : new InputProxy(new DiskFile(stringArg(0)));
                    ArrayList<InputProxy> sheets = new ArrayList<InputProxy>();
                    // A list gives several stylesheets in its order; any other value is one
                    // stylesheet path.
                    UPLList sheetList = arguments.getArgumentValue(1) instanceof UPLList ? (UPLList) arguments.getArgumentValue(1) : null;
                    for (int i = 0; i < (sheetList == null ? 1 : sheetList.getLength()); i++) {
                        sheets.add(new InputProxy(new DiskFile(sheetList == null ? stringArg(1) : sheetList.getValue(i).getAsString())));
                    }
                    StringWriter result = new StringWriter();
                    // An Id as fourth argument collects the result in memory and returns it;
                    // otherwise the result is written to the file named there and the call returns
                    // Void.
                    boolean toString = arguments.getArgumentValue(3) instanceof UPLId;
                    OutputProxy target = toString ? new OutputProxy(result) : new OutputProxy(new DiskFile(stringArg(3)));
                    try {
                        // The parameters come from the {{name, value}} list as strings; the fifth
                        // argument names the processor.
                        new XSLTTransformationUtil(source, sheets, new java.util.HashMap<String, Object>(optionMap((UPLList) arguments.getArgumentValue(2))),
                            target, stringArg(4), new XMLProcessingConfiguration(), context.getComponent().getPipeline(), context.getComponent().getLogger()).runTransformation();
                    } finally {
                        // The target is closed even when the transformation throws, so the result
                        // file is released before the error propagates.
                        target.close();
                    }
                    return toString ? new UPLString(result.toString()) : functionValue;
                } catch (Exception e) {
                    throw new UPLEvalException(position + ": xslt(): " + e, UPLEvalException.kEXCEPTION_IO);
                }
            }
            case kUNESCAPE_CHARACTERS: {
                // unescape-characters(text, backslash | double | xml | css[, characters]): undoes escape-characters()
                // (a backslash before, or a doubling of, the characters given, else of any character), resolves
                // XML character references or CSS escapes
                String s = stringArg(0);
                String mode = stringArg(1).toLowerCase();
                // Numeric references are resolved first and &amp; is replaced last, so "&amp;lt;"
                // becomes "&lt;" rather than "<".
                if (mode.equals("xml")) {
                    return new UPLString(Utility.resolveNumericalEntities(s).replace("&lt;", "<").replace("&gt;", ">")
                        .replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&"));
                }
                if (mode.equals("css")) {
                    return new UPLString(Utility.parseCSS2Identifier(s));
                }
                StringBuilder text = new StringBuilder();
                for (int i = 0; i < s.length(); i++) {
                    char c = s.charAt(i);
                    // In double mode a character followed by itself is an escape, so "a''b" gives
                    // "a'b"; in backslash mode a backslash followed by any character is, and a
                    // trailing backslash is kept.
                    boolean escaped = mode.equals("double") ? i + 1 < s.length() && s.charAt(i + 1) == c : c == '\\' && i + 1 < s.length();
                    // With id 2 only characters listed in the third argument are unescaped; with
                    // id 1 any escaped character is.
                    if (escaped && (signature == 1 || stringArg(2).indexOf(s.charAt(i + 1)) >= 0)) {
                        // The escape character is dropped and the escaped one kept, and i moves
                        // past both.
                        c = s.charAt(++i);
                    }
                    text.append(c);
                }
                return new UPLString(text.toString());
            }
            case kIS_IN_RANGE: {
                // is-in-range(value, low, high) with both bounds included, or (value, low, included | excluded, high, included | excluded)
                double value = numberArg(0);
                double low = numberArg(1);
                // Id 2 has the high bound at position 3, after the low bound's mode.
                double high = numberArg(signature == 1 ? 2 : 3);
                // A bound is excluded only for the word "excluded" in any case: is-in-range(5, 5,
                // "excluded", 10, "included") is false, while is-in-range(5, 5, 10) is true.
                boolean lowIncluded = signature == 1 || !stringArg(2).equalsIgnoreCase("excluded");
                boolean highIncluded = signature == 1 || !stringArg(4).equalsIgnoreCase("excluded");
                return new UPLBool((lowIncluded ? value >= low : value > low) && (highIncluded ? value <= high : value < high));
            }

            // files, folders and archives
            case kFSCREATE:
                // fs-create(FILE | FOLDER | FILE-REPLACE | FOLDER-REPLACE, path) or fs-create(SYMLINK, link target, link)
                return new UPLBool(signature == 1 ? context.createPath(stringArg(0), stringArg(1)) : context.createSymlink(stringArg(0), stringArg(1), stringArg(2)));
            case kFS_INFO: {
                // fs-info(path[, item]): {{exists, ...}, {type, file | folder | none}, {size, ...}, {last-modified, ...},
                // {hidden, ...}, {readable, ...}, {writable, ...}} or the value of one item
                File file = new DiskFile(stringArg(0)).getFile();
                // File.lastModified returns 0 for a missing file, so last-modified then shows the
                // start of the epoch in the default time zone.
                Calendar modified = Calendar.getInstance();
                modified.setTimeInMillis(file.lastModified());
                // All seven values are computed before infoList picks one, so asking for a single
                // item still queries the file system for every item.
                return infoList(signature == 2 ? stringArg(1) : null, position, new String[] {"exists", "type", "size", "last-modified", "hidden", "readable", "writable"},
                    new UPLBool(file.exists()), new UPLString(file.isFile() ? "file" : file.isDirectory() ? "folder" : "none"), new UPLNumeric(file.length(), 0),
                    new UPLString(Utility.makeISODateString(modified)), new UPLBool(file.isHidden()), new UPLBool(file.canRead()), new UPLBool(file.canWrite()));
            }
            case kFS_COMPARE: {
                // fs-compare(FOLDER | XML, test, control, {{option, value}, ...}): a list of {kind, description, url, xpath}
                // per difference; FOLDER compares which files exist, XML the documents (options: diff-mode, ignore-comments ...)
                DiffPreferences options = new DiffPreferences("fs-compare", 0);
                for (java.util.Map.Entry<String, String> option : optionMap((UPLList) arguments.getArgumentValue(3)).entrySet()) {
                    options.setPreference(option.getKey(), option.getValue());
                }
                ArrayList<DiffResult> diffs;
                try {
                    // FOLDER in any case compares the two folders; any other mode compares the two
                    // files as XML documents.
                    diffs = stringArg(0).equalsIgnoreCase("FOLDER")
                        ? new DirectoryDiff(context.getComponent().getLogger(), new DiskFile(stringArg(1), true), new DiskFile(stringArg(2), true), options, new XMLProcessingConfiguration()).compare()
                        : new XmlDiff(context.getComponent().getLogger(), new InputProxy(new DiskFile(stringArg(1))), new InputProxy(new DiskFile(stringArg(2))), options, new XMLProcessingConfiguration()).compare();
                } catch (Exception e) {
                    throw new UPLEvalException(position + ": fs-compare(): " + e, UPLEvalException.kEXCEPTION_IO);
                }
                UPLList result = new UPLList();
                // Each difference becomes {kind, description, url, xpath} as strings, in the order
                // the comparison returned them.
                for (DiffResult diff : diffs) {
                    UPLList entry = new UPLList();
                    entry.append(new UPLString(diff.getKind().toString()));
                    entry.append(new UPLString(diff.getDescription()));
                    entry.append(new UPLString(diff.getUrl()));
                    entry.append(new UPLString(diff.getXPath()));
                    result.append(entry);
                }
                return result;
            }
            case kCREATE_ZIP_ARCHIVE:
            case kADD_TO_ZIP_ARCHIVE: {
                // (archive, folder the entries lie in, {{path, {{METHOD | PREFIX | SEARCHFLAGS, value}, ...}}, ...})
                ZipArchiver archiver = new ZipArchiver(context.getComponent().getLogger());
                // Creating and adding share the arguments and differ only in the archiver method
                // called.
                if (functionID == kCREATE_ZIP_ARCHIVE) {
                    archiver.create(new DiskFile(stringArg(0)), new DiskFile(stringArg(1), true), (UPLList) arguments.getArgumentValue(2));
                } else {
                    archiver.append(new DiskFile(stringArg(0)), new DiskFile(stringArg(1), true), (UPLList) arguments.getArgumentValue(2));
                }
                return functionValue;
            }
            case kEXTRACT_ZIP_ARCHIVE: {
                // extract-zip-archive(archive, folder): the entries become files and folders below the folder
                File folder = new DiskFile(stringArg(1), true).getFile();
                // try-with-resources closes the archive whether extraction succeeds or fails.
                try (ZipFile zip = new ZipFile(new DiskFile(stringArg(0)).getFile())) {
                    for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
                        ZipEntry entry = entries.nextElement();
                        File target = new File(folder, entry.getName());
                        // An entry whose canonical path would leave the target folder, such as
                        // "../x", stops the extraction with an IOException before anything is
                        // written for it.
                        if (!target.getCanonicalFile().toPath().startsWith(folder.getCanonicalFile().toPath())) {
                            throw new IOException("the entry '" + entry.getName() + "' lies outside the folder " + folder);
                        }
                        if (entry.isDirectory()) {
                            target.mkdirs();
                        } else {
                            // Parent folders are created for file entries whose folder entry comes
                            // later or is missing.
                            target.getParentFile().mkdirs();
                            // Existing files at the target are overwritten.
                            Files.copy(zip.getInputStream(entry), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                    return new UPLBool(true);
                } catch (java.io.IOException e) {
                    // Any IOException is logged and answered with false; entries extracted before
                    // the failure stay on disk.
                    context.getComponent().getLogger().error(position + ": extract-zip-archive(): " + e);
                    return new UPLBool(false);
                }
            }
            case kSOURCEFILE_URI:
                // the URI of the sheet this call stands in
                return new UPLString(callingFunctionNameSymbol == null ? "" : callingFunctionNameSymbol.getDocumentURI());
            case kRESOLVE_BY_CATALOG:
                // resolve-by-catalog(uri[, base]): the URI the pipeline's catalogs give (default base: the sheet)
                try {
                    // Without id 2 the base is the sheet's document URI, or an empty string for a
                    // symbol-less call.
                    return new UPLString(new CatalogUriResolver(context.getComponent().getPipeline()).resolve(stringArg(0),
                        signature == 2 ? stringArg(1) : callingFunctionNameSymbol == null ? "" : callingFunctionNameSymbol.getDocumentURI()).getSystemId());
                } catch (javax.xml.transform.TransformerException e) {
                    throw new UPLEvalException(position + ": resolve-by-catalog(): " + e, UPLEvalException.kEXCEPTION_IO);
                }
            case kGET_IMAGE_INFORMATION: {
                // get-image-information(path): {{type, gif | png | jpg | wmf | pict | emf | unknown}, {width, pixels}, {height, pixels},
                // {xdpi, ...}, {ydpi, ...}}, or Null when the image can't be read
                ImageInformation image = new ImageInformation(new DiskFile(stringArg(0)).toURLString(), null, null, 72, context.getComponent().getLogger());
                // An unreadable image gives a Null carrying the reader's error message instead of
                // failing.
                if (!image.isImageRead()) {
                    return new UPLNull(image.getErrorMessage());
                }
                // The type name is looked up in ImageInformation.fileEndingsTable by the type
                // index the image reports.
                return infoList(null, position, new String[] {"type", "width", "height", "xdpi", "ydpi"},
                    new UPLString(ImageInformation.fileEndingsTable[image.getImageTypeFromImage()]), new UPLNumeric(image.getImagePixelWidthFromImage(), 0),
                    new UPLNumeric(image.getImagePixelHeightFromImage(), 0), new UPLNumeric(image.getResolutionXdpi(), 0), new UPLNumeric(image.getResolutionYdpi(), 0));
            }
            case kGET_FONT_INFORMATION: {
                // get-font-information(font name[, item]): {{available, ...}, {family, ...}, {name, ...}, {postscript-name, ...}} or one item
                java.awt.Font font = new java.awt.Font(stringArg(0), java.awt.Font.PLAIN, 12);
                // An unknown font name still yields a Font object, so availability is decided by
                // whether its family is among the installed families.
                boolean available = java.util.Arrays.asList(java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()).contains(font.getFamily());
                return infoList(signature == 2 ? stringArg(1) : null, position, new String[] {"available", "family", "name", "postscript-name"},
                    new UPLBool(available), new UPLString(font.getFamily()), new UPLString(font.getFontName()), new UPLString(font.getPSName()));
            }
            case kHTML_TO_IMAGE:
                // html-to-image(XHTML file, image file): the page rendered 1024 pixels wide, in the format of the image file's ending
                try {
                    java.awt.image.BufferedImage image = new org.xhtmlrenderer.swing.Java2DRenderer(new DiskFile(stringArg(0)).toURLString(), 1024).getImage();
                    // The format is the image file's extension in lower case, with "jpg" passed as
                    // "jpeg".
                    String type = stringArg(1).substring(stringArg(1).lastIndexOf('.') + 1).toLowerCase();
                    // ImageIO.write returns false when no writer exists for the format, and that
                    // becomes the result.
                    return new UPLBool(javax.imageio.ImageIO.write(image, type.equals("jpg") ? "jpeg" : type, new DiskFile(stringArg(1)).getFile()));
                } catch (Exception e) {
                    throw new UPLEvalException(position + ": html-to-image(): " + e, UPLEvalException.kEXCEPTION_IO);
                }
            case kSYSTEM_EXEC: {
                // system-exec(command, {argument, ...}, {{env | wait | timeout | inactivity-timeout | stdout-redirect |
                // stdout-copy | stderr-redirect | stderr-copy, value}, ...}): the exit code
                ArrayList<String> commandLine = new ArrayList<String>();
                // The argument list is copied as strings in its order.
                UPLList commandArgs = (UPLList) arguments.getArgumentValue(1);
                for (int i = 0; i < commandArgs.getLength(); i++) {
                    commandLine.add(commandArgs.getValue(i).getAsString());
                }
                try {
                    return new UPLNumeric(context.runCommand(stringArg(0), commandLine, optionMap((UPLList) arguments.getArgumentValue(2))), 0);
                } catch (UPLEvalException e) {
                    // Evaluation errors from runCommand pass through unchanged; other failures
                    // become IO evaluation errors.
                    throw e;
                } catch (Exception e) {
                    throw new UPLEvalException(position + ": system-exec(): " + e, UPLEvalException.kEXCEPTION_IO);
                }
            }
            case kOPEN_URL_IN_BROWSER:
                // open-url-in-browser(url[, browser]): false when no browser could be started
                try {
                    BrowserLauncherCallbackLogger browserLog = new BrowserLauncherCallbackLogger(context.getComponent().getLogger());
                    BrowserLauncher launcher = new BrowserLauncher(browserLog, browserLog);
                    // With id 2 the second argument is the browser, which openURLinBrowser takes
                    // first.
                    if (signature == 2) {
                        launcher.openURLinBrowser(stringArg(1), stringArg(0));
                    } else {
                        launcher.openURLinBrowser(stringArg(0));
                    }
                    return new UPLBool(true);
                } catch (Exception e) {
                    // A failure is logged and answered with false rather than thrown.
                    context.getComponent().getLogger().error(position + ": could not open " + stringArg(0) + " in a browser: " + e);
                    return new UPLBool(false);
                }
            case kYJP_CONTROL:
                // yjp-control(action, options) steers a profiler agent; the agent is not part of this program, so there
                // is nothing to steer
                return functionValue;

            default:
                // Builtins in ENGINE_BUILTINS arrive here because no case above handles them.
                if (ENGINE_BUILTINS.contains(functionID)) {
                    return evalByEngine(context);
                }
                break;
            }
        } catch (UPLValueException e) {
            // Failed value conversions, for example numberArg on a value that is not a number,
            // become type conversion errors with the position.
            throw new UPLEvalException(position + ": " + e.toString(), UPLEvalException.kEXCEPTION_TYPE_CONVERSION);
        } catch (UPLEvalException e) {
            // Evaluation errors pass unchanged, so their kind and message survive.
            throw e;
        } catch (PrgBase e) {
            // PrgBase, which firstNode declares, becomes an evaluation error with the position in
            // front.
            throw new UPLEvalException(position + ": " + e.toString(), UPLEvalException.kEXCEPTION_EVAL);
        }
        // Reached by builtins whose case breaks out of the switch for an id it does not run, and
        // by ids that have no case and are not engine builtins.
        throw new UPLEvalException(position + ": function '" + getExpandedFunctionName()
            + "' with these arguments is not supported by this interpreter.", UPLEvalException.kEXCEPTION_EVAL);
    }

    /**
     * Builtins whose work needs no context node: the engine's call (upl.ast.UPLFunctionCall, same
     * function codes and signatures) does them on the evaluated arguments.
     */
    private static final java.util.Set<Integer> ENGINE_BUILTINS = new java.util.HashSet<Integer>(java.util.Arrays.asList(
        kSTOP, kWRITE, kWRITELN, kREAD, kREADLN, kFILE_ISFILE, kIS_FILETYPE, kFILE_ISFOLDER, kFILE_PATHCOMPONENT, kRESOLVE_URI,
        kRELATIVIZE_URI, kGETCOLORCOMPONENT, kFILE_DELETE, kSETUITEXT, kSETPROGRESS, kDELAY, kGENERATE_UUID, kAPPBUILDNUMBER,
        kFORWARD_LOG_MESSAGE, kFORWARD_LOG_MESSAGES, kCREATE_LOG_WRITER, kCURRENT_DATETIME, kFORMAT_DATETIME, kWL_CONVERTDOC2RTF,
        kWL_CONVERTRTF2DOC, kWL_RUN_COMMAND, kPARSE_NUMBERING, kMATCHESLIST, kSET_VALUE_AT, kSUBSTRING_TAIL, kUNMANGLE_STRING,
        kESCAPE_CHARACTERS, kLIST_FILES, kLIST_FILES_RECURSIVELY, kFILE_EXISTS, kCOPY_FILE, kMOVE_FILE, kUNIQUE_TIMESTAMP,
        kCODEPOINTS_TO_STRING, kSTRING_TO_CODEPOINTS, kTOID, kFORMAT_NUMERIC, kSHOW_DIALOG, kCREATE_ZIPFILE, kAPPEND_TO_ZIPFILE,
        kGET_ENVIRONMENT_VALUE));

    // Runs a builtin through the engine's UPLFunctionCall: the evaluated values are wrapped as
    // ValueStatements, a FUNCTION token carries the name and position, selectFunctionCode resolves
    // the function code, and execute runs it on a NodeContext built from the component.
    private UPLValue evalByEngine(Context context) throws UPLEvalException {
        ArgumentList values = new ArgumentList();
        for (int i = 0; i < arguments.getArgumentCount(); i++) {
            values.addArgument(new ValueStatement(arguments.getArgumentValue(i)), arguments.getArgumentValue(i));
        }
        Lexer source = new Lexer(new java.io.StringReader(""));
        if (callingFunctionNameSymbol != null) {
            // the source name as the symbol's positions show it ("source:line:column")
            String at = callingFunctionNameSymbol.getPosition();
            // The position ends in ":line:column", so the text before the second-to-last colon is
            // the source name: "sheet.upl:12:5" gives "sheet.upl", and colons inside the source
            // name are kept.
            source.setSourceName(at.substring(0, at.lastIndexOf(':', at.lastIndexOf(':') - 1)));
        }
        // A symbol-less call gets line and column 0 in its token.
        Token token = callingFunctionNameSymbol == null ? new Token(source, Token.FUNCTION, 0, 0, 0, 0, getExpandedFunctionName())
            : new Token(source, Token.FUNCTION, callingFunctionNameSymbol.getLine(), callingFunctionNameSymbol.getColumn(), 0, 0, getExpandedFunctionName());
        UPLFunctionCall call = new UPLFunctionCall(qualifiedfunctionName.toEngineName(), token, values, null);
        try {
            call.selectFunctionCode();
        } catch (ParseException e) {
            throw new UPLEvalException(e.toString(), UPLEvalException.kEXCEPTION_EVAL);
        }
        return call.execute(new NodeContext(null, context.getComponent(), null, false));
    }

    // String form of an evaluated argument; no type check is made here.
    private String stringArg(int i) {
        return arguments.getArgumentValue(i).getAsString();
    }

    // Throws UPLValueException when the value cannot be cast, which evalInternal reports as a type
    // conversion error.
    private double numberArg(int i) throws UPLValueException {
        return UPLNumeric.castToNumeric(arguments.getArgumentValue(i)).getValue();
    }

    /**
     * The level ids (levels) or message codes of the list argument i, null for an empty list; a
     * code is a symbolic message constant or a number.
     */
    private int[] logIds(int i, boolean levels, String position) throws UPLEvalException {
        // An empty list gives null rather than an empty array, which get-log-messages passes on
        // for that filter.
        UPLList list = (UPLList) arguments.getArgumentValue(i);
        if (list.getLength() == 0) {
            return null;
        }
        int[] ids = new int[list.getLength()];
        for (int j = 0; j < ids.length; j++) {
            String name = list.getValue(j).getAsString();
            if (levels) {
                ids[j] = LogEvent.getLevelId(name);
                continue;
            }
            try {
                // A symbolic message name is looked up first; otherwise the string is parsed and
                // rounded, so "12.6" gives 13, and anything else fails with the 0-based list
                // position in the message.
                ids[j] = Msg.getMessageId(name) != Msg.kUnknownMessage ? Msg.getMessageId(name) : (int) Math.round(Double.parseDouble(name));
            } catch (NumberFormatException e) {
                throw new UPLEvalException(position + ": the " + j + ". value in the list \"" + name
                    + "\" is neither a recognized symbolic message constant nor of type Numeric", UPLEvalException.kEXCEPTION_EVAL);
            }
        }
        return ids;
    }

    // The first node the XPath selects from the context node.
    private Node firstNode(Context context, NamespaceManager namespaces, String xPath, String position) throws PrgBase {
        // Results that are not DOM nodes are skipped, so the first Node of the selection is
        // returned; an XPath that selects none fails with its text in the message.
        for (Object node : context.selectNodes(namespaces, xPath)) {
            if (node instanceof Node) {
                return (Node) node;
            }
        }
        throw new UPLEvalException(position + ": '" + xPath + "' selects no node", UPLEvalException.kEXCEPTION_EVAL);
    }

    // A range offset argument: a text offset, or the Id before | after.
    private int rangeOffset(int i) throws UPLValueException {
        // Any Id other than "after" in any case counts as before; a number is rounded to an int
        // offset.
        if (arguments.getArgumentValue(i) instanceof UPLId) {
            return stringArg(i).equalsIgnoreCase("after") ? MarkupNodeRangeProcessor.kAfter : MarkupNodeRangeProcessor.kBefore;
        }
        return (int) Math.round(numberArg(i));
    }

    // A list of {name, value} pairs as a map of their strings.
    private static java.util.Map<String, String> optionMap(UPLList pairs) {
        // A LinkedHashMap keeps the pairs' order; a repeated name overwrites the value but keeps
        // its first position.
        java.util.Map<String, String> options = new java.util.LinkedHashMap<String, String>();
        for (int i = 0; i < pairs.getLength(); i++) {
            UPLList pair = (UPLList) pairs.getValue(i);
            options.put(pair.getValue(0).getAsString(), pair.getValue(1).getAsString());
        }
        return options;
    }

    // Collects Text nodes in document order, pre-order; CDATA sections have another node type and
    // are not collected.
    private static void collectTexts(Node node, java.util.List<Text> texts) {
        if (node.getNodeType() == Node.TEXT_NODE) {
            texts.add((Text) node);
        }
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            collectTexts(child, texts);
        }
    }

    // {{name, value}, ...} of the items, or the value of the one item asked for.
    private static UPLValue infoList(String item, String position, String[] names, UPLValue... values) throws UPLEvalException {
        // With item null the {name Id, value} pairs are built; with an item the loop returns at
        // the first name equal to it in any case, and an item that matches no name fails with the
        // list of names.
        UPLList info = new UPLList();
        for (int i = 0; i < names.length; i++) {
            if (item == null) {
                UPLList pair = new UPLList();
                pair.append(new UPLId(names[i]));
                pair.append(values[i]);
                info.append(pair);
            } else if (item.equalsIgnoreCase(names[i])) {
                return values[i];
            }
        }
        if (item != null) {
            throw new UPLEvalException(position + ": unknown item '" + item + "' (must be one of " + java.util.Arrays.asList(names) + ")",
                UPLEvalException.kEXCEPTION_EVAL);
        }
        return info;
    }

    // Joins the type names of the actual arguments with ", " after the call's name and appends the
    // accepted signatures, so the message shows what was given next to what would fit.
    private String calcUnsupportedSignatureErrorMessage() {
        String argTypes = "";
        for (int i = 0; i < arguments.getArgumentCount(); i++) {
            if (i > 0) {
                argTypes += ", ";
            }
            argTypes += arguments.getArgumentValue(i).getTypeName();
        }
        String msg = (callingFunctionNameSymbol == null ? "" : callingFunctionNameSymbol.getFunctionAndPosition() + ": ")
            + "wrong actual parameters for internal function: " + qualifiedfunctionName.getExpandedName() + "("
            + argTypes + ").";
        return msg + " Accepted signatures are: " + paramInfos.getPossibleArgumentsTypes();
    }

    // Evaluates all arguments, then for a user function fetches the FunctionDef and makes its
    // expected types the only signature, and finally lets ParamInfos check the values.
    private boolean argumentEvalAndCheck(Context context) throws UPLEvalException {
        arguments.eval(context);
        if (functionID == kUSERFUNCTION) {
            // the accepted signature comes from the function definition found for these arguments
            try {
                // The definition is looked up by name and by the evaluated arguments on each
                // evaluation and kept in functionDefinition for evalInternal.
                functionDefinition = definitions.getFunctionDef(qualifiedfunctionName.getExpandedName(), arguments);
            }
            catch (UPLEvalException e) {
                // The lookup's error is prefixed with the call's function and position.
                throw new UPLEvalException(callingFunctionNameSymbol.getFunctionAndPosition() + ": " + e.toString(),
                    UPLEvalException.kEXCEPTION_EVAL);
            }
            // A fresh ParamInfos replaces the one from resolution each time, so no count
            // information from resolution is kept for user functions.
            paramInfos = new ParamInfos();
            paramInfos.addParamInfo(1, functionDefinition.getParamTypesExpected());
        }
        return paramInfos.checkArgumentsTypes(arguments);
    }

    public String getDebugString() {
        String ret = "FUNCTIONCALL(";
        if (qualifiedfunctionName != null) {
            ret += "name:" + getExpandedFunctionName() + ",";
        }
        if (arguments != null) {
            ret += arguments.getDebugString();
        }
        return ret + ")";
    }

    public String getExpandedFunctionName() {
        return qualifiedfunctionName.getExpandedName();
    }

    public Arguments getArguments() {
        return arguments;
    }

    public UPLSymbol getFunctionNameSymbol() {
        return callingFunctionNameSymbol;
    }

    // Signature table of one call: the full list registered by the name chain, the subset of
    // fitting count, and after the type check the first fitting entry. Its flags switch checking
    // off (noParamCheckNeeded) or turn the count into a minimum and type only the first positions
    // (numberOfParamsToCheck).
    private class ParamInfos {

        /**
         * Every registered signature in registration order; this order decides which of several
         * fitting signatures wins.
         */
        private Vector<ParamInfo> paramInfos = null;

        /**
         * Signatures of fitting count, set by checkParamsCount; null until then, in which case the
         * type check searches the full list.
         */
        private Vector<ParamInfo> paramInfosRightCount = null;

        /**
         * Argument count stored by the last checkParamsCount; the exact-count type loop checks
         * this many positions.
         */
        private int givenParamsCount = 0;

        /**
         * First signature accepted by checkArgumentsTypes; null until a check succeeds, which
         * evalInternal reads as signature 0.
         */
        private ParamInfo matchingParamInfo = null;

        /**
         * Set for print, println and debug: counts and types are not checked, except that Void
         * values are rejected.
         */
        private boolean noParamCheckNeeded = false;

        /**
         * -1 means an exact count; a positive N means at least N arguments, with only the first N
         * typed.
         */
        private int numberOfParamsToCheck = -1;

        protected ParamInfos() {
            this.paramInfos = new Vector<>();
        }

        protected void setNoParamCheckNeeded() {
            this.noParamCheckNeeded = true;
        }

        protected void checkOnlyFirstParams(int paramsToChecked) {
            this.numberOfParamsToCheck = paramsToChecked;
        }

        /**
         * The id is the number evalInternal receives as signature.
         */
        protected void addParamInfo(int id, int[] paramTypesExpected) {
            ParamInfo pI = new ParamInfo(id, paramTypesExpected);
            paramInfos.add(pI);
        }

        /**
         * Exact mode keeps signatures with exactly the given count. Prefix mode keeps those with
         * at least numberOfParamsToCheck and at most the given count: log's one-entry signature is
         * kept for 3 arguments and dropped for 0.
         */
        protected boolean checkParamsCount(int countGivenParams) {
            if (this.noParamCheckNeeded) {
                return true;
            }
            this.givenParamsCount = countGivenParams;
            boolean paramsCountClear = false;
            this.paramInfosRightCount = new Vector<>();
            for (int i = 0; i < paramInfos.size(); i++) {
                ParamInfo pI = paramInfos.elementAt(i);
                if (this.numberOfParamsToCheck == -1) {
                    if (pI.getNumberOfParams() == countGivenParams) {
                        paramInfosRightCount.add(pI);
                        paramsCountClear = true;
                    }
                } else {
                    if (pI.getNumberOfParams() >= this.numberOfParamsToCheck && pI.getNumberOfParams() <= this.givenParamsCount) {
                        paramInfosRightCount.add(pI);
                        paramsCountClear = true;
                    }
                }
            }
            return paramsCountClear;
        }

        /**
         * Goes through the count-fitting signatures in order and accepts the first whose checked
         * positions all carry the expected type or the any-value code.
         */
        protected boolean checkArgumentsTypes(Arguments args) throws UPLEvalException {
            if (this.noParamCheckNeeded) {
                for (int i = 0; i < args.getArgumentCount(); i++) {
                    // type 0 is Void
                    if (args.getArgumentValue(i).getType() == UPLValue.kTYPE_VOID) {
                        Prg prg = args.getArgumentPrg(i);
                        throw new UPLEvalException(
                            prg.getStartSymbol().getFunctionAndPosition() + ": Void not allowed as a parameter.",
                            UPLEvalException.kEXCEPTION_EVAL);
                    }
                }
                return true;
            }
            boolean ok = false;
            // Without an earlier count check the full list is searched.
            if (this.paramInfosRightCount == null) {
                this.paramInfosRightCount = paramInfos;
            }

            // an expected type of 2 accepts any given type
            if (this.numberOfParamsToCheck > -1) {
                for (int i = 0; i < paramInfosRightCount.size(); i++) {
                    ParamInfo pI = paramInfosRightCount.elementAt(i);
                    int[] paramTypesExpected = pI.getParamTypesExpected();
                    ok = true;
                    for (int j = 0; j < this.numberOfParamsToCheck; j++) {
                        int tpGiven = args.getArgumentValue(j).getType();
                        // A position fits when the expected code is the any-value code or equals
                        // the value's type code; the empty branch means the position fits.
                        if (paramTypesExpected[j] == UPLValue.kTYPE_VALUE || paramTypesExpected[j] == tpGiven) {
                        }
                        else {
                            ok = false;
                            break;
                        }
                    }
                    if (ok) {
                        // Prefix mode returns at the first fitting signature.
                        this.matchingParamInfo = pI;
                        return ok;
                    }
                }
                return ok;
            }

            else {
                for (int i = 0; i < paramInfosRightCount.size(); i++) {
                    ParamInfo pI = paramInfosRightCount.elementAt(i);
                    int[] paramTypesExpected = pI.getParamTypesExpected();
                    ok = true;
                    // Exact mode checks givenParamsCount positions, which equals the signature's
                    // length for each entry kept by the count check.
                    for (int j = 0; j < this.givenParamsCount; j++) {
                        int tpGiven = args.getArgumentValue(j).getType();
                        if (paramTypesExpected[j] == UPLValue.kTYPE_VALUE || paramTypesExpected[j] == tpGiven) {
                        }
                        else {
                            ok = false;
                            break;
                        }
                    }
                    // The first fitting signature is recorded and the search stops.
                    if (ok) {
                        this.matchingParamInfo = pI;
                        break;
                    }
                }
                return ok;
            }
        }

        /**
         * Entries are numbered by list position (1=, 2=, ...) and joined with "; "; for
         * prefix-checked functions ", (Value)*" marks that further values may follow.
         */
        protected String getPossibleArgumentsTypes() {
            if (this.noParamCheckNeeded) {
                return "(any arguments at any number are accepted)";
            }
            String ret = "";
            for (int i = 0; i < this.paramInfos.size(); i++) {
                if (i > 0) {
                    ret += "; ";
                }
                ret += (i + 1) + "=";
                ret += "(";
                int[] paramTypes = paramInfos.elementAt(i).getParamTypesExpected();
                for (int j = 0; j < paramTypes.length; j++) {
                    if (j > 0) {
                        ret += ", ";
                    }
                    ret += UPLValue.getTypeName(paramTypes[j]);
                }
                if (this.numberOfParamsToCheck > -1) {
                    ret += ", (Value)*";
                }
                ret += ")";
            }
            return ret;
        }

        public int getGivenParamsCount() {
            return this.givenParamsCount;
        }

        public ParamInfo getMatchingParamInfo() {
            return this.matchingParamInfo;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            Iterator<ParamInfo> i = paramInfos.iterator();
            int counter = 1;
            while (i.hasNext()) {
                sb.append(((counter++) + ": " + i.next().toString()));
            }
            return sb.toString();
        }
    }

    // One accepted signature: its id and its expected type codes, whose length is the argument
    // count.
    private class ParamInfo {
        private int id = 0;
        private int numberOfParams = 0;
        private int[] paramTypesExpected = null;

        protected ParamInfo(int id, int[] paramTypesExpected) {
            this.id = id;
            this.numberOfParams = paramTypesExpected.length;
            // The array is kept as given, without a copy.
            this.paramTypesExpected = paramTypesExpected;
        }

        public int getNumberOfParams() {
            return this.numberOfParams;
        }

        public int[] getParamTypesExpected() {
            return this.paramTypesExpected;
        }

        @Override
        public String toString() {
            return "ParamInfo id:" + this.id + " numberOfParams: " + this.numberOfParams;
        }

        public int getId() {
            return this.id;
        }
    }

    // True once the name chain matched a builtin, even when its argument count was wrong.
    public boolean isInternalFunctionCall() {
        return internalFunctionCall;
    }

    // Guards the casts to ServerComponent in the server builtins, so outside a server the call
    // fails with this message instead of a ClassCastException.
    private void assertInServerContext(Context context) throws UPLEvalException {
        // must be in a server context to proceed

        if (!(context.getComponent() instanceof ServerComponent)) {
            throw new UPLEvalException("This method only works in a server context.",
                UPLEvalException.kEXCEPTION_EVAL);
        }
    }

    /**
        Aux method to fill the list with the entries of a directory (not recursively), or with the file itself.
        includeWhat may hold 'F' for files, 'D' for directories and 'H' for hidden entries.
     */
    private void listFiles(Arguments sfs, String procFile, String includeWhat) {
        // Entries are added in URL form through DiskFile; hidden entries are skipped first, then
        // "FD" lists files and folders while "F" alone lists only files.
        boolean doFiles = (includeWhat.indexOf('F') > -1);
        boolean doDirs = (includeWhat.indexOf('D') > -1);
        boolean includeHidden = (includeWhat.indexOf('H') > -1);
        DiskFile dfTemp = new DiskFile(procFile);
        if (dfTemp.getFile().isDirectory()) {
            File[] fs = dfTemp.getFile().listFiles();
            // listFiles returns null when the folder cannot be read, which leaves the list
            // unchanged.
            if (fs != null) {
                for (int i = 0; i < fs.length; i++) {
                    if (fs[i].isHidden() && !includeHidden) {
                        continue;
                    }
                    if (fs[i].isFile()) {
                        if (doFiles) {
                            sfs.addArgument(
                                new ValueExpr(new UPLString(new DiskFile(fs[i].getAbsolutePath()).toURLString())));
                        }
                    }
                    else if (fs[i].isDirectory()) {
                        if (doDirs) {
                            sfs.addArgument(
                                new ValueExpr(new UPLString(new DiskFile(fs[i].getAbsolutePath()).toURLString())));
                        }
                    }
                }
            }
        }
        else if (dfTemp.getFile().isFile()) {
            // A path to a single file adds that file whatever the flags say.
            sfs.addArgument(
                new ValueExpr(new UPLString(new DiskFile(dfTemp.getFile().getAbsolutePath()).toURLString())));
        }
    }

    // Walks the tree depth-first and adds a folder before its contents.
    private void listFilesRecursively(Arguments sfs, String procFile, String includeWhat) {
        boolean includeHidden = (includeWhat.indexOf('H') > -1);
        boolean doFiles = (includeWhat.indexOf('F') > -1);
        DiskFile dfTemp = new DiskFile(procFile);
        if (dfTemp.getFile().isDirectory()) {
            File[] fs = dfTemp.getFile().listFiles();
            if (fs != null) {
                for (int i = 0; i < fs.length; i++) {
                    // A hidden folder is skipped together with everything below it.
                    if (!includeHidden && fs[i].isHidden()) {
                        continue;
                    }
                    if (doFiles && fs[i].isFile()) {
                        sfs.addArgument(
                            new ValueExpr(new UPLString(new DiskFile(fs[i].getAbsolutePath()).toURLString())));
                    }
                    else if (fs[i].isDirectory()) {
                        // 'D' only decides whether folders are listed; they are descended into
                        // either way.
                        if (includeWhat.indexOf('D') > -1) {
                            sfs.addArgument(
                                new ValueExpr(new UPLString(new DiskFile(fs[i].getAbsolutePath()).toURLString())));
                        }
                        // The recursion passes the same flags, so the rules apply at every level.
                        listFilesRecursively(sfs, fs[i].getAbsolutePath(), includeWhat);
                    }
                }
            }
        }
        else if (dfTemp.getFile().isFile()) {
            sfs.addArgument(new ValueExpr(new UPLString(new DiskFile(dfTemp.getFile().getAbsolutePath()).toURLString())));
        }
    }

    /**
        Generates a unique id from the current time and the last four digits of a running counter.
     */
    private static synchronized UPLString uniqueTimestamp() {
        // Zero-padding and keeping the last four digits turn 7 into "0007" and 12345 into "2345",
        // so the suffix repeats every 10000 calls; the result has the form "<milliseconds>-0007".
        String str = "0000" + (++circularCounter);
        str = str.substring(str.length() - 4);
        return new UPLString(System.currentTimeMillis() + "-" + str);
    }

    /**
        Warn the user about using a deprecated feature.
     */
    private void warnDeprecated(Context context, String newFunction) {
        // The message id and the call's function and position go to the component's logger; a null
        // replacement name becomes an empty string.
        context.getComponent().getLogger().message(-217,
            getFunctionNameSymbol().getFunctionAndPosition(), newFunction != null ? newFunction : "");
    }

    // The body of this call, without the breakpoint check of eval.
    protected UPLValue evalBody(Context context) throws UPLEvalException {
        // Same result as evalInternal; unlike eval it neither pushes the symbol, nor checks
        // breakpoints, nor wraps unexpected exceptions.
        return evalInternal(context);
    }
}
