package de.lanrovia.upcast.upl.prg;
import de.lanrovia.upcast.upl.parser.UPLSymbol;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.val.UPLString;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.util.namespace.QualifiedName;
import de.lanrovia.upcast.webserver.server.ServerCompCore;
import de.lanrovia.util.inout.DiskFile;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

/**
 	Represents a FunctionCall. It calls an internal function or a function looked up in the definitions,
 	and checks the types of the given arguments against the accepted signatures.
*/

@SuppressWarnings ("unchecked")
public class FunctionCall extends Prg {
    // whether this is a call of an internal (builtin) function
    private boolean internalFunctionCall = false;

    // it may be a qualified or a not qualifed function name:
    private QualifiedName qualifiedfunctionName = null;

    // the UPLSymbol (with line number) of the function name (needed for meaningful error messages)
    private UPLSymbol callingFunctionNameSymbol = null;

    Arguments arguments = null;
    private ParamInfos paramInfos = null;
    private int functionID = 0;

    // the FunctionDef of the called function, set when the arguments are evaluated:
    FunctionDef functionDefinition = null;

    // the definitions in which the called function is looked up:
    private Definitions definitions = null;

    // Reads the evaluated argument values, so it is only meaningful after arguments.eval has run.
    private String calcUnsupportedSignatureErrorMessage() {
        String argTypes = "";
        for (int i = 0; i < arguments.getArgumentCount(); i++) {
            if (i > 0) {
                argTypes += ", ";
            }
            argTypes += arguments.getArgumentValue(i).getTypeName();
        }
        String msg = callingFunctionNameSymbol.getFunctionAndPosition()
            + ": wrong actual parameters for internal function: " + qualifiedfunctionName.getExpandedName() + "("
            + argTypes + ").";
        return msg + " Accepted signatures are: " + paramInfos.getPossibleArgumentsTypes();
    }

    private boolean argumentEvalAndCheck(Context context) throws UPLEvalException {
        // The arguments must be evaluated first, because both the definition lookup and the type
        // check work on the evaluated values.
        arguments.eval(context);
        if (functionID == 1) {
            // the accepted signature comes from the function definition found for these arguments
            try {
                // The definition is chosen by name and by the evaluated arguments, so it can
                // differ from call to call.
                functionDefinition = definitions.getFunctionDef(qualifiedfunctionName.getExpandedName(), arguments);
            }
            catch (UPLEvalException e) {
                // The lookup error is rethrown with the caller's function and position in front,
                // so the message points at this call.
                throw new UPLEvalException(callingFunctionNameSymbol.getFunctionAndPosition() + ": " + e.toString(),
                    UPLEvalException.kEXCEPTION_EVAL);
            }
            // paramInfos is rebuilt on every evaluation and holds only the one signature of the
            // definition that was found.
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

    private class ParamInfos {

        private Vector<ParamInfo> paramInfos = null;

        private Vector<ParamInfo> paramInfosRightCount = null;

        private int givenParamsCount = 0;

        private ParamInfo matchingParamInfo = null;

        private boolean noParamCheckNeeded = false;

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

        protected void addParamInfo(int id, int[] paramTypesExpected) {
            ParamInfo pI = new ParamInfo(id, paramTypesExpected);
            paramInfos.add(pI);
        }

        protected boolean checkParamsCount(int countGivenParams) {
            if (this.noParamCheckNeeded) {
                return true;
            }
            this.givenParamsCount = countGivenParams;
            boolean paramsCountClear = false;
            this.paramInfosRightCount = new Vector<>();
            for (int i = 0; i < paramInfos.size(); i++) {
                ParamInfo pI = paramInfos.elementAt(i);
                // -1 means no prefix mode, so only signatures with exactly the given number of
                // parameters are kept.
                if (this.numberOfParamsToCheck == -1) {
                    if (pI.getNumberOfParams() == countGivenParams) {
                        paramInfosRightCount.add(pI);
                        paramsCountClear = true;
                    }
                } else {
                    // In prefix mode a signature qualifies if its length lies between the checked
                    // prefix and the given count. With checkOnlyFirstParams(2) and 4 given
                    // arguments, signatures of 2, 3 or 4 parameters are kept.
                    if (pI.getNumberOfParams() >= this.numberOfParamsToCheck && pI.getNumberOfParams() <= this.givenParamsCount) {
                        paramInfosRightCount.add(pI);
                        paramsCountClear = true;
                    }
                }
            }
            return paramsCountClear;
        }

        protected boolean checkArgumentsTypes(Arguments args) throws UPLEvalException {
            if (this.noParamCheckNeeded) {
                // Any number of arguments is accepted here, but a Void argument is still rejected
                // with the position of its own expression.
                for (int i = 0; i < args.getArgumentCount(); i++) {
                    // type 0 is Void
                    if (args.getArgumentValue(i).getType() == 0) {
                        Prg prg = args.getArgumentPrg(i);
                        throw new UPLEvalException(
                            prg.getStartSymbol().getFunctionAndPosition() + ": Void not allowed as a parameter.",
                            UPLEvalException.kEXCEPTION_EVAL);
                    }
                }
                return true;
            }
            boolean ok = false;
            // If checkParamsCount was never called, every registered signature is a candidate.
            if (this.paramInfosRightCount == null) {
                this.paramInfosRightCount = paramInfos;
            }

            // an expected type of 2 accepts any given type
            if (this.numberOfParamsToCheck > -1) {
                for (int i = 0; i < paramInfosRightCount.size(); i++) {
                    ParamInfo pI = paramInfosRightCount.elementAt(i);
                    int[] paramTypesExpected = pI.getParamTypesExpected();
                    ok = true;
                    // Only the first numberOfParamsToCheck arguments are compared; any further
                    // arguments are accepted without a type check.
                    for (int j = 0; j < this.numberOfParamsToCheck; j++) {
                        int tpGiven = args.getArgumentValue(j).getType();
                        if (paramTypesExpected[j] == 2 || paramTypesExpected[j] == tpGiven) {
                        }
                        else {
                            ok = false;
                            break;
                        }
                    }
                    // The first matching signature wins, in the order addParamInfo was called, and
                    // is kept for getMatchingParamInfo.
                    if (ok) {
                        this.matchingParamInfo = pI;
                        return ok;
                    }
                }
                // Stays false when there is no candidate signature at all.
                return ok;
            }

            else {
                for (int i = 0; i < paramInfosRightCount.size(); i++) {
                    ParamInfo pI = paramInfosRightCount.elementAt(i);
                    int[] paramTypesExpected = pI.getParamTypesExpected();
                    ok = true;
                    for (int j = 0; j < this.givenParamsCount; j++) {
                        int tpGiven = args.getArgumentValue(j).getType();
                        if (paramTypesExpected[j] == 2 || paramTypesExpected[j] == tpGiven) {
                        }
                        else {
                            ok = false;
                            break;
                        }
                    }
                    if (ok) {
                        this.matchingParamInfo = pI;
                        break;
                    }
                }
                return ok;
            }
        }

        /**
         * Signatures are numbered from 1 in the order they were added, as "1=(...); 2=(...)". In
         * prefix mode each one ends with ", (Value)*" to show that trailing arguments are allowed.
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

    private class ParamInfo {
        private int id = 0;
        private int numberOfParams = 0;
        private int[] paramTypesExpected = null;

        protected ParamInfo(int id, int[] paramTypesExpected) {
            this.id = id;
            // The parameter count is always the length of the expected-types array. The array is
            // stored as given, not copied.
            this.numberOfParams = paramTypesExpected.length;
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

    public boolean isInternalFunctionCall() {
        return internalFunctionCall;
    }

    private void assertInServerContext(Context context) throws UPLEvalException {
        // must be in a server context to proceed

        if (!(context.getContextComponent() instanceof ServerCompCore)) {
            // Server-only functions must call this before touching the server component.
            throw new UPLEvalException("This method only works in a server context.",
                UPLEvalException.kEXCEPTION_EVAL);
        }
    }

    /**
        Aux method to fill the list with the entries of a directory (not recursively), or with the file itself.
        includeWhat may hold 'F' for files, 'D' for directories and 'H' for hidden entries.
     */
    private void listFiles(Arguments sfs, String procFile, String includeWhat) {
        boolean doFiles = (includeWhat.indexOf('F') > -1);
        boolean doDirs = (includeWhat.indexOf('D') > -1);
        boolean includeHidden = (includeWhat.indexOf('H') > -1);
        DiskFile dfTemp = new DiskFile(procFile);
        if (dfTemp.getFile().isDirectory()) {
            // listFiles returns null on an I/O error or a non-directory, and then nothing is
            // added. The order of the entries is not guaranteed.
            File[] fs = dfTemp.getFile().listFiles();
            if (fs != null) {
                for (int i = 0; i < fs.length; i++) {
                    if (fs[i].isHidden() && !includeHidden) {
                        continue;
                    }
                    // Entries that are neither a file nor a directory are skipped.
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
            // A path that names a plain file is added itself, whether or not 'F' is given.
            sfs.addArgument(
                new ValueExpr(new UPLString(new DiskFile(dfTemp.getFile().getAbsolutePath()).toURLString())));
        }
    }

    // Like listFiles, but it descends into subdirectories. A directory is added before its
    // contents, so the result lists parents first.
    private void listFilesRecursively(Arguments sfs, String procFile, String includeWhat) {
        boolean includeHidden = (includeWhat.indexOf('H') > -1);
        boolean doFiles = (includeWhat.indexOf('F') > -1);
        DiskFile dfTemp = new DiskFile(procFile);
        if (dfTemp.getFile().isDirectory()) {
            File[] fs = dfTemp.getFile().listFiles();
            if (fs != null) {
                for (int i = 0; i < fs.length; i++) {
                    if (!includeHidden && fs[i].isHidden()) {
                        continue;
                    }
                    if (doFiles && fs[i].isFile()) {
                        sfs.addArgument(
                            new ValueExpr(new UPLString(new DiskFile(fs[i].getAbsolutePath()).toURLString())));
                    }
                    else if (fs[i].isDirectory()) {
                        if (includeWhat.indexOf('D') > -1) {
                            sfs.addArgument(
                                new ValueExpr(new UPLString(new DiskFile(fs[i].getAbsolutePath()).toURLString())));
                        }
                        // The descent happens even without 'D', so files in subdirectories are
                        // still found. Hidden directories are skipped as a whole unless 'H' is
                        // given.
                        listFilesRecursively(sfs, fs[i].getAbsolutePath(), includeWhat);
                    }
                }
            }
        }
        else if (dfTemp.getFile().isFile()) {
            // A plain file as the start path is added whether or not 'F' is given.
            sfs.addArgument(new ValueExpr(new UPLString(new DiskFile(dfTemp.getFile().getAbsolutePath()).toURLString())));
        }
    }

    static long circularCounter = 0;

    /**
        Generates a unique id from the current time and the last four digits of a running counter.
     */
    private static synchronized UPLString uniqueTimestamp() {
        // The counter is zero-padded and only its last four digits are kept, so 7 gives "0007" and
        // 12345 gives "2345". The id is unique only while fewer than 10000 ids are made in the
        // same millisecond.
        String str = "0000" + (++circularCounter);
        str = str.substring(str.length() - 4);
        return new UPLString(System.currentTimeMillis() + "-" + str);
    }

    /**
        Warn the user about using a deprecated feature.
     */
    private void warnDeprecated(Context context, String newFunction) {
        // A null replacement name is passed as an empty string.
        context.getContextComponent().getLogger().message(-217,
            getFunctionNameSymbol().getFunctionAndPosition(), newFunction != null ? newFunction : "");
    }

    protected UPLValue eval2(Context context) {
        throw new AbstractMethodError();
    }
}
