/*
 * Expands "${...}" references inside text. expand scans the text and collects each reference's raw
 * text, expanding references nested in it first. parseReference then splits the result into realm,
 * parameters, name and modifier, and the configured Resolver, usually the DefaultResolver chain,
 * looks it up. Resolvers expand a found value by calling back into this same instance, so the
 * recursion counter bounds how deep values may refer to other values. A failed lookup is reported
 * and its reference text kept; an unclosed brace or too-deep nesting makes expand return null.
 */
package de.lanrovia.upcast.catalog;

import de.lanrovia.upcast.c.c.resolve.DefaultResolver;
import de.lanrovia.upcast.c.c.resolve.Resolver;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.Utility;
import de.lanrovia.util.log.LogEvent;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.log.StaticLogger;

import java.util.ArrayList;
import java.util.List;

public class VariableResolver {
    private LogSource logger;
    /**
     * Read once at class load from a system property, defaulting to 32; a non-numeric value makes
     * Integer.parseInt throw during class initialisation.
     */
    public static final int MAX_RECURSION = Integer.parseInt(System.getProperty("de.lanrovia.application.maxvarrecursion", "32"));
    private Resolver resolver = null;
    /**
     * Depth of the nested lookups now running on this instance. The resolvers expand a found value
     * through the same instance, so a reference that comes back to itself stops at MAX_RECURSION.
     */
    private int recursion = 0;

    public VariableResolver(final Resolver resolver, final LogSource logger) {
        this.logger = logger;
        this.resolver = resolver;
    }

    // splits "realm(params):name#modifier" into its parts
    private VariableReference parseReference(final String expression) {
        int i;
        int parentheses = 0;
        char c;
        boolean ignoreNext = false;
        boolean lookForStringEnd = false;
        final StringBuffer realm = new StringBuffer();
        final StringBuffer params = new StringBuffer();
        final StringBuffer name = new StringBuffer();
        StringBuffer currentBuffer = realm;
        // Characters go to the realm buffer until '(' switches to the parameter buffer. The first
        // ':' outside parentheses copies the rest of the text into the name and ends the loop, so
        // "map:a:b" gives realm "map" and name "a:b", while a ':' inside parentheses stays in the
        // parameter text.
        for (i=0; i<expression.length(); i++) {
            c = expression.charAt(i);
            switch (c) {
                case ':': {
                    if (parentheses > 0) {
                        currentBuffer.append(c);
                    }
                    else {
                        currentBuffer = name;
                        currentBuffer.append(expression.substring(i+1));
                        i = expression.length();
                    }
                    break;
                }
                case '\"': {
                    currentBuffer.append(c);
                    // Quote tracking lets '(' and ')' appear inside quoted parameter values; a
                    // quote right after a backslash does not close the string.
                    if (lookForStringEnd) {
                        if (ignoreNext) {
                            ignoreNext = false;
                        }
                        else {
                            lookForStringEnd = false;
                        }
                    }
                    else {
                        lookForStringEnd = true;
                    }
                    break;
                }
                // The backslash stays in the text and escapes only the next quote; two in a row
                // cancel, and any ordinary character clears the flag.
                case '\\': {
                    currentBuffer.append(c);
                    if (ignoreNext) {
                        ignoreNext = false;
                    }
                    else {
                        ignoreNext = true;
                    }
                    break;
                }
                case '(': {
                    if (lookForStringEnd) {
                        currentBuffer.append(c);
                    }
                    else {
                        currentBuffer = params;
                        parentheses = 1;
                    }
                    break;
                }
                // This only resets the nesting count; characters up to the next ':' still go to
                // the parameter buffer.
                case ')': {
                    if (lookForStringEnd) {
                        currentBuffer.append(c);
                    }
                    else {
                        parentheses = 0;
                    }
                    break;
                }
                default: {
                    currentBuffer.append(c);
                    ignoreNext = false;
                }
            }
        }
        // Without a ':' the whole text is the name and the realm is empty, so "${foo}" becomes
        // realm "" and name "foo".
        if (name.length() == 0) {
            name.append(realm);
            realm.setLength(0);
        }
        String modifier = null;
        String vartype = realm.toString();
        String varname = name.toString();
        int hashpos = -1;
        // A '#' after the first character starts the modifier, so "java:user.home#url" gives name
        // "user.home" and modifier "url". For realm "include", in any case, the name keeps its
        // '#'; a name beginning with '#' also keeps it.
        if (!vartype.equalsIgnoreCase("include") && (hashpos = varname.indexOf('#')) > 0) {
            modifier = varname.substring(hashpos+1);
            varname = varname.substring(0, hashpos);
        }
        return new VariableReference(vartype, Utility.convertVectorToHashMap(Utility.resolveParameters(params.toString())), varname, modifier);
    }

    /**
     * Raising the counter before the lookup makes every expand that the resolvers run on the found
     * value see the greater depth; lowering it afterwards lets sibling references start at the
     * same depth.
     */
    public VariableReference resolve(final ResolverContext rc, final VariableReference ref) {
        logger.detail("trying to resolve {0}", ref);
        recursion++;
        VariableReference res = resolver.resolve(this, rc, ref);
        recursion--;
        logger.detail("...resolved to: {0}", res.getValue());
        return res;
    }

    // replaces ${...} references in the expression; "$$" yields a literal '$'
    public String expand(final ResolverContext rc, final String expression) {
        if (expression == null) {
            return null;
        }
        // lastIsDollar holds a '$' not yet written, since it may start "${" or "$$";
        // variableNesting counts the open braces of the current reference and is 0 outside one.
        boolean lastIsDollar = false;
        int variableNesting = 0;
        StringBuffer referenceBuffer = new StringBuffer();
        StringBuffer resultBuffer = new StringBuffer();
        StringBuffer currentBuffer = resultBuffer;
        char c;
        int i = 0;
        // Nested references are collected as raw text and expanded recursively when the outer '}'
        // closes. So "${a${b}}" resolves b first, then the reference formed from "a" plus b's
        // value.
        // Past the depth limit the expression is not scanned, so the check at the end gives up on it.
        while (i < expression.length() && recursion < MAX_RECURSION) {
            c = expression.charAt(i++);
            switch (c) {
                case '$': {
                    // Outside a reference "$$" writes one '$', so "cost $$5" becomes "cost $5".
                    if (lastIsDollar) {
                        currentBuffer.append('$');
                        lastIsDollar = false;
                    }
                    else if (variableNesting > 0) {
                        currentBuffer.append(c);
                    }
                    else {
                        lastIsDollar = true;
                    }
                    break;
                }
                case '{': {
                    if (variableNesting > 0) {
                        variableNesting++;
                        currentBuffer.append(c);
                    }
                    else if (lastIsDollar) {
                        lastIsDollar = false;
                        variableNesting++;
                        currentBuffer = referenceBuffer = new StringBuffer();
                    }
                    else {
                        currentBuffer.append(c);
                    }
                    break;
                }
                case '}': {
                    // Output returns to the result buffer before the recursive calls, and the
                    // expanded name, not the raw text, is what gets parsed and written back on
                    // failure.
                    if (variableNesting == 1) {
                        variableNesting--;
                        currentBuffer = resultBuffer;
                        String refName = expand(rc, referenceBuffer.toString());
                        VariableReference ref = parseReference(refName);
                        ref = resolve(rc, ref);
                        Object value = ref.getValue();
                        // The error is sent as message -186 with the raw reference text to the
                        // module if there is one, else the pipeline, else the application's
                        // logger; with none of these it is thrown as an UpcastException.
                        if (ref.hasError()) {
                            if (rc.getModule() != null) {
                                rc.getModule().issueMessage(-186, new Object[] { referenceBuffer, ref.getError() });
                            }
                            else if (rc.getPipeline() != null) {
                                rc.getPipeline().issueMessage(-186, new Object[] { referenceBuffer, ref.getError() });
                            }
                            else if (rc.getApplication() != null) {
                                rc.getApplication().getLogger().message(-186, new Object[] { referenceBuffer, ref.getError() });
                            }
                            else {
                                throw new UpcastException(new LogEvent(-186, referenceBuffer, ref.getError()));
                            }
                            value = null;
                        }
                        // A missing value, from an error or from a resolver that set null, keeps
                        // the reference in the output with its expanded name, so a failing
                        // "${a${b}}" with b = "x" yields "${ax}".
                        if (value == null) {
                            resultBuffer.append("${");
                            resultBuffer.append(refName);
                            resultBuffer.append("}");
                        }
                        else {
                            StringBuffer replacement = new StringBuffer();
                            if (value instanceof List) {
                                replacement.append(Utility.makeStringFromList((List)value));
                            }
                            else {
                                replacement.append(value.toString());
                            }
                            resultBuffer.append(replacement.toString());
                        }
                    }
                    else {
                        // A '}' right after a lone '$' outside a reference writes both, so "$}"
                        // stays as written.
                        if (lastIsDollar) {
                            lastIsDollar = false;
                            resultBuffer.append('$');
                            resultBuffer.append(c);
                        }
                        else if (variableNesting > 1) {
                            variableNesting--;
                            currentBuffer.append(c);
                        }
                        else {
                            currentBuffer.append(c);
                        }
                    }
                    break;
                }
                default: {
                    // A '$' not followed by '{' or '$' is written as a literal before the current
                    // character, so "a$b" stays "a$b".
                    if (lastIsDollar) {
                        resultBuffer.append('$');
                        lastIsDollar = false;
                    }
                    currentBuffer.append(c);
                }
            }
        }
        // Still collecting a reference at the end means a brace was never closed, as in "x ${foo";
        // this returns null, not partial text.
        if (currentBuffer == referenceBuffer) {
            logger.error("(fatal) no terminating '}' found for reference to variable '" + referenceBuffer.toString() + "' in '" + expression + "'");
            return null;
        }
        else {
            if (lastIsDollar) {
                resultBuffer.append('$');
            }
            String res = resultBuffer.toString();
            if (recursion >= MAX_RECURSION) {
                logger.fatal("expression '" + expression + "' could not be resolved in the maximum " + MAX_RECURSION + " steps, giving up. Check for infinite variable replacement recursion!\nLast resolved value: " + res);
                return null;
            }
            else {
                return res;
            }
        }
    }

    /**
     * Each static helper builds a new VariableResolver with the static logger, so every call
     * starts with a recursion count of 0.
     */
    public static String expandDefault(final ResolverContext rc, final String expression) {
        return expandWith(rc, new DefaultResolver(), expression);
    }

    /**
     * Each element is expanded from its toString form with its own new default resolver, and the
     * results keep the input order.
     */
    public static ArrayList expandAll(final ResolverContext rc, final ArrayList expressions) {
        final ArrayList result = new ArrayList();
        for (int i=0; i<expressions.size(); i++) {
            result.add(expandWith(rc, new DefaultResolver(), expressions.get(i).toString()));
        }
        return result;
    }

    public static String expandWith(final ResolverContext rc, final Resolver resolver, final String expression) {
        return new VariableResolver(resolver, StaticLogger.getLogger()).expand(rc, expression);
    }
}
