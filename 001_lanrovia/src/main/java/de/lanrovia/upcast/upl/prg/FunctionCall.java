package de.lanrovia.upcast.upl.prg;
import de.lanrovia.upcast.modules.ui.PipelineUI;
import de.lanrovia.upcast.upl.parser.UPLSymbol;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.util.namespace.QualifiedName;

/**
 * A call to a UPL function in the program tree. The k-constants identify functions by int ID, and
 * functionID holds the ID for this call, which is kUNKNOWN until it is set.
 */
public class FunctionCall extends Prg {

	/**
	 * Zero is the starting value of functionID, so a call whose ID was never set reads as unknown.
	 * This is the only function ID that is public, so it is the only one code outside this class
	 * can test against.
	 */
	public static final int kUNKNOWN = 0;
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
	/**
	 * The IDs are not contiguous: 87 and 88 are not assigned between kREPLACEWITHCHILDREN and
	 * kSETPAINTER, and 127 and 162 are skipped further down. A new ID must not repeat a value
	 * already listed, since functionID holds only one int per call and two functions with the same
	 * value could not be told apart.
	 */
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

	
	/**
	 * The IDs from 500 upward form a separate block. A new ID in the lower block that reached 500
	 * would collide with kCREATE_APP_SESSION.
	 */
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
	private QualifiedName qualifiedfunctionName = null;
	private UPLSymbol callingFunctionNameSymbol = null;
	/**
	 * This field is package-private, unlike its private neighbours, so other classes in this
	 * package can read and replace the arguments directly.
	 */
	Arguments arguments = null;
	private ParamInfos paramInfos = null;
	private int functionID = kUNKNOWN; // ID which specifies which of the pre
										// defined functions is called.
	UPLValue sharedRunnableVar = null; // a var which is shared by all
										// functionCall executions
	String sharedContextString = "";
	  
	/**
	 * Like sharedRunnableVar and sharedContextString, this field is package-private. It starts
	 * null, so code in this package must handle the case where nothing has assigned it yet.
	 */
	PipelineUI sharedPipelineUI = null;
	
	// contains info about function name, function signature and function
	// context
	FunctionDef functionDefinition=null;

	private Definitions definitions=null;

	
	/**
	 * This counter is static, so every FunctionCall instance shares it, and constructing a new
	 * call never resets it.
	 */
	static long circularCounter = 0;

	
	/**
	 * These status codes form a scale of their own, separate from the function IDs above.
	 * kFUNCTION_UNKNOWN shares the value 0 with kUNKNOWN and kFUNCTION_KNOWN shares 1 with
	 * kUSERFUNCTION, so a status must never be stored in functionID or compared with a function
	 * ID.
	 */
	public static final int kFUNCTION_UNKNOWN=0;
	public static final int kFUNCTION_KNOWN=1;
	public static final int kFUNCTION_KNOWN_PARAMCOUNT_OK=2;
	public static final int kFUNCTION_KNOWN_PARAMCOUNT_WRONG=3;
	
	/**
	 * The calling symbol is kept twice: once by the superclass for log positions and once in
	 * callingFunctionNameSymbol.
	 */
	public FunctionCall(QualifiedName qualifiedfunctionName, UPLSymbol callingFunctionNameSymbol, Arguments arguments, Definitions definitions) {
		super(callingFunctionNameSymbol); // store calling symbol to get right
											// line etc in logging etc.
		this.qualifiedfunctionName = qualifiedfunctionName;
		this.callingFunctionNameSymbol = callingFunctionNameSymbol;
		this.arguments = arguments;
		this.definitions = definitions;
		// paramInfos is created here for both constructors, so it is never null after
		// construction. arguments and definitions hold whatever the caller passes.
		paramInfos = new ParamInfos();
	}
	
	/**
	 * Wraps the plain name in a QualifiedName and delegates to the other constructor, so both
	 * constructors set up the same fields.
	 */
	public FunctionCall(String functionName, UPLSymbol callingFunctionNameSymbol, Arguments arguments, Definitions definitions) {
		this(new QualifiedName(functionName),callingFunctionNameSymbol,arguments,definitions);
		
	}
	
    /**
     * Replaces the Definitions given to the constructor, so a call can be built first and given
     * its definitions later.
     */
    public void setDefinitions(Definitions definitions) {
        this.definitions = definitions;
    }

	
}
