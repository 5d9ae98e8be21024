/*
 * Holds one call in a UPL program, either to a builtin function or to a user-defined one, and
 * evaluates it against a NodeContext. After construction, selectFunctionCode() turns the call's
 * expanded name into a numeric function code and registers the argument-type signatures that
 * builtin accepts. When no builtin name matched, checkUserFunction() looks the name up in the
 * FunctionRegistry; both methods report 0, 2 or 3 from an arity test. At run time execute() pushes
 * the call position and calls evaluateFunction(). That method either runs one of a few builtins
 * that take unevaluated argument statements, or lets prepareSignature() evaluate every argument
 * and choose the first matching signature before a large switch on functionCode does the work.
 * functionCode, signatures and resolvedFunction carry state between these steps, so signatures
 * must be registered before the call is evaluated.
 */
package de.lanrovia.upcast.upl.ast;

import de.lanrovia.common.Constants;
import de.lanrovia.dialog.MessageDialog;
import de.lanrovia.msg.Msg;
import de.lanrovia.upcast.catalog.VariableReference;
import de.lanrovia.upcast.c.c.resolve.ModifierOnlyResolver;
import de.lanrovia.upcast.c.d.namespace.QualifiedName;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.modules.ui.PipelineUI;
import de.lanrovia.upcast.upl.compile.NodeContext;
import de.lanrovia.upcast.upl.compile.ParameterFrame;
import de.lanrovia.upcast.upl.compile.RegexGroupRule;
import de.lanrovia.upcast.upl.compile.ValueConverter;
import de.lanrovia.upcast.upl.core.ParseException;
import de.lanrovia.upcast.upl.core.Token;
import de.lanrovia.upcast.upl.val.UPLBool;
import de.lanrovia.upcast.upl.val.UPLColor;
import de.lanrovia.upcast.upl.val.UPLId;
import de.lanrovia.upcast.upl.val.UPLList;
import de.lanrovia.upcast.upl.val.UPLNull;
import de.lanrovia.upcast.upl.val.UPLNumeric;
import de.lanrovia.upcast.upl.val.UPLPrg;
import de.lanrovia.upcast.upl.val.UPLString;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLValueException;
import de.lanrovia.upcast.upl.val.UPLVoid;
import de.lanrovia.util.UnitConverter;
import de.lanrovia.util.Units;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.Utility;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.log.LogEvent;
import de.lanrovia.util.log.LogEventCollector;
import de.lanrovia.util.log.filter.LogEventFilter;
import de.lanrovia.util.log.helpers.LoggingContextObject;
import de.lanrovia.util.numbering.NumberFormatting;
import de.lanrovia.util.sys.HostProperties;
import de.lanrovia.util.sys.bridges.OfficeBridge;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Container for function calls such as user-defined functions or builtin
 * functions. This class also handles all necessary activities to
 * evaluate functions, keeps information about signatures (their number
 * and argument types) and offers a method to check the signatures for "regular"
 * parameters.
 *
 */

public class UPLFunctionCall extends Statement
{
	/**
	* True if functionCode has been set with a non-zero value and the
	* signatures vector has already been filled.
	**/
	private boolean signatureChecked		= false;

	// name of this function
	private QualifiedName name				= null;
	/**
	 * The same token is given to the Statement base class. Here it prefixes almost every error
	 * message through getPosition(), and its getContext() is handed to node operations such as
	 * markGroups(), setAttributes() and insertNode() as the evaluation context.
	 */
	private Token position					= null;
	
	// arguments for this function call
	private ArgumentList arguments			= null;

	// set of function signatures that a function accepts
	private SignatureList signatures		= null;

	/**
	 * 0 means no function has been chosen yet and 1 means a user-defined function. Any other value
	 * is a builtin code that must equal a case label in the dispatcher switch of
	 * evaluateFunction(). It is set by selectFunctionCode(), by checkUserFunction(), and lazily by
	 * evaluateFunction() when neither ran.
	 */
	private int functionCode				= 0;

	/**
	 * Written from inside the Runnable that show-dialog passes to SwingUtilities.invokeAndWait().
	 * An anonymous class cannot assign a local variable of the enclosing method, so the result
	 * travels through this field and is read once invokeAndWait() has returned.
	 */
	private UPLValue dialogResult			= null;
	/**
	 * Rebuilt on every show-dialog call from the pipeline file's base name and the module instance
	 * name, and appended to the dialog title. It is a field so the anonymous Runnable can read it.
	 */
	private String dialogTitleSuffix 		= "";
	/**
	 * The GUI frame of the pipeline, looked up for each show-dialog call. When it is null the
	 * dialog is created without an owner frame.
	 */
	private PipelineUI dialogParent 		= null;

	// the currently resolved function definition for this function call
	FunctionDefinition resolvedFunction		= null;

	/**
	 * Consulted by checkUserFunction() and evaluateFunction() to see whether a user function with
	 * this name exists, and by prepareSignature() to resolve the overload from the evaluated
	 * arguments. It is also handed to markGroups() so that markup actions can call user functions.
	 */
	private FunctionRegistry userFunctions	= null;

	/**
	 * Shared by every instance of the class. It is only changed inside the static synchronized
	 * generateTimestamp(), which gives each unique-timestamp call its own counter value.
	 */
	static long uniqueCounter = 0L;

	/**
	 * Constructor.
	 *
	 * @param name			the name of this function call
	 * @param position	the position token of this function for exception handling
	 * @param arguments	the argument list for this function
	 * @param userFuncs	the registry of user-defined functions
	 *
	 */

	public UPLFunctionCall( final QualifiedName name, final Token position, final ArgumentList arguments, final FunctionRegistry userFuncs )
	{
		// The Statement base class keeps the token as its source; the user-function branch later
		// reads it back through getSource() as the caller position.
		super( position );
		this.name = name;
		this.position = position;
		this.arguments = arguments;
		userFunctions = userFuncs;
		// Starts empty. selectFunctionCode() fills it for builtins, and prepareSignature()
		// replaces it with a one-signature list for user-defined functions.
		signatures = new SignatureList();
	}

	// convenience constructor taking a plain function name

	public UPLFunctionCall( final String name, final Token position, final ArgumentList arguments, final FunctionRegistry userFuncs )
	{
		// The plain name is wrapped so that getExpandedName() can be compared with the builtin
		// names in selectFunctionCode().
		this( new QualifiedName( name ), position, arguments, userFuncs );
	}

	/**
	 * Selects the builtin function code for the name of this function call and
	 * registers the signatures accepted by that builtin function.
	 *
	 * @return	0 if no builtin function has this name, 2 if a signature accepts
	 *          the number of arguments, 3 otherwise
	 *
	 */

	public int selectFunctionCode() throws ParseException
	{
		// This return code is kept apart from the functionCode field. The caller gets 0, 2 or 3
		// back, while the field keeps the builtin code that the dispatcher switches on.
		int internalFunctionCode = 0;

		// Each int[] lists the parameter types in order. The dispatcher casts an argument declared
		// kTYPE_ID to UPLId, kTYPE_STRING to UPLString, kTYPE_NUMERIC to UPLNumeric, kTYPE_BOOL to
		// UPLBool, kTYPE_COLOR to UPLColor, kTYPE_LIST to UPLList and kTYPE_PRG to UPLPrg, and
		// kTYPE_VALUE accepts any type. The first argument of addSignature() is the id
		// the dispatcher switches on, so it must match the case labels in evaluateFunction().
		// Signatures are tried in the order they are added, and the first that fits wins.
		if( name.getExpandedName().equals( "stop" ) )
		{
			// stop() and stop(Id) differ only in argument count. The dispatcher tells them apart
			// by signature id 1 or 2 and treats the Id as a scope name.
			functionCode = 2;
			signatures.addSignature( 1, new int[]{} );
			signatures.addSignature( 2, new int[]{ UPLValue.kTYPE_ID } );
		}
		else if( name.getExpandedName().equals( "throw" ) )
		{
			functionCode = 3;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_ID } );
		}
		else if( name.getExpandedName().equals( "eval" ) )
		{
			functionCode = 148;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_PRG } );
		}
		else if( name.getExpandedName().equals( "test" ) )
		{
			functionCode = 4;
			signatures.addSignature( 1, new int[]{} );
		}
		else if( name.getExpandedName().equals( "debug" ) )
		{
			functionCode = 5;
			// debug, print and println skip the arity test entirely. matchArguments() then accepts
			// any number of arguments of any type except Void.
			signatures.markAnyArguments();
		}
		else if( name.getExpandedName().equals( "print" ) )
		{
			functionCode = 6;
			signatures.markAnyArguments();
		}
		else if( name.getExpandedName().equals( "println" ) )
		{
			functionCode = 15;
			signatures.markAnyArguments();
		}
		else if( name.getExpandedName().equals( "log" ) )
		{
			functionCode = 7;
			// With a minimum of 1 the single Id signature accepts calls with one or more
			// arguments. For log(info, "a", "b") the signature's count 1 lies between 1 and the
			// real count 3, so it becomes active, and only the first argument is type-checked.
			signatures.setMinArguments( 1 );
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_ID } );
		}
		else if( name.getExpandedName().equals( "log-custom" ) )
		{
			functionCode = 71;
			// The three typed parameters are checked and every further argument is free. The
			// dispatcher concatenates arguments from index 3 onwards into the message text.
			signatures.setMinArguments( 3 );
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_ID, UPLValue.kTYPE_ID, UPLValue.kTYPE_NUMERIC } );
		}
		else if( name.getExpandedName().equals( "forward-log-message" ) )
		{
			functionCode = 125;
			// The first two parameters are typed; arguments from index 2 onwards are appended to
			// the message without type checks.
			signatures.setMinArguments( 2 );
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_ID, UPLValue.kTYPE_NUMERIC } );
		}
		else if( name.getExpandedName().equals( "start-logger" ) )
		{
			functionCode = 69;
			// Only the first argument is covered by the signature. The dispatcher also reads index
			// 1 as the level and casts it to UPLId, so that second argument is accepted by the
			// minimum-count rule without its type being checked.
			signatures.setMinArguments( 1 );
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_ID } );
		}
		else if( name.getExpandedName().equals( "stop-logger" ) )
		{
			functionCode = 70;
			signatures.setMinArguments( 1 );
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_ID } );
		}
		else if( name.getExpandedName().equals( "create-log-writer" ) )
		{
			functionCode = 153;
			// Four typed parameters: scope, file name, encoding and level. The dispatcher chooses
			// the logging context object from the scope Id.
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_ID, UPLValue.kTYPE_STRING, UPLValue.kTYPE_STRING, UPLValue.kTYPE_ID } );
		}
		else if( name.getExpandedName().equals( "discard-log-writer" ) )
		{
			functionCode = 154;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_ID } );
		}
		else if( name.getExpandedName().equals( "write" ) )
		{
			functionCode = 16;
			// write and writeln share one signature and one dispatcher case; only writeln adds the
			// host line separator to the text.
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_STRING, UPLValue.kTYPE_STRING, UPLValue.kTYPE_ID, UPLValue.kTYPE_STRING } );
		}
		else if( name.getExpandedName().equals( "writeln" ) )
		{
			functionCode = 17;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_STRING, UPLValue.kTYPE_STRING, UPLValue.kTYPE_ID, UPLValue.kTYPE_STRING } );
		}
		else if( name.getExpandedName().equals( "read" ) )
		{
			functionCode = 145;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_STRING, UPLValue.kTYPE_STRING } );
		}
		else if( name.getExpandedName().equals( "readln" ) )
		{
			functionCode = 146;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_STRING, UPLValue.kTYPE_STRING } );
		}
		else if( name.getExpandedName().equals( "is-file" ) )
		{
			functionCode = 59;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_STRING } );
		}
		else if( name.getExpandedName().equals( "is-filetype" ) )
		{
			functionCode = 141;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_ID, UPLValue.kTYPE_STRING } );
		}
		else if( name.getExpandedName().equals( "is-folder" ) )
		{
			functionCode = 60;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_STRING } );
		}
		else if( name.getExpandedName().equals( "specifies" ) )
		{
			functionCode = 106;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_ID } );
		}
		else if( name.getExpandedName().equals( "get-path-component" ) )
		{
			functionCode = 58;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_STRING, UPLValue.kTYPE_ID } );
		}
		else if( name.getExpandedName().equals( "resolve-uri" ) )
		{
			functionCode = 149;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_STRING } );
			// The one-argument and two-argument forms share the function code. The dispatcher
			// resolves relative to the pipeline file in both forms and adds an intermediate base
			// for form 2.
			signatures.addSignature( 2, new int[]{ UPLValue.kTYPE_STRING, UPLValue.kTYPE_STRING } );
		}
		else if( name.getExpandedName().equals( "relativize-uri" ) )
		{
			functionCode = 150;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_STRING, UPLValue.kTYPE_STRING } );
		}
		else if( name.getExpandedName().equals( "get-color-component" ) )
		{
			functionCode = 126;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_COLOR, UPLValue.kTYPE_ID } );
		}
		else if( name.getExpandedName().equals( "delete-file" ) )
		{
			functionCode = 61;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_STRING } );
		}
		else if( name.getExpandedName().equals( "set-ui-text" ) )
		{
			functionCode = 64;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_ID, UPLValue.kTYPE_STRING } );
		}
		else if( name.getExpandedName().equals( "set-progress" ) )
		{
			functionCode = 65;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_NUMERIC, UPLValue.kTYPE_NUMERIC } );
		}
		else if( name.getExpandedName().equals( "delay" ) )
		{
			functionCode = 66;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_NUMERIC } );
		}
		else if( name.getExpandedName().equals( "generate-uuid" ) )
		{
			functionCode = 151;
			signatures.addSignature( 1, new int[]{} );
		}
		else if( name.getExpandedName().equals( "app-buildnumber" ) )
		{
			functionCode = 67;
			signatures.addSignature( 1, new int[]{} );
		}
		else if( name.getExpandedName().equals( "get-log-messages" ) )
		{
			functionCode = 68;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_ID, UPLValue.kTYPE_LIST, UPLValue.kTYPE_LIST, UPLValue.kTYPE_LIST } );
			// Form 1 filters by lists of levels, message prefixes and message values; form 2
			// filters by one filter expression. Both take a scope Id first.
			signatures.addSignature( 2, new int[]{ UPLValue.kTYPE_ID, UPLValue.kTYPE_STRING } );
		}
		else if( name.getExpandedName().equals( "hoist-attribute" ) )
		{
			functionCode = 147;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_ID, UPLValue.kTYPE_ID } );
			// Forms 2 and 3 both take three arguments and differ only in the type of the third.
			// matchArguments() tries them in the order added, so a third argument of type Id
			// selects form 2 and a List selects form 3.
			signatures.addSignature( 2, new int[]{ UPLValue.kTYPE_ID, UPLValue.kTYPE_ID, UPLValue.kTYPE_ID } );
			signatures.addSignature( 3, new int[]{ UPLValue.kTYPE_ID, UPLValue.kTYPE_ID, UPLValue.kTYPE_LIST } );
			signatures.addSignature( 4, new int[]{ UPLValue.kTYPE_ID, UPLValue.kTYPE_ID, UPLValue.kTYPE_LIST, UPLValue.kTYPE_ID } );
		}
		else if( name.getExpandedName().equals( "forward-log-messages" ) )
		{
			functionCode = 124;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_LIST, UPLValue.kTYPE_LIST, UPLValue.kTYPE_LIST } );
			signatures.addSignature( 2, new int[]{ UPLValue.kTYPE_STRING } );
		}
		else if( name.getExpandedName().equals( "clear-log-messages" ) )
		{
			functionCode = 119;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_ID } );
		}
		else if( name.getExpandedName().equals( "set-process-children" ) )
		{
			functionCode = 12;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_BOOL } );
		}
		else if( name.getExpandedName().equals( "set-rulemode" ) )
		{
			functionCode = 10;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_STRING } );
		}
		else if( name.getExpandedName().equals( "get-rulemode" ) )
		{
			functionCode = 11;
			signatures.addSignature( 1, new int[]{} );
		}
		else if( name.getExpandedName().equals( "%" ) )
		{
			// The "%" function is handled before prepareSignature() in evaluateFunction(), on its
			// unevaluated argument. This signature only takes part in the arity test at selection
			// time.
			functionCode = 18;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_BOOL } );
		}
		else if( name.getExpandedName().equals( "get-string-width" ) )
		{
			functionCode = 144;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_STRING, UPLValue.kTYPE_STRING, UPLValue.kTYPE_NUMERIC, UPLValue.kTYPE_BOOL, UPLValue.kTYPE_BOOL } );
		}
		else if( name.getExpandedName().equals( "mark-split" ) )
		{
			functionCode = 111;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_ID, UPLValue.kTYPE_BOOL, UPLValue.kTYPE_ID } );
		}
		else if( name.getExpandedName().equals( "process-adjacent-text" ) )
		{
			functionCode = 112;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_ID, UPLValue.kTYPE_STRING, UPLValue.kTYPE_STRING, UPLValue.kTYPE_BOOL } );
		}
		else if( name.getExpandedName().equals( "name" ) )
		{
			functionCode = 19;
			signatures.addSignature( 1, new int[]{} );
		}
		else if( name.getExpandedName().equals( "false" ) )
		{
			functionCode = 45;
			signatures.addSignature( 1, new int[]{} );
		}
		else if( name.getExpandedName().equals( "true" ) )
		{
			functionCode = 46;
			signatures.addSignature( 1, new int[]{} );
		}
		else if( name.getExpandedName().equals( "not" ) )
		{
			functionCode = 47;
			// kTYPE_VALUE is the wildcard in matchArguments(), so not() accepts an argument of any
			// type.
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_VALUE } );
		}
		else if( name.getExpandedName().equals( "min" ) )
		{
			functionCode = 137;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_NUMERIC, UPLValue.kTYPE_NUMERIC } );
		}
		else if( name.getExpandedName().equals( "max" ) )
		{
			functionCode = 138;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_NUMERIC, UPLValue.kTYPE_NUMERIC } );
		}
		else if( name.getExpandedName().equals( "abs" ) )
		{
			functionCode = 139;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_NUMERIC } );
		}
		else if( name.getExpandedName().equals( "current-dateTime" ) )
		{
			functionCode = 115;
			signatures.addSignature( 1, new int[]{} );
		}
		else if( name.getExpandedName().equals( "format-dateTime" ) )
		{
			functionCode = 116;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_STRING, UPLValue.kTYPE_ID } );
			signatures.addSignature( 2, new int[]{ UPLValue.kTYPE_STRING, UPLValue.kTYPE_STRING } );
		}
		else if( name.getExpandedName().equals( "wl-convert-doc-to-rtf" ) )
		{
			functionCode = 134;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_STRING, UPLValue.kTYPE_STRING } );
			signatures.addSignature( 2, new int[]{ UPLValue.kTYPE_STRING, UPLValue.kTYPE_STRING, UPLValue.kTYPE_STRING } );
			signatures.addSignature( 3, new int[]{ UPLValue.kTYPE_STRING, UPLValue.kTYPE_STRING, UPLValue.kTYPE_STRING, UPLValue.kTYPE_NUMERIC } );
		}
		else if( name.getExpandedName().equals( "wl-convert-rtf-to-doc" ) )
		{
			functionCode = 135;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_STRING, UPLValue.kTYPE_STRING } );
			signatures.addSignature( 2, new int[]{ UPLValue.kTYPE_STRING, UPLValue.kTYPE_STRING, UPLValue.kTYPE_NUMERIC } );
		}
		else if( name.getExpandedName().equals( "wl-run-command" ) )
		{
			functionCode = 152;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_STRING, UPLValue.kTYPE_LIST } );
			signatures.addSignature( 2, new int[]{ UPLValue.kTYPE_STRING, UPLValue.kTYPE_LIST, UPLValue.kTYPE_NUMERIC } );
		}

		else if( name.getExpandedName().equals( "parse-numbering" ) )
		{
			functionCode = 133;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_STRING, UPLValue.kTYPE_LIST } );
		}

		else if( name.getExpandedName().equals( "entering" ) )
		{
			functionCode = 13;
			signatures.addSignature( 1, new int[]{} );
		}
		else if( name.getExpandedName().equals( "leaving" ) )
		{
			functionCode = 14;
			signatures.addSignature( 1, new int[]{} );
		}
		else if( name.getExpandedName().equals( "element" ) )
		{
			functionCode = 48;
			signatures.addSignature( 1, new int[]{} );
			signatures.addSignature( 2, new int[]{ UPLValue.kTYPE_ID } );
		}
		else if( name.getExpandedName().equals( "text" ) )
		{
			functionCode = 49;
			signatures.addSignature( 1, new int[]{} );
		}
		else if( name.getExpandedName().equals( "comment" ) )
		{
			functionCode = 50;
			signatures.addSignature( 1, new int[]{} );
		}
		else if( name.getExpandedName().equals( "processing-instruction" ) )
		{
			functionCode = 51;
			signatures.addSignature( 1, new int[]{} );
		}
		else if( name.getExpandedName().equals( "set-attr" ) )
		{
			functionCode = 20;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_ID, UPLValue.kTYPE_VALUE } );
			// The two-argument form sets an attribute on the current node; the three-argument form
			// first takes a scope string and uses setAttributes() on the nodes it selects.
			signatures.addSignature( 2, new int[]{ UPLValue.kTYPE_STRING, UPLValue.kTYPE_ID, UPLValue.kTYPE_VALUE } );
		}
		else if( name.getExpandedName().equals( "get-attr" ) )
		{
			functionCode = 28;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_ID } );
		}
		else if( name.getExpandedName().equals( "remove-attrs" ) )
		{
			functionCode = 29;
			signatures.addSignature( 1, new int[]{} );
			signatures.addSignature( 2, new int[]{ UPLValue.kTYPE_ID } );
			signatures.addSignature( 3, new int[]{ UPLValue.kTYPE_STRING, UPLValue.kTYPE_ID } );
		}
		else if( name.getExpandedName().equals( "filter-attrs" ) )
		{
			functionCode = 114;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_LIST } );
			signatures.addSignature( 2, new int[]{ UPLValue.kTYPE_LIST, UPLValue.kTYPE_LIST } );
		}
		else if( name.getExpandedName().equals( "starts-with" ) )
		{
			functionCode = 21;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_STRING, UPLValue.kTYPE_STRING } );
		}
		else if( name.getExpandedName().equals( "ends-with" ) )
		{
			functionCode = 22;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_STRING, UPLValue.kTYPE_STRING } );
		}
		else if( name.getExpandedName().equals( "contains" ) )
		{
			functionCode = 23;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_STRING, UPLValue.kTYPE_STRING } );
		}
		else if( name.getExpandedName().equals( "is-in" ) )
		{
			functionCode = 24;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_STRING, UPLValue.kTYPE_LIST } );
			signatures.addSignature( 2, new int[]{ UPLValue.kTYPE_NUMERIC, UPLValue.kTYPE_LIST } );
			// The third form lets a Null value through as the first argument; the dispatcher then
			// returns false without scanning the list.
			signatures.addSignature( 3, new int[]{ UPLValue.kTYPE_NULL, UPLValue.kTYPE_LIST } );
		}
		else if( name.getExpandedName().equals( "matches" ) )
		{
			functionCode = 25;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_STRING, UPLValue.kTYPE_STRING } );
		}
		else if( name.getExpandedName().equals( "matches-list" ) )
		{
			functionCode = 26;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_STRING, UPLValue.kTYPE_STRING } );
		}
		else if( name.getExpandedName().equals( "markup-regex" ) )
		{
			functionCode = 27;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_STRING, UPLValue.kTYPE_LIST } );
		}

		else if( name.getExpandedName().equals( "string-length" ) )
		{
			functionCode = 30;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_STRING } );
		}
		else if( name.getExpandedName().equals( "normalize-space" ) )
		{
			functionCode = 31;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_STRING } );
		}
		else if( name.getExpandedName().equals( "trim" ) )
		{
			functionCode = 155;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_STRING } );
		}
		else if( name.getExpandedName().equals( "value-at" ) )
		{
			functionCode = 32;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_LIST, UPLValue.kTYPE_NUMERIC } );
		}
		else if( name.getExpandedName().equals( "set-value-at" ) )
		{
			functionCode = 143;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_LIST, UPLValue.kTYPE_NUMERIC, UPLValue.kTYPE_VALUE } );
		}
		else if( name.getExpandedName().equals( "append" ) )
		{
			functionCode = 33;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_LIST, UPLValue.kTYPE_VALUE } );
		}
		else if( name.getExpandedName().equals( "flatten" ) )
		{
			functionCode = 142;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_LIST } );
		}
		else if( name.getExpandedName().equals( "append-all" ) )
		{
			functionCode = 34;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_LIST, UPLValue.kTYPE_LIST } );
		}
		else if( name.getExpandedName().equals( "remove" ) )
		{
			functionCode = 35;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_LIST, UPLValue.kTYPE_NUMERIC } );
		}
		else if( name.getExpandedName().equals( "upper-case" ) )
		{
			functionCode = 36;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_STRING } );
		}
		else if( name.getExpandedName().equals( "lower-case" ) )
		{
			functionCode = 37;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_STRING } );
		}
		else if( name.getExpandedName().equals( "substring-before" ) )
		{
			functionCode = 38;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_STRING, UPLValue.kTYPE_STRING } );
		}
		else if( name.getExpandedName().equals( "substring-after" ) )
		{
			functionCode = 39;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_STRING, UPLValue.kTYPE_STRING } );
		}
		else if( name.getExpandedName().equals( "substring" ) )
		{
			functionCode = 40;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_STRING, UPLValue.kTYPE_NUMERIC } );
			signatures.addSignature( 2, new int[]{ UPLValue.kTYPE_STRING, UPLValue.kTYPE_NUMERIC, UPLValue.kTYPE_NUMERIC } );
		}
		else if( name.getExpandedName().equals( "substring-tail" ) )
		{
			functionCode = 41;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_STRING, UPLValue.kTYPE_NUMERIC } );
			signatures.addSignature( 2, new int[]{ UPLValue.kTYPE_STRING, UPLValue.kTYPE_NUMERIC, UPLValue.kTYPE_NUMERIC } );
		}
		else if( name.getExpandedName().equals( "index-of" ) )
		{
			functionCode = 42;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_STRING, UPLValue.kTYPE_STRING } );
			signatures.addSignature( 2, new int[]{ UPLValue.kTYPE_STRING, UPLValue.kTYPE_STRING, UPLValue.kTYPE_NUMERIC } );
			// Forms 1 and 3 both take two arguments. A String first argument selects the substring
			// search of form 1, and a List first argument selects the list search of form 3.
			signatures.addSignature( 3, new int[]{ UPLValue.kTYPE_LIST, UPLValue.kTYPE_VALUE } );
		}
		else if( name.getExpandedName().equals( "unmangle-string" ) )
		{
			functionCode = 43;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_STRING } );
		}
		else if( name.getExpandedName().equals( "count" ) )
		{
			functionCode = 44;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_LIST } );
		}
		else if( name.getExpandedName().equals( "escape-characters" ) )
		{
			functionCode = 52;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_STRING, UPLValue.kTYPE_STRING, UPLValue.kTYPE_NUMERIC } );
		}
		else if( name.getExpandedName().equals( "replace" ) )
		{
			functionCode = 53;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_STRING, UPLValue.kTYPE_STRING, UPLValue.kTYPE_STRING } );
			// The string form does one regex replacement. The list form applies a list of patterns
			// with a list of replacements in turn, and the two lists must have the same length.
			signatures.addSignature( 2, new int[]{ UPLValue.kTYPE_STRING, UPLValue.kTYPE_LIST, UPLValue.kTYPE_LIST } );
		}
		else if( name.getExpandedName().equals( "list-files" ) )
		{
			functionCode = 54;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_STRING } );
			// Without a mode Id the dispatcher uses the filter "F", which lists files only.
			signatures.addSignature( 2, new int[]{ UPLValue.kTYPE_STRING, UPLValue.kTYPE_ID } );
		}
		else if( name.getExpandedName().equals( "list-files-recursively" ) )
		{
			functionCode = 55;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_STRING } );
			signatures.addSignature( 2, new int[]{ UPLValue.kTYPE_STRING, UPLValue.kTYPE_ID } );
		}
		else if( name.getExpandedName().equals( "file-exists" ) )
		{
			functionCode = 56;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_STRING } );
		}
		else if( name.getExpandedName().equals( "fs-copy" ) )
		{
			functionCode = 121;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_ID, UPLValue.kTYPE_STRING, UPLValue.kTYPE_STRING } );
		}
		else if( name.getExpandedName().equals( "fs-move" ) )
		{
			functionCode = 122;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_ID, UPLValue.kTYPE_STRING, UPLValue.kTYPE_STRING } );
		}
		else if( name.getExpandedName().equals( "fs-delete" ) )
		{
			functionCode = 123;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_ID, UPLValue.kTYPE_STRING } );
		}
		else if( name.getExpandedName().equals( "fs-create" ) )
		{
			functionCode = 130;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_ID, UPLValue.kTYPE_STRING } );
			// Form 1 creates a file or folder; form 2 takes a second path and only accepts the
			// SYMLINK type.
			signatures.addSignature( 2, new int[]{ UPLValue.kTYPE_ID, UPLValue.kTYPE_STRING, UPLValue.kTYPE_STRING } );
		}
		else if( name.getExpandedName().equals( "copy-file" ) )
		{
			functionCode = 57;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_STRING, UPLValue.kTYPE_STRING } );
		}
		else if( name.getExpandedName().equals( "move-file" ) )
		{
			functionCode = 62;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_STRING, UPLValue.kTYPE_STRING } );
		}
		else if( name.getExpandedName().equals( "unique-timestamp" ) )
		{
			functionCode = 63;
			signatures.addSignature( 1, new int[]{} );
		}
		else if( name.getExpandedName().equals( "string" ) )
		{
			functionCode = 72;
			signatures.addSignature( 1, new int[]{} );
		}
		else if( name.getExpandedName().equals( "codepoints-to-string" ) )
		{
			functionCode = 129;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_LIST } );
		}
		else if( name.getExpandedName().equals( "string-to-codepoints" ) )
		{
			functionCode = 128;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_STRING } );
		}

		// "polymorphic" functions: the return value depends on the value / type of the parameters

		else if( name.getExpandedName().equals( "is-null" ) )
		{
			functionCode = 8;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_VALUE } );
		}
		else if( name.getExpandedName().equals( "exists" ) )
		{
			functionCode = 9;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_VALUE } );
		}
		else if( name.getExpandedName().equals( "to-null" ) )
		{
			functionCode = 73;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_VALUE } );
		}
		else if( name.getExpandedName().equals( "to-color" ) )
		{
			functionCode = 74;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_VALUE } );
		}
		else if( name.getExpandedName().equals( "to-string" ) )
		{
			functionCode = 75;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_VALUE } );
		}
		else if( name.getExpandedName().equals( "string-join" ) )
		{
			functionCode = 140;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_LIST, UPLValue.kTYPE_STRING } );
		}
		else if( name.getExpandedName().equals( "to-id" ) )
		{
			functionCode = 76;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_VALUE } );
		}
		else if( name.getExpandedName().equals( "to-bool" ) )
		{
			functionCode = 77;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_VALUE } );
		}
		else if( name.getExpandedName().equals( "to-numeric" ) )
		{
			functionCode = 78;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_VALUE } );
		}
		else if( name.getExpandedName().equals( "to-list" ) )
		{
			functionCode = 79;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_VALUE } );
		}

		// other (generic) stuff

		else if( name.getExpandedName().equals( "format-numeric" ) )
		{
			functionCode = 80;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_NUMERIC, UPLValue.kTYPE_ID, UPLValue.kTYPE_NUMERIC } );
		}
		else if( name.getExpandedName().equals( "get-var" ) )
		{
			functionCode = 81;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_ID } );
			signatures.addSignature( 2, new int[]{ UPLValue.kTYPE_ID, UPLValue.kTYPE_VALUE } );
		}
		else if( name.getExpandedName().equals( "set-var" ) )
		{
			functionCode = 132;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_ID, UPLValue.kTYPE_VALUE } );
		}
		else if( name.getExpandedName().equals( "exists-var" ) )
		{
			functionCode = 120;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_ID } );
		}
		else if( name.getExpandedName().equals( "get-outline-level" ) )
		{
			functionCode = 82;
			signatures.addSignature( 1, new int[]{} );
		}
		else if( name.getExpandedName().equals( "set-heading-level" ) )
		{
			functionCode = 83;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_NUMERIC } );
		}
		else if( name.getExpandedName().equals( "single-listpar-level" ) )
		{
			functionCode = 84;
			signatures.addSignature( 1, new int[]{} );
		}
		else if( name.getExpandedName().equals( "hoist-single-listpar" ) )
		{
			functionCode = 85;
			signatures.addSignature( 1, new int[]{} );
		}
		else if( name.getExpandedName().equals( "replace-with-children" ) )
		{
			functionCode = 86;
			signatures.addSignature( 1, new int[]{} );
		}
		else if( name.getExpandedName().equals( "replace-with-text" ) )
		{
			functionCode = 113;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_STRING } );
		}
		else if( name.getExpandedName().equals( "insert-nodes" ) )
		{
			functionCode = 136;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_ID, UPLValue.kTYPE_STRING } );
			signatures.addSignature( 2, new int[]{ UPLValue.kTYPE_STRING, UPLValue.kTYPE_ID, UPLValue.kTYPE_STRING } );
		}
		else if( name.getExpandedName().equals( "delete" ) )
		{
			functionCode = 97;
			signatures.addSignature( 1, new int[]{} );
		}
		else if( name.getExpandedName().equals( "rename-element" ) )
		{
			functionCode = 103;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_ID } );
		}
		else if( name.getExpandedName().equals( "get-realm-value-names" ) )
		{
			functionCode = 104;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_ID } );
		}
		else if( name.getExpandedName().equals( "set-painter" ) )
		{
			functionCode = 89;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_ID, UPLValue.kTYPE_LIST } );
		}
		else if( name.getExpandedName().equals( "mark-start" ) )
		{
			functionCode = 90;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_ID } );
		}
		else if( name.getExpandedName().equals( "mark-end" ) )
		{
			functionCode = 91;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_ID } );
		}
		else if( name.getExpandedName().equals( "paint-adjacent" ) )
		{
			functionCode = 92;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_ID, UPLValue.kTYPE_NUMERIC } );
		}
		else if( name.getExpandedName().equals( "paint-following" ) )
		{
			functionCode = 95;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_ID, UPLValue.kTYPE_BOOL, UPLValue.kTYPE_ID } );
		}
		else if( name.getExpandedName().equals( "paint-preceding" ) )
		{
			functionCode = 96;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_ID, UPLValue.kTYPE_BOOL, UPLValue.kTYPE_ID } );
		}
		else if( name.getExpandedName().equals( "set-paint-attr" ) )
		{
			functionCode = 99;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_ID, UPLValue.kTYPE_ID, UPLValue.kTYPE_STRING } );
		}
		else if( name.getExpandedName().equals( "set-paint-value" ) )
		{
			functionCode = 100;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_ID, UPLValue.kTYPE_STRING, UPLValue.kTYPE_VALUE } );
		}
		else if( name.getExpandedName().equals( "markup-style" ) )
		{
			functionCode = 102;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_BOOL, UPLValue.kTYPE_STRING } );
			signatures.addSignature( 2, new int[]{ UPLValue.kTYPE_BOOL, UPLValue.kTYPE_STRING, UPLValue.kTYPE_STRING } );
		}
		else if( name.getExpandedName().equals( "attach-value" ) )
		{
			functionCode = 107;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_ID, UPLValue.kTYPE_VALUE } );
			signatures.addSignature( 2, new int[]{ UPLValue.kTYPE_STRING, UPLValue.kTYPE_ID, UPLValue.kTYPE_VALUE } );
		}
		else if( name.getExpandedName().equals( "detach-values" ) )
		{
			functionCode = 108;
			signatures.addSignature( 1, new int[]{} );
			signatures.addSignature( 2, new int[]{ UPLValue.kTYPE_ID } );
		}
		else if( name.getExpandedName().equals( "get-value" ) )
		{
			functionCode = 109;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_ID } );
		}
		else if( name.getExpandedName().equals( "get-environment-value" ) )
		{
			functionCode = 131;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_STRING } );
			// The key may be given as String or as Id. The dispatcher uses its string form in
			// either case, so both signatures behave alike.
			signatures.addSignature( 2, new int[]{ UPLValue.kTYPE_ID } );
		}
		else if( name.getExpandedName().equals( "show-dialog" ) )
		{
			functionCode = 110;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_ID, UPLValue.kTYPE_STRING, UPLValue.kTYPE_STRING, UPLValue.kTYPE_STRING } );
		}
		else if( name.getExpandedName().equals( "set-grouping" ) )
		{
			functionCode = 93;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_BOOL } );
		}
		else if( name.getExpandedName().equals( "is-painted" ) )
		{
			functionCode = 98;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_ID } );
		}
		else if( name.getExpandedName().equals( "eval-xpath" ) )
		{
			functionCode = 94;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_STRING } );
		}
		else if( name.getExpandedName().equals( "text" ) )
		{
			functionCode = 101;
			signatures.addSignature( 1, new int[]{} );
		}
		else if( name.getExpandedName().equals( "run-module" ) )
		{
			functionCode = 105;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_ID, UPLValue.kTYPE_LIST } );
		}
		else if( name.getExpandedName().equals( "create-zipfile" ) )
		{
			functionCode = 117;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_STRING } );
		}
		else if( name.getExpandedName().equals( "add-to-zipfile" ) )
		{
			functionCode = 118;
			signatures.addSignature( 1, new int[]{ UPLValue.kTYPE_STRING, UPLValue.kTYPE_STRING, UPLValue.kTYPE_STRING } );
		}
		else
		{
			// No builtin has this name; checkUserFunction() or evaluateFunction() may still bind
			// the call to a user-defined function.
			functionCode = 0;
			internalFunctionCode = 0;		// not a known internal function code
		}

		// The arity test only runs when a builtin name matched. It fills the active signature list
		// that matchArguments() later uses.
		if( functionCode != 0 )
		{
			// Set even when the arity test below fails, because signatures are registered either
			// way.
			signatureChecked = true;
			// see if a signature accepts the number of arguments of this call
			if( signatures.matchArgumentCount( (int)arguments.size() ) == false )
			{
				// no known signature found
				internalFunctionCode = 3;
			}
			else
			{
				// At least one signature accepts this many arguments; the types are only checked
				// once the arguments have been evaluated.
				internalFunctionCode = 2;
			}
		}

		return internalFunctionCode;
	}

	/**
	 * Checks if a user-defined function with the name of this function call exists,
	 * provided no builtin function has been selected. If one exists with the number
	 * of arguments of this call, the function code is set to 1.
	 *
	 * @return	0 if not applicable, 2 if a matching user function exists,
	 *          3 if the user function exists with another arity
	 *
	 */

	public int checkUserFunction()
	{
		int internalFunctionCode = 0;

		// A builtin name always wins: the registry is only consulted when selectFunctionCode()
		// left functionCode at 0.
		if( functionCode == 0 && userFunctions.hasFunction( name.getExpandedName() ) )
		{
			// Returns 3 when the name exists but no overload has this many arguments, so the
			// caller can report an arity mismatch rather than an unknown function.
			if( userFunctions.hasFunctionWithArity( name.getExpandedName(), arguments.size() ) )
			{
				functionCode = 1;
				internalFunctionCode = 2;
			}
			else
			{
				internalFunctionCode = 3;
			}
		}
		return internalFunctionCode;
	}

	/**
	 * Evaluates this function call within the given node context.
	 *
	 * @return		the value of the function call; a void value for functions without result
	 *
	 */

	@Override
	public UPLValue execute( NodeContext uec )
		throws UPLExecutionException
	{
		UPLValue functionResultValue = null;

		// The position stays on the context stack while the function runs. get-var and set-var
		// read it back with peekContext() for their error messages.
		uec.pushContext( position );

		handleEvents( uec );

		try
		{
			functionResultValue = evaluateFunction( uec );
		}
		catch( UPLException spe )
		{
			// Execution errors from the UPL layer are rethrown unchanged so their message and
			// exception type survive.
			throw spe;
		}
		catch( Exception e )
		{
			// Any other exception, for example a ClassCastException or PatternSyntaxException
			// raised in a builtin, is replaced by a generic UPLExecutionException that carries
			// only the call position.
			throw new UPLExecutionException( position.getPosition() + " unexpected exception occured while evaluating a function" );
		}
		finally
		{
			// Runs on success and on every exception, so each pushContext() above is matched by
			// one pop.
			uec.popContext();
		}

		return functionResultValue;
	}


	/**
	 * Evaluates the arguments of this function call, checks them against the
	 * accepted signatures and runs either the user-defined function or the
	 * builtin function.
	 *
	 * @param uec		the node context for this evaluation
	 *
	 * @return			the value of the function call
	 *
	 */

	protected UPLValue evaluateFunction( NodeContext uec )
		throws UPLExecutionException
	{
		// Builtins that only have side effects leave the switch with break and return this Void
		// value unchanged.
		UPLValue functionValue = new UPLVoid( "Void functions return no value." );

		// Reached when neither selectFunctionCode() nor checkUserFunction() chose a function. A
		// user function with this name is then bound here; no arity check is done at this point.
		if( functionCode == 0 )
		{
			if( userFunctions.hasFunction( name.getExpandedName() ) )
			{
				functionCode = 1;
			}
			else
			{
				// The arguments are evaluated before the error is raised, even though no function
				// will run.
				prepareSignature( uec );		// evaluate arguments
				throw new UPLExecutionException( ( position == null ? "" : position.getPosition() + ": " ) + "User defined function '" + name.getExpandedName() + "' for arguments " + arguments.describe() + " not defined." );
			}
		}

		// handle special functions that evaluate their arguments themselves
		if( functionCode != 1 )
		{
			// Code 18 passes the argument statement itself, not its value, to getMatchRatio(). The
			// result is a Numeric whose second constructor argument, the power, is 0; min() and
			// max() show that parameter holding a power.
			if( functionCode == 18 )
			{
				// match ratio of the argument expression
				Statement parameterPrg = arguments.getExpression( 0 );
				return new UPLNumeric( uec.getMatchRatio( parameterPrg ), (short)0 );
			}
			else if( functionCode == 112 ) // function processAdjacentText
			{
				UPLId qnPath = null;
				UPLString oldPath = null;
				UPLString newPath = null;
				Statement defaultAction = null;

				// Arguments 1 to 3 are evaluated and type-checked by hand because this branch runs
				// before prepareSignature(). Argument 4 stays an unevaluated Statement so that
				// moveMatchedText() can run it as the default action.
				UPLValue firstParamValue = arguments.getExpression( 0 ).execute( uec );
				if( firstParamValue.getType() != UPLValue.kTYPE_ID )
				{
					throw new UPLExecutionException( position.getPosition() + ": argument 1 must be of type " + UPLValue.getTypeName( UPLValue.kTYPE_ID ) );
				}
				qnPath = (UPLId)firstParamValue;

				firstParamValue = arguments.getExpression( 1 ).execute( uec );
				if( firstParamValue.getType() != UPLValue.kTYPE_STRING )
				{
					throw new UPLExecutionException( position.getPosition() + ": argument 2 must be of type " + UPLValue.getTypeName( UPLValue.kTYPE_STRING ) );
				}
				else
				{
					oldPath = (UPLString)firstParamValue;
				}

				firstParamValue = arguments.getExpression( 2 ).execute( uec );
				if( firstParamValue.getType() != UPLValue.kTYPE_STRING )
				{
					throw new UPLExecutionException( position.getPosition() + ": argument 3 must be of type " + UPLValue.getTypeName( UPLValue.kTYPE_STRING ) );
				}
				else
				{
					newPath = (UPLString)firstParamValue;
				}

				// Not executed here; the Statement is passed on and run by the node context where
				// it needs it.
				defaultAction = arguments.getExpression( 3 );

				// The result of moveMatchedText() is returned as a Bool; the signatures list is
				// not used on this path.
				boolean doneCorrectly = uec.moveMatchedText( qnPath.getAsString(), oldPath.getAsString(), newPath.getAsString(), defaultAction );
				return new UPLBool( doneCorrectly );
			}
			else if( functionCode == 111 ) // function markSplit
			{
				UPLId qnPath = null;
				UPLId qnQualifiedName = null;
				Statement defaultAction = null;

				UPLValue firstParamValue = arguments.getExpression( 0 ).execute( uec );
				if( firstParamValue.getType() != UPLValue.kTYPE_ID )
				{
					throw new UPLExecutionException( position.getPosition() + ": argument 1 must be of type " + UPLValue.getTypeName( UPLValue.kTYPE_ID ) );
				}
				qnPath = (UPLId)firstParamValue;

				// The Bool slot of the signature is really an unevaluated Statement here, so its
				// type is never checked. Only the arity test at selection time applied.
				defaultAction = arguments.getExpression( 1 );

				firstParamValue = arguments.getExpression( 2 ).execute( uec );
				if( firstParamValue.getType() != UPLValue.kTYPE_ID )
				{
					throw new UPLExecutionException( position.getPosition() + ": argument 3 must be of type " + UPLValue.getTypeName( UPLValue.kTYPE_ID ) );
				}
				qnQualifiedName = (UPLId)firstParamValue;
				// setBreakMode() gets the UPLId values themselves; the paint functions below pass
				// their string forms instead.
				boolean doneCorrectly = uec.setBreakMode( qnPath, defaultAction, qnQualifiedName );
				return new UPLBool( doneCorrectly );
			}
			else if( functionCode == 95 ) // function paintFollowing
			{
				UPLId qnPath = null;
				Statement defaultAction = null;
				UPLId qnQualifiedName = null;

				UPLValue firstParamValue = arguments.getExpression( 0 ).execute( uec );
				if( firstParamValue.getType() != UPLValue.kTYPE_ID )
				{
					throw new UPLExecutionException( position.getPosition() + ": argument 1 must be of type " + UPLValue.getTypeName( UPLValue.kTYPE_ID ) );
				}
				qnPath = (UPLId)firstParamValue;

				defaultAction = arguments.getExpression( 1 );

				firstParamValue = arguments.getExpression( 2 ).execute( uec );
				if( firstParamValue.getType() != UPLValue.kTYPE_ID )
				{
					throw new UPLExecutionException( position.getPosition() + ": argument 3 must be of type " + UPLValue.getTypeName( UPLValue.kTYPE_ID ) );
				}
				qnQualifiedName = (UPLId)firstParamValue;
				// Returns the count that markSiblingsAfter() reports as a Numeric with power 0.
				int numberOfSiblings = uec.markSiblingsAfter( qnPath.getAsString(), defaultAction, qnQualifiedName.getAsString() );
				return new UPLNumeric( numberOfSiblings, (short)0 );
			}
			else if( functionCode == 96 ) // function paintPreceding
			{
				UPLId qnPath = null;
				Statement defaultAction = null;
				UPLId qnQualifiedName = null;

				UPLValue firstParamValue = arguments.getExpression( 0 ).execute( uec );
				if( firstParamValue.getType() != UPLValue.kTYPE_ID )
				{
					throw new UPLExecutionException( position.getPosition() + ": argument 1 must be of type " + UPLValue.getTypeName( UPLValue.kTYPE_ID ) );
				}
				qnPath = (UPLId)firstParamValue;

				defaultAction = arguments.getExpression( 1 );

				firstParamValue = arguments.getExpression( 2 ).execute( uec );
				if( firstParamValue.getType() != UPLValue.kTYPE_ID )
				{
					throw new UPLExecutionException( position.getPosition() + ": argument 3 must be of type " + UPLValue.getTypeName( UPLValue.kTYPE_ID ) );
				}
				qnQualifiedName = (UPLId)firstParamValue;
				// Mirrors paint-following but marks the siblings before the current node.
				int numberOfSiblings = uec.markSiblingsBefore( qnPath.getAsString(), defaultAction, qnQualifiedName.getAsString() );
				return new UPLNumeric( numberOfSiblings, (short)0 );
			}
			else if( functionCode == 102 ) // markupStyle
			{
				UPLBool returnValue = new UPLBool( false );
				UPLValue firstParamValue;

				// this one has two forms: either
				// a) markup-style( expression, matchAction )
				// b) markup-style( expression, matchAction, nonMatchAction )

				if( arguments.size() == 2 )
				{
					// The match expression is passed unevaluated to markupRegex(), which evaluates
					// it itself.
					Statement matchString = arguments.getExpression( 0 );
					firstParamValue = arguments.getExpression( 1 ).execute( uec );
					if( firstParamValue.getType() != UPLValue.kTYPE_STRING )
					{
						throw new UPLExecutionException( position.getPosition() + ": argument 2 (match action) must be of type " + UPLValue.getTypeName( UPLValue.kTYPE_STRING ) );
					}
					String regexp = firstParamValue.getAsString();
					ArrayList ruleList = uec.markupRegex( matchString, regexp, "ignore()" );
					for( int i = 0; i < ruleList.size(); i++ )
					{
						// The result becomes true as soon as any produced rule has an action other
						// than 1; an empty rule list gives false.
						if( ((RegexGroupRule)ruleList.get( i )).getAction() != 1 )
						{
							returnValue = new UPLBool( true );
							break;
						}
					}
					// In the two-argument form, exceptions from applyMarkup() are printed and
					// reported as evaluation errors. The three-argument form below lets them propagate.
					try
					{
						uec.markGroups( position.getContext(), ruleList, position, userFunctions );
					}
					catch( Exception e )
					{
						// The stack trace goes to standard error before the exception is turned
						// into an evaluation error with the call position.
						e.printStackTrace();
						throw new UPLExecutionException( position.getPosition() + ": " + e.toString(), UPLExecutionException.kEXCEPTION_EVAL );
					}
				}
				else
				{
					Statement matchString = arguments.getExpression( 0 );
					UPLValue matchAction = arguments.getExpression( 1 ).execute( uec );
					UPLValue nonMatchAction = arguments.getExpression( 2 ).execute( uec );

					if( matchAction.getType() != UPLValue.kTYPE_STRING )
					{
						throw new UPLExecutionException( position.getPosition() + ": argument 2 (match action) must be of type " + UPLValue.getTypeName( UPLValue.kTYPE_STRING ) );
					}
					if( nonMatchAction.getType() != UPLValue.kTYPE_STRING )
					{
						throw new UPLExecutionException( position.getPosition() + ": argument 3 (non-match action) must be of type " + UPLValue.getTypeName( UPLValue.kTYPE_STRING ) );
					}
					ArrayList ruleList = uec.markupRegex( matchString, matchAction.getAsString(), nonMatchAction.getAsString() );
					for( int i = 0; i < ruleList.size(); i++ )
					{
						if( ((RegexGroupRule)ruleList.get( i )).getAction() != 1 )
						{
							returnValue = new UPLBool( true );
							break;
						}
					}
					// Unlike the two-argument form, exceptions from markGroups() here reach
					// execute() unwrapped.
					uec.markGroups( position.getContext(), ruleList, position, userFunctions );
				}
				return returnValue;
			}
		}

		// prepareSignature() evaluates all arguments and records the matched signature. A false
		// result means the types fit no signature, and the else branch at the end reports the
		// accepted signatures.
		if( prepareSignature( uec ) )
		{
			// this one is the dispatcher
			switch( functionCode )
			{

				case 1:		// user-defined function code

					// A fresh frame holds one variable per parameter, declared with the resolved
					// function's name and type and set to the already evaluated argument value.
					ParameterFrame newFrame = new ParameterFrame();
					for( int i = 0; i < (int)arguments.size(); i++ )
					{
						// Indexing the parameter arrays by argument position relies on
						// resolveFunction() having returned an overload with at least as many
						// parameters as there are arguments.
						newFrame.declareVariable(
							resolvedFunction.getParamNames()[ i ],
							resolvedFunction.getParamTypes()[ i ]
							);
						newFrame.setValue(
							resolvedFunction.getParamNames()[ i ],
							(UPLValue)arguments.getValue( i ) );
					}

					// A scope is entered and then the frame is pushed; both exits below pop the
					// frame first and then exit the scope, keeping the parameter stack balanced.
					uec.getEnvironment().getParameterStack().enterScope();
					uec.getEnvironment().getParameterStack().pushFrame( newFrame );

					// The function definition also receives the argument list itself, not only the
					// frame values.
					resolvedFunction.setArguments( arguments );

					try
					{
						// record the calling position while the function runs
						resolvedFunction.setCallerPosition( this.getSource() );
						// The caller position stays set only while the body runs and is reset to
						// null on the normal path and in the UPLException path.
						functionValue = resolvedFunction.execute( uec );
						resolvedFunction.setCallerPosition( null );
					}
					catch( UPLException spe )
					{
						uec.getEnvironment().getParameterStack().popFrame();
						uec.getEnvironment().getParameterStack().exitScope();
						resolvedFunction.setCallerPosition( null );
						throw spe;
					}
					uec.getEnvironment().getParameterStack().popFrame();
					uec.getEnvironment().getParameterStack().exitScope();
					// The value's return flag is cleared via setReturnValue(false) before it is
					// handed to the caller.
					functionValue.setReturnValue( false );

					return functionValue;

				case 2:
					UPLId firstIdValue;

					// The inner switch distinguishes stop() from stop(Id) by the id stored in the
					// matched signature.
					switch( signatures.getMatchedSignature().getId() )
					{
						case 1:		// signature: void:stop()
							// Stopping is signalled by throwing; execute() rethrows it unchanged
							// because it is a UPL exception.
							throw new UPLExecutionException( position.getPosition() + ": Processing stopped (current module is being stopped)." );

						case 2:		// signature: void:stop(Id)
							// recognized scopes:
							// - "module"
							// - "pipeline"
							// - "workflow" (synonym for "pipeline")
							// any other scope stops the pipeline as well
							firstIdValue = (UPLId)arguments.getValue( 0 );
							// Scope names are compared without regard to case, so "Module" and
							// "MODULE" both stop only the current module.
							if( firstIdValue.getAsString().equalsIgnoreCase( "module" ) )
							{
								throw new UPLExecutionException( position.getPosition() + ": Processing stopped (current module is being stopped)." );
							}
							else if( firstIdValue.getAsString().equalsIgnoreCase( "pipeline" ) ||  firstIdValue.getAsString().equalsIgnoreCase( "workflow" ) )
							{
								// The pipeline is aborted before the exception is thrown, so loops
								// that poll isAborted(), such as delay(), see the abort.
								uec.getContext().getPipeline().abort();
								throw new UPLExecutionException( position.getPosition() + ": Processing stopped (pipeline is being stopped)." );
							}
							else
							{
								// An unrecognised scope is treated like "pipeline" but is named in
								// the message.
								uec.getContext().getPipeline().abort();
								throw new UPLExecutionException( position.getPosition() + ": Processing stopped (pipeline is being stopped with invalid scope \"" + firstIdValue + "\")." );
							}

						default:
					}
					// any other signature falls through to a user generated exception

				case 3:		// signature: void:throw( type:Id )
					// The Id text is mapped to an exception type number, which the thrown
					// exception carries so that handlers can tell user exceptions apart.
					int exceptionTypeNumber = UPLExecutionException.getExceptionTypeNumber( ((UPLId)arguments.getValue( 0 )).getAsString() );
					throw new UPLExecutionException( position.getPosition() + ": User generated exception.", exceptionTypeNumber );

				case 4:		// signature: TYPE_STRING:test()
					return new UPLString( "test" );

				case 5:		// signature: void:debug( any* )

					// output all parameters to console

					for( int i = 0; i < (int)arguments.size(); i++ )
					{
						String toString = "";
						// Within this loop a local String is named UPLValue, which hides the class
						// name of the same spelling; code added inside this block has to use the
						// fully qualified class name.
						String stringValue = (arguments.getValue( i ) ).getAsString();
						String UPLValue = (arguments.getValue( i ) ).getAsUPL();
						String debugString = (arguments.getValue( i ) ).getDebugString();
						// Besides three renderings of the value, the source expression of each
						// argument is printed through describe().
						String prg = (arguments.getExpression( i ) ).describe();
						toString = "{ debug(" + i + "): Value as string:" + stringValue ;
						System.out.println( toString );
						toString =   "  debug(" + i + "): Value as UPL   :" + UPLValue ;
						System.out.println( toString );
						toString =   "  debug(" + i + "): Value as debug :" + debugString ;
						System.out.println( toString );
						toString =   "  debug(" + i + "): Argument asPrg :" + prg + " } " ;
						System.out.println( toString );
					}
					return functionValue;

				case 6:		// signature: void:print()

					// output all parameters to console

					for( int i = 0; i < (int)arguments.size(); i++ )
					{
						// print() writes each argument's string form with no separator and no
						// newline; println() below adds one newline at the end.
						String stringValue = (arguments.getValue( i ) ).getAsString();
						System.out.print( stringValue );
					}
					return functionValue;

				case 7:		// signature: void:log( level:Id, value* )
				{
					// getLevelId() turns the level name into a number. Numbers 0 to 6 select
					// fatal, error, warn, info, debug, verbose and detail in that order, and any
					// other number raises an error naming the level text.
					UPLId logLevelId = (UPLId)arguments.getValue( 0 );
					int level = LogEvent.getLevelId( logLevelId.getAsString() );

					StringBuffer sbc = new StringBuffer();
					// The message is the plain concatenation of the remaining arguments, so
					// log(info, "x", "y") logs "xy".
					for( int i = 1; i < arguments.size(); i++ )
					{
						sbc.append( arguments.getValue( i ).getAsString() );
					}
					switch( level )
					{
						case 0:
							uec.getContext().getLogger().fatal( sbc.toString() );
							break;
						case 1:
							uec.getContext().getLogger().error( sbc.toString() );
							break;
						case 2:
							uec.getContext().getLogger().warn( sbc.toString() );
							break;
						case 3:
							uec.getContext().getLogger().info( sbc.toString() );
							break;
						case 4:
							uec.getContext().getLogger().debug( sbc.toString() );
							break;
						case 5:
							uec.getContext().getLogger().verbose( sbc.toString() );
							break;
						case 6:
							uec.getContext().getLogger().detail( sbc.toString() );
							break;
						default:
							throw new UPLExecutionException( position.getPosition() + ": unknown log level value '" + logLevelId.getAsString() + "'" );
					}
					// Ends the case with the default Void value, since log() has no result.
					break;
				}

				case 8:		// signature: TYPE_BOOL:is-null( Value )

					// Only an actual UPLNull instance counts; an empty string or an empty list is
					// not null.
					functionValue = new UPLBool( arguments.getValue( 0 ) instanceof UPLNull );
					return functionValue;

				case 9:		// signature: TYPE_BOOL:exists( Value )

					functionValue = new UPLBool( !( arguments.getValue( 0 ) instanceof UPLNull ) );
					return functionValue;

				case 10:	// signature: void:set-rulemode( mode:String )

					// The string value is passed to appendString() on the node context; nothing is
					// returned.
					uec.appendString( (UPLString)arguments.getValue( 0 ) );
					break;

				case 11:	// signature: get-rulemode()

					// The exit mode comes from the node context; if it is null, the check after
					// the switch raises the no-value error.
					functionValue = uec.getExitMode();
					break;

				case 12:	// signature: TYPE_BOOL:set-process-children( Bool )
				{
					UPLBool processChildren = (UPLBool)arguments.getValue( 0 );
					// The effective boolean value is passed to setEnabled(), and the same Bool is
					// returned unchanged.
					uec.setEnabled( processChildren.getEffectiveBooleanValue() );
					functionValue = processChildren;
					return functionValue;
				}

				case 13:	// signature: TYPE_BOOL:entering()

					// entering() and leaving() report the context's descent state as a Bool.
					functionValue = new UPLBool( uec.isDescending() );
					return functionValue;

				case 14:	// signature: TYPE_BOOL:leaving()

					functionValue = new UPLBool( uec.isNotDescending() );
					return functionValue;

				case 15:	// signature: void:println()

					// output all parameters to console

					for( int i = 0; i < (int)arguments.size(); i++ )
					{
						String stringValue = (arguments.getValue( i ) ).getAsString();
						System.out.print( stringValue );
					}
					System.out.println();
					return functionValue;

				case 16:	// fallthrough: write()
				case 17:	// signature: void:write( path:String, encoding:String, mode:Id, string:String )
							// signature: void:writeln( path:String, encoding:String, mode:Id, string:String )

					UPLString fileName = (UPLString)arguments.getValue( 0 );
					UPLString enc = (UPLString)arguments.getValue( 1 );
					UPLId writeMode = (UPLId)arguments.getValue( 2 );
					UPLString theString = (UPLString)arguments.getValue( 3 );

					// write and writeln share this code and check functionCode again to decide
					// whether to append the line separator.
					DiskFile outFile = new DiskFile( fileName.getAsString() );
					try
					{
						String output = theString.getAsString();
						if( functionCode == 17 )
						{
							output += HostProperties.getLineSep();
						}
						// The mode is lower-cased and compared with "append"; any other mode
						// passes false as the third argument of writeString().
						outFile.writeString( output, enc.getAsString(), writeMode.getAsString().toLowerCase().equals( "append" ) );
					}
					catch( Exception e )
					{
						// Any failure while writing is reported as an IO-type execution exception
						// with the underlying message.
						throw new UPLExecutionException( position.getPosition() + ": " + e.getMessage(), UPLExecutionException.kEXCEPTION_IO );
					}
					return functionValue;

				case 19:	// signature: TYPE_STRING:name()

					functionValue = new UPLString( uec.getNodeName() );
					return functionValue;

				// ====================
				// attribute functions
				// ====================

				case 20:		// signature: set-attr( name:Id, value:Value ) or set-attr( scope:String, name:Id, value:Value )

					// The matched signature id separates the current-node form (1) from the scoped
					// form (2).
					switch( signatures.getMatchedSignature().getId() )
					{

						case 1:	// name:Id, value:Value - set attribute of the current node

								UPLId targetAttrId = (UPLId)arguments.getValue( 0 );
								UPLValue attrVal = arguments.getValue( 1 );

								try
								{
									boolean itWorked = false;
									// The value is passed in its string form, so a Numeric or List
									// is stored as its text.
									itWorked = uec.setAttribute(targetAttrId.getQualifiedName(), attrVal.getAsString());
									functionValue = new UPLBool( itWorked );
								}
								catch( UPLException spe )
								{
									throw new UPLExecutionException( position.getPosition() + ": " + spe.toString(), UPLExecutionException.kEXCEPTION_EVAL );
								}

								break;

						case 2:	// scope:String, name:Id, value:Value - set attribute of the nodes in scope
							{
								UPLString idScopeString = (UPLString)arguments.getValue( 0 );
								UPLId targetId = (UPLId)arguments.getValue( 1 );
								UPLValue targetVal = arguments.getValue( 2 );

								try
								{
									boolean itWorked = false;
									// The call's position context is also passed, so
									// setAttributes() can resolve the scope relative to where the
									// call appears.
									itWorked = uec.setAttributes( position.getContext(), idScopeString.getAsString(), targetId.getQualifiedName(), targetVal.getAsString() );
									functionValue = new UPLBool( itWorked );
								}
								catch( UPLException spe )
								{
									throw new UPLExecutionException( position.getPosition() + ": " + spe.toString(), UPLExecutionException.kEXCEPTION_EVAL );
								}
							}
							break;
					}
					return functionValue;

				case 21:	// signature: TYPE_BOOL:starts-with( a:String, b:String )
				case 22:	// signature: TYPE_BOOL:ends-with( a:String, b:String )
				case 23:	// signature: TYPE_BOOL:contains( a:String, b:String )
				{
					UPLString baseString = (UPLString)arguments.getValue( 0 );
					UPLString searchString = (UPLString)arguments.getValue( 1 );
					// The three string predicates share the casts above and pick the test with a
					// second switch on functionCode.
					switch( functionCode )
					{
						case 21:
							functionValue = new UPLBool( baseString.getAsString().startsWith( searchString.getAsString() ) );
							break;
						case 22:
							functionValue = new UPLBool( baseString.getAsString().endsWith( searchString.getAsString() ) );
							break;
						case 23:
							// contains() uses indexOf, so an empty search string always gives
							// true.
							functionValue = new UPLBool( baseString.getAsString().indexOf( searchString.getAsString() ) != -1 );
							break;
						default:
					}
					break;
				}

				case 24:	// signature: TYPE_BOOL:is-in( a:Value, b:List )
				{
					functionValue = new UPLBool( false );
					// Comparison is by string form: each list item's getAsString() is compared
					// with the search value's. A Null first argument skips the scan and leaves the
					// result false.
					String searchString = arguments.getValue( 0 ).getAsString();
					UPLList searchList = (UPLList)arguments.getValue( 1 );
					if( !( arguments.getValue( 0 ) instanceof UPLNull ) )
					{
						for( int i = 0; i < searchList.getLength(); i++ )
						{
							if( searchString.equals( searchList.getValue( i ).getAsString() ) )
							{
								functionValue = new UPLBool( true );
								break;
							}
						}
					}
					break;
				}

				case 25:	// signature: TYPE_BOOL:matches( a:String, regex:String )
				{
					UPLString matchString = (UPLString)arguments.getValue( 0 );
					// matches() requires the whole string to match, since Matcher.matches() is
					// used: "abc" against "b" is false. An invalid pattern throws
					// PatternSyntaxException, which execute() turns into its generic error.
					Matcher matcher = Pattern.compile( ((UPLString)arguments.getValue( 1 )).getAsString() ).matcher( matchString.getAsString() );
					functionValue = new UPLBool( matcher.matches() );
					break;
				}

				case 26:	// signature: List:matches-list( a:String, regex:String )
				{
					UPLString matchString = (UPLString)arguments.getValue( 0 );
					UPLString regex = (UPLString)arguments.getValue( 1 );
					ArgumentList matchArgs = new ArgumentList();
					UPLList matchList = new UPLList( matchArgs );
					// For "a1b2" with "([a-z])(\d)" the result is [["a1","a","1"],["b2","b","2"]]:
					// each match contributes group 0 followed by each capture group.
					Matcher matcher = Pattern.compile( regex.getAsString() ).matcher( matchString.getAsString() );
					while( matcher.find() )
					{
						// one nested list of groups per match; an empty match at the end is skipped
						ArgumentList groupArgs = new ArgumentList();
						UPLList groupList = new UPLList( groupArgs );
						// The second condition only applies to group 0 and stops the inner loop
						// before anything is added when the match is empty and the matcher hit the
						// end of input.
						for( int i = 0; i <= matcher.groupCount() && ( i != 0 || matcher.end( i ) - matcher.start( i ) != 0 || !matcher.hitEnd() ); i++ )
						{
							if( i == 0 )
							{
								// The group list is added to the outer list when group 0 is
								// processed, so a skipped empty match leaves no empty entry.
								matchArgs.addArgument( new ValueStatement( groupList ) );
							}
							String group = matcher.group( i );
							// A group that did not take part in the match yields null from
							// group(i) and is stored as an empty string.
							if( group == null )
							{
								group = "";
							}
							groupArgs.addArgument( new ValueStatement( new UPLString( group ) ) );
						}
					}
					// The lists are built from ValueStatement wrappers and are evaluated once
					// against the context before being returned.
					matchList.eval( uec );
					functionValue = matchList;
					break;
				}

				case 27:	// signature: TYPE_BOOL:markup-regex( regex:String, actions:List )
				{
					UPLString regex = (UPLString)arguments.getValue( 0 );
					UPLList actionList = (UPLList)arguments.getValue( 1 );
					Pattern pattern;
					try
					{
						pattern = Pattern.compile( regex.getAsString() );
					}
					catch( PatternSyntaxException e )
					{
						throw new UPLExecutionException( position.getPosition() + ": error in regular expression '" + regex.getAsString() + "': " + e.getDescription() );
					}
					// The regex runs over the text content of the current node, not over a string
					// argument.
					Matcher matcher = pattern.matcher( uec.getTextContent() );
					// One action is needed for the whole match plus one for each group: "(a)(b)"
					// has 2 groups, so the list must hold 3 actions, the first applying to group
					// 0.
					if( matcher.groupCount() + 1 != actionList.getLength() )
					{
						throw new UPLExecutionException( position.getPosition() + ": Number of groups (=" + ( matcher.groupCount() + 1 ) + ") in regex '" + regex.getAsString() + "' does not match number of actions (=" + actionList.getLength() + ").", UPLExecutionException.kEXCEPTION_EVAL );
					}
					ArrayList ruleList = new ArrayList();
					while( matcher.find() )
					{
						for( int i = 0; i <= matcher.groupCount(); i++ )
						{
							int start = matcher.start( i );
							int end = matcher.end( i );
							int action = 1;
							String markup = null;
							// Stops the groups of an empty match at the end of input, so a pattern
							// that can match nothing does not add a rule there.
							if( i == 0 && end - start == 0 && matcher.hitEnd() )
							{
								break;
							}
							// Groups that did not participate report start and end of -1 and
							// produce no rule.
							if( start != -1 && end != -1 )
							{
								UPLValue actionValue = actionList.getArguments().getValue( i );
								switch( actionValue.getType() )
								{
									// The Id "noop" keeps action 1 and "delete" sets action 2. Any
									// other Id falls through with action 1 and no markup.
									case UPLValue.kTYPE_ID:		// Id: noop or delete
									{
										String actionName = actionValue.getAsString();
										if( actionName.equals( "noop" ) )
										{
											action = 1;
											uec.getContext().issueDebug( 4, "match-regex(): noop '" + matcher.group( i ) + "'" );
											break;
										}
										if( actionName.equals( "delete" ) )
										{
											action = 2;
											uec.getContext().issueDebug( 4, "match-regex(): delete '" + matcher.group( i ) + "'" );
										}
										break;
									}
									// A String action is the markup to apply; the action number
									// stays 1 and the markup text is stored with the rule.
									case UPLValue.kTYPE_STRING:		// String: markup
										action = 1;
										markup = actionList.getArguments().getValue( i ).getAsString();
										uec.getContext().issueDebug( 4, "match-regex(): mark-up '" + matcher.group( i ) + "' [" + start + "," + end + "[ with '" + actionList.getArguments().getValue( i ) + "'" );
										break;
									default:
										throw new UPLExecutionException( position.getPosition() + ": match-regex(): unknown action '" + actionValue.getAsString() + "'", UPLExecutionException.kEXCEPTION_EVAL );
								}
								// Each rule records start, end, action, markup, group index and
								// matched text, giving the data markGroups() acts on.
								ruleList.add( new RegexGroupRule( start, end, action, markup, i, matcher.group( i ) ) );
							}
						}
					}
					// The result is true when at least one rule was produced. markGroups() is
					// called even when the list is empty.
					functionValue = new UPLBool( ruleList.size() > 0 );
					uec.markGroups( position.getContext(), ruleList, position, userFunctions );
					break;
				}

				case 28:	// signature: get-attr( name:Id )

					UPLId qnId = (UPLId)arguments.getValue( 0 );

					UPLValue cssUplValue = null;

					// With a null context the value stays null and the function returns a UPLNull.
					if( uec != null )
					{
						try
						{
							cssUplValue = uec.getCssUplValue( qnId.getQualifiedName() );
						}
						catch( UPLException spe )
						{
							throw new UPLExecutionException( position.getPosition() + ": Invalid namespace in attribute '" + qnId.getAsString() + "': " + spe.toString() + ".", UPLExecutionException.kEXCEPTION_EVAL );
						}
					}
					// A missing attribute is not an error: a UPLNull carrying a message is
					// returned, so is-null() and exists() can test for it.
					if( cssUplValue == null )
					{
						functionValue = new UPLNull( "Attribute '" + qnId.getAsString() + "' does not exist." );
					}
					else
					{
						functionValue = cssUplValue;
					}
					return functionValue;

				case 29:	// signatures: remove-attrs();
							//             remove-attrs( name:Id );
							//             remove-attrs( scope:String, name:Id );

					QualifiedName pn = null;
					String myScope = null;

					// The no-argument form passes a null name and the one-argument form a null
					// scope; removeAttr() receives both as given.
					switch( signatures.getMatchedSignature().getId() )
					{
						case 1: 			// remove-attrs()
							pn = null;		// no properties are given
							break;

						case 2: 			// remove-attrs( name:Id )
							pn = ((UPLId)arguments.getValue( 0 )).getQualifiedName();
							break;

						case 3: 			// remove-attrs( scope:String, name:Id )
							pn = ((UPLId)arguments.getValue( 1 )).getQualifiedName();
							myScope = ((UPLString)arguments.getValue( 0 )).getAsString();
							break;
					}
					functionValue = uec.removeAttr( position.getContext(), myScope, pn );
					break;

				// ========================
				// now for string functions
				// ========================

				case 30:	// signature: TYPE_NUMERIC:string-length(a:String)

					// arguments: String
					UPLString stringValue = (UPLString)arguments.getValue( 0 );

					// Length counts UTF-16 chars, so a character outside the Basic Multilingual
					// Plane counts as 2.
					functionValue = new UPLNumeric( stringValue.getAsString().length(), (short)0 );
					return functionValue;

				case 31:	// signature: TYPE_STRING:normalize-space(a:String)

					// arguments: String
					stringValue = (UPLString)arguments.getValue( 0 );

					// Space normalisation is done by Utility.normalizeSpace(); trim() below uses
					// Utility.trimSpace().
					String normalizedString = Utility.normalizeSpace( stringValue.getAsString() );
					functionValue = new UPLString( normalizedString );
					return functionValue;

				case 155:	// signature: TYPE_STRING:trim(a:String)

					// arguments: String
					stringValue = (UPLString)arguments.getValue( 0 );

					String trimmedString = Utility.trimSpace( stringValue.getAsString() );
					functionValue = new UPLString( trimmedString );
					return functionValue;

				case 32:	// signature: value-at(a:List, b:Numeric)

					// arguments: List, Numeric
					UPLList list1 = (UPLList)arguments.getValue( 0 );
					UPLNumeric index = (UPLNumeric)arguments.getValue( 1 );

					try
					{
						// Positions are 1-based and rounded: an index of 2 gives zero-based 1, the
						// second element, and 2.6 rounds 1.6 to 2, the third.
						int intIndex = (int)Math.round( index.getValue() - 1 );

						functionValue = list1.getValue( intIndex );
					}
					catch( ArrayIndexOutOfBoundsException iAE )
					{
						// When getValue() throws ArrayIndexOutOfBoundsException, the message says
						// the list is empty or gives the valid range 1 to its length.
						if( list1.getLength() == 0 )
							throw new UPLExecutionException( position.getPosition() + "index out of bounds: '" + index.toString() + "' - list is empty", UPLExecutionException.kEXCEPTION_EVAL );
						else
							throw new UPLExecutionException( position.getPosition() + "index out of bounds: '" + index.toString() + "' - valid values are between 1 and " + list1.getLength(), UPLExecutionException.kEXCEPTION_EVAL );
					}
					break;

				case 33:	// signature: List:append(List, Value)

					// arguments: List, Value
					list1 = (UPLList)arguments.getValue( 0 );
					UPLValue value = arguments.getValue( 1 );

					// The list's own append() result becomes the value of the call.
					functionValue = list1.append( value );
					break;

				case 142:	// signature: List:flatten(List)

					// arguments: List
					list1 = (UPLList)arguments.getValue( 0 );

					functionValue = list1.flatten();
					break;

				case 34:	// signature: List:append-all(List, List)

					// arguments: List, List
					list1 = (UPLList)arguments.getValue( 0 );
					UPLList list2 = (UPLList)arguments.getValue( 1 );

					functionValue = list1.appendAll( list2 );
					break;

				case 35:	// signature: List:remove(List, Numeric)

					// arguments: List, Numeric
					list1 = (UPLList)arguments.getValue( 0 );
					index = (UPLNumeric)arguments.getValue( 1 );

					// The 1-based index is converted as in value-at(), but here there is no bounds
					// handling; a bad index surfaces through remove() or execute().
					int searchPos = (int)Math.round( index.getValue() - 1 );

					functionValue = list1.remove( searchPos );
					break;

				case 36:	// signature: TYPE_STRING:upper-case(a:String)

					// arguments: String
					stringValue = (UPLString)arguments.getValue( 0 );

					functionValue = new UPLString( stringValue.getAsString().toUpperCase() );
					return functionValue;

				case 37:	// signature: TYPE_STRING:lower-case(a:String)

					// arguments: String
					stringValue = (UPLString)arguments.getValue( 0 );

					functionValue = new UPLString( stringValue.getAsString().toLowerCase() );
					return functionValue;

				case 38:	// signature: TYPE_STRING:substring-before(a:String, b:String)

					// arguments: String, String
					UPLString string1 = (UPLString)arguments.getValue( 0 );
					UPLString string2 = (UPLString)arguments.getValue( 1 );

					// For "a-b-c" and "-" the result is "a". If the separator is absent the result
					// is an empty string, and an empty separator is found at 0, also giving "".
					int subPos = string1.getAsString().indexOf( string2.getAsString() );
					if( subPos < 0 )
					{
						// if not found, return empty string
						functionValue = new UPLString( "" );
					}
					else
					{
						functionValue = new UPLString( string1.getAsString().substring( 0, subPos ) );
					}

					return functionValue;

				case 39:	// signature: TYPE_STRING:substring-after(a:String, b:String)

					// arguments: String, String
					string1 = (UPLString)arguments.getValue( 0 );
					string2 = (UPLString)arguments.getValue( 1 );

					subPos = string1.getAsString().indexOf( string2.getAsString() );
					if( subPos < 0 )
					{
						// if not found, return empty string
						functionValue = new UPLString( "" );
					}
					else
					{
						// The text after the first occurrence is returned: "a-b-c" and "-" give
						// "b-c".
						functionValue = new UPLString( string1.getAsString().substring( subPos + string2.getAsString().length() ) );
					}

					return functionValue;

				case 40:	// signature: TYPE_STRING:substring(a:String, b:Numeric[, c:Numeric])
					theString = (UPLString)arguments.getValue( 0 );
					UPLNumeric startPosition = (UPLNumeric)arguments.getValue( 1 );

					// The 1-based start is clamped to [0, length]. substring("hello", 2, 3) gives
					// startIndex 1 and end 4, that is "ell"; a start of 0 or below begins at the
					// first character.
					int startIndex = (int)Math.round( startPosition.getValue() ) - 1;
					if( startIndex < 0 )
					{
						startIndex = 0;
					}
					else if( startIndex > theString.getAsString().length() )
					{
						startIndex = theString.getAsString().length();
					}

					switch( signatures.getMatchedSignature().getId() )
					{
						case 1: 	// signature: TYPE_STRING:substring(a:String, b:Numeric)
							functionValue = new UPLString( theString.getAsString().substring( startIndex ) );
							break;

						case 2: 	// signature: TYPE_STRING:substring(a:String, b:Numeric, c:Numeric)
							UPLNumeric elements = (UPLNumeric)arguments.getValue( 2 );
							int numberOfElements = (int)Math.round( elements.getValue() );
							// A negative count becomes 0 and the end is clamped to the string
							// length, so an over-long count just returns the rest.
							if( numberOfElements < 0 ) numberOfElements = 0;

							int endPosition = startIndex + numberOfElements;
							if( endPosition > theString.getAsString().length() )
							{
								endPosition = theString.getAsString().length();
							}

							functionValue = new UPLString( theString.getAsString().substring( startIndex, endPosition ) );
							break;
						default: // this should never happen
					}
					return functionValue;

				case 41:	// signature: TYPE_STRING:substring-tail(a:String, b:Numeric)
					theString = (UPLString)arguments.getValue( 0 );
					// The position counts from the end. In form 1, substring-tail("hello", 2)
					// takes the last 2 characters, "lo"; a position longer than the string gives
					// "".
					startIndex = (int)Math.round( (double)((UPLNumeric)arguments.getValue( 1 )).getValue() );

					switch( signatures.getMatchedSignature().getId() )
					{
						case 1: 	// signature: TYPE_STRING:substring-tail(a:String, b:Numeric)
							// A negative position becomes 0, which yields substring(length), an
							// empty string.
							if( startIndex < 0 )
							{
								startIndex = 0;
							}
							else if( startIndex > theString.getAsString().length() )
							{
								functionValue = new UPLString( "" );
								break;
							}
							functionValue = new UPLString( theString.getAsString().substring( theString.getAsString().length() - startIndex ) );
							break;

						case 2: 	// signature: TYPE_STRING:substring-tail(a:String, b:Numeric, c:Numeric)
							// In form 2 position 1 is the last character, and the count extends
							// leftwards from that position.
							if( startIndex <= 0 )
							{
								startIndex = 1;
							}
							else if( startIndex > theString.getAsString().length() )
							{
								functionValue = new UPLString( "" );
								break;
							}

							// The third argument gives how many characters to take; 0 or less
							// returns an empty string.
							UPLNumeric elements = (UPLNumeric)arguments.getValue( 2 );
							int numberOfElements = (int)Math.round( (double)elements.getValue() );

							if( numberOfElements <= 0 )
							{
								functionValue = new UPLString( "" );
								break;
							}

							// startIndex counts from the end; calculate the first position with respect to the end
							int firstIndex = theString.getAsString().length() - startIndex - numberOfElements + 1;
							if( firstIndex < 0 ) firstIndex = 0;

							// For "hello", position 2 and count 3: firstIndex = 5 - 2 - 3 + 1 = 1
							// and end = 5 - 2 + 1 = 4, giving "ell". A count reaching past the
							// start is clamped by the firstIndex check.
							functionValue = new UPLString( theString.getAsString().substring( firstIndex, theString.getAsString().length() - startIndex + 1 ) );

							break;
						default: // this should never happen
					}
					return functionValue;

				case 42:	// signature: TYPE_NUMERIC:index-of(String, String)	=> find string inside string
				{
					int pos = -1;
					switch( signatures.getMatchedSignature().getId() )
					{
						case 1: 	// signature: TYPE_NUMERIC:index-of(String, String)	=> find string inside string

							// The Java index is shifted to 1-based: index-of("hello", "l") gives
							// 3, and a missing substring stays -1.
							pos = ((UPLString)arguments.getValue( 0 )).getAsString().indexOf( ((UPLString)arguments.getValue( 1 )).getAsString() );
							if( pos > -1 ) ++pos;	// the first position is 1 and not 0 as in the Java indexOf()
							break;

						case 2: 	// signature: TYPE_NUMERIC:index-of(String, String, Numeric)	=> find string inside string

							// The start position is passed to indexOf() as a zero-based Java index
							// while the result is 1-based: index-of("hello", "l", 3) searches from
							// index 3 and returns 4.
							pos = ((UPLString)arguments.getValue( 0 )).getAsString().indexOf( ((UPLString)arguments.getValue( 1 )).getAsString(), Math.round( ((UPLNumeric)arguments.getValue( 2 )).getValueRounded() ) );
							if( pos > -1 ) ++pos;	// the first position is 1 and not 0 as in the Java indexOf()
							break;

						case 3: 	// signature: TYPE_NUMERIC:index-of(List, Any)	=> find value inside list

							// The list's own indexOf() decides equality; the result is shifted to
							// 1-based like the string forms.
							pos = ((UPLList)arguments.getValue( 0 )).indexOf( arguments.getValue( 1 ) );
							if( pos > -1 ) ++pos;	// the first position is 1 and not 0 as in the Java indexOf()
							break;
						default: // this should never happen
					}
					functionValue = new UPLNumeric( pos, (short)0 );
					return functionValue;
				}

				case 43:
					// convert a mangled attribute name to a list of name parts
					int pathPart = 0;
					String buffer = null;
					String mangledComponent = null;
					UPLList uplResult = new UPLList( new ArgumentList() );

					// Components are fetched by increasing index until getMangledComponent()
					// returns null; each becomes one String in the result list.
					buffer = ((UPLString)arguments.getValue( 0 )).getAsString();

					do
					{
						mangledComponent = Utility.getMangledComponent( pathPart++, buffer );
						if( mangledComponent != null )
						{
							UPLString ups = new UPLString( mangledComponent );
							// add() returns a list, which replaces the accumulator on every step.
							uplResult = (UPLList)uplResult.add( ups );
						}
					}
					while( mangledComponent != null );

					return uplResult;

				case 44:	// signature: TYPE_NUMERIC:count(List)

					// arguments: List
					list1 = (UPLList)arguments.getValue( 0 );

					// The count is the list's getLength() as a Numeric with power 0.
					functionValue = new UPLNumeric( list1.getLength(), (short)0 );
					return functionValue;

				// ================================
				// boolean functions and predicates
				// ================================

				case 45:	// signature: TYPE_BOOL:false()

					functionValue = new UPLBool( false );
					return functionValue;

				case 46:	// signature: TYPE_BOOL:true()

					functionValue = new UPLBool( true );
					return functionValue;

				case 47:	// signature: TYPE_BOOL:not(a:Value)

					// arguments: current value
					UPLValue currentValue = arguments.getValue( 0 );

					// The argument is evaluated again in this context before not() is applied to
					// it.
					functionValue = ((UPLValue)currentValue.eval( uec )).not();
					return functionValue;

				case 48:	// signature: TYPE_BOOL:element()
							// signature: TYPE_BOOL:element( Id )

					switch( signatures.getMatchedSignature().getId() )
					{
						case 1:		// signature: TYPE_BOOL:element()
							functionValue = new UPLBool( uec.isElement() );
							break;

						case 2: 	// signature: TYPE_BOOL:element(Id)
						case 3:

							try
							{
								// The Id's qualified name is compared with the current node's
								// name; an invalid name is reported with the argument text.
								functionValue = new UPLBool( uec.matchesName( ((UPLId)arguments.getValue( 0 )).getQualifiedName() ) );
							}
							catch( UPLException spe )
							{
								throw new UPLExecutionException( position.getPosition() + ": Invalid argument '" + arguments.getValue( 0 ).getAsString() + "' for function 'element': " + spe.toString() + ".", UPLExecutionException.kEXCEPTION_EVAL );
							}
							break;
						default: // this should never happen
					}
					return functionValue;

				case 49:	// signature: TYPE_BOOL:text()

					// text() with no arguments always ends here under code 49, since that is the
					// code selectFunctionCode() gives the name "text".
					functionValue = new UPLBool( uec.isText() );
					return functionValue;

				case 50:	// signature: TYPE_BOOL:comment()

					functionValue = new UPLBool( uec.isComment() );
					return functionValue;

				case 51:	// signature: TYPE_BOOL:processing-instruction()

					functionValue = new UPLBool( uec.isProcessingInstruction() );
					return functionValue;

				case 52:	// signature: TYPE_STRING:escape-characters( a:String, b:String, c:Numeric )

					// arguments: String, String, Numeric
					UPLString param1 = (UPLString)arguments.getValue( 0 );
					UPLString param2 = (UPLString)arguments.getValue( 1 );
					// The mode is rounded to a long and narrowed to int for escapeCharacters().
					long escapeMode = ((UPLNumeric)arguments.getValue( 2 )).getValueRounded();

					functionValue = new UPLString( Utility.escapeCharacters( param1.getAsString(), param2.getAsString(), (int)escapeMode ) );
					return functionValue;

				case 53:	// signature: TYPE_STRING:replace( a:String, b:String, c:String )
				{
					UPLString newString = (UPLString)arguments.getValue( 0 );
					UPLString patternParam = null;
					UPLString replacementParam = null;
					UPLList patternList = null;
					UPLList replacementList = null;
					String resultS = null;
					switch( signatures.getMatchedSignature().getId() )
					{
						case 1: 	// signature: TYPE_STRING:replace( a:String, b:String, c:String )

							patternParam = (UPLString)arguments.getValue( 1 );
							replacementParam = (UPLString)arguments.getValue( 2 );

							uec.getContext().issueDetail( "replacing pattern {0} with {1} in {2}", new Object[]{ patternParam.getAsString(), replacementParam.getAsString(), newString.getAsString() } );
							// replaceAll() uses Java regex rules, so replacement strings may refer
							// to groups with $1: replace("a1b2", "\d", "#") gives "a#b#".
							resultS = newString.getAsString().replaceAll( patternParam.getAsString(), replacementParam.getAsString() );

							functionValue = new UPLString( resultS );
							break;

						case 2: 	// signature: TYPE_STRING:replace( a:String, b:UPLList, c:UPLList )
							patternList = (UPLList)arguments.getValue( 1 );
							replacementList = (UPLList)arguments.getValue( 2 );
							// Pattern i pairs with replacement i, and a length mismatch is
							// reported before any replacement runs.
							if( patternList.getLength() != replacementList.getLength() )
							{
								throw new UPLExecutionException( position.getPosition() + ": pattern and replacement lists for replace do not have same length.", UPLExecutionException.kEXCEPTION_EVAL );
							}
							resultS = newString.getAsString();
							String previousResult = resultS;
							// Each step works on the previous result: replace("ab", ["a","b"],
							// ["b","c"]) first gives "bb" and then "cc".
							for( int i = 0; i < patternList.getLength(); i++ )
							{
								UPLString pattern = (UPLString)patternList.getValue( i );
								UPLString replacement = null;
								try
								{
									// The cast sits inside the try, so a non-string list item or
									// an invalid pattern is reported as an error in the lists.
									replacement = (UPLString)replacementList.getValue( i );
									resultS = previousResult.replaceAll( pattern.getAsString(), replacement.getAsString() );
									uec.getContext().issueDetail( "[{0}] replaceAll( {1}, {2}, {3} ) = {4}", new Object[]{ Integer.toString( i ), previousResult, pattern.getAsString(), replacement.getAsString(), resultS } );
									previousResult = resultS;
								}
								catch( Exception e )
								{
									throw new UPLExecutionException( position.getPosition() + ": error in pattern and/or replacement lists: " + e.toString(), UPLExecutionException.kEXCEPTION_EVAL );
								}
							}

							functionValue = new UPLString( resultS );
							break;
						default: // this should never happen
					}
					return functionValue;
				}

				case 54:	// signature: List:list-files( path:String[, filter:Id] )

					String filter = null;
					String path = null;

					switch( signatures.getMatchedSignature().getId() )
					{
						case 1: 	// signature: List:list-files( path:String )
							path = ((UPLString)arguments.getValue( 0 )).getAsString();
							// Mode letters: 'F' lists files, 'D' lists directories and 'H' also
							// includes hidden entries; "FD" lists both files and folders.
							filter = "F";
							break;

						case 2: 	// signature: List:list-files( path:String, mode:Id )
							path = ((UPLString)arguments.getValue( 0 )).getAsString();
							filter = ((UPLId)arguments.getValue( 1 )).getAsString();
							break;
						default: // this should never happen
					}

					ArgumentList fileArgs = new ArgumentList();
					UPLList mmaps = new UPLList( fileArgs );

					// listFiles() adds ValueStatements to fileArgs, which the list wraps; eval()
					// afterwards evaluates them into values.
					listFiles( fileArgs, path, filter );

					mmaps.eval( uec );
					functionValue = mmaps;

					return functionValue;

				case 55:	// signature: List:list-files-recursively( path:String[, filter:Id] )

					filter = null;
					path = null;

					switch( signatures.getMatchedSignature().getId() )
					{
						case 1: 	// signature: List:list-files-recursively( path:String )
							path = ((UPLString)arguments.getValue( 0 )).getAsString();
							filter = "F";
							break;

						case 2: 	// signature: List:list-files-recursively( path:String, mode:Id )
							path = ((UPLString)arguments.getValue( 0 )).getAsString();
							filter = ((UPLId)arguments.getValue( 1 )).getAsString();
							break;
						default: // this should never happen
					}

					fileArgs = new ArgumentList();
					mmaps = new UPLList( fileArgs );

					// Same modes as list-files, but subdirectories are always descended into,
					// whether or not 'D' is in the mode.
					listFilesRecursively( fileArgs, path, filter );

					mmaps.eval( uec );

					functionValue = mmaps;

					return functionValue;

				case 56:	// signature: TYPE_BOOL:file-exists( a:String )

					// arguments: String
					path = ((UPLString)arguments.getValue( 0 )).getAsString();
					// A missing file yields false rather than an error.
					functionValue = new UPLBool( new DiskFile( path ).exists() );
					return functionValue;

				case 57:	// signature: TYPE_BOOL:copy-file( a:String, b:String )

					// arguments: String
					String sourcePath = ((UPLString)arguments.getValue( 0 )).getAsString();
					String targetPath = ((UPLString)arguments.getValue( 1 )).getAsString();

					// Both paths go through DiskFile, and copyFile() reports success as a boolean.
					functionValue = new UPLBool( DiskFile.copyFile( new DiskFile( sourcePath ).getFile(), new DiskFile( targetPath ).getFile() ) );

					return functionValue;

				case 58:	// signature: TYPE_STRING:get-path-component( fileURIString, componentName )

					// arguments: String, component qualifier
					UPLString sourceUri = (UPLString)arguments.getValue( 0 );
					UPLId component = (UPLId)arguments.getValue( 1 );

					VariableReference varRef = null;
					try
					{
						// Any exception from the resolver is swallowed, leaving varRef null, and
						// the function then returns an empty string.
						varRef = new ModifierOnlyResolver().resolveValue( new VariableReference( sourceUri.getAsString(), component.getAsString() ) );
					}
					catch( Exception e )
					{
					}
					if( varRef == null )
					{
						// null value: return empty string
						functionValue = new UPLString( "" );
					}
					else if( varRef.hasError() )
					{
						// An error recorded in the reference is turned into an execution error;
						// otherwise its value's toString() is returned.
						throw new UPLExecutionException( position.getPosition() + ": " + varRef.getError() );
					}
					else
					{
						functionValue = new UPLString( varRef.getValue().toString() );
					}
					return functionValue;


				case 59:	// signature: TYPE_BOOL:is-file( a:String )

					// arguments: String
					String pathName = ((UPLString)arguments.getValue( 0 )).getAsString();
					// is-file is simply the negation of isFolder(), so it is also true for a path
					// that does not exist.
					functionValue = new UPLBool( ! new DiskFile( pathName ).isFolder() );
					return functionValue;

				case 60:	// signature: TYPE_BOOL:is-folder( a:String )

					// arguments: String
					pathName = ((UPLString)arguments.getValue( 0 )).getAsString();
					functionValue = new UPLBool( new DiskFile( pathName ).isFolder() );
					return functionValue;

				case 61:	// signature: TYPE_BOOL:delete-file( a:String )

					// arguments: String
					pathName = ((UPLString)arguments.getValue( 0 )).getAsString();
					// Returns the result of DiskFile.delete() as a Bool rather than raising an
					// error.
					functionValue = new UPLBool( new DiskFile( pathName ).delete() );
					return functionValue;

				case 62:	// signature: TYPE_BOOL:move-file( a:String, b:String )

					// arguments: String

					sourcePath = ((UPLString)arguments.getValue( 0 )).getAsString();
					targetPath = ((UPLString)arguments.getValue( 1 )).getAsString();

					functionValue = new UPLBool( DiskFile.moveFile( new DiskFile( sourcePath ), new DiskFile( targetPath ) ) );

					return functionValue;

				// this is a variant of currentTimeMillis
				case 63:
					// Unique timestamps come from the synchronized static helper, so two calls
					// never share a counter value.
					functionValue = generateTimestamp();
					return functionValue;

				// a function call only with side-effects
				case 64: // signature: void:set-ui-text( a:Id, b:String )

					// arguments: Id, String

					UPLString uiText = null;
					uiText = (UPLString)arguments.getValue( 1 );

					UPLId uiTextType = null;
					uiTextType = (UPLId)arguments.getValue( 0 );

					// The Id names the target label without regard to case; any other Id changes
					// nothing and raises no error.
					if( uiTextType.getAsString().equalsIgnoreCase( "progress-label" ) )
					{
						uec.getContext().getPipeline().getProgress().setTitle( uiText.getAsString() );
					}
					else if( uiTextType.getAsString().equalsIgnoreCase( "progress-sublabel" ) )
					{
						uec.getContext().getPipeline().getProgress().setDetail( uiText.getAsString() );
					}

					break;

				// a function call only with side-effects
				case 65: // signature: void:set-progress( a:Numeric, b:Numeric )

					// arguments: Numeric, Numeric

					UPLNumeric percentValue = (UPLNumeric)arguments.getValue( 0 );
					UPLNumeric maxValue = (UPLNumeric)arguments.getValue( 1 );

					// The maximum is set before the progress value, so the progress is applied
					// against the new maximum. Both values are rounded.
					uec.getContext().getPipeline().getProgress().setSubMax( Math.round( maxValue.getValue() ) );
					uec.getContext().getPipeline().getProgress().setSubProgress( Math.round( percentValue.getValue() ) );
					break;

				case 66: 	// signature: <void>:delay(a:Numeric)

					// arguments: elapsedMs
					UPLNumeric elapsedMs = (UPLNumeric)arguments.getValue( 0 );
					try
					{
						// Delay is in milliseconds. A value of 0 or below returns at once.
						long ms = elapsedMs.getValueRounded();
						while( ms > 0 )
						{
							long chunk = ms;
							// Sleeping in chunks of at most 250 ms lets an aborted pipeline end
							// the wait early: 600 ms sleeps 250, 250 and then 100.
							if( chunk > 250 ) chunk = 250;
							Thread.sleep( chunk );
							ms -= chunk;
							// Checked after each chunk, so an abort is noticed within about 250
							// ms.
							if( uec.getContext().getPipeline().isAborted() == true )
							{
								break;
							}
						}
					}
					catch( Exception e )
					{
					}
					break;

				case 67: 	// signature: TYPE_NUMERIC:app-buildnumber()

					// The build number comes from the application object and is returned as a
					// Numeric with power 0.
					functionValue = new UPLNumeric( uec.getContext().getAppObject().getBuild(), (short)0 );
					return functionValue;

				case 68:	// signature: List:get-log-messages( ... )
				{
					UPLList resultList = new UPLList( new ArgumentList() );
					UPLId contextQN = (UPLId)arguments.getValue( 0 );

					// Starts as an empty collector, so an unexpected signature id returns an empty
					// list.
					LogEventCollector levAll = new LogEventCollector( "placeholder", new LogEventFilter() );
					LogEventCollector logEventCollector = null;

					// "module" and "pipeline" select the built-in collectors; any other name must
					// be a collector registered earlier, for example by start-logger().
					if( contextQN.getAsString().equalsIgnoreCase( "module" ) )
					{
						logEventCollector = uec.getContext().getLogEventCollector();
					}
					else if( contextQN.getAsString().equalsIgnoreCase( "pipeline" ) )
					{
						logEventCollector = uec.getContext().getPipeline().getLogEventCollector();
					}
					else
					{
						logEventCollector = uec.getEnvironment().getCollector( contextQN.getAsString() );
						if( logEventCollector == null )
						{
							throw new UPLExecutionException( position.getPosition() + ": unknown realm value '" + contextQN + "'", UPLExecutionException.kEXCEPTION_EVAL );
						}
					}

					switch( signatures.getMatchedSignature().getId() )
					{
						case 1: 	// signature: get-log-messages( scopeId:Id, levelIds:List, codePefixes:List, codeValues:List )
						{
							int[] levelIds = null;
							int[] prefixIds = null;
							int[] valueIds = null;
							int numberOfIds = 0;
							UPLList levelIdList = (UPLList)arguments.getValue( 1 );
							UPLList prefixIdList = (UPLList)arguments.getValue( 2 );
							UPLList valueIdList = (UPLList)arguments.getValue( 3 );

							// An empty list is passed on as null instead of an empty array; the
							// same holds for the prefix and value lists below.
							if( ( numberOfIds = levelIdList.getLength() ) == 0 )
							{
								levelIds = null;
							}
							else
							{
								levelIds = new int[numberOfIds];
								for( int i = 0; i < numberOfIds; i++ )
								{
									levelIds[ i ] = LogEvent.getLevelId( levelIdList.getValue( i ).getAsString() );
								}
							}

							if( ( numberOfIds = prefixIdList.getLength() ) == 0 )
							{
								prefixIds = null;
							}
							else
							{
								prefixIds = new int[numberOfIds];
								for( int i = 0; i < numberOfIds; i++ )
								{
									try
									{
										// The item is first looked up as a symbolic message name.
										// If getMessageId() returns -190, the text is parsed as a
										// number instead and rounded, so "12.6" becomes 13.
										int prefixId = Msg.getMessageId( prefixIdList.getValue( i ).getAsString() );
										if( prefixId == -190 )
										{
											prefixId = (int)Math.round( Double.parseDouble( prefixIdList.getValue( i ).getAsString() ) );
										}
										prefixIds[ i ] = prefixId;
									}
									catch( Exception ex )
									{
										// Text that is neither a known name nor a number fails the
										// parse and is reported with its 0-based position in the
										// list.
										throw new UPLExecutionException( position.getPosition() + ": the " + i + ". value in the list \"" + prefixIdList.getValue( i ).getAsString() + "\" is neither a recognized symbolic message constant nor of type Numeric", UPLExecutionException.kEXCEPTION_EVAL );
									}
								}
							}

							if( ( numberOfIds = valueIdList.getLength() ) == 0 )
							{
								valueIds = null;
							}
							else
							{
								valueIds = new int[numberOfIds];
								for( int i = 0; i < numberOfIds; i++ )
								{
									try
									{
										int valueId = Msg.getMessageId( valueIdList.getValue( i ).getAsString() );
										if( valueId == -190 )
										{
											valueId = (int)Math.round( Double.parseDouble( valueIdList.getValue( i ).getAsString() ) );
										}
										valueIds[ i ] = valueId;
									}
									catch( Exception ex )
									{
										throw new UPLExecutionException( position.getPosition() + ": the " + i + ". value in the list \"" + valueIdList.getValue( i ).getAsString() + "\" is neither a recognized symbolic message constant nor of type Numeric", UPLExecutionException.kEXCEPTION_EVAL );
									}
								}
							}
							// The collector itself is left as is; a new collector with the
							// selected entries is returned.
							levAll = logEventCollector.extractSignificantEntries( levelIds, prefixIds, valueIds );
							break;
						}

						case 2: 	// signature: get-log-messages( scopeId:Id, expr:String )
						{
							UPLString expr = (UPLString)arguments.getValue( 1 );

							// The new filter is built from the expression together with the
							// collector's current filter.
							LogEventFilter logFilter = new LogEventFilter( expr.getAsString(), logEventCollector.getFilter() );

							// result may of course contain less LogEvents than the original set
							levAll = logEventCollector.extractSignificantEntries( logFilter );
							break;
						}
						default: // this should never happen
					}

					// construct nested list of results: ( level, message ) per event
					for( int i = 0; i < levAll.size(); i++ )
					{
						// Each event becomes a two-element list of its level name as an Id and its
						// message as a String.
						LogEvent logEvent = levAll.getLogEvent( i );
						int logLevel = logEvent.getMessageLevel();
						UPLList levelMessage = new UPLList( new ArgumentList() );

						levelMessage.append( new UPLId( LogEvent.getLevelName( logLevel ) ) );
						levelMessage.append( new UPLString( logEvent.getMessage() ) );
						resultList.append( levelMessage );
					}
					return resultList;
				}

				case 69: 	// signature: <void>:start-logger( writerName:Id, level:Id )
				{
					UPLId writerName = (UPLId)arguments.getValue( 0 );
					UPLId logLevel = (UPLId)arguments.getValue( 1 );
					// An existing collector is reused. Otherwise a new one is created that is
					// chained to the module's collector and is registered under the writer name.
					LogEventCollector lev = uec.getEnvironment().getCollector( writerName.getAsString() );
					if( lev == null )
					{
						// The new collector's filter is built from the level name.
						lev = new LogEventCollector(
										writerName.getAsString(),
										uec.getContext().getLogEventCollector(),
										new LogEventFilter( logLevel.getAsString() )
										);
						uec.getEnvironment().registerCollector( writerName.getAsString(), lev );
					}
					else
					{
						// On reuse the collected events are cleared and the level is set again, so
						// restarting a logger starts with no events.
						lev.clear();
						lev.setLevel( LogEvent.getLevelId( logLevel.getAsString() ) );
					}
					break;
				}

				case 70: 	// signature: <void>:stop-logger( writerName:Id )
				{
					UPLId writerName = (UPLId)arguments.getValue( 0 );
					LogEventCollector lev = uec.getEnvironment().getCollector( writerName.getAsString() );
					if( lev != null )
					{
						// The collector stays registered; only its level is set to -1. An unknown
						// name is ignored silently.
						lev.setLevel( -1 );
					}
					break;
				}

				// this is a variant of log()
				case 71: 	// signature: <void>:log-custom( logScope:Id, logLevel:Id, messageId:Numeric, value* )
				{
					// The catch below catches every exception, including the unknown-scope error
					// thrown inside, so each failure surfaces as the same generic parameter-error
					// message.
					try
					{
						UPLId logScope = (UPLId)arguments.getValue( 0 );
						UPLId logLevel = (UPLId)arguments.getValue( 1 );
						UPLNumeric logNumericId = (UPLNumeric)arguments.getValue( 2 );

						int level = LogEvent.getLevelId( logLevel.getAsString() );

						StringBuffer sbc = new StringBuffer();
						for( int i = 3; i < arguments.size(); i++ )
						{
							sbc.append( arguments.getValue( i ).getAsString() );
						}
						LogEvent logEvent = null;

						// The numeric message id is rounded to an int; the message text is the
						// concatenation of all arguments after the third.
						logEvent = new LogEvent(
											level,
											(int)logNumericId.getValueRounded(),
											sbc.toString()
											);

						// "module" and "pipeline" broadcast through the matching logger; any other
						// scope goes straight to a collector registered under that name.
						if( logScope.getAsString().equalsIgnoreCase( "module" ) )
						{
							uec.getContext().getLogger().broadcast( logEvent );
						}
						else if( logScope.getAsString().equalsIgnoreCase( "pipeline" ) )
						{
							uec.getContext().getPipeline().getLogger().broadcast( logEvent );
						}
						else
						{
							// try to find the collector for the given log scope
							LogEventCollector lev = uec.getEnvironment().getCollector( logScope.getAsString() );
							// Unlike "module" and "pipeline", a named collector receives the event
							// directly rather than through a logger broadcast.
							if( lev != null )
							{
								lev.receiveLogEvent( logEvent );
							}
							else
							{
								throw new UPLExecutionException( position.getPosition() + ": unknown realm value '" + logScope + "'" );
							}
						}
						break;
					}
					catch( Exception e )
					{
						throw new UPLExecutionException( position.getPosition() + ": " + "parameter error in log-custom() - check for missing or illegal parameter values in the call" );
					}
				}
				case 72:	// signature: TYPE_STRING:string()

					// The text content of the current node is returned as a String.
					functionValue = new UPLString( uec.getTextContent() );
					return functionValue;

				case 73:	// signature: TYPE_NULL:to-null( Value )

					// The conversion rules belong to UPLNull.castToNull(); this case only forwards
					// the argument.
					functionValue = UPLNull.castToNull( arguments.getValue( 0 ) );
					return functionValue;

				case 74:	// signature: TYPE_COLOR:to-color( Value )

					try
					{
						functionValue = UPLColor.castToColor( arguments.getValue( 0 ) );
						return functionValue;
					}
					catch( UPLValueException spe )
					{
						throw new UPLExecutionException( position.getPosition() + ": Invalid argument '" + arguments.getValue( 0 ) + "' for function 'to-color': " + spe.toString() + ".", UPLExecutionException.kEXCEPTION_EVAL );
					}

				case 75:	// signature: TYPE_STRING:to-string( Value )

					try
					{
						// to-string has only signature 1, so this test always passes when the call
						// got this far.
						if( signatures.getMatchedSignature().getId() == 1 )
						{
							functionValue = UPLString.castToString( arguments.getValue( 0 ) );
						}
					}
					catch( UPLValueException spe )
					{
						throw new UPLExecutionException( position.getPosition() + ": Invalid argument '" + arguments.getValue( 0 ) + "' for function 'to-string': " + spe.toString() + ".", UPLExecutionException.kEXCEPTION_EVAL );
					}
					return functionValue;

				case 76:	// signature: TYPE_ID:to-id( Value )

					try
					{
						// Unlike the other casts, to-id also receives the context of this call's
						// source token, so prefixes in the value can be resolved there.
						functionValue = UPLId.castToId( this.source.getContext(), arguments.getValue( 0 ) );
						return functionValue;
					}
					catch( UPLValueException spe )
					{
						throw new UPLExecutionException( position.getPosition() + ": Invalid argument '" + arguments.getValue( 0 ) + "' for function 'to-id': " + spe.toString() + ".", UPLExecutionException.kEXCEPTION_EVAL );
					}

				case 77:	// signature: TYPE_BOOLEAN:to-bool( Value )

					// get boolean effective value of only first element
					try
					{
						// Only the first argument's effective boolean value is computed; a cast
						// failure is reported with the argument text.
						functionValue = UPLBool.calcEffectiveBooleanValue( arguments.getValue( 0 ) );
						return functionValue;
					}
					catch( UPLValueException spe )
					{
						throw new UPLExecutionException( position.getPosition() + ": Invalid argument '" + arguments.getValue( 0 ) + "' for function 'to-bool': " + spe.toString() + ".", UPLExecutionException.kEXCEPTION_EVAL );
					}

				case 78:	// signature: TYPE_NUMERIC:to-numeric( Value )

					// convert to numeric value
					try
					{
						// to-numeric and the other to-* casts wrap a UPLValueException in an
						// evaluation error naming the function.
						functionValue = UPLNumeric.castToNumeric( arguments.getValue( 0 ) );
						return functionValue;
					}
					catch( UPLValueException spe )
					{
						throw new UPLExecutionException( position.getPosition() + ": Invalid argument '" + arguments.getValue( 0 ) + "' for function 'to-numeric': " + spe.toString() + ".", UPLExecutionException.kEXCEPTION_EVAL );
					}


				case 79:	// signature: TYPE_LIST:to-list( Value )

					try
					{
						functionValue = UPLList.castToList( arguments.getValue( 0 ) );
						return functionValue;
					}
					catch( UPLValueException spe )
					{
						throw new UPLExecutionException( position.getPosition() + ": Invalid argument '" + arguments.getValue( 0 ) + "' for function 'to-list': " + spe.toString() + ".", UPLExecutionException.kEXCEPTION_EVAL );
					}

				case 80:	// signature: TYPE_STRING:format-numeric( a:Numeric, symbol:Id, c:Numeric )

					UPLNumeric number = (UPLNumeric)arguments.getValue( 0 );
					UPLId symbol = (UPLId)arguments.getValue( 1 );
					UPLNumeric precision = (UPLNumeric)arguments.getValue( 2 );

					String valueString = "";
					// A value with power 1 is taken as a length in Units.TW and converted to the
					// unit named by the symbol. Any other power only gets the given precision and
					// ignores the symbol.
					if( (int)number.getPow() == 1 )
					{
						// this is a length dimension: convert the value and return the number in the unit given by the symbol
						UnitConverter uu = new UnitConverter();
						valueString = uu.convertString(
										number.getValue(),
										Units.TW,
										(int)UnitConverter.getUnitId( symbol.getAsString(), Units.CM ),
										(int)precision.getValueRounded()
										);
					}
					else
					{
						valueString = UnitConverter.precisionString( number.getValue(), (int)precision.getValueRounded() );
					}

					functionValue = new UPLString( valueString );
					return functionValue;

				case 81:	// signature: TYPE_VALUE:get-var(a:Id[, default:Value])

							// arguments: a variable Id and a default value
					boolean hasDefaultValue = false;
					UPLValue defaultValue = null;

					UPLId varId = (UPLId)arguments.getValue( 0 );

					// Signature 2 supplies a default that replaces an undefined variable instead
					// of raising an error.
					if( signatures.getMatchedSignature().getId() == 2 )
					{
						hasDefaultValue = true;
						defaultValue = arguments.getValue( 1 );
					}

					// Names whose namespace URI is in kVarRealmNamespaceNames are realm values
					// read from the node context; all other names are looked up on the parameter
					// stack.
					QualifiedName varQualifiedName = varId.getQualifiedName();
					try
					{

						// do we have a "real" realm value ?
						if( varQualifiedName.getNamespaceUri() != null &&
							Constants.kVarRealmNamespaceNames.contains( varQualifiedName.getNamespaceUri() ) )
						{
							// A realm value counts as undefined when getVariableValue() returns
							// null.
							functionValue = uec.getVariableValue( varQualifiedName );
							if( functionValue == null )
							{
								if( hasDefaultValue == false )
								{
									throw new UPLExecutionException( "the realm variable '" + varId + "' has not yet a value (i.e., is undefined)", UPLExecutionException.kEXCEPTION_EVAL );
								}
								functionValue = defaultValue;
							}
						}
						else
						{

							// NOT A REALM VALUE: so this is just a variable from the stack
							functionValue = uec.getEnvironment().getParameterStack().getVariable( varQualifiedName );
							// Stack variables are tested with isValid() instead of null, so a
							// declared but unset variable also counts as having no value.
							if( ! functionValue.isValid() )
							{
								if( hasDefaultValue == false )
								{
									throw new UPLExecutionException( "The parameter/variable '" + varId + "' has not yet a value.", UPLExecutionException.kEXCEPTION_EVAL );
								}
								functionValue = defaultValue;
							}
						}
					}
					catch( UPLException spe )
					{
						// The message is prefixed with the position on top of the context stack,
						// which execute() pushed for this call.
						throw new UPLExecutionException( uec.peekContext().getPosition() + ": " + spe.toString(), UPLExecutionException.kEXCEPTION_EVAL );
					}
					return functionValue;

				case 82:	// signature: TYPE_NUMERIC:get-outline-level()

					functionValue = new UPLNumeric( uec.getNodeDepth(), (short)0 );
					return functionValue;

				case 83:	// signature: <void>:set-heading-level( Numeric )

					// The level is truncated by the int cast rather than rounded, so 2.9 becomes
					// 2.
					int headingLevel = (int)((UPLNumeric)arguments.getValue( 0 )).getValue();
					uec.setHeadingLevel( headingLevel );
					break;

				case 84:	// signature: TYPE_NUMERIC:single-listpar-level()

					functionValue = new UPLNumeric( uec.getNestingLevel(), (short)0 );
					return functionValue;

				case 85:	// signature: null:hoist-single-listpar()

					uec.unwrapParent();
					break;

				case 86:	// signature: null:replace-with-children()

					uec.unwrapElement();
					break;

				case 89:	// signature: <void>:set-painter( mode:Id, painters:List )
				{
					UPLId painterMode = (UPLId)arguments.getValue( 0 );
					UPLList painterList = (UPLList)arguments.getValue( 1 );
					// The painter list is turned into a Java ArrayList before markGrouping()
					// receives it together with the mode name.
					uec.markGrouping( painterMode.getAsString(), painterList.getAsArrayList() );
					break;
				}

				// a function call only with side-effects
				case 90: // signature: <void>:mark-start( id:Id )

					UPLId uniqueId = (UPLId)arguments.getValue( 0 );

					// mark-start and mark-end pass the Id's string form, so a start and its end
					// pair up by the same name.
					uec.markStart( uniqueId.getAsString() );
					break;

				// a function call only with side-effects
				case 91: // signature: <void>:mark-end( id:Id )

					uniqueId = (UPLId)arguments.getValue( 0 );

					uec.markEnd( uniqueId.getAsString() );
					break;

				case 92: // signature: TYPE_NUMERIC:paint-adjacent( id:Id, count:Numeric )

					uniqueId = (UPLId)arguments.getValue( 0 );
					UPLNumeric countNumeric = (UPLNumeric)arguments.getValue( 1 );

					// The count is rounded, and the number markRange() reports is returned.
					int count = uec.markRange( uniqueId.getAsString(), (int)Math.round( countNumeric.getValue() ) );
					functionValue = new UPLNumeric( count, (short)0 );

					return functionValue;

				case 93: // signature: null:set-grouping( a:Bool )

					// get the value for the operation mode
					UPLBool newBool = (UPLBool)arguments.getValue( 0 );

					// Only the effective boolean value of the argument reaches setGrouping().
					uec.setGrouping( newBool.getEffectiveBooleanValue() );
					// this does not change the functionValue because it is a void function call
					break;

				// XPath evaluation from the current node
				case 94: // signature: eval-xpath(a:String)

					// get the XPath query string from the arguments
					String xPathQuery = ((UPLString)arguments.getValue( 0 )).getAsString();

					try
					{
						// Whatever value getXPathResults() produces is returned; a query error is
						// reported with the query text.
						functionValue = uec.getXPathResults( position.getContext(), xPathQuery );
					}
					catch( UPLException spe )
					{
						throw new UPLExecutionException( position.getPosition() + ": Invalid argument '" + xPathQuery + "' for function 'eval-xpath': " + spe.toString() + ".", UPLExecutionException.kEXCEPTION_EVAL );
					}
					break;

				// a function call only with side-effects
				case 97:	// signature: <void>:delete()

					try
					{
						// Removes the current node; a UPL exception from the context becomes an
						// evaluation error carrying the call position.
						uec.deleteNode();
					}
					catch( UPLException spe )
					{
						throw new UPLExecutionException( position.getPosition() + ": " + spe.toString(), UPLExecutionException.kEXCEPTION_EVAL );
					}
					break;

				// the current node is a text node and its parent has been painted with the given painter
				case 98: 	// signature: TYPE_BOOL:is-painted( a:Id )

					UPLId id = (UPLId)arguments.getValue( 0 );
					// The painter Id's string form is passed to hasStyle().
					functionValue = new UPLBool( uec.hasStyle( id.getAsString() ) );
					return functionValue;

				case 99: 	// signature: <void>:set-paint-attr( rule:Id, attr:Id, str:String )
					id = (UPLId)arguments.getValue( 0 );
					UPLId attr = (UPLId)arguments.getValue( 1 );
					UPLString attrValue = (UPLString)arguments.getValue( 2 );
					try
					{
						// The attribute is passed as a qualified name and the value as a string.
						uec.setNamedValue( id.getAsString(), attr.getQualifiedName(), attrValue.getAsString() );
					}
					catch( UPLException spe )
					{
						throw new UPLExecutionException( position.getPosition() + ": " + spe.toString(), UPLExecutionException.kEXCEPTION_EVAL );
					}
					break;
				case 100: 	// signature: <void>:set-paint-value( rule:Id, attr:String, value:Value )

					// the painter to work with
					id = (UPLId)arguments.getValue( 0 );

					// the property
					string1 = (UPLString)arguments.getValue( 1 );

					// the value to be stored
					UPLValue cssValue = arguments.getValue( 2 );

					// Unlike set-paint-attr, the value is stored as a UPLValue without conversion
					// to string.
					uec.setRealmValueByName(
							id.getAsString(),
							string1.getAsString(),
							cssValue
							);
					break;

				// a function call only with side-effects
				case 103:	// signature: null:rename-element( a:Id )

					QualifiedName qualifiedName = (QualifiedName)(( (UPLId)arguments.getValue( 0 ) ).getQualifiedName());

					// The element is renamed to the Id's qualified name, namespace included.
					uec.renameElement( qualifiedName );
					break;

				case 101: 	// signature: TYPE_BOOL:text()

					functionValue = new UPLBool( uec.getNodeName().equals( "#text" ) );
					return functionValue;

				case 104:	// signature: get-realm-value-names( key:Id )

					// The key's string form is given to getNodesByScope(), whose result becomes
					// the value of the call.
					functionValue = uec.getNodesByScope( ((UPLId)arguments.getValue( 0 )).getAsString() );
					break;

				case 105:	// signature: run-module( path:Id, newRealm:List )
					UPLId moduleId = (UPLId)arguments.getValue( 0 );
					UPLList parameterList = (UPLList)arguments.getValue( 1 );

					try
					{
						// Failures from the module run are wrapped, and an UpcastException is
						// marked as a failed dynamic module run in the message.
						functionValue = uec.runModule( moduleId, parameterList );
					}
					catch( UpcastException e )
					{
						throw new UPLExecutionException( position.getPosition() + ": dynamic module execution failed: " + e.toString(), UPLExecutionException.kEXCEPTION_EVAL );
					}
					catch( Exception e )
					{
						throw new UPLExecutionException( position.getPosition() + ": " + e.toString(), UPLExecutionException.kEXCEPTION_EVAL );
					}
					break;

				case 106:	// signature: TYPE_BOOL:specifies( a:Id )

					// The Id's qualified name is tested against the CSS properties of the current
					// node.
					functionValue = new UPLBool( uec.hasCssProperty( (QualifiedName)(( (UPLId)arguments.getValue( 0 ) ).getQualifiedName()) ) );
					return functionValue;

				case 107:	// signature: attach-value( name:Id, value:Value ) or attach-value( scope:String, name:Id, value:Value )

					UPLId theParameter = null;
					UPLValue theValue = null;

					switch( signatures.getMatchedSignature().getId() )
					{

						case 1:	// name:Id, value:Value - attach value to the current node

								theParameter = (UPLId)arguments.getValue( 0 );
								theValue = arguments.getValue( 1 );

								// The current-node form returns at once; the scoped form below
								// breaks out of the switch and returns afterwards.
								functionValue = new UPLBool( uec.setRealmProperty( (QualifiedName)(theParameter.getQualifiedName()), theValue ) );
								return functionValue;

						case 2:	// scope:String, name:Id, value:Value - attach value to the nodes in scope
							{
								UPLString idScopeString = (UPLString)arguments.getValue( 0 );

								UPLId targetId = (UPLId)arguments.getValue( 1 );
								UPLValue targetVal = arguments.getValue( 2 );

								try
								{
									// Any exception from attachValue() is wrapped with the call
									// position.
									functionValue = new UPLBool( uec.attachValue( position.getContext(), idScopeString.getAsString(), targetId.getQualifiedName(), targetVal ) );
								}
								catch( Exception e )
								{
									throw new UPLExecutionException( position.getPosition() + ": " + e.toString(), UPLExecutionException.kEXCEPTION_EVAL );
								}
							}
							break;
					}
					return functionValue;

				case 108:		// signature: detach-values([ key:Id ])

					qualifiedName = null;
					switch( signatures.getMatchedSignature().getId() )
					{
						case 1: 	// signature: detach-values()
									// no arguments
							qualifiedName = null;		// no properties are given
							break;

						case 2: 	// signature: detach-values( key:Id )
							qualifiedName = (QualifiedName)(( (UPLId)arguments.getValue( 0 ) ).getQualifiedName());
							break;
					}

					// The no-argument form passes a null name to getRealmValue().
					functionValue = uec.getRealmValue( qualifiedName );
					break;

				case 109:	// signature: get-value( key:Id )

					id = (UPLId)arguments.getValue( 0 );
					// A missing value yields a UPLNull whose message names the key and the
					// qualified name of the context node.
					functionValue = uec.getRealmProperty( id.getQualifiedName() );
					if( functionValue == null )
					{
						functionValue = new UPLNull( "No '" + id.getAsString() + "' found on context node " + uec.getQualifiedName( position.getContext() ) );
					}
					return functionValue;


				case 110:	// signature: TYPE_NUMERIC:show-dialog( class:Id, title:String, text:String, buttons:String )

					// add the pipeline and module name to the title of the dialog box
					dialogTitleSuffix = " [" + new DiskFile( uec.getContext().getPipeline().getModuleInstanceNameUser() ).getBaseName() + "/" + uec.getContext().getModuleInstanceNameUser() + "]";
					dialogParent = uec.getContext().getPipeline().getGuiModuleFrame();

					// A dialog is only shown in GUI run mode; every other run mode logs and prints
					// the message instead.
					if( uec.getContext().getPipeline().getRunMode() == Module.ClientType.GUI )
					{
						// Swing components must be used on the event dispatch thread. From any
						// other thread the dialog is built and shown there, and invokeAndWait()
						// blocks until it closes.
						if( SwingUtilities.isEventDispatchThread() == false )
						{
							try
							{
								SwingUtilities.invokeAndWait( new Runnable()
								{
									public void run()
									{
										// The arguments are read inside run() on the event
										// dispatch thread, after prepareSignature() has already
										// evaluated them on the calling thread.
										UPLId messageClass = (UPLId)arguments.getValue( 0 );
										UPLString messageTitle = (UPLString)arguments.getValue( 1 );
										UPLString messageText = (UPLString)arguments.getValue( 2 );
										UPLString buttonList = (UPLString)arguments.getValue( 3 );

										// With no GUI frame, or with a root that is not a JFrame
										// at run time, the dialog gets a null owner or fails the
										// cast respectively.
										MessageDialog jdiConfigNodeNonReg = new MessageDialog(
													dialogParent == null ? null : (JFrame)SwingUtilities.getRoot( dialogParent.getRootPane() ),
													messageClass.getAsString(),
													messageTitle.getAsString() + dialogTitleSuffix,
													messageText.getAsString(),
													buttonList.getAsString() );

										jdiConfigNodeNonReg.show();
										// The button result reaches the caller through the
										// dialogResult field as a Numeric with power 0.
										dialogResult = new UPLNumeric( jdiConfigNodeNonReg.getResult(), (short)0 );
									}
								} );
								// dialogResult is read only after invokeAndWait() has returned, so
								// run() has finished assigning it.
								return dialogResult;
							}
							catch( Exception e )
							{
								// Exceptions from invokeAndWait(), such as an interruption or an
								// exception inside run(), become one evaluation error that
								// includes the cause.
								throw new UPLExecutionException( position.getPosition() + ": Problem with GUI in show-dialog. [" + e.toString() + "]", UPLExecutionException.kEXCEPTION_EVAL );
							}
						}
						else
						{
							UPLId messageClass = (UPLId)arguments.getValue( 0 );
							UPLString messageTitle = (UPLString)arguments.getValue( 1 );
							UPLString messageText = (UPLString)arguments.getValue( 2 );
							UPLString buttonList = (UPLString)arguments.getValue( 3 );

							// Already on the event dispatch thread, the dialog is created and
							// shown directly, and the result is returned from the local value.
							MessageDialog jdiConfigNodeNonReg = new MessageDialog(
										dialogParent == null ? null : (JFrame)SwingUtilities.getRoot( dialogParent.getRootPane() ),
										messageClass.getAsString(),
										messageTitle.getAsString() + dialogTitleSuffix,
										messageText.getAsString(),
										buttonList.getAsString() );

							jdiConfigNodeNonReg.show();
							functionValue = new UPLNumeric( jdiConfigNodeNonReg.getResult(), (short)0 );
							return functionValue;
						}
					}
					else
					{
						// Outside GUI mode the button list argument is not read. Class and title
						// are upper-cased into one log line, for example "[WARNING] CHECK : text".
						UPLId messageClass = (UPLId)arguments.getValue( 0 );
						UPLString messageTitle = (UPLString)arguments.getValue( 1 );
						UPLString messageText = (UPLString)arguments.getValue( 2 );

						String messageString = "[" + messageClass.getAsString().toUpperCase() + "] " + messageTitle.getAsString().toUpperCase()+ " : " + messageText.getAsString();

						// "ERROR" goes to the error log and standard error, "WARNING" to the
						// warning log and standard output, and anything else to the info log and
						// standard output.
						if( messageClass.getAsString().equalsIgnoreCase( "ERROR" ) )
						{
							uec.getContext().getLogger().error( messageString );
							System.err.println( messageString );
						}
						else if( messageClass.getAsString().equalsIgnoreCase( "WARNING" ) )
						{
							uec.getContext().getLogger().warn( messageString );
							System.out.println( messageString );
						}
						else
						{
							uec.getContext().getLogger().info( messageString );
							System.out.println( messageString );
						}
						// Without a dialog no button can be pressed, so -1 is returned.
						functionValue = new UPLNumeric( -1.0, (short)0 );
						return functionValue;
					}

				case 114:	// signature: filter-attrs( validAttrNameList:List )
							// signature: filter-attrs( validAttrNameList:List, excludeList:List )

					UPLList validValuesList = (UPLList)arguments.getValue( 0 );
					UPLList excludeList = null;

					try
					{
						// The labelled block lets the one-list form leave early with break,
						// skipping the exclude-list path.
						through:
						{
							if( signatures.getMatchedSignature().getId() == 1 )
							{
								functionValue = uec.filterAttributes( position.getContext(), validValuesList, null );
								break through;
							}

							// signature with two arguments
							excludeList = (UPLList)arguments.getValue( 1 );
							// The second list is passed as the exclude list; in the one-list form
							// it is null.
							functionValue = uec.filterAttributes( position.getContext(), validValuesList, excludeList );
						}

					}
					catch( Exception e )
					{
						// Any exception from filterAttributes() is wrapped with the call position.
						throw new UPLExecutionException( position.getPosition() + ": " + e.toString(), UPLExecutionException.kEXCEPTION_EVAL );
					}
					break;

				case 113:	// signature: <void>:replace-with-text( text:String )
				{
					UPLString textString = (UPLString)arguments.getValue( 0 );
					// The current node is replaced with the given text; nothing is returned.
					uec.replaceWithText( textString.getAsString() );
					break;
				}

				case 115:	// signature: TYPE_STRING:current-dateTime()
					// The current time of a new GregorianCalendar in the default time zone,
					// formatted as an ISO date string.
					functionValue = new UPLString( Utility.makeISODateString( new GregorianCalendar() ) );
					return functionValue;

				case 116:	// signature:  format-dateTime( dateStr:String, picture:String )
							// signature:  format-dateTime( dateStr:String, part:Id )
				{
					String theDateString = ((UPLString)arguments.getValue( 0 )).getAsString();
					// The ISO string is parsed once for both forms. Signature ids follow
					// registration order: 1 is (String, Id) and 2 is (String, String).
					Calendar theDate = Utility.parseISODateString( theDateString );
					switch( signatures.getMatchedSignature().getId() )
					{

						case 1: 	// signature:  format-dateTime( dateStr:String, part:Id )
							{
								UPLId datePartSpecifier = (UPLId)arguments.getValue( 1 );
								if( datePartSpecifier.getAsString().equalsIgnoreCase( "YEAR" ) )
								{
									functionValue = new UPLString( "" + theDate.get( Calendar.YEAR ) );
								}
								else if( datePartSpecifier.getAsString().equalsIgnoreCase( "MONTH" ) )
								{
									// Calendar months start at 0, so 1 is added: January gives
									// "1".
									functionValue = new UPLString( "" + ( theDate.get( Calendar.MONTH ) + 1 ) );
								}
								else if( datePartSpecifier.getAsString().equalsIgnoreCase( "DAY_OF_MONTH" ) )
								{
									functionValue = new UPLString( "" + theDate.get( Calendar.DAY_OF_MONTH ) );
								}
								else if( datePartSpecifier.getAsString().equalsIgnoreCase( "DAY_OF_YEAR" ) )
								{
									functionValue = new UPLString( "" + theDate.get( Calendar.DAY_OF_YEAR ) );
								}
								else if( datePartSpecifier.getAsString().equalsIgnoreCase( "DAY_OF_WEEK" ) )
								{
									// Calendar numbers Sunday as 1, so subtracting 1 gives Sunday
									// "0" through Saturday "6". A part name not in this chain
									// leaves the Void value.
									functionValue = new UPLString( "" + ( theDate.get( Calendar.DAY_OF_WEEK ) - 1 ) );
								}
								else if( datePartSpecifier.getAsString().equalsIgnoreCase( "HOUR_OF_DAY" ) )
								{
									functionValue = new UPLString( "" + theDate.get( Calendar.HOUR_OF_DAY ) );
								}
								else if( datePartSpecifier.getAsString().equalsIgnoreCase( "MINUTE" ) )
								{
									functionValue = new UPLString( "" + theDate.get( Calendar.MINUTE ) );
								}
								else if( datePartSpecifier.getAsString().equalsIgnoreCase( "SECOND" ) )
								{
									functionValue = new UPLString( "" + theDate.get( Calendar.SECOND ) );
								}
								else if( datePartSpecifier.getAsString().equalsIgnoreCase( "MILLISECOND" ) )
								{
									functionValue = new UPLString( "" + theDate.get( Calendar.MILLISECOND ) );
								}
							}
							return functionValue;

						case 2: 	// signature:  format-dateTime( dateStr:String, picture:String )

							String picture = ((UPLString)arguments.getValue( 1 )).getAsString();
							// The picture follows SimpleDateFormat syntax, for example
							// "yyyy-MM-dd"; an invalid picture throws IllegalArgumentException,
							// which execute() wraps.
							SimpleDateFormat sdf = new SimpleDateFormat( picture );
							String formattedDate = sdf.format( theDate.getTime() );
							functionValue = new UPLString( formattedDate );
							return functionValue;

						default: // this should never happen
					}
					// Only reached for a signature id other than 1 or 2.
					break;
				}

				case 117: 	// signature: <void>:create-zipfile(path:String)
				{
					DiskFile df = new DiskFile( ((UPLString)arguments.getValue( 0 )).getAsString() );
					// An existing file is deleted first so the archive is created anew; any
					// failure below is reported with the local path.
					if( df.exists() )
					{
						df.delete();
					}
					try
					{
						de.lanrovia.util.inout.archive.ArchiveFile af = new de.lanrovia.util.inout.archive.ArchiveFile( df.toLocalPathString() );
						// The archive is created by calling mkdir() on an ArchiveFile for that
						// path.
						af.mkdir();
					}
					catch( Exception e )
					{
						throw new UPLExecutionException( position.getPosition() + ": " + "cannot create zip file " + df.toLocalPathString() + " (" + e.toString() + ")", UPLExecutionException.kEXCEPTION_EVAL );
					}
					break;
				}
				case 118:	// signature: <void>add-to-zipfile(target:String, path:String, what:String)
				{
					DiskFile targetFile = new DiskFile( ( (UPLString)arguments.getValue( 0 ) ).getAsString() );
					DiskFile entryPath = new DiskFile( ( (UPLString)arguments.getValue( 1 ) ).getAsString() );
					DiskFile sourceFile = new DiskFile( ( (UPLString)arguments.getValue( 2 ) ).getAsString() );

					// zipfile path argument must be relative to the zipfile
					if( entryPath.isAbsolute() )
					{
						// An absolute entry path is made relative to "/" so the entry lands inside
						// the archive and not at a file system root.
						entryPath = new DiskFile( DiskFile.calcRelativePathNative( "/", entryPath.toLocalPathStringNoTrailingSeparator(), ".." ), true );
					}
					try
					{
						// The target is the archive path combined with the relative entry path.
						targetFile = new DiskFile( DiskFile.calcAbsolutePath( targetFile.toLocalPathString(), entryPath.toLocalPathString() ), true );

						uec.getContext().issueDetail( "adding {0} to zipfile {1}",
							new Object[]
							{
								sourceFile.toLocalPathString(),
								targetFile.toLocalPathString()
							}
							);

						de.lanrovia.util.inout.archive.ArchiveFile af;

						// A folder source copies all of its contents under the target. A file
						// source is copied to the target path with the source file name appended
						// directly to it.
						if( sourceFile.isFolder() )
						{
							de.lanrovia.util.inout.archive.ArchiveFile afIn = new de.lanrovia.util.inout.archive.ArchiveFile( sourceFile.toLocalPathString() );
							afIn.copyAllTo( af = new de.lanrovia.util.inout.archive.ArchiveFile( targetFile.toLocalPathString() ) );
						}
						else
						{
							de.lanrovia.util.inout.archive.ArchiveFile afIn = new de.lanrovia.util.inout.archive.ArchiveFile( sourceFile.toLocalPathString() );
							afIn.copyTo( af = new de.lanrovia.util.inout.archive.ArchiveFile( targetFile.toLocalPathString() + sourceFile.getName() ) );
						}
						// force closing the ZIP file
						af = null;
						// umount() is called after a successful copy and again in the catch. A
						// failing umount() there is ignored so that the original cause is what
						// gets reported.
						de.lanrovia.util.inout.archive.ArchiveFile.umount();
					}
					catch( Exception e )
					{
						try
						{
							de.lanrovia.util.inout.archive.ArchiveFile.umount();
						}
						catch( Exception ue )
						{
						}
						throw new UPLExecutionException( position.getPosition() + ": " + "cannot add " + sourceFile.toLocalPathString() + " to zip file " + targetFile.toLocalPathString() + " (" + e.toString() + ")", UPLExecutionException.kEXCEPTION_EVAL );
					}
					break;
				}
				case 119:	// signature: <void>:clear-log-messages( logScope:Id )

					id = (UPLId)arguments.getValue( 0 );
					// "module" and "pipeline" clear the built-in collectors; any other name must
					// be a registered collector or an error is raised.
					if( id.getAsString().equalsIgnoreCase( "module" ) )
					{
						uec.getContext().getLogEventCollector().clear();
					}
					else if( id.getAsString().equalsIgnoreCase( "pipeline" ) )
					{
						uec.getContext().getPipeline().getLogEventCollector().clear();
					}
					else
					{
						LogEventCollector lev = uec.getEnvironment().getCollector( id.getAsString() );
						if( lev != null )
						{
							lev.clear();
						}
						else
						{
							throw new UPLExecutionException( position.getPosition() + ": unknown logger realm value '" + id + "'", UPLExecutionException.kEXCEPTION_EVAL );
						}
					}
					break;

				case 120: 	// signature: <bool>:exists-var(a:Id)

					varId = (UPLId)arguments.getValue( 0 );

					varQualifiedName = varId.getQualifiedName();

					// The result starts as true and becomes false when the value is missing or
					// when the lookup throws a UPL exception.
					functionValue = new UPLBool( true );
					// do we have a "real" realm value ?
					try
					{
						if( varQualifiedName.getNamespaceUri() != null &&
							Constants.kVarRealmNamespaceNames.contains( varQualifiedName.getNamespaceUri() ) )
						{
							// For realm names this is the same null test that get-var uses.
							if( uec.getVariableValue( varQualifiedName ) == null )
							{
								functionValue = new UPLBool( false );
							}
						}
						else
						{
							// NOT A REALM VALUE: so this is just a variable from the stack
							if( ! uec.getEnvironment().getParameterStack().getVariable( varQualifiedName ).isValid() )
							{
								// Stack variables use the isValid() test, matching get-var.
								functionValue = new UPLBool( false );
							}
						}
					}
					catch( UPLException ex )
					{
						functionValue = new UPLBool( false );
					}
					return functionValue;

				case 121: 	// signature: <boolean>:fs-copy(type:Id, path:String, target:String)
				{
					UPLId scopeId = (UPLId)arguments.getValue( 0 );
					UPLString pathId = (UPLString)arguments.getValue( 1 );
					UPLString targetPathId = (UPLString)arguments.getValue( 2 );

					// Copying is delegated to fileOperation() with the type Id, source and target
					// as strings.
					functionValue = new UPLBool( uec.fileOperation(
													scopeId.getAsString(),
													pathId.getAsString(),
													targetPathId.getAsString() )
												);
					return functionValue;

				}
				case 122: 	// signature: <boolean>:fs-move(type:Id, path:String, target:String)
				{
					UPLId scopeId = (UPLId)arguments.getValue( 0 );
					UPLString pathId = (UPLString)arguments.getValue( 1 );
					UPLString targetPathId = (UPLString)arguments.getValue( 2 );

					// Moving is delegated to moveFile() with the same three strings.
					functionValue = new UPLBool( uec.moveFile(
													scopeId.getAsString(),
													pathId.getAsString(),
													targetPathId.getAsString() )
												);
					return functionValue;
				}
				case 123: 	// signature: <bool>:fs-delete(type:Id, path:String)
				{
					UPLId scopeId = (UPLId)arguments.getValue( 0 );
					UPLString pathId = (UPLString)arguments.getValue( 1 );

					// The node context's deleteFile() decides what the type Id means and returns
					// the success flag.
					functionValue = new UPLBool( uec.deleteFile(
												scopeId.getAsString(),
												pathId.getAsString() ) );
					return functionValue;
				}
				case 124: 	// signature: <numeric>:forward-log-messages( levelIds:List, codePefixes:List, codeValues:List )
							// signature: <numeric>:forward-log-messages( expr:String )

				{
					// Starts empty, so an unexpected signature id forwards nothing and returns 0.
					LogEventCollector forwardingCollector = new LogEventCollector( "placeholder", new LogEventFilter() );
					LogEventCollector logEventCollector = null;
					int numberOfIds = 0;
					int[] levelIds = null;
					int[] prefixIds = null;
					int[] valueIds = null;
					UPLList levelIdList = null;
					UPLList prefixIdList = null;
					UPLList valueIdList = null;

					// Unlike get-log-messages there is no scope argument: events are always taken
					// from the current module's collector.
					logEventCollector = uec.getContext().getLogEventCollector();

					switch( signatures.getMatchedSignature().getId() )
					{
						case 1: 	// signature: forward-log-messages( levelIds:List, codePefixes:List, codeValues:List )
						{
							levelIdList = (UPLList)arguments.getValue( 0 );
							prefixIdList = (UPLList)arguments.getValue( 1 );
							valueIdList = (UPLList)arguments.getValue( 2 );

							if( ( numberOfIds = levelIdList.getLength() ) == 0 )
							{
								levelIds = null;
							}
							else
							{
								levelIds = new int[numberOfIds];
								for( int i = 0; i < numberOfIds; i++ )
								{
									levelIds[ i ] = LogEvent.getLevelId( levelIdList.getValue( i ).getAsString() );
								}
							}

							if( ( numberOfIds = prefixIdList.getLength() ) == 0 )
							{
								prefixIds = null;
							}
							else
							{
								prefixIds = new int[numberOfIds];
								for( int i = 0; i < numberOfIds; i++ )
								{
									try
									{
										int prefixId = Msg.getMessageId( prefixIdList.getValue( i ).getAsString() );
										if( prefixId == -190 )
										{
											prefixId = (int)Math.round( Double.parseDouble( prefixIdList.getValue( i ).getAsString() ) );
										}
										prefixIds[ i ] = prefixId;
									}
									catch( Exception ex )
									{
										throw new UPLExecutionException( position.getPosition() + ": the " + i + ". value in the list \"" + prefixIdList.getValue( i ).getAsString() + "\" is neither a recognized symbolic message constant nor of type Numeric", UPLExecutionException.kEXCEPTION_EVAL );
									}
								}
							}

							if( ( numberOfIds = valueIdList.getLength() ) == 0 )
							{
								valueIds = null;
							}
							else
							{
								valueIds = new int[numberOfIds];
								for( int i = 0; i < numberOfIds; i++ )
								{
									try
									{
										int valueId = Msg.getMessageId( valueIdList.getValue( i ).getAsString() );
										if( valueId == -190 )
										{
											valueId = (int)Math.round( Double.parseDouble( valueIdList.getValue( i ).getAsString() ) );
										}
										valueIds[ i ] = valueId;
									}
									catch( Exception ex )
									{
										throw new UPLExecutionException( position.getPosition() + ": the " + i + ". value in the list \"" + valueIdList.getValue( i ).getAsString() + "\" is neither a recognized symbolic message constant nor of type Numeric", UPLExecutionException.kEXCEPTION_EVAL );
									}
								}
							}
							// The selection rules match get-log-messages: empty lists become null,
							// and names fall back to numeric parsing when getMessageId() returns
							// -190.
							forwardingCollector = logEventCollector.extractSignificantEntries( levelIds, prefixIds, valueIds );
							break;
						}

						case 2: 	// signature: forward-log-messages( expr:String )
						{
							UPLString expr = (UPLString)arguments.getValue( 0 );

							// The filter expression is combined with the module collector's
							// current filter.
							LogEventFilter logFilter = new LogEventFilter( expr.getAsString(), logEventCollector.getFilter() );

							// result may of course contain less LogEvents than the original set
							forwardingCollector = logEventCollector.extractSignificantEntries( logFilter );
							break;
						}
						default: // this should never happen
					}

					// now forward these log events to the log events collector of the calling module
					if( uec.getContext().getLogicalParent() != null )
					{
						// Each selected event goes to the logical parent's collector; without a
						// parent nothing is forwarded.
						for( int i = 0; i < forwardingCollector.size(); i++ )
						{
							uec.getContext().getLogicalParent().getLogEventCollector().receiveLogEvent( forwardingCollector.get( i ) );
						}
					}

					// return the number of forwarded messages
					functionValue = new UPLNumeric( forwardingCollector.size(), (short)0 );
					// The count of selected events is returned even when there was no parent to
					// receive them.
					return functionValue;
				}
				case 125: 	// signature: <void>:forward-log-message( logLevel:Id, messageId:Numeric, message* )
				{
					UPLId logLevel = (UPLId)arguments.getValue( 0 );
					UPLNumeric logNumeric = (UPLNumeric)arguments.getValue( 1 );

					// The level name becomes a number, and all arguments from index 2 on form the
					// message text.
					int level = LogEvent.getLevelId( logLevel.getAsString() );

					StringBuffer sbc = new StringBuffer();
					for( int i = 2; i < arguments.size(); i++ )
					{
						sbc.append( arguments.getValue( i ).getAsString() );
					}

					LogEvent logEvent = null;

					logEvent = new LogEvent(
										level,
										(int)logNumeric.getValueRounded(),
										sbc.toString()
										);
					// forward to the logical parent of the current module
					if( uec.getContext().getLogicalParent() != null )
					{
						// Without a logical parent the event is dropped silently and the call
						// still returns Void.
						uec.getContext().getLogicalParent().getLogEventCollector().receiveLogEvent( logEvent );
					}
					break;
				}
				case 126:	// signature: TYPE_NUMERIC:get-color-component( colorVal:Color, component:Id )
				{
					UPLColor colorValue = (UPLColor)arguments.getValue( 0 );
					UPLId selector = (UPLId)arguments.getValue( 1 );
					// The component name is matched without regard to case; any other name leaves
					// the Void value, which is returned.
					if( selector.getAsString().equalsIgnoreCase( "red" ) )
					{
						functionValue = new UPLNumeric( colorValue.getRed(), (short)0 );
					}
					else if( selector.getAsString().equalsIgnoreCase( "green" ) )
					{
						functionValue = new UPLNumeric( colorValue.getGreen(), (short)0 );
					}
					else if( selector.getAsString().equalsIgnoreCase( "blue" ) )
					{
						functionValue = new UPLNumeric( colorValue.getBlue(), (short)0 );
					}
					else if( selector.getAsString().equalsIgnoreCase( "alpha" ) )
					{
						functionValue = new UPLNumeric( colorValue.getAlpha(), (short)0 );
					}
					return functionValue;
				}

				case 128:	// signature: List:string-to-codepoints(String)
				{
					UPLString string = (UPLString)arguments.getValue( 0 );
					functionValue = new UPLList();
					String build = string.getAsString();
					// The index moves by Character.charCount() of each code point, so a surrogate
					// pair yields one number: "Ab" gives [65, 98].
					for( int i = 0, cp = 0; i < build.length(); i += Character.charCount( cp ) )
					{
						cp = build.codePointAt( i );
						((UPLList)functionValue).append( new UPLNumeric( cp ) );
					}
					break;
				}

				case 129:	// signature: TYPE_STRING:codepoints-to-string(List)
				{
					UPLList stringList = (UPLList)arguments.getValue( 0 );

					StringBuffer sb = new StringBuffer();
					for( int i = 0; i < stringList.getLength(); i++ )
					{
						// Each item is cast to Numeric and rounded, so [72, 105] gives "Hi". A
						// non-numeric item throws from castToNumeric(), which is not caught here.
						UPLNumeric arg = UPLNumeric.castToNumeric( stringList.getValue( i ) );
						sb.appendCodePoint( (int)arg.getValueRounded() );
					}
					functionValue = new UPLString( sb.toString() );
					break;
				}

				case 130:	// signature: null:fs-create(type:Id, path:String[, target:String] )
				{
					UPLId type = (UPLId)arguments.getValue( 0 );
					UPLString filePath = (UPLString)arguments.getValue( 1 );
					switch( signatures.getMatchedSignature().getId() )
					{

						// fs-create() signatures
						case 1: 	// signature: null:fs-create(type:Id, path:String)
							// The type Id is compared without regard to case; only these four are
							// passed on to createFile().
							if( type.getAsString().equalsIgnoreCase( "FILE" ) ||
								type.getAsString().equalsIgnoreCase( "FOLDER" ) ||
								type.getAsString().equalsIgnoreCase( "FILE-REPLACE" ) ||
								type.getAsString().equalsIgnoreCase( "FOLDER-REPLACE" ) )
							{
								functionValue = new UPLBool( uec.createFile( type.getAsString(), filePath.getAsString() ) );
							}
							else
							{
								throw new UPLExecutionException( position.getPosition() + ": fs-create( type, path ) : unsupported selector for ''type'' parameter: ''" + type.getAsString() + "'' (must be one of { FILE, FILE-REPLACE, FOLDER, FOLDER-REPLACE })", UPLExecutionException.kEXCEPTION_EVAL );
							}
							break;

						case 2: 	// signature: null:fs-create(type:Id, src:String, target:String)
							UPLString linkTarget = (UPLString)arguments.getValue( 2 );
							// The three-argument form accepts only SYMLINK, and createSymlink()
							// receives the type, the link path and the link target.
							if( type.getAsString().equalsIgnoreCase( "SYMLINK" ) )
							{
								functionValue = new UPLBool( uec.createSymlink( type.getAsString(), filePath.getAsString(), linkTarget.getAsString() ) );
							}
							else
							{
								throw new UPLExecutionException( position.getPosition() + ": fs-create( type, src, target ) : unsupported selector for ''type'' parameter: ''" + type.getAsString() + "'' (must be SYMLINK)", UPLExecutionException.kEXCEPTION_EVAL );
							}
							break;
						default: // this should never happen
					}
					break;
				}

				case 131:	// signature: get-environment-value( key )
				{
					// The key is mapped to a property name by prefixing "de.lanrovia.upcast."
					// and turning '-' into '.': "log-level" becomes
					// "de.lanrovia.upcast.log.level".
					functionValue = ValueConverter.fromJavaValue( uec.getContext().getPipeline().getEnvironmentValue( "de.lanrovia.upcast." + arguments.getValue( 0 ).getAsString().replace( '-', '.' ) ) );
					break;
				}

				case 132:	// signature: set-var( a:Id, value:Value )
				{
					// Realm names go to setRealmValue() and other names to the parameter stack;
					// the namespace test is the same one get-var uses.
					UPLId varId2 = (UPLId)arguments.getValue( 0 );
					UPLValue value2 = arguments.getValue( 1 );

					QualifiedName varQualifiedName2 = varId2.getQualifiedName();
					try
					{
						if( varQualifiedName2.getNamespaceUri() != null &&
							Constants.kVarRealmNamespaceNames.contains( varQualifiedName2.getNamespaceUri() ) )
						{
							uec.setRealmValue( varQualifiedName2, value2 );
						}
						else
						{
							uec.getEnvironment().getParameterStack().setVariable( varQualifiedName2, value2 );
						}
						// The assigned value is also the value of the call.
						functionValue = value2;
					}
					catch( UPLException spe )
					{
						throw new UPLExecutionException( uec.peekContext().getPosition() + ": " + spe.toString(), UPLExecutionException.kEXCEPTION_EVAL );
					}
					break;
				}
				case 133:	// signature: parse-numbering( value:String, formatSyntax:List )
				{
					UPLString value2 = (UPLString)arguments.getValue( 0 );
					UPLList formatSyntax = (UPLList)arguments.getValue( 1 );
					try
					{
						// The UPL list is converted to a Java list before NumberFormatting parses
						// the format tokens; only NumberFormatException is turned into an
						// evaluation error here.
						ArrayList formatSyntax2 = (ArrayList)ValueConverter.toJavaValue( formatSyntax );
						ArrayList numbers = NumberFormatting.parseNumbering( value2.getAsString(), NumberFormatting.parseNumberingTokens( formatSyntax2 ) );
						// The numbers of the levels, joined by dots: "1.a.iii" with 1 . a . i gives "1.1.3".
						StringBuffer levelString = new StringBuffer();
						for( int n = 0; n < numbers.size(); n++ )
						{
							levelString.append( n > 0 ? "." : "" ).append( numbers.get( n ) );
						}
						functionValue = ValueConverter.fromJavaValue( levelString.toString() );
					}
					catch( NumberFormatException ex )
					{
						throw new UPLExecutionException( position.getPosition() + ": " + ex.toString(), UPLExecutionException.kEXCEPTION_EVAL );
					}
					break;
				}
				case 134:	// signature: wl-convert-doc-to-rtf( src:String, dest:String[, macro:String[, timeout:Numeric]] )
				{
					UPLString sourceFile2 = (UPLString)arguments.getValue( 0 );
					UPLString destFile2 = (UPLString)arguments.getValue( 1 );
					DiskFile src = new DiskFile( sourceFile2.getAsString() );
					DiskFile dst = new DiskFile( destFile2.getAsString() );

					// reestablish connection to Word if it is lost
					uec.getContext().getAppObject().reestablishOfficeGateway();
					OfficeBridge wl = uec.getContext().getAppObject().getWindowsBridge();

					// The return code stays -9999 when there is no bridge or the source file does
					// not exist, and no conversion is tried.
					int returnCode = -9999;
					if( wl != null && src.exists() )
					{
						// default timeout is 300
						switch( signatures.getMatchedSignature().getId() )
						{
							case 1: 	// signature: wl-convert-doc-to-rtf(src:String, dest:String)
							{
								///////////////////////////////////////////////////////
								///  W O R D   C O N V E R S I O N   F O R   W I N
								///////////////////////////////////////////////////////
								wl.setTimeout( 300 );
								// With no macro name and a fixed timeout of 300, form 1 passes an
								// empty string as the macro.
								if( wl.isAvailable() == true )
								{
									returnCode = wl.convertDocToRtf(
															uec.getContext().getLogger(),
															"",
															src.toLocalPathString(),
															dst.toLocalPathString()
															);
									// A code other than kSUCCESS is logged as message -18 with
									// source and destination.
									if( returnCode != OfficeBridge.kSUCCESS )
									{
										uec.getContext().getLogger().message( -18, new Object[]
										{
											src, dst
										} );
									}
									else
									{
										// A reported success without a destination file is logged
										// the same way and the code is set back to -9999.
										if( dst.exists() == false )
										{
											uec.getContext().getLogger().message( -18, new Object[]
											{
												src, dst
											} );
											returnCode = -9999;
										}
									}
								}
								else
								{
									// it is possible that Word failed to start up
									uec.getContext().getLogger().message( -19, new Object[]
									{
										src
									} );
									// When the bridge is not available, message -19 is logged and
									// kUNAVAILABLE is returned.
									returnCode = OfficeBridge.kUNAVAILABLE;
								}
								// The size of the destination is logged after every attempt,
								// including failed ones.
								uec.getContext().getLogger().detail( "The tempfile '" + dst + "' is " + dst.getFile().length() + " bytes in size." );
							}
							break;
							case 2: 	// signature: wl-convert-doc-to-rtf(src:String, dest:String, macroName:String)
							{
								///////////////////////////////////////////////////////
								///  W O R D   C O N V E R S I O N   F O R   W I N
								///////////////////////////////////////////////////////
								wl.setTimeout( 300 );
								if( wl.isAvailable() == true )
								{
									// Form 2 takes the macro name from argument 3, using an empty
									// string when that value is null.
									returnCode = wl.convertDocToRtf(
															uec.getContext().getLogger(),
															( arguments.getValue( 2 ) == null ? "" : arguments.getValue( 2 ).getAsString() ),
															src.toLocalPathString(),
															dst.toLocalPathString()
															);
									if( returnCode != OfficeBridge.kSUCCESS )
									{
										uec.getContext().getLogger().message( -18, new Object[]
										{
											src, dst
										} );
									}
									else
									{
										if( dst.exists() == false )
										{
											uec.getContext().getLogger().message( -18, new Object[]
											{
												src, dst
											} );
											returnCode = -9999;
										}
									}
								}
								else
								{
									// it is possible that Word failed to start up
									uec.getContext().getLogger().message( -19, new Object[]
									{
										src
									} );
									returnCode = OfficeBridge.kUNAVAILABLE;
								}
								uec.getContext().getLogger().detail( "The tempfile '" + dst + "' is " + dst.getFile().length() + " bytes in size." );
							}
							break;
							case 3: 	// signature: wl-convert-doc-to-rtf(src:String, dest:String, macroName:String, timeout:Numeric)
							{
								///////////////////////////////////////////////////////
								///  W O R D   C O N V E R S I O N   F O R   W I N
								///////////////////////////////////////////////////////
								wl.setTimeout( (int)( ( arguments.getValue( 3 ) == null ? 300L : ( (UPLNumeric)arguments.getValue( 3 ) ).getValueRounded() ) ) );
								// Form 3 also takes the timeout from argument 4, rounded, with 300
								// used when that value is null.
								if( wl.isAvailable() == true )
								{
									returnCode = wl.convertDocToRtf(
															uec.getContext().getLogger(),
															( arguments.getValue( 2 ) == null ? "" : arguments.getValue( 2 ).getAsString() ),
															src.toLocalPathString(),
															dst.toLocalPathString()
															);
									if( returnCode != OfficeBridge.kSUCCESS )
									{
										uec.getContext().getLogger().message( -18, new Object[]
										{
											src, dst
										} );
									}
									else
									{
										if( dst.exists() == false )
										{
											uec.getContext().getLogger().message( -18, new Object[]
											{
												src, dst
											} );
											returnCode = -9999;
										}
									}
								}
								else
								{
									// it is possible that Word failed to start up
									uec.getContext().getLogger().message( -19, new Object[]
									{
										src
									} );
									returnCode = OfficeBridge.kUNAVAILABLE;
								}
								uec.getContext().getLogger().detail( "The tempfile '" + dst + "' is " + dst.getFile().length() + " bytes in size." );
							}
							break;
						}
					}
					functionValue = new UPLNumeric( returnCode );
					break;
				}

				case 135:	// signature: wl-convert-rtf-to-doc( src:String, dest:String[, timeout:Numeric] )
				{
					UPLString sourceFile2 = (UPLString)arguments.getValue( 0 );
					UPLString destFile2 = (UPLString)arguments.getValue( 1 );
					DiskFile src = new DiskFile( sourceFile2.getAsString() );
					DiskFile dst = new DiskFile( destFile2.getAsString() );

					// reestablish connection to Word if it is lost
					uec.getContext().getAppObject().reestablishOfficeGateway();
					OfficeBridge wl = uec.getContext().getAppObject().getWindowsBridge();

					// Keeps -9999 unless the bridge exists, the source exists and a conversion is
					// attempted.
					int returnCode = -9999;
					if( wl != null && src.exists() )
					{
						// default timeout is 300
						switch( signatures.getMatchedSignature().getId() )
						{

							case 1: 	// signature: wl-convert-rtf-to-doc(src:String, dest:String)
							{
								///////////////////////////////////////////////////////
								///  W O R D   C O N V E R S I O N   F O R   W I N
								///////////////////////////////////////////////////////
								wl.setTimeout( 300 );
								// Before converting, an existing destination is deleted. If it
								// cannot be deleted, message -95 is logged, the code stays -9999
								// and break leaves the switch without converting.
								uec.getContext().getLogger().debug( "converting " + src + " to " + dst );
								// destination file must be deleted if exists
								if( dst.exists() )
								{
									uec.getContext().getLogger().detail( "destination file " + dst + " already exists" );
									if( dst.getFile().delete() )
									{
										uec.getContext().getLogger().debug( dst + " deleted" );
									}
									else
									{
										uec.getContext().getLogger().message( -95, new Object[]
										{
											dst
										} );
										returnCode = -9999;
										break;
									}
								}
								// Unlike the other direction, no macro name is passed, and success
								// is logged with the destination's size.
								returnCode = wl.convertRtfToDoc(
														uec.getContext().getLogger(),
														src.toLocalPathString(),
														dst.toLocalPathString()
														);
								///////////////////////////////////////////////////////
								if( returnCode == OfficeBridge.kSUCCESS )
								{
									uec.getContext().getLogger().detail( "The destfile '" + dst + "' is " + dst.getFile().length() + " bytes in size." );
								}
								else
								{
									uec.getContext().getLogger().message( -18, new Object[]
									{
										src, dst
									} );
								}
							}
							break;
							case 2: 	// signature: wl-convert-rtf-to-doc(src:String, dest:String, timeout:Numeric)
							{
								///////////////////////////////////////////////////////
								///  W O R D   C O N V E R S I O N   F O R   W I N
								///////////////////////////////////////////////////////
								wl.setTimeout( (int)( ( arguments.getValue( 2 ) == null ? 300L : ( (UPLNumeric)arguments.getValue( 2 ) ).getValueRounded() ) ) );
								// Form 2 differs from form 1 only in reading the timeout from
								// argument 3, with 300 used when that value is null.
								uec.getContext().getLogger().debug( "converting " + src + " to " + dst );
								// destination file must be deleted if exists
								if( dst.exists() )
								{
									uec.getContext().getLogger().detail( "destination file " + dst + " already exists" );
									if( dst.getFile().delete() )
									{
										uec.getContext().getLogger().debug( dst + " deleted" );
									}
									else
									{
										uec.getContext().getLogger().message( -95, new Object[]
										{
											dst
										} );
										returnCode = -9999;
										break;
									}
								}
								returnCode = wl.convertRtfToDoc(
														uec.getContext().getLogger(),
														src.toLocalPathString(),
														dst.toLocalPathString()
														);
								///////////////////////////////////////////////////////
								if( returnCode == OfficeBridge.kSUCCESS )
								{
									uec.getContext().getLogger().detail( "The destfile '" + dst + "' is " + dst.getFile().length() + " bytes in size." );
								}
								else
								{
									uec.getContext().getLogger().message( -18, new Object[]
									{
										src, dst
									} );
								}
							}
							break;
						}
					}
					functionValue = new UPLNumeric( returnCode );
					break;
				}
				case 136:	// signature: insert-nodes(node:Id, src:String)
							// signature: insert-nodes(position:String, node:Id, src:String)
				{
					String topic = "";
					UPLString posSelector = null;
					String position2 = "";
					UPLId qnNodeName2 = null;
					UPLString pathValue = null;
					String nodePath = "";
					switch( signatures.getMatchedSignature().getId() )
					{

						case 1: 	// signature: insert-nodes(node:Id, src:String)
							// Without a position argument the position string is ".".
							posSelector = new UPLString( "." );		// this is the default position: "."
							qnNodeName2 = (UPLId)arguments.getValue( 0 );
							pathValue = (UPLString)arguments.getValue( 1 );
							break;
						case 2: 	// signature: insert-nodes(position:String, node:Id, src:String)
							posSelector = (UPLString)arguments.getValue( 0 );
							qnNodeName2 = (UPLId)arguments.getValue( 1 );
							pathValue = (UPLString)arguments.getValue( 2 );
							break;
					}
					nodePath = pathValue.getAsString();
					topic = qnNodeName2.getAsString();
					position2 = posSelector.getAsString();

					// The node name, position string and source path are passed as strings
					// together with this call's context.
					functionValue = new UPLBool( uec.insertNode( position.getContext(), position2, topic, nodePath ) );
					return functionValue;
				}

				case 137:	// signature: TYPE_NUMERIC:min( a:Numeric, b:Numeric )

					// arguments: Numeric, Numeric
					UPLNumeric numericVal1 = (UPLNumeric)arguments.getValue( 0 );
					UPLNumeric numericVal2 = (UPLNumeric)arguments.getValue( 1 );

					// min() and max() only compare values of the same power; the result keeps that
					// power, so two lengths give a length.
					if( numericVal1.getPow() != numericVal2.getPow() )
					{
						throw new UPLExecutionException( getPosition().getPosition() + ": cannot calculate min(" + numericVal1 + "," + numericVal2 + "): both operands must be of the same power", UPLExecutionException.kEXCEPTION_TYPE_CONVERSION );
					}
					double val = Math.min( numericVal1.getValue(), numericVal2.getValue() );
					functionValue = new UPLNumeric( val, numericVal1.getPow() );
					return functionValue;

				case 138:	// signature: TYPE_NUMERIC:max( a:Numeric, b:Numeric )

					// arguments: Numeric, Numeric
					numericVal1 = (UPLNumeric)arguments.getValue( 0 );
					numericVal2 = (UPLNumeric)arguments.getValue( 1 );

					if( numericVal1.getPow() != numericVal2.getPow() )
					{
						throw new UPLExecutionException( getPosition().getPosition() + ": cannot calculate max(" + numericVal1 + "," + numericVal2 + "): both operands must be of the same power", UPLExecutionException.kEXCEPTION_TYPE_CONVERSION );
					}
					val = Math.max( numericVal1.getValue(), numericVal2.getValue() );
					functionValue = new UPLNumeric( val, numericVal1.getPow() );
					return functionValue;

				case 139:	// signature: TYPE_NUMERIC:abs( a:Numeric )

					// arguments: Numeric
					numericVal1 = (UPLNumeric)arguments.getValue( 0 );

					// abs() keeps the power of its argument.
					val = Math.abs( numericVal1.getValue() );
					functionValue = new UPLNumeric( val, numericVal1.getPow() );
					return functionValue;

				case 140:	// signature: TYPE_STRING:string-join( a:List, b:String )
					switch( signatures.getMatchedSignature().getId() )
					{

						case 1: 	// signature: TYPE_STRING:string-join( a:List, b:String )

							// arguments: List, String
							list1 = (UPLList)arguments.getValue( 0 );
							string1 = (UPLString)arguments.getValue( 1 );

							// Joining is done by UPLString.castToString() with the separator
							// string.
							functionValue = UPLString.castToString( list1, string1 );
							break;
						default: // this should never happen
					}
					break;

				case 141:	// signature: TYPE_BOOL:is-filetype( type:Id, path:String )

					id = (UPLId)arguments.getValue( 0 );
					stringValue = (UPLString)arguments.getValue( 1 );
					// The type Id is matched without regard to case. DOC, DOCX, RTF and WORD each
					// call their own Utility test on the path; any other type raises an error.
					if( id.getAsString().equalsIgnoreCase( "DOC" ) )
					{
						functionValue = new UPLBool( Utility.isDocFile( new DiskFile( stringValue.getAsString() ) ) );
					}
					else if( id.getAsString().equalsIgnoreCase( "DOCX" ) )
					{
						functionValue = new UPLBool( Utility.isDocxFile( new DiskFile( stringValue.getAsString() ) ) );
					}
					else if( id.getAsString().equalsIgnoreCase( "RTF" ) )
					{
						functionValue = new UPLBool( Utility.isRTFFile( new DiskFile( stringValue.getAsString() ) ) );
					}
					else if( id.getAsString().equalsIgnoreCase( "WORD" ) )
					{
						functionValue = new UPLBool( Utility.isWordFile( new DiskFile( stringValue.getAsString() ) ) );
					}
					else
					{
						throw new UPLExecutionException( position.getPosition() + ": unsupported filetype " + id.getAsString().toUpperCase() + ", must be one of: { DOC, RTF, WORD }", UPLExecutionException.kEXCEPTION_EVAL );
					}
					return functionValue;

				case 143:	// signature: List:set-value-at(a:List, b:Numeric, c:Value)
				{

					// arguments: List, Numeric, Value
					list1 = (UPLList)arguments.getValue( 0 );
					index = (UPLNumeric)arguments.getValue( 1 );
					UPLValue newValue2 = arguments.getValue( 2 );

					// The index is 1-based and rounded as in value-at(). The list is modified by
					// setValue() and returned, and any exception is wrapped with the call
					// position.
					int intIndex2 = (int)Math.round( index.getValue() - 1 );

					try
					{
						list1.setValue( intIndex2, newValue2 );
						functionValue = list1;
					}
					catch( Exception ex )
					{
						throw new UPLExecutionException( position.getPosition() + ex.toString(), UPLExecutionException.kEXCEPTION_EVAL );
					}
					return functionValue;
				}
				case 144:	// signature: TYPE_NUMERIC:get-string-width( a:String, b:String, c:Numeric, d:bold, e:italic )

					UPLString text = (UPLString)arguments.getValue( 0 );
					UPLString face = (UPLString)arguments.getValue( 1 );
					UPLNumeric size = (UPLNumeric)arguments.getValue( 2 );
					UPLBool isBold = (UPLBool)arguments.getValue( 3 );
					UPLBool isItalic = (UPLBool)arguments.getValue( 4 );

					// The width from measureTextWidth() is concatenated with the suffix "tw" and
					// passed to the String constructor of UPLNumeric; a width of 1440 gives
					// "1440tw".
					functionValue = new UPLNumeric(
										""
										+ uec.measureTextWidth(
										text,
										face,
										size,
										isBold,
										isItalic
										)
										+ "tw"
										);
					return functionValue;


				case 145:	// signature: TYPE_STRING:read( path:String, encoding:String )
				{
					UPLString fileName2 = (UPLString)arguments.getValue( 0 );
					UPLString encoding = (UPLString)arguments.getValue( 1 );
					DiskFile inFile = new DiskFile( fileName2.getAsString() );
					try
					{
						// The whole file is read in the given encoding; a read failure becomes an
						// IO-type execution exception.
						StringBuffer text2 = inFile.readToStringBuffer( encoding.getAsString() );
						functionValue = new UPLString( text2.toString() );
					}
					catch( Exception e )
					{
						throw new UPLExecutionException( position.getPosition() + ": " + e.getMessage(), UPLExecutionException.kEXCEPTION_IO );
					}
					return functionValue;
				}
				case 146:	// signature: List:readln( path:String, encoding:String )
				{
					UPLString fileName2 = (UPLString)arguments.getValue( 0 );
					UPLString encoding = (UPLString)arguments.getValue( 1 );
					DiskFile inFile = new DiskFile( fileName2.getAsString() );
					try
					{
						StringBuffer text2 = inFile.readToStringBuffer( encoding.getAsString() );
						// readln returns one String per line produced by
						// Utility.splitTextToLines().
						ArrayList lines2 = Utility.splitTextToLines( text2.toString(), false, false );
						functionValue = new UPLList();
						for( int i = 0; i < lines2.size(); i++ )
						{
							((UPLList)functionValue).append( new UPLString( lines2.get( i ).toString() ) );
						}
					}
					catch( Exception e )
					{
						throw new UPLExecutionException( position.getPosition() + ": " + e.getMessage(), UPLExecutionException.kEXCEPTION_IO );
					}
					return functionValue;
				}
				case 147:	// signature: <void>:hoist-attribute( direction:Id, attribute:Id )
							// signature: <void>:hoist-attribute( direction:Id, attribute:Id, childName:Id )
							// signature: <void>:hoist-attribute( direction:Id, attribute:Id, childList:List)
							// signature: <void>:hoist-attribute( direction:Id, attribute:Id, childList:List, newName:Id)
				{
					UPLId whichEnd = null;
					UPLId attribute = null;
					UPLId childName = null;
					UPLList childList = null;
					UPLId newName = null;
					whichEnd = (UPLId)arguments.getValue( 0 );
					attribute = (UPLId)arguments.getValue( 1 );
					try
					{
						// Form 4 passes the new name in the slot that form 2 uses for the child
						// name, together with the child list.
						switch( signatures.getMatchedSignature().getId() )
						{

							case 1: 	// signature: <void>:hoist-attribute( direction:Id, attribute:Id )
								uec.runLoop( position.getContext(), whichEnd, attribute, null, null );
								break;
							case 2: 	// signature: <void>:hoist-attribute( direction:Id, attribute:Id, childName:Id )
								childName = (UPLId)arguments.getValue( 2 );
								uec.runLoop( position.getContext(), whichEnd, attribute, childName, null );
								break;
							case 3: 	// signature: <void>:hoist-attribute( direction:Id, attribute:Id, childList:List)
								childList = (UPLList)arguments.getValue( 2 );
								uec.runLoop( position.getContext(), whichEnd, attribute, null, childList );
								break;
							case 4: 	// signature: <void>:hoist-attribute( direction:Id, attribute:Id, childList:List, newName:Id)
								childList = (UPLList)arguments.getValue( 2 );
								newName = (UPLId)arguments.getValue( 3 );
								uec.runLoop( position.getContext(), whichEnd, attribute, newName, childList );
								break;
						}
					}
					catch( UPLException ex )
					{
						throw new UPLExecutionException( position.getPosition() + ": an exception during hoist-attr() has occurred: " + ex.toString(), UPLExecutionException.kEXCEPTION_EVAL );
					}
					break;
				}
				case 148:	// signature: eval( a:Prg )
				{
					UPLPrg kodePrg = (UPLPrg)arguments.getValue( 0 );

					try
					{
						// The program value is evaluated in the current context. A
						// UPLValueException is rethrown as a new UPLValueException that carries
						// the position.
						functionValue = kodePrg.evalActually( uec );
						break;
					}
					catch( UPLValueException spe )
					{
						throw new UPLValueException( position.getPosition() + ": Error while processing eval: " + spe.toString() );
					}
				}
				case 149:	// signature: <String>:resolve-uri( a:String )
							// signature: <String>:resolve-uri( a:String, b:String )
					UPLString resolvePath = null;
					switch( signatures.getMatchedSignature().getId() )
					{

						case 1: 	// signature: <String>:resolve-uri( a:String)
							resolvePath = (UPLString)arguments.getValue( 0 );
							try
							{
								// The relative path is resolved against the URL of the pipeline
								// file; a failure returns a UPLNull holding the exception text.
								String myUri = uec.getContext().getPipeline().getPipelineFile().toURLString();
								DiskFile d = new DiskFile( DiskFile.calcAbsolutePath( myUri, resolvePath.getAsString() ) );
								functionValue = new UPLString( d.toURLString() );
							}
							catch( Exception e )
							{
								functionValue = new UPLNull( e.toString() );
							}
							return functionValue;
						case 2: 	// signature: <String>:resolve-uri( a:String, b:String )
								// b is resolved against the pipeline location first, then a against the result
							UPLString relativePath2 = (UPLString)arguments.getValue( 0 );
							UPLString relativePath1 = (UPLString)arguments.getValue( 1 );
							try
							{
								// The second argument is resolved first and its result becomes the
								// base for the first argument.
								String parent = DiskFile.calcAbsolutePath( uec.getContext().getPipeline().getPipelineFile().toURLString(), relativePath1.getAsString() );
								String absolute = DiskFile.calcAbsolutePath( parent, relativePath2.getAsString() );
								functionValue = new UPLString( new DiskFile( absolute ).toURLString() );
							}
							catch( Exception e )
							{
								functionValue = new UPLNull( e.toString() );
							}
							return functionValue;
					}
					break;
				case 150:	// signature: <String>:relativize-uri( a:String, b:String )
					UPLString absolutePath1 = (UPLString)arguments.getValue( 0 );
					UPLString absolutePath2 = (UPLString)arguments.getValue( 1 );

					try
					{
						// The second argument is passed as the first parameter of
						// calcRelativePathToFileURL(); a failure returns a UPLNull rather than an
						// error.
						functionValue = new UPLString( DiskFile.calcRelativePathToFileURL( absolutePath2.getAsString(), absolutePath1.getAsString(), ".." ) );
					}
					catch( Exception e )
					{
						functionValue = new UPLNull( e.toString() );
					}
					return functionValue;

				case 151:	// signature: TYPE_STRING:generate-uuid()

					functionValue = new UPLString( Utility.generateUUID() );
					return functionValue;

				case 152:	// signature: wl-run-command(macro:String, params:List[, timeout:Numeric])
				{
					UPLString command = (UPLString)arguments.getValue( 0 );
					UPLList parameters = (UPLList)arguments.getValue( 1 );
					// Without a third argument the timeout is 300.
					UPLNumeric taskTimeout = new UPLNumeric( 300.0 );

					// reestablish connection to Word if it is lost
					uec.getContext().getAppObject().reestablishOfficeGateway();
					OfficeBridge wl = uec.getContext().getAppObject().getWindowsBridge();
					int returnCode = -9999;
					// Without a bridge functionValue is left untouched, so the call returns Void
					// and returnCode is not used.
					if( wl != null )
					{
						switch( signatures.getMatchedSignature().getId() )
						{
							case 1: 	// signature: wl-run-command(macro:String, params:List)
								break;
							case 2: 	// signature: wl-run-command(macro:String, params:List, timeout:Numeric)
								taskTimeout = (UPLNumeric)arguments.getValue( 2 );
								break;
						}
						uec.getContext().getLogger().debug( "running WordLink command " + command + " with parameters " + parameters );
						// The parameter list is converted to a Java ArrayList and the timeout is
						// rounded to an int.
						returnCode = wl.runCommand(
												uec.getContext().getLogger(),
												command.getAsString(),
												parameters.getAsArrayList(),
												(int)taskTimeout.getValueRounded()
												);
						functionValue = new UPLNumeric( returnCode );
					}
					break;
				}
				case 153:	// signature: create-log-writer( logScope:Id, filename:String, encoding:String, logLevel:Id )
				{
					UPLId logScope2 = (UPLId)arguments.getValue( 0 );
					UPLString filename = (UPLString)arguments.getValue( 1 );
					UPLString encoding = (UPLString)arguments.getValue( 2 );
					UPLId logLevel = (UPLId)arguments.getValue( 3 );
					LoggingContextObject lco = null;
					String loggingContext = null;
					// "application", "pipeline" and "module" pick the logging context object. Any
					// other scope leaves both variables null, and createLogWriter() is still
					// called with them.
					if( logScope2.getAsString().equalsIgnoreCase( "application" ) )
					{
						lco = uec.getContext().getAppObject();
						loggingContext = "application";
					}
					else if( logScope2.getAsString().equalsIgnoreCase( "pipeline" ) )
					{
						lco = uec.getContext().getPipeline();
						loggingContext = "pipeline";
					}
					else if( logScope2.getAsString().equalsIgnoreCase( "module" ) )
					{
						// The "module" scope needs the evaluation context to be a Module;
						// otherwise an error is raised before a writer is created.
						if( uec.getContext() instanceof Module == false )
						{
							throw new UPLExecutionException( position.getPosition() + ": the 'MODULE' context is not available at this UPL evaluation context position for function create-log-writer()", UPLExecutionException.kEXCEPTION_EVAL );
						}
						lco = uec.getContext();
						loggingContext = "module";
					}
					String writerId = uec.getContext().getAppObject().createLogWriter( loggingContext, lco, filename.getAsString(), encoding.getAsString(), logLevel.getAsString() );
					// A null writer id is turned into a UPLNull that names the file; otherwise the
					// id is returned as an Id.
					if( writerId == null )
					{
						functionValue = new UPLNull( "could not create log-writer writing to " + filename.getAsString() );
					}
					else
					{
						functionValue = new UPLId( writerId );
					}
					break;
				}
				case 154:	// signature: <bool>discard-log-writer( writerId:Id )
				{
					UPLId logWriterId = null;
					logWriterId = (UPLId)arguments.getValue( 0 );
					// The application object reports whether a writer with that id was discarded.
					functionValue = new UPLBool( uec.getContext().getAppObject().discardLogWriter( logWriterId.getAsString() ) );
					break;
				}
				default:
			}

			// Several cases can leave functionValue null, for example get-var with a null default
			// or get-rulemode; that is reported as an error naming the function.
			if( functionValue == null )
			{
				if( position != null )
				{
					throw new UPLExecutionException( position.getPosition() + ": Function '" + name.getExpandedName() + "' did not return value.", UPLExecutionException.kEXCEPTION_EVAL );
				}
				throw new UPLExecutionException( "Function '" + name.getExpandedName() + "' did not return value.", UPLExecutionException.kEXCEPTION_EVAL );
			}
		}
		else
		{
			// no signature matches the actual arguments
			String argTypes = "";
			// The actual argument type names are joined with ", " to show which types were passed.
			for( int i = 0; i < (int)arguments.size(); i++ )
			{
				if( i > 0 ) argTypes += ", ";
				argTypes += (arguments.getValue( i ) ).getTypeName();
			}
			String whereError = position.getPosition() + ": wrong actual parameters [" + argTypes + "] for internal function '" + name.getExpandedName() + "'.";
			// describeSignatures() lists every registered signature, so the message shows what
			// would have been accepted.
			String acceptedSignatures = whereError + " Accepted signatures are: " + signatures.describeSignatures();
			throw new UPLExecutionException( acceptedSignatures, UPLExecutionException.kEXCEPTION_EVAL );
		}
		return functionValue;
	}

	// evaluates the arguments, resolves the user-defined function for function code 1
	// and returns true if the arguments match one of the accepted signatures

	private boolean prepareSignature( NodeContext uec )
		throws UPLExecutionException
	{
		// always evaluate the arguments first
		arguments.execute( uec );

		// The arguments were already evaluated by the statement above this check, so the user
		// overload is resolved from evaluated values.
		if( functionCode == 1 ) // user-defined function code
		{
			try
			{
				// The registry picks the overload from the name and the evaluated arguments;
				// failure becomes an evaluation error with the position.
				resolvedFunction = userFunctions.resolveFunction( name.getExpandedName(), arguments );
			}
			catch( UPLException spe )
			{
				throw new UPLExecutionException( position.getPosition() + ": " + spe.toString(), UPLExecutionException.kEXCEPTION_EVAL );
			}

			// the signature of the resolved user function replaces all others
			signatures = new SignatureList();
			// The new list holds one signature with id 1 built from the resolved parameter types,
			// replacing whatever was registered before.
			signatures.addSignature( 1, resolvedFunction.getParamTypes() );
		}
		// For builtins this uses the active signatures from the earlier arity test and records the
		// match that the dispatcher reads.
		return signatures.matchArguments( arguments );
	}

	/**
	 * Output the name and the arguments of this function call
	 * in a readable format for debugging purposes.
	 *
	 * @return				a basic description of the nature and content of this Statement
	 *
	 */

	@Override
	public String describe()
	{
		String toString = "";
		toString += "FUNCTIONCALL(";
		// getName() returns the expanded name, so the description matches the names compared in
		// selectFunctionCode().
		if( name != null ) toString += "name:" + this.getName() + ",";
		if( arguments != null ) toString += arguments.describe();
		toString += ")";
		return toString;
	}

	/**
	 * Returns the name of this function
	 *
	 * @return				the name of this function call
	 *
	 */

	public String getName()
	{
		// The expanded name is the same form selectFunctionCode() and the user registry use for
		// lookups.
		return name.getExpandedName();
	}

	/**
	 * Also used by the min() and max() error messages, which read the token through this getter.
	 */
	public Token getPosition()
	{
		return position;
	}

	/**
	 * Keeps the signatures of one function in registration order and works in three modes: exact
	 * arity, minimum arity, or any arguments. matchArgumentCount() must run before
	 * matchArguments() for the arity fields to be set, and the matched signature it stores is read
	 * by the dispatcher.
	 */
	private class SignatureList
	{
		// list of signatures to be matched
		private Vector signatures = null;

		// list of signatures matching the argument count
		private Vector activeSignatures = null;

		// the argumentCount - used as key to the list of possible signatures
		private int argumentCount = 0;

		// the matching signature that has eventually been found
		private ParamInfo matchedSignature = null;

		// automatically accept every call without argument testing
		private boolean anyArguments = false;

		// accept every call with at least minArguments, testing only those
		private int minArguments = -1;

		protected SignatureList()
		{
			// Only the full list is created here; the active list stays null until
			// matchArgumentCount() runs.
			signatures = new Vector();
		}

		// accept any number of arguments of any type except void;
		// overrides any signature registered with addSignature()
		protected void markAnyArguments()
		{
			// Once set, both match methods return before any registered signature is looked at.
			anyArguments = true;
		}

		// set the minimum number of arguments for all signatures
		protected void setMinArguments( int count )
		{
			// Switches matching to minimum-arity mode, in which only the first count arguments are
			// type-checked.
			minArguments = count;
		}

		// register an additional signature
		protected void addSignature( int paramId, int[] argumentTypes )
		{
			// The id is the number the dispatcher switches on; the order of calls fixes the order
			// in which signatures are tried.
			ParamInfo paramInfo = new ParamInfo( paramId, argumentTypes );
			signatures.add( paramInfo );
		}

		/**
		 * Selects the signatures that accept the given number of arguments;
		 * only those become "active" for matchArguments().
		 *
		 * @return			true if at least one signature accepts the number of arguments
		 *
		 */

		protected boolean matchArgumentCount( int argCount )
		{
			// In any-arguments mode the active list and stored count are left untouched.
			if( anyArguments == true )
			{
				return true;
			}
			// Stored for matchArguments(), which checks this many arguments in exact mode.
			argumentCount = argCount;
			boolean foundMatch = false;

			// Rebuilt on every call, so a new arity test drops the active signatures of the last
			// one.
			activeSignatures = new Vector();
			for( int i = 0; i < signatures.size(); i++ )
			{
				ParamInfo paramInfo = (ParamInfo)signatures.elementAt( i );

				if( minArguments == -1 )
				{
					// Without a minimum, a signature is active only when its length equals the
					// argument count.
					if( paramInfo.getArgumentCount() == argCount )
					{
						activeSignatures.add( paramInfo );
						foundMatch = true;
					}
				}
				else
				{
					// the signature must accept number of parameters that is
					// at least as high as the minArguments
					if( paramInfo.getArgumentCount() >= minArguments &&
						paramInfo.getArgumentCount() <= argCount )	// must match real argument count
					{
						// With a minimum, a signature is active when its length is at least the
						// minimum and at most the real count. For log() with minimum 1, a call
						// with 0 arguments finds none and a call with 3 activates the one-type
						// signature.
						activeSignatures.add( paramInfo );
						foundMatch = true;
					}
				}
			}
			// false means no signature accepts this count, which selectFunctionCode() reports as
			// 3.
			return foundMatch;
		}

		protected boolean matchArguments( ArgumentList argList )
			throws UPLExecutionException
		{
			// No signature is matched in this mode, so getMatchedSignature() stays null and the
			// dispatcher must not read it for these functions.
			if( anyArguments == true )
			{
				// every argument (except for VOID) is accepted
				for( int i = 0; i < argList.size(); i++ )
				{
					Statement failingArgument = null;
					int argType = argList.getValue( i ).getType();
					// Type kTYPE_VOID is rejected even though any number of arguments is allowed, so a
					// void-returning call cannot be passed to debug(), print() or println().
					if( argType == UPLValue.kTYPE_VOID )
					{
						failingArgument = argList.getExpression( i );
						// The error points at the source position of the argument expression, not
						// at the call.
						throw new UPLExecutionException( failingArgument.getSource().getPosition() + ": Void not allowed as a parameter.", UPLExecutionException.kEXCEPTION_EVAL );
					}
				}
				return true;
			}

			boolean matchedArguments = false;

			// If matchArgumentCount() never ran, all registered signatures are tried.
			if( activeSignatures == null ) activeSignatures = signatures;

			if( minArguments > -1 )
			{
				// Minimum-arity mode checks only the first minArguments values, so for
				// log-custom(module, info, 5, "x", "y") the first three are typed and the rest may
				// be anything.
				for( int i = 0; i < activeSignatures.size(); i++ )
				{
					ParamInfo paramInfo = (ParamInfo)activeSignatures.elementAt( i );
					int[] argTypes = paramInfo.getArgumentTypes();

					matchedArguments = true;
					// Only the first minArguments types of the signature are read.
					for( int k = 0; k < minArguments; k++ )
					{
						int argType = argList.getValue( k ).getType();
						// Type code kTYPE_VALUE in a signature acts as a wildcard; any other code must equal
						// the evaluated argument's type exactly.
						if( argTypes[ k ] == UPLValue.kTYPE_VALUE || argTypes[ k ] == argType )
						{
							// Any type or matching type
							continue;
						}
						else
						{
							matchedArguments = false;
							break;
						}
					}
					if( matchedArguments == true )
					{
						// The first signature whose checked types all fit wins, and the dispatcher
						// later reads its id.
						matchedSignature = paramInfo;
						return matchedArguments;
					}
				}
				// Returns false when no active signature fits; the matched signature keeps its
				// previous value.
				return matchedArguments;
			}

			// Exact mode checks argumentCount values against each active signature in turn.
			for( int i = 0; i < activeSignatures.size(); i++ )
			{
				ParamInfo paramInfo = (ParamInfo)activeSignatures.elementAt( i );
				int[] argTypes = paramInfo.getArgumentTypes();

				matchedArguments = true;
				// argumentCount comes from the last arity test; every active signature has exactly
				// that many types.
				for( int k = 0; k < argumentCount; k++ )
				{
					int argType = argList.getValue( k ).getType();
					if( argTypes[ k ] == UPLValue.kTYPE_VALUE || argTypes[ k ] == argType )
					{
						// Any type or matching type
						continue;
					}
					else
					{
						matchedArguments = false;
						break;
					}
				}
				if( matchedArguments == true )
				{
					// Because the first match wins, signatures of equal length are told apart by
					// their order: a more specific one must be added before a wildcard one.
					matchedSignature = paramInfo;
					return matchedArguments;
				}
			}
			// false here makes evaluateFunction() throw the wrong-parameters error that lists the
			// accepted signatures.
			return matchedArguments;
		}

		protected String describeSignatures()
		{
			// In any-arguments mode no signature list exists to print, so a fixed sentence is
			// returned.
			if( anyArguments == true )
			{
				return "(any arguments at any number are accepted)";
			}

			String signatureString = "";
			for( int i = 0; i < signatures.size(); i++ )
			{
				if( i > 0 ) signatureString += " ";
				// Signatures are numbered by their position in the list, which equals their id
				// when ids were added as 1, 2, 3 in order.
				signatureString += ( i + 1 ) + ": [";
				int[] argTypes = ( (ParamInfo)signatures.elementAt( i ) ).getArgumentTypes();
				for( int j = 0; j < argTypes.length; j++ )
				{
					if( j > 0 ) signatureString += ", ";
					signatureString += UPLValue.getTypeName( argTypes[ j ] );
				}
				// In minimum-arity mode each signature is shown as open-ended, since extra
				// arguments of any type are accepted.
				if( minArguments > -1 ) signatureString += ", (Value)*";
				signatureString += "]";
			}
			return signatureString;
		}

		public ParamInfo getMatchedSignature()
		{
			// Holds the match from the last successful matchArguments() in typed mode, or null
			// when there was none.
			return matchedSignature;
		}
	}

	/**
	 * Holds one signature: its id and the types of its parameters.
	 *
	 */

	private class ParamInfo
	{
		// id of this signature among the signatures of a function
		private int id = 0;

		// number of parameters
		private int argumentCount	= 0;

		// types of parameters
		private int[] argumentTypes = null;

		/**
		 * Describes one signature: the id the dispatcher switches on and the parameter types in
		 * order.
		 */
		protected ParamInfo( int paramId, int[] types )
		{
			this.id = paramId;
			// The arity is taken from the array length, so an empty array describes a function
			// without arguments.
			this.argumentCount = types.length;
			// The array is stored as given, so changing it later would change this signature.
			this.argumentTypes = types;
		}

		public int getArgumentCount()
		{
			return argumentCount;
		}

		public int[] getArgumentTypes()
		{
			return argumentTypes;
		}

		@Override
		public String toString()
		{
			// Only the id and the parameter count appear, not the types.
			return "ParamInfo id:" + this.id + " numberOfParams: " + this.argumentCount;
		}

		public int getId()
		{
			// The value the dispatcher switches on after getMatchedSignature().
			return id;
		}
	}
	/**
	 * Adds the direct children of a folder as file URL strings, filtered by the mode letters; a
	 * path naming a file adds just that file, and a path that is neither adds nothing.
	 */
	private void listFiles( ArgumentList pathList, String thePath, String mode )
	{
		DiskFile inFile = new DiskFile( thePath );
		if( inFile.getFile().isDirectory() )
		{
			// The order of children is whatever File.listFiles() returns; no sorting is done.
			java.io.File[] childFiles = inFile.getFile().listFiles();
			for( int i = 0; i < childFiles.length; i++ )
			{
				// The hidden check runs first, so a hidden file or folder is skipped in every mode
				// that lacks 'H'.
				if( childFiles[ i ].isHidden() == true &&
					mode.indexOf( 'H' ) <= -1 )
				{
					continue;
				}
				// Files need 'F' in the mode; a file without it falls through and is not added.
				if( childFiles[ i ].isFile() == true &&
					mode.indexOf( 'F' ) > -1 )
				{
					pathList.addArgument( new ValueStatement(
											new UPLString(
												new DiskFile( childFiles[ i ].getAbsolutePath() )
													.toURLString()
											) ) );
					continue;
				}
				// Folders are only listed with 'D' and are never descended into here.
				if( childFiles[ i ].isDirectory() == true &&
					mode.indexOf( 'D' ) > -1 )
				{
					pathList.addArgument( new ValueStatement( new UPLString( new DiskFile( childFiles[ i ].getAbsolutePath() ).toURLString() ) ) );
					continue;
				}
			}
		}
		else if( inFile.getFile().isFile() )
		{
			// A path naming a single file yields that file whatever the mode letters are.
			pathList.addArgument( new ValueStatement(
									new UPLString(
										new DiskFile( inFile.getFile().getAbsolutePath() )
											.toURLString() ) ) );
		}
	}

	/**
	 * Same filter rules as listFiles(), but every non-hidden folder is descended into, whatever
	 * the mode; a folder listed under 'D' appears before its contents.
	 */
	private void listFilesRecursively( ArgumentList pathList, String thePath, String mode )
	{
		DiskFile inFile = new DiskFile( thePath );
		if( inFile.getFile().isDirectory() )
		{
			java.io.File[] childFiles = inFile.getFile().listFiles();
			for( int i = 0; i < childFiles.length; i++ )
			{
				if( childFiles[ i ].isHidden() == true &&
					mode.indexOf( 'H' ) <= -1 )
				{
					continue;
				}
				if( childFiles[ i ].isFile() == true &&
					mode.indexOf( 'F' ) > -1 )
				{
					pathList.addArgument( new ValueStatement( new UPLString( new DiskFile( childFiles[ i ].getAbsolutePath() ).toURLString() ) ) );
					continue;
				}
				if( childFiles[ i ].isDirectory() == true )
				{
					// and output a value for this item too
					if( mode.indexOf( 'D' ) > -1 )
					{
						pathList.addArgument( new ValueStatement( new UPLString( new DiskFile( childFiles[ i ].getAbsolutePath() ).toURLString() ) ) );
					}
					// now for the child files
					listFilesRecursively( pathList, childFiles[ i ].getAbsolutePath(), mode );
					// Folders are handled completely by this branch: listed under 'D', then
					// descended into.
					continue;
				}
			}
		}
		else if( inFile.getFile().isFile() )
		{
			// At the top level, a path naming a file yields just that file.
			pathList.addArgument( new ValueStatement( new UPLString( new DiskFile( inFile.getFile().getAbsolutePath() ).toURLString() ) ) );
		}
	}
	/**
	 * Builds "<current millis>-<4 digits>", where the digits are the last four of the shared
	 * counter. The method is static and synchronized, so concurrent calls never use the same
	 * counter value.
	 */
	private static synchronized UPLString generateTimestamp()
	{
		uniqueCounter++;
		String counterString = "00000" + uniqueCounter;
		// "00000" is prefixed before the last four characters are kept: counter 7 gives "0007",
		// and counter 12345 gives "2345", so the digits wrap every 10000 calls.
		counterString = counterString.substring( counterString.length() - 4 );
		// Millisecond time plus the counter keeps calls within the same millisecond apart.
		return new UPLString(  System.currentTimeMillis() + "-" + counterString );
	}
}
