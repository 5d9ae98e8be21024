package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.upl.parser.UPLParsingException;
import de.lanrovia.upcast.upl.parser.UPLSymbol;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.util.namespace.QualifiedName;

/**
 * A single function call site in a UPL program. It is resolved in two steps: first against the
 * builtin names, then against user-defined functions. The outcome is kept in functionID: 0 while
 * unresolved, 1 for a user-defined function, and any other value for a builtin.
 */
public class FunctionCall extends Prg {

    /**
     * Becomes true as soon as the name matches a builtin, even when the argument count then fails
     * the check.
     */
    private boolean internalFunctionCall = false;
    
    /**
     * Only its expanded name is compared, with String.equals. Matching is therefore exact and
     * case-sensitive, so "current-dateTime" matches only with that capital T.
     */
    private QualifiedName qualifiedfunctionName = null;
    
    /**
     * eval pushes this onto the context and uses it as the prefix of a wrapped error message, so
     * it must be set before eval runs.
     */
    private UPLSymbol callingFunctionNameSymbol = null;

    /**
     * Only its argument count is consulted while resolving. The kinds of the arguments are not
     * looked at in this class.
     */
    Arguments arguments = null;
    
    /**
     * testForInternalFunctionCall fills this with the signatures of the matched builtin. It must
     * be non-null before that method runs.
     */
    private ParamInfos paramInfos = null;
    /**
     * Every builtin ID assigned below is 2 or more. 0 means nothing matched and
     * testForUserDefinedFunctionCall claims 1, so a new builtin must take neither value. Two names
     * may share one ID, as "%" and "percentage" share 18.
     */
    private int functionID = 0;
    
    /**
     * This is read only when no builtin matched, so it may stay null for a call that resolves to a
     * builtin.
     */
    private Definitions definitions = null;
    
    
    // returns 0 if no builtin function matches the name, 2 if the argument count fits
    // and 3 if it does not
    public int testForInternalFunctionCall() throws UPLParsingException {
        // Preconditions: qualifiedfunctionName, paramInfos and arguments are all dereferenced
        // here. Each run adds to paramInfos without clearing it first, so running this twice on
        // the same object registers the same signatures again.
        int result = 0;
        // The chain tests the names in order and stops at the first one that is equal; no later
        // branch is tested after that.
        if (qualifiedfunctionName.getExpandedName().equals("stop")) {
            functionID = 2;
            // Each addParamInfo call registers one signature: a variant number, then one code per
            // argument. "stop" has two variants, taking zero arguments and one argument.
            paramInfos.addParamInfo(1, new int[0]);
            paramInfos.addParamInfo(2, new int[]{4});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("throw")) {
            functionID = 3;
            paramInfos.addParamInfo(1, new int[]{4});
            // Variant 2 is variant 1 with one more trailing argument, two arguments instead of
            // one.
            paramInfos.addParamInfo(2, new int[]{4, 5});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("yjp-control")) {
            functionID = 178;
            paramInfos.addParamInfo(1, new int[]{4, 9});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("eval")) {
            functionID = 148;
            paramInfos.addParamInfo(1, new int[]{10});
            // The three variants take one, two and three arguments, so each count selects exactly
            // one of them.
            paramInfos.addParamInfo(2, new int[]{5, 4});
            paramInfos.addParamInfo(3, new int[]{5, 4, 9});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("eval-lambda")) {
            functionID = 523;
            // Variants 3 and 4 are variants 1 and 2 with a leading argument of code 5 added. That
            // gives lengths 1, 2, 2 and 3, so two variants share the count 2 and differ only in
            // their codes.
            paramInfos.addParamInfo(1, new int[]{11});
            paramInfos.addParamInfo(2, new int[]{11, 9});
            paramInfos.addParamInfo(3, new int[]{5, 11});
            paramInfos.addParamInfo(4, new int[]{5, 11, 9});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("test")) {
            // builtin test function
            functionID = 4;
            paramInfos.addParamInfo(1, new int[0]);
            
        } else if (qualifiedfunctionName.getExpandedName().equals("debug")) {
            // builtin debug function
            functionID = 5;
            // No signature is registered for debug, print and println. setNoParamCheckNeeded is
            // called instead of listing variants.
            paramInfos.setNoParamCheckNeeded();
            
        } else if (qualifiedfunctionName.getExpandedName().equals("print")) {
            // builtin print function
            functionID = 6;
            paramInfos.setNoParamCheckNeeded();
            
        } else if (qualifiedfunctionName.getExpandedName().equals("println")) {
            // builtin println function
            functionID = 15;
            paramInfos.setNoParamCheckNeeded();
            
        } else if (qualifiedfunctionName.getExpandedName().equals("log")) {
            functionID = 7;
            // The count passed to checkOnlyFirstParams equals the length of the single signature
            // that follows: 1 here, 3 for log-custom and 2 for forward-log-message. Change both
            // together.
            paramInfos.checkOnlyFirstParams(1);
            paramInfos.addParamInfo(1, new int[]{4});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("log-custom")) {
            functionID = 71;
            paramInfos.checkOnlyFirstParams(3);
            paramInfos.addParamInfo(1, new int[]{4, 4, 6});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("forward-log-message")) {
            functionID = 125;
            paramInfos.checkOnlyFirstParams(2);
            paramInfos.addParamInfo(1, new int[]{4, 6});
           
        } else if (qualifiedfunctionName.getExpandedName().equals("start-logger")) {
            // builtin start-logger function
            functionID = 69;
            paramInfos.checkOnlyFirstParams(1);
            paramInfos.addParamInfo(1, new int[]{4});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("stop-logger")) {
            // builtin stop-logger function
            functionID = 70;
            paramInfos.checkOnlyFirstParams(1);
            paramInfos.addParamInfo(1, new int[]{4});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("create-log-writer")) {
            functionID = 153;
            paramInfos.addParamInfo(1, new int[]{4, 5, 5, 4});
            // Variant 2 is variant 1 with one more trailing argument of code 4, five arguments
            // instead of four.
            paramInfos.addParamInfo(2, new int[]{4, 5, 5, 4, 4});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("discard-log-writer")) {
            functionID = 154;
            paramInfos.addParamInfo(1, new int[]{4});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("write")) {
            functionID = 16;
            paramInfos.addParamInfo(1, new int[]{5, 5, 4, 5});
           
        } else if (qualifiedfunctionName.getExpandedName().equals("writeln")) {
            functionID = 17;
            paramInfos.addParamInfo(1, new int[]{5, 5, 4, 5});
           
        } else if (qualifiedfunctionName.getExpandedName().equals("read")) {
            functionID = 145;
            paramInfos.addParamInfo(1, new int[]{5, 5});
           
        } else if (qualifiedfunctionName.getExpandedName().equals("readln")) {
            functionID = 146;
            paramInfos.addParamInfo(1, new int[]{5, 5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("list-push")) {
            functionID = 199;
            paramInfos.addParamInfo(1, new int[]{9, 2});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("list-replace-top")) {
            functionID = 202;
            paramInfos.addParamInfo(1, new int[]{9, 2});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("list-peek")) {
            functionID = 200;
            paramInfos.addParamInfo(1, new int[]{9});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("list-pop")) {
            functionID = 201;
            paramInfos.addParamInfo(1, new int[]{9});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("get-node-value")) {
            functionID = 204;
            // An empty array registers a variant taking no arguments, so get-node-value takes zero
            // arguments or one.
            paramInfos.addParamInfo(1, new int[0]);
            paramInfos.addParamInfo(2, new int[]{5});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("set-node-value")) {
            functionID = 203;
            paramInfos.addParamInfo(1, new int[]{2});
            paramInfos.addParamInfo(2, new int[]{5, 2});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("overtype-text")) {
            functionID = 208;
            paramInfos.addParamInfo(1, new int[]{6, 5, 9});
            paramInfos.addParamInfo(2, new int[]{6, 6, 5, 9});
            paramInfos.addParamInfo(3, new int[]{5, 6, 5, 9});
            paramInfos.addParamInfo(4, new int[]{5, 6, 6, 5, 9});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("is-file")) {
            functionID = 59;
            paramInfos.addParamInfo(1, new int[]{5});
        
        } else if (qualifiedfunctionName.getExpandedName().equals("is-filetype")) {
            functionID = 141;
            paramInfos.addParamInfo(1, new int[]{4, 5});
        
        } else if (qualifiedfunctionName.getExpandedName().equals("is-folder")) {
            functionID = 60;
            paramInfos.addParamInfo(1, new int[]{5});
           
        } else if (qualifiedfunctionName.getExpandedName().equals("fs-info")) {
            functionID = 192;
            paramInfos.addParamInfo(1, new int[]{5});
            paramInfos.addParamInfo(2, new int[]{5, 4});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("get-font-information")) {
            functionID = 211;
            paramInfos.addParamInfo(1, new int[]{5});
            paramInfos.addParamInfo(2, new int[]{5, 4});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("is-in-range")) {
            functionID = 212;
            paramInfos.addParamInfo(1, new int[]{6, 6, 6});
            // The two variants take three and five arguments respectively.
            paramInfos.addParamInfo(2, new int[]{6, 6, 4, 6, 4});
           
        } else if (qualifiedfunctionName.getExpandedName().equals("specifies")) {
            functionID = 106;
            paramInfos.addParamInfo(1, new int[]{4});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("get-path-component")) {
            functionID = 58;
            paramInfos.addParamInfo(1, new int[]{5, 4});
        
        } else if (qualifiedfunctionName.getExpandedName().equals("resolve-uri")) {
            functionID = 149;
            paramInfos.addParamInfo(1, new int[]{5});
            paramInfos.addParamInfo(2, new int[]{5, 5});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("resolve-by-catalog")) {
            functionID = 193;
            paramInfos.addParamInfo(1, new int[]{5});
            paramInfos.addParamInfo(2, new int[]{5, 5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("fs-compare")) {
            functionID = 194;
            paramInfos.addParamInfo(1, new int[]{4, 5, 5, 9});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("relativize-uri")) {
            functionID = 150;
            paramInfos.addParamInfo(1, new int[]{5, 5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("encode-for-uri")) {
            functionID = 175;
            paramInfos.addParamInfo(1, new int[]{5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("sourcefile-uri")) {
            functionID = 188;
            paramInfos.addParamInfo(1, new int[0]);
            
        } else if (qualifiedfunctionName.getExpandedName().equals("xslt")) {
            // Eight variants, all of five arguments. Variants n and n+4 differ only in the fourth
            // code, 5 against 4. The variant numbers are not registered in ascending order, but
            // each one appears once.
            functionID = 189;
            paramInfos.addParamInfo(1, new int[]{5, 5, 9, 5, 4});
            paramInfos.addParamInfo(5, new int[]{5, 5, 9, 4, 4});
            paramInfos.addParamInfo(2, new int[]{4, 5, 9, 5, 4});
            paramInfos.addParamInfo(6, new int[]{4, 5, 9, 4, 4});
            paramInfos.addParamInfo(3, new int[]{5, 9, 9, 5, 4});
            paramInfos.addParamInfo(7, new int[]{5, 9, 9, 4, 4});
            paramInfos.addParamInfo(4, new int[]{4, 9, 9, 5, 4});
            paramInfos.addParamInfo(8, new int[]{4, 9, 9, 4, 4});
           
        } else if (qualifiedfunctionName.getExpandedName().equals("decode-from-uri")) {
            functionID = 176;
            paramInfos.addParamInfo(1, new int[]{5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("get-color-component")) {
            functionID = 126;
            paramInfos.addParamInfo(1, new int[]{8, 4});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("get-image-information")) {
            functionID = 191;
            paramInfos.addParamInfo(1, new int[]{5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("delete-file")) {
            functionID = 61;
            paramInfos.addParamInfo(1, new int[]{5});
           
        } else if (qualifiedfunctionName.getExpandedName().equals("set-ui-text")) {
            functionID = 64;
            paramInfos.addParamInfo(1, new int[]{4, 5});
        
        } else if (qualifiedfunctionName.getExpandedName().equals("set-progress")) {
            functionID = 65;
            paramInfos.addParamInfo(1, new int[]{6, 6});
           
        } else if (qualifiedfunctionName.getExpandedName().equals("delay")) {
            functionID = 66;
            paramInfos.addParamInfo(1, new int[]{6});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("generate-uuid")) {
            functionID = 151;
            paramInfos.addParamInfo(1, new int[0]);
            
        } else if (qualifiedfunctionName.getExpandedName().equals("app-buildnumber")) {
            functionID = 67;
            paramInfos.addParamInfo(1, new int[0]);
          
        } else if (qualifiedfunctionName.getExpandedName().equals("get-log-message-component")) {
            functionID = 158;
            paramInfos.addParamInfo(1, new int[]{9, 4});
           
        } else if (qualifiedfunctionName.getExpandedName().equals("get-log-messages")) {
            functionID = 68;
            // The two variants have different shapes, of four and two arguments.
            paramInfos.addParamInfo(1, new int[]{4, 9, 9, 9});
            paramInfos.addParamInfo(2, new int[]{4, 5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("hoist-attribute")) {
            functionID = 147;
            paramInfos.addParamInfo(1, new int[]{4, 4});
            paramInfos.addParamInfo(2, new int[]{4, 4, 4});
            paramInfos.addParamInfo(3, new int[]{4, 4, 9});
            paramInfos.addParamInfo(4, new int[]{4, 4, 9, 4});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("forward-log-messages")) {
            functionID = 124;
            paramInfos.addParamInfo(1, new int[]{9, 9, 9});
            paramInfos.addParamInfo(2, new int[]{5});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("clear-log-messages")) {
            functionID = 119;
            paramInfos.addParamInfo(1, new int[]{4});
           
        } else if (qualifiedfunctionName.getExpandedName().equals("set-process-children")) {
            // builtin set-process-children function
            functionID = 12;
            paramInfos.addParamInfo(1, new int[]{7});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("set-rulemode")) {
            functionID = 10;
            paramInfos.addParamInfo(1, new int[]{5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("get-rulemode")) {
            functionID = 11;
            paramInfos.addParamInfo(1, new int[0]);
            
        } else if (qualifiedfunctionName.getExpandedName().equals("%") || qualifiedfunctionName.getExpandedName().equals("percentage")) {
            // builtin function % / percentage
            functionID = 18; 
            paramInfos.addParamInfo(1, new int[]{7});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("get-string-width")) {
            functionID = 144; 
            paramInfos.addParamInfo(1, new int[]{5, 5, 6, 7, 7});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("mark-split")) {
            functionID = 111;
            paramInfos.addParamInfo(1, new int[]{4, 7, 4});
            // Variant 2 is variant 1 with a fourth trailing argument of code 2.
            paramInfos.addParamInfo(2, new int[]{4, 7, 4, 2});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("process-adjacent-text")) {
            functionID = 112;
            paramInfos.addParamInfo(1, new int[]{4, 5, 5, 7});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("name")) {
            // builtin name function
            functionID = 19; 
            paramInfos.addParamInfo(1, new int[0]);
            
        } else if (qualifiedfunctionName.getExpandedName().equals("local-name")) {
            // builtin local-name function
            functionID = 205; 
            paramInfos.addParamInfo(1, new int[0]);
            // local-name, like name, accepts the empty call; it additionally accepts one argument.
            paramInfos.addParamInfo(2, new int[]{5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("false")) {
            functionID = 45; 
            paramInfos.addParamInfo(1, new int[0]);
            
        } else if (qualifiedfunctionName.getExpandedName().equals("true")) {
            functionID = 46; 
            paramInfos.addParamInfo(1, new int[0]);
         
        } else if (qualifiedfunctionName.getExpandedName().equals("not")) {
            functionID = 47; 
            paramInfos.addParamInfo(1, new int[]{2});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("min")) {
            functionID = 137; 
            paramInfos.addParamInfo(1, new int[]{6, 6});
            paramInfos.addParamInfo(2, new int[]{9});
           
        } else if (qualifiedfunctionName.getExpandedName().equals("max")) {
            functionID = 138; 
            paramInfos.addParamInfo(1, new int[]{6, 6});
            paramInfos.addParamInfo(2, new int[]{9});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("abs")) {
            functionID = 139; 
            paramInfos.addParamInfo(1, new int[]{6});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("sqrt")) {
            functionID = 183; 
            paramInfos.addParamInfo(1, new int[]{6});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("avg")) {
            functionID = 184; 
            paramInfos.addParamInfo(1, new int[]{9});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("sum")) {
            functionID = 185; 
            paramInfos.addParamInfo(1, new int[]{9});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("bitwise-and")) {
            functionID = 166; 
            paramInfos.addParamInfo(1, new int[]{6, 6});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("bitwise-or")) {
            functionID = 167; 
            paramInfos.addParamInfo(1, new int[]{6, 6});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("bitwise-not")) {
            functionID = 168; 
            paramInfos.addParamInfo(1, new int[]{6});
        
        } else if (qualifiedfunctionName.getExpandedName().equals("bitwise-xor")) {
            functionID = 169; 
            paramInfos.addParamInfo(1, new int[]{6, 6});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("current-dateTime")) {
            functionID = 115; 
            paramInfos.addParamInfo(1, new int[0]);
         
        } else if (qualifiedfunctionName.getExpandedName().equals("format-dateTime")) {
            functionID = 116; 
            paramInfos.addParamInfo(1, new int[]{5, 4});
            paramInfos.addParamInfo(2, new int[]{5, 5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("system-exec")) {
            functionID = 177; 
            paramInfos.addParamInfo(1, new int[]{5, 9, 9});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("wl-convert-doc-to-rtf")) {
            functionID = 134; 
            paramInfos.addParamInfo(1, new int[]{5, 5});
            paramInfos.addParamInfo(2, new int[]{5, 5, 5});
            paramInfos.addParamInfo(3, new int[]{5, 5, 5, 6});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("wl-convert-rtf-to-doc")) {
            functionID = 135; 
            paramInfos.addParamInfo(1, new int[]{5, 5});
            paramInfos.addParamInfo(2, new int[]{5, 5, 6});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("wl-run-command")) {
            functionID = 152;
            paramInfos.addParamInfo(1, new int[]{5, 9});
            paramInfos.addParamInfo(2, new int[]{5, 9, 6});
        
        } else if (qualifiedfunctionName.getExpandedName().equals("parse-numbering")) {
            functionID = 133; 
            paramInfos.addParamInfo(1, new int[]{5, 9});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("entering")) {
            functionID = 13;
            paramInfos.addParamInfo(1, new int[0]);
            
        } else if (qualifiedfunctionName.getExpandedName().equals("leaving")) {
            functionID = 14;
            paramInfos.addParamInfo(1, new int[0]);
        
        } else if (qualifiedfunctionName.getExpandedName().equals("element")) {
            functionID = 48;
            paramInfos.addParamInfo(1, new int[0]);
            paramInfos.addParamInfo(2, new int[]{4});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("text")) {
            functionID = 49;
            paramInfos.addParamInfo(1, new int[0]);
            
        } else if (qualifiedfunctionName.getExpandedName().equals("comment")) {
            functionID = 50;
            paramInfos.addParamInfo(1, new int[0]);
            
        } else if (qualifiedfunctionName.getExpandedName().equals("processing-instruction")) {
            functionID = 51;
            paramInfos.addParamInfo(1, new int[0]);
            
        }
        
        else if (qualifiedfunctionName.getExpandedName().equals("append-attr")) {
            functionID = 186; 
            // Variants 2 and 4 are variants 1 and 3 with a leading argument of code 5. The lengths
            // are 2, 3, 3 and 4, so variants 2 and 3 share a count and differ only in their codes.
            // prepend-attr below registers the same set.
            paramInfos.addParamInfo(1, new int[]{4, 2});
            paramInfos.addParamInfo(3, new int[]{4, 2, 5});
            paramInfos.addParamInfo(2, new int[]{5, 4, 2});
            paramInfos.addParamInfo(4, new int[]{5, 4, 2, 5});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("prepend-attr")) {
            functionID = 206; 
            paramInfos.addParamInfo(1, new int[]{4, 2});
            paramInfos.addParamInfo(3, new int[]{4, 2, 5});
            paramInfos.addParamInfo(2, new int[]{5, 4, 2});
            paramInfos.addParamInfo(4, new int[]{5, 4, 2, 5});
           
        } else if (qualifiedfunctionName.getExpandedName().equals("set-attr")) {
            functionID = 20;
            paramInfos.addParamInfo(1, new int[]{4, 2});
            paramInfos.addParamInfo(2, new int[]{5, 4, 2});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("get-attr")) {
            functionID = 28;
            // The four variants take one, two, two and three arguments. Variants 3 and 4 are
            // variants 1 and 2 with a leading argument of code 5.
            paramInfos.addParamInfo(1, new int[]{4});
            paramInfos.addParamInfo(2, new int[]{4, 2});
            paramInfos.addParamInfo(3, new int[]{5, 4});
            paramInfos.addParamInfo(4, new int[]{5, 4, 2});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("remove-attrs")) {
            functionID = 29;
            paramInfos.addParamInfo(1, new int[0]);
            paramInfos.addParamInfo(2, new int[]{4});
            paramInfos.addParamInfo(3, new int[]{5, 4});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("filter-attrs")) {
            functionID = 114;
            paramInfos.addParamInfo(1, new int[]{9});
            paramInfos.addParamInfo(2, new int[]{9, 9});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("starts-with")) {
            functionID = 21;
            paramInfos.addParamInfo(1, new int[]{5, 5});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("ends-with")) {
            functionID = 22;
            paramInfos.addParamInfo(1, new int[]{5, 5});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("contains")) {
            functionID = 23;
            paramInfos.addParamInfo(1, new int[]{5, 5});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("is-in")) {
            functionID = 24;
            // All five variants take two arguments and differ only in the first code, so the
            // argument count alone cannot tell them apart.
            paramInfos.addParamInfo(1, new int[]{5, 9});
            paramInfos.addParamInfo(2, new int[]{6, 9});
            paramInfos.addParamInfo(3, new int[]{3, 9});
            paramInfos.addParamInfo(4, new int[]{4, 9});
            paramInfos.addParamInfo(5, new int[]{8, 9});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("matches")) {
            functionID = 25;
            paramInfos.addParamInfo(1, new int[]{5, 5});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("matches-list")) {
            functionID = 26;
            paramInfos.addParamInfo(1, new int[]{5, 5});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("markup-regex")) {
            functionID = 27;
            paramInfos.addParamInfo(1, new int[]{5, 9});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("string-length")) {
            functionID = 30;
            paramInfos.addParamInfo(1, new int[]{5});
     
        } else if (qualifiedfunctionName.getExpandedName().equals("normalize-space")) {
            functionID = 31;
            paramInfos.addParamInfo(1, new int[]{5});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("trim")) {
            functionID = 155;
            paramInfos.addParamInfo(1, new int[]{5});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("tokenize")) {
            functionID = 182;
            paramInfos.addParamInfo(1, new int[]{5, 5});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("value-at")) {
            functionID = 32;
            paramInfos.addParamInfo(1, new int[]{9, 6});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("set-value-at")) {
            functionID = 143;
            paramInfos.addParamInfo(1, new int[]{9, 6, 2});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("insert-value-at")) {
            functionID = 519;
            paramInfos.addParamInfo(1, new int[]{9, 6, 2});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("append")) {
            functionID = 33;
            paramInfos.addParamInfo(1, new int[]{9, 2});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("position")) {
            functionID = 520;
            paramInfos.addParamInfo(1, new int[0]);
            
        } else if (qualifiedfunctionName.getExpandedName().equals("last")) {
            functionID = 521;
            paramInfos.addParamInfo(1, new int[0]);
            
        } else if (qualifiedfunctionName.getExpandedName().equals("copy")) {
            functionID = 171;
            paramInfos.addParamInfo(1, new int[]{2});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("sort")) {
            functionID = 172;
            paramInfos.addParamInfo(1, new int[]{9, 4});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("flatten")) {
            functionID = 142;
            paramInfos.addParamInfo(1, new int[]{9});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("distinct-values")) {
            functionID = 156;
            paramInfos.addParamInfo(1, new int[]{9});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("filter-list")) {
            functionID = 157;
            paramInfos.addParamInfo(1, new int[]{4, 9, 9});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("append-all")) {
            functionID = 34;
            paramInfos.addParamInfo(1, new int[]{9, 9});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("remove")) {
            functionID = 35;
            paramInfos.addParamInfo(1, new int[]{9, 6});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("upper-case")) {
            functionID = 36;
            paramInfos.addParamInfo(1, new int[]{5});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("lower-case")) {
            functionID = 37;
            paramInfos.addParamInfo(1, new int[]{5});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("title-case")) {
            functionID = 209;
            paramInfos.addParamInfo(1, new int[]{5});
            paramInfos.addParamInfo(2, new int[]{5, 2, 2});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("substring-before")) {
            functionID = 38;
            paramInfos.addParamInfo(1, new int[]{5, 5});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("substring-after")) {
            functionID = 39;
            paramInfos.addParamInfo(1, new int[]{5, 5});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("substring")) {
            functionID = 40;
            paramInfos.addParamInfo(1, new int[]{5, 6});
            paramInfos.addParamInfo(2, new int[]{5, 6, 6});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("substring-tail")) {
            functionID = 41;
            paramInfos.addParamInfo(1, new int[]{5, 6});
            paramInfos.addParamInfo(2, new int[]{5, 6, 6});
        
        } else if (qualifiedfunctionName.getExpandedName().equals("index-of")) {
            functionID = 42;
            paramInfos.addParamInfo(1, new int[]{5, 5});
            paramInfos.addParamInfo(2, new int[]{5, 5, 6});
            // Variant 3 has a different shape from variants 1 and 2 but the same length as variant
            // 1, two arguments.
            paramInfos.addParamInfo(3, new int[]{9, 2}); 
        
        } else if (qualifiedfunctionName.getExpandedName().equals("unmangle-string")) {
            functionID = 43;
            paramInfos.addParamInfo(1, new int[]{5});
        
        } else if (qualifiedfunctionName.getExpandedName().equals("count")) {
            functionID = 44;
            paramInfos.addParamInfo(1, new int[]{9});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("escape-characters")) {
            functionID = 52;
            paramInfos.addParamInfo(1, new int[]{5, 5, 6});
            // Variants 2 and 3 take two and three arguments; variant 1 also takes three, so a
            // three-argument call fits two variants by count.
            paramInfos.addParamInfo(2, new int[]{5, 4});
            paramInfos.addParamInfo(3, new int[]{5, 4, 5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("unescape-characters")) {
            functionID = 187;
            paramInfos.addParamInfo(1, new int[]{5, 4});
            paramInfos.addParamInfo(2, new int[]{5, 4, 5});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("replace")) {
            functionID = 53;
            paramInfos.addParamInfo(1, new int[]{5, 5, 5});
            paramInfos.addParamInfo(2, new int[]{5, 9, 9});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("open-url-in-browser")) {
            functionID = 159;
            paramInfos.addParamInfo(1, new int[]{5});
            paramInfos.addParamInfo(2, new int[]{5, 5});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("create-pipeline")) {
            functionID = 515;
            paramInfos.addParamInfo(1, new int[]{5, 9});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("run-pipeline")) {
            functionID = 516;
            paramInfos.addParamInfo(1, new int[]{5, 7});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("start-server")) {
            functionID = 160;
            paramInfos.addParamInfo(1, new int[]{6, 5, 5, 5, 7});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("stop-server")) {
            functionID = 161;
            paramInfos.addParamInfo(1, new int[]{6});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("test-server")) {
            functionID = 510;
            paramInfos.addParamInfo(1, new int[]{6});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("port-available")) {
            functionID = 511;
            paramInfos.addParamInfo(1, new int[]{6});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("base64-2-string")) {
            functionID = 512;
            paramInfos.addParamInfo(1, new int[]{5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("string-2-base64")) {
            functionID = 513;
            paramInfos.addParamInfo(1, new int[]{5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("resolve-server-placeholders")) {
            functionID = 514;
            paramInfos.addParamInfo(1, new int[]{5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("get-answer")) {
            functionID = 163;
            paramInfos.addParamInfo(1, new int[0]);
            paramInfos.addParamInfo(2, new int[]{4});
        
        } else if (qualifiedfunctionName.getExpandedName().equals("release-answer")) {
            functionID = 164;
            paramInfos.addParamInfo(1, new int[0]);
            paramInfos.addParamInfo(2, new int[]{4});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("create-app-session")) {
            functionID = 500;
            paramInfos.addParamInfo(1, new int[]{6, 5, 5, 5, 5});
            paramInfos.addParamInfo(2, new int[]{6, 5, 5, 5, 5, 5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("remove-session")) {
            functionID = 522;
            paramInfos.addParamInfo(1, new int[]{4, 7});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("set-app-session-info")) {
            functionID = 501;
            paramInfos.addParamInfo(1, new int[]{4, 5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("rewrite-request")) {
            functionID = 502;
            paramInfos.addParamInfo(1, new int[]{5});
            paramInfos.addParamInfo(2, new int[]{5, 7});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("response-initialize")) {
            functionID = 503;
            paramInfos.addParamInfo(1, new int[]{4});
            paramInfos.addParamInfo(2, new int[]{4, 4});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("response-write")) {
            functionID = 504;
            paramInfos.addParamInfo(1, new int[]{5});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("response-set-code")) {
            functionID = 505;
            paramInfos.addParamInfo(1, new int[]{6});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("response-close")) {
            functionID = 506;
            paramInfos.addParamInfo(1, new int[0]);
         
        } else if (qualifiedfunctionName.getExpandedName().equals("request-file-names")) {
            functionID = 507;
            paramInfos.addParamInfo(1, new int[0]);
            
        } else if (qualifiedfunctionName.getExpandedName().equals("request-http-header-names")) {
            functionID = 508;
            paramInfos.addParamInfo(1, new int[0]);
            
        } else if (qualifiedfunctionName.getExpandedName().equals("request-http-header-values")) {
            functionID = 509;
            paramInfos.addParamInfo(1, new int[]{5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("broadcast-message")) {
            functionID = 517;
            paramInfos.addParamInfo(1, new int[]{5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("get-host-address")) {
            functionID = 518;
            paramInfos.addParamInfo(1, new int[0]);
            
        } else if (qualifiedfunctionName.getExpandedName().equals("html-to-image")) {
            functionID = 165;
            paramInfos.addParamInfo(1, new int[]{5, 5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("list-files")) {
            functionID = 54;
            paramInfos.addParamInfo(1, new int[]{5});
            paramInfos.addParamInfo(2, new int[]{5, 4});
        } else if (qualifiedfunctionName.getExpandedName().equals("list-files-recursively")) {
            functionID = 55;
            paramInfos.addParamInfo(1, new int[]{5});
            paramInfos.addParamInfo(2, new int[]{5, 4});
        
        } else if (qualifiedfunctionName.getExpandedName().equals("file-exists")) {
            functionID = 56;
            paramInfos.addParamInfo(1, new int[]{5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("fs-exists")) {
            functionID = 173;
            paramInfos.addParamInfo(1, new int[]{5});
            paramInfos.addParamInfo(2, new int[]{5, 4});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("fs-copy")) {
            functionID = 121;
            paramInfos.addParamInfo(1, new int[]{4, 5, 5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("fs-move")) {
            functionID = 122;
            paramInfos.addParamInfo(1, new int[]{4, 5, 5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("fs-delete")) {
            functionID = 123;
            paramInfos.addParamInfo(1, new int[]{4, 5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("fs-create")) {
            functionID = 130;
            paramInfos.addParamInfo(1, new int[]{4, 5});
            paramInfos.addParamInfo(2, new int[]{4, 5, 5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("copy-file")) {
            functionID = 57;
            paramInfos.addParamInfo(1, new int[]{5, 5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("move-file")) {
            functionID = 62;
            paramInfos.addParamInfo(1, new int[]{5, 5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("unique-timestamp")) {
            functionID = 63;
            paramInfos.addParamInfo(1, new int[0]); 
            
        } else if (qualifiedfunctionName.getExpandedName().equals("string")) {
            functionID = 72;
            paramInfos.addParamInfo(1, new int[0]);
            
        } else if (qualifiedfunctionName.getExpandedName().equals("codepoints-to-string")) {
            functionID = 129;
            paramInfos.addParamInfo(1, new int[]{9});
       
        } else if (qualifiedfunctionName.getExpandedName().equals("string-to-codepoints")) {
            functionID = 128;
            paramInfos.addParamInfo(1, new int[]{5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("is-null")) {
            functionID = 8;
            paramInfos.addParamInfo(1, new int[]{2});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("exists")) {
            functionID = 9;
            paramInfos.addParamInfo(1, new int[]{2});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("to-null")) {
            functionID = 73;
            paramInfos.addParamInfo(1, new int[]{2});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("to-color")) {
            functionID = 74;
            paramInfos.addParamInfo(1, new int[]{2});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("to-string")) {
            functionID = 75;
            paramInfos.addParamInfo(1, new int[]{2});
            // Variant 2 is not an extension of variant 1. Both codes differ, and it takes two
            // arguments instead of one.
            paramInfos.addParamInfo(2, new int[]{6, 6});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("string-join")) {
            functionID = 140;
            paramInfos.addParamInfo(1, new int[]{9, 5});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("to-id")) {
            functionID = 76;
            paramInfos.addParamInfo(1, new int[]{2});
            paramInfos.addParamInfo(2, new int[]{2, 4});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("to-bool")) {
            functionID = 77;
            paramInfos.addParamInfo(1, new int[]{2});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("to-numeric")) {
            functionID = 78;
            paramInfos.addParamInfo(1, new int[]{2});
            paramInfos.addParamInfo(2, new int[]{2, 6});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("to-list")) {
            functionID = 79;
            paramInfos.addParamInfo(1, new int[]{2});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("format-numeric")) {
            functionID = 80;
            paramInfos.addParamInfo(1, new int[]{6, 4, 6});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("get-var")) {
            functionID = 81;
            paramInfos.addParamInfo(1, new int[]{4});
            paramInfos.addParamInfo(2, new int[]{4, 2});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("set-var")) {
            functionID = 132;
            paramInfos.addParamInfo(1, new int[]{4, 2});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("exists-var")) {
            functionID = 120;
            paramInfos.addParamInfo(1, new int[]{4});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("get-outline-level")) {
            functionID = 82;
            paramInfos.addParamInfo(1, new int[0]);
            
        } else if (qualifiedfunctionName.getExpandedName().equals("set-heading-level")) {
            functionID = 83;
            paramInfos.addParamInfo(1, new int[]{6});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("single-listpar-level")) {
            functionID = 84;
            paramInfos.addParamInfo(1, new int[0]);
       
        } else if (qualifiedfunctionName.getExpandedName().equals("hoist-single-listpar")) {
            functionID = 85;
            paramInfos.addParamInfo(1, new int[0]);
          
        } else if (qualifiedfunctionName.getExpandedName().equals("replace-with-children")) {
            functionID = 86;
            paramInfos.addParamInfo(1, new int[0]);
          
        } else if (qualifiedfunctionName.getExpandedName().equals("replace-with-text")) {
            functionID = 113;
            paramInfos.addParamInfo(1, new int[]{5});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("move-nodes")) {
            functionID = 181;
            paramInfos.addParamInfo(1, new int[]{5, 5, 4});
            paramInfos.addParamInfo(2, new int[]{5, 5, 4, 4});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("generate-id")) {
            functionID = 195;
            paramInfos.addParamInfo(1, new int[0]);
            paramInfos.addParamInfo(2, new int[]{5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("serialize-node")) {
            functionID = 196;
            paramInfos.addParamInfo(1, new int[]{9});
            paramInfos.addParamInfo(2, new int[]{5, 9});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("import-document")) {
            functionID = 207;
            paramInfos.addParamInfo(1, new int[]{4, 5, 9});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("insert-nodes")) {
            functionID = 136;
            paramInfos.addParamInfo(1, new int[]{4, 5});
            paramInfos.addParamInfo(2, new int[]{5, 4, 5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("delete")) {
            functionID = 97;
            paramInfos.addParamInfo(1, new int[0]);
            paramInfos.addParamInfo(2, new int[]{5});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("rename-element")) {
            functionID = 103;
            paramInfos.addParamInfo(1, new int[]{4});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("get-realm-value-names")) {
            functionID = 104;
            paramInfos.addParamInfo(1, new int[]{4});
       
        } else if (qualifiedfunctionName.getExpandedName().equals("set-painter")) {
            functionID = 89;
            paramInfos.addParamInfo(1, new int[]{4, 9});
            paramInfos.addParamInfo(2, new int[]{5, 4, 9});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("mark-start")) {
            functionID = 90;
            paramInfos.addParamInfo(1, new int[]{4});
            paramInfos.addParamInfo(2, new int[]{5, 4});
       
        } else if (qualifiedfunctionName.getExpandedName().equals("mark-end")) {
            functionID = 91;
            paramInfos.addParamInfo(1, new int[]{4});
            paramInfos.addParamInfo(2, new int[]{5, 4});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("paint-adjacent")) {
            functionID = 92;
            paramInfos.addParamInfo(1, new int[]{4, 6});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("paint-following")) {
            functionID = 95;
            paramInfos.addParamInfo(1, new int[]{4, 7, 4});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("paint-preceding")) {
            functionID = 96;
            paramInfos.addParamInfo(1, new int[]{4, 7, 4});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("set-paint-attr")) {
            functionID = 99;
            paramInfos.addParamInfo(1, new int[]{4, 4, 5});
            paramInfos.addParamInfo(2, new int[]{5, 4, 4, 5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("set-paint-value")) {
            functionID = 100;
            paramInfos.addParamInfo(1, new int[]{4, 5, 2});
            paramInfos.addParamInfo(2, new int[]{5, 4, 5, 2});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("merge-adjacent-textnodes")) {
            functionID = 198;
            paramInfos.addParamInfo(1, new int[0]);
            paramInfos.addParamInfo(2, new int[]{5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("markup-style")) {
            functionID = 102;
            paramInfos.addParamInfo(1, new int[]{7, 5});
            paramInfos.addParamInfo(2, new int[]{7, 5, 5});
           
        } else if (qualifiedfunctionName.getExpandedName().equals("markup-style-with-roots")) {
            functionID = 174;
            paramInfos.addParamInfo(1, new int[]{7, 7, 5});
            paramInfos.addParamInfo(2, new int[]{7, 7, 5, 5});
          
        } else if (qualifiedfunctionName.getExpandedName().equals("markup-range")) {
            functionID = 197;
            paramInfos.addParamInfo(1, new int[]{5, 5, 5});
            // Variants 6 to 10 repeat variants 1 to 5 with a trailing argument of code 7. The
            // lengths are therefore 3, 5, 5, 5, 5 and then 4, 6, 6, 6, 6.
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
            functionID = 107;
            paramInfos.addParamInfo(1, new int[]{4, 2});
            paramInfos.addParamInfo(2, new int[]{5, 4, 2});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("detach-values")) {
            functionID = 108;
            paramInfos.addParamInfo(1, new int[0]);
            paramInfos.addParamInfo(2, new int[]{4});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("get-value")) {
            functionID = 109;
            paramInfos.addParamInfo(1, new int[]{4});
            paramInfos.addParamInfo(2, new int[]{4, 2});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("get-value-keys")) {
            functionID = 210;
            paramInfos.addParamInfo(1, new int[0]);
            paramInfos.addParamInfo(2, new int[]{4});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("get-environment-value")) {
            functionID = 131;
            paramInfos.addParamInfo(1, new int[]{5});
            // Both variants take one argument and differ only in its code.
            paramInfos.addParamInfo(2, new int[]{4});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("show-dialog")) {
            functionID = 110;
            paramInfos.addParamInfo(1, new int[]{4, 5, 5, 5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("set-grouping")) {
            functionID = 93;
            paramInfos.addParamInfo(1, new int[]{7});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("is-painted")) {
            functionID = 98;
            paramInfos.addParamInfo(1, new int[]{4});
         
        } else if (qualifiedfunctionName.getExpandedName().equals("eval-xpath")) {
            functionID = 94;
            paramInfos.addParamInfo(1, new int[]{5});
            paramInfos.addParamInfo(2, new int[]{5, 4});
        
        } else if (qualifiedfunctionName.getExpandedName().equals("test-xpath")) {
            functionID = 180;
            paramInfos.addParamInfo(1, new int[]{5});
       
        } else if (qualifiedfunctionName.getExpandedName().equals("text")) {
            functionID = 101;
            paramInfos.addParamInfo(1, new int[0]);
            
        } else if (qualifiedfunctionName.getExpandedName().equals("run-module")) {
            functionID = 105;
            paramInfos.addParamInfo(1, new int[]{4, 9});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("create-zipfile")) {
            functionID = 117;
            paramInfos.addParamInfo(1, new int[]{5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("add-to-zipfile")) {
            functionID = 118;
            paramInfos.addParamInfo(1, new int[]{5, 5, 5});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("add-to-zip-archive")) {
            functionID = 190;
            paramInfos.addParamInfo(1, new int[]{5, 5, 9});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("create-zip-archive")) {
            functionID = 179;
            paramInfos.addParamInfo(1, new int[]{5, 5, 9});
            
        } else if (qualifiedfunctionName.getExpandedName().equals("extract-zipfile") || qualifiedfunctionName.getExpandedName().equals("extract-zip-archive")) {
            functionID = 170;
            paramInfos.addParamInfo(1, new int[]{5, 5});
         
        } else { // no internal function call
            // Resetting functionID here means a run with a name that matches nothing leaves the
            // call unresolved instead of keeping an earlier ID.
            functionID = 0;
            result = 0;
        }
        // Reached after any builtin match. A builtin whose name fits but whose count does not
        // still keeps its nonzero functionID. testForUserDefinedFunctionCall then skips its
        // lookup, so a builtin name hides a user-defined function of the same name even when only
        // the user-defined one fits the count.
        if (functionID != 0) {
            internalFunctionCall = true;
            int param_num = 1;
            // All variants are judged by the call's argument count alone. With "stop", whose
            // variants take zero and one argument, a call with one argument gives 2 and a call
            // with two arguments gives 3.
            if (!paramInfos.checkParamsCount(arguments.getArgumentCount())) {
                result = 3;
            } else {
                // 2 means only that the count fits some variant; the argument codes are not
                // compared with anything in this method.
                result = 2;
            }
        }
        // On result 0, internalFunctionCall stays false and functionID stays 0, leaving the
        // user-defined lookup as the remaining way to resolve the call.
        return result;
    }
    
    
    /**
     * Uses the same result codes as testForInternalFunctionCall: 0 means no function of this name,
     * 2 means a match (functionID becomes 1), and 3 means the name exists only with other argument
     * counts. It does nothing once functionID is nonzero, so run it after
     * testForInternalFunctionCall; that order is what gives builtins precedence. definitions must
     * be non-null whenever functionID is 0.
     */
    public int testForUserDefinedFunctionCall() {
        int result = 0;
        if (   functionID == 0) {
            // The name-only lookup comes first so that a name known only with other counts yields
            // 3 instead of 0.
            if (definitions.userDefinedFunctionForNameExists(qualifiedfunctionName.getExpandedName())) {
                // in the current module there is (at least) one function 
                // of such name (but -> maybe with another number of params)
                int param_num = 1;
                // look, whether the number of params fits
                if (definitions.userDefinedFunctionForNameExists(qualifiedfunctionName.getExpandedName(), arguments.getArgumentCount())) {
                    // we have got a match -> that's the correct function call
                    functionID = 1;
                    // 1 is the fixed marker for a user-defined function and is never assigned to a
                    // builtin.
                    result = 2;
                } else {
                    // in the current module is (at least) one function 
                    // of such name (but -> with another number of params)
                    result = 3;
                }
            }
        }
        // On result 3, functionID stays 0 and the call remains unresolved.
        return result;
    }
    
    /**
     * Evaluates the call with its name symbol on the context stack. Every exit from evalInternal,
     * whether normal or by an Exception, is followed by exactly one pop, so the stack depth is
     * restored around the body.
     */
    public UPLValue eval(Context context) 
            throws UPLEvalException {
        context.pushSymbol(callingFunctionNameSymbol);
        // Runs after the push, so this call's symbol is already on top of the context at that
        // point.
        obeyBreakpoint(context);
        UPLValue retVal = null;
        try {
            retVal = evalInternal(context);
        } catch (UPLEvalException e) {
            // Pops before rethrowing so the caller sees the stack as it was before this call. The
            // exception passes through unchanged, so its message is not prefixed a second time.
            context.popSymbol();
            throw e;
        } catch (Exception e) {
            context.popSymbol();
            // The trace is printed here because the new exception is built from a string only and
            // does not carry the caught exception as its cause.
            e.printStackTrace();
            // The message is the symbol's function-and-position text, then the fixed sentence,
            // then the caught exception's toString.
            throw new UPLEvalException(callingFunctionNameSymbol.getFunctionAndPosition() + " unexpected exception occurred while evaluating a function: " + e);
        }
        // The pop comes after evalInternal on the normal path so the symbol stays on top for the
        // whole body.
        context.popSymbol();
        return retVal;
    }
}
