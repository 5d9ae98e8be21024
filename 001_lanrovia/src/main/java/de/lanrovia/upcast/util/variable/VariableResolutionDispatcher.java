package de.lanrovia.upcast.util.variable;

import de.lanrovia.upcast.util.variable.resolver.DefaultVariableResolver;
import de.lanrovia.upcast.util.variable.resolver.VariableResolver;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.Utility;
import de.lanrovia.util.log.LogEvent;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.log.StaticLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Expands "${...}" references inside strings and hands each reference to the configured
 * VariableResolver.
 */
public class VariableResolutionDispatcher {

    private LogSource logger;
    /**
     * Read once when the class loads. A non-numeric property value makes class initialisation fail
     * with NumberFormatException.
     */
    public static final int kMaxResolutionRecursionDepth =
            Integer.parseInt(System.getProperty("de.lanrovia.application.maxvarrecursion", "32"));

    private VariableResolver resolver = null;

    /**
     * Depth of the nested resolutions now running on this instance. The resolvers expand a found
     * value through the same instance, so a variable that refers back to itself stops at
     * kMaxResolutionRecursionDepth.
     */
    private int iterationCount = 0;

    public VariableResolutionDispatcher(VariableResolver vres, LogSource logger) {
        this.logger = logger;
        resolver = vres;
    }

    /**
     *  will dispatch variable resolution through a VariableResolver object
     * constructed and initialized by the appropriate contextual source (module, sourcefile, property handler)
     */
    public VariableDescription resolve(VariableResolutionContext ctx, VariableDescription varDesc,
                                       boolean treatUnknownVariablesAsError) {

        logger.detail("trying to " + (treatUnknownVariablesAsError ? "recursively " : "") + "resolve {0}", varDesc);

        // The result must not be null, because the next line dereferences it.
        iterationCount++;
        VariableDescription ret = this.resolver.resolve(this,
                                  ctx,
                                  varDesc,
                                  treatUnknownVariablesAsError);
        iterationCount--;

        logger.detail("...resolved to: {0}", ret.getResolvedValue());

        return ret;
    }

    /**
     *  will resolve a given string with variable expansions inside using dispatched resolution
     * @return new String contents with variables replaced (if applicable)
     */
    public String resolve(VariableResolutionContext ctx, String s, boolean treatUnknownVariablesAsError) {
        StringBuffer normalBuffer = new StringBuffer();
        StringBuffer varnameBuffer = new StringBuffer();
        StringBuffer buffer = normalBuffer;
        String originalString = s;

        boolean afterEscapeCharacter = false;
        boolean afterDollarCharacter = false;
        int braceCount = 0;
        boolean waitForNextChar = false;

        // A null input yields null before any parsing happens.
        if (s == null) {
            return null;
        }

        StringBuffer outBuffer = new StringBuffer();
        StringBuffer resolverBuffer = new StringBuffer();
        buffer = outBuffer;

        // Past the depth limit the string is not scanned, so the check at the end gives up on it.
        for (int i = 0; i < s.length() && iterationCount < kMaxResolutionRecursionDepth;) {
            char c = s.charAt(i++);

            switch (c) {

            /*
             * A "$" encountered. Set AfterDollar state and wait for next char.
             * If the next char is not a "{", assume end of this state.
             */
            case '$':

                // "$$" emits a single '$' and disarms the following brace, so "$${a}" comes out as
                // the literal "${a}".
                if (afterDollarCharacter) {
                    buffer.append('$');
                    afterDollarCharacter = false;
                } else if (braceCount > 0) {
                    buffer.append(c);
                } else {
                    afterDollarCharacter = true;
                }

                break;

            /*
             * Either begin of a varname or direct output if switch is off
             */
            case '{':
                // Nested braces are counted so the expression ends at its matching brace.
                // "${a${b}}" collects the name text "a${b}".
                if (braceCount > 0) {
                    braceCount++;
                    buffer.append(c);
                } else if (afterDollarCharacter) {
                    afterDollarCharacter = false;
                    braceCount++;

                    /*
                     * we set the target to the resolver buffer assuming
                     * that '{' comes immediately after the occurence of "${"
                     * and therefore already indicates the start of varname
                     */
                    buffer = varnameBuffer = new StringBuffer();
                } else {
                    buffer.append(c);
                }

                break;

            /*
             * End of expression encountered or doubled opening brace
             * in between the expression.
             */
            case '}':
                if (braceCount == 1) { // Only switch off if this is the closing brace of the expression

                    // reset braceCount and target them main output buffer, we're waiting for new tokens now...
                    braceCount--;
                    buffer = outBuffer;

                    // resolve the completely filled varnameBuffer as an embedded reference (the braces are only for splitting up)
                    String varname = this.resolve(ctx, varnameBuffer.toString(), treatUnknownVariablesAsError);
                    String modifier = null;
                    Object result = null;
                    VariableDescription varDesc = this.resolve(
                                                          ctx,
                                                          VariableDescription.makeVariableDescription(varname),
                                                          treatUnknownVariablesAsError
                    );

                    result = varDesc.getResolvedValue();

                    // handle errors globally
                    if (varDesc.getErrorFlag()) {
                        // Errors go to the module, otherwise the converter, otherwise the
                        // application logger. Only when none exists does this throw and abort the
                        // whole expansion.
                        if (ctx.getModule() != null) {
                            ctx.getModule().issueMessage(-186, new Object[] { varnameBuffer, varDesc.getErrorMessage() });
                        } else if (ctx.getPipeline() != null) {
                            ctx.getPipeline().issueMessage(-186, new Object[] { varnameBuffer, varDesc.getErrorMessage() });
                        } else if (ctx.getApplication() != null) {
                            ctx.getApplication().getLogger().message(-186, new Object[] { varnameBuffer,
                                                                     varDesc.getErrorMessage() });
                        } else {
							throw new UpcastException(new LogEvent(-186, varnameBuffer, varDesc.getErrorMessage()));
                        }

                        result = null;
                    }

                    // if not resolved, this will leave the variable expression in the file as it was
                    if (result == null) {
                        // This writes the expanded name, not the original text. A failed
                        // "${a${b}}" with b resolving to "1" leaves "${a1}".
                        buffer.append("${");
                        buffer.append(varname);
                        buffer.append("}");
                    } else {
                        // run as a separate buffer to avoid recursive append into self
                        StringBuffer resultBuffer = new StringBuffer();

                        // get datatype
                        if (result instanceof List) {
                            // List values are joined through makeStringFromList, and any other
                            // value uses toString.
                            resultBuffer.append(Utility.makeStringFromList((List) result));
                        } else {
                            resultBuffer.append(result.toString());
                        }

                        // apppend end result to output buffer
                        buffer.append(resultBuffer.toString());
                    }

                } else {

                    // double '$', braces, or other junk, this is b-a-d!!!
                    if (afterDollarCharacter) {
                        // A '$' right before a stray '}' is emitted as "$}".
                        afterDollarCharacter = false;
                        buffer.append('$');
                        buffer.append(c);
                    } else if (braceCount > 1) {
                        // This closes a nested brace that stays part of the name text.
                        braceCount--;
                        buffer.append(c);
                    } else {
                        buffer.append(c);
                    }
                }

                break;

            default:

                // A '$' not followed by '{' is written back unchanged.
                if (afterDollarCharacter) {
                    buffer.append('$');
                    afterDollarCharacter = false;
                }

                buffer.append(c);
                break;
            }
        }

        // A lone '$' at the end of the string is restored in the output.
        if (afterDollarCharacter) {
            buffer.append('$');
            afterDollarCharacter = false;
        }

        // TODO: check if we have to handle cascading errors, and what to do if $varnameBuffer is not empty at this point...

        /*
         * This is the end of this string. Log an error to signal an unterminated reference.
         */
        if (buffer == varnameBuffer) {
            logger.error("(fatal) no terminating '}' found for reference to variable '" + varnameBuffer.toString() + "' in '" +
                         s +
                         "'");
            return null;
        } else {

            // all systems nominal - we resolved the string completely
            String ret = outBuffer.toString();

            // before we return, however, we must make sure that we don't run into infinite recursion
            if (iterationCount >= kMaxResolutionRecursionDepth) {
                logger.fatal("expression '" + originalString + "' could not be resolved in the maximum " +
                             kMaxResolutionRecursionDepth + " steps, giving up. Check for infinite variable replacement recursion!\n" +
                             "Last resolved value: " + ret);

                return null;
            }

            return ret;
        }
    }

    /***********************
     * the static utility functions should go here
     **********************/

    /**
     * recursively resolves variable contents from a given VariableResolutionContext
     *
     * @param s string that may contain dereferences
     */
    public static String expandVariables(VariableResolutionContext ctx, String s, boolean treatUnknownVariablesAsError) {
        // Uses a fresh DefaultVariableResolver for every call.
        return VariableResolutionDispatcher.expandVariables(ctx,
               new DefaultVariableResolver(),
               s,
               treatUnknownVariablesAsError);
    }

    /**
     * recursively expands an array of variable contents from a given VariableResolutionContext
     *
     * @param a array of strings that may contain dereferences
     */
    public static ArrayList expandVariablesArray(VariableResolutionContext ctx, ArrayList a,
            boolean treatUnknownVariablesAsError) {
        ArrayList list = new ArrayList();

        // Each element is expanded through toString, so a null element throws
        // NullPointerException. The result keeps the order and size of the input, with null where
        // an expansion failed.
        for (int i = 0; i < a.size(); i++) {
            list.add(
                    VariableResolutionDispatcher.expandVariables(ctx,
                            new DefaultVariableResolver(),
                            a.get(i).toString(),
                            treatUnknownVariablesAsError));
        }

        return list;
    }

    /**
     * recursively resolves variable contents from a given VariableResolutionContext
     *
     * @param s string that may contain dereferences
     */
    public static String expandVariables(VariableResolutionContext ctx, VariableResolver vres, String s,
                                         boolean treatUnknownVariablesAsError) {

        // Every call builds a new dispatcher that logs to the static logger.
        return (new VariableResolutionDispatcher(vres,
                                           StaticLogger.getLogger())).resolve(
                       ctx,
                       s,
                       treatUnknownVariablesAsError
               );
    }


}
