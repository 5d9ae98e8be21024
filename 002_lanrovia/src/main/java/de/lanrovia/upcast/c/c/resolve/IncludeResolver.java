/*
 * Resolves "include" or "inc" references to text, chosen by the "source" parameter: either the
 * contents of the file named by the reference, or the expansion of another variable. When a
 * "fallback" parameter is given, it replaces the value on a path or read failure instead of an
 * error. A value read from the file is expanded once more, so an included file may itself contain
 * references; this class has no modifier step.
 */
package de.lanrovia.upcast.c.c.resolve;

import de.lanrovia.upcast.catalog.ResolverContext;
import de.lanrovia.upcast.catalog.VariableResolver;
import de.lanrovia.upcast.catalog.VariableReference;
import de.lanrovia.util.inout.DiskFile;

public class IncludeResolver extends Resolver {
    public IncludeResolver() {
    }

    @Override
    public VariableReference resolve(final VariableResolver vr, final ResolverContext rc, final VariableReference ref) {
        if (ref.getRealm().equals("include") || ref.getRealm().equals("inc")) {
            String encoding = (String)ref.getParameters().get("encoding");
            String sourceType = (String)ref.getParameters().get("source");
            String fallback = (String)ref.getParameters().get("fallback");
            // Without parameters the source is a file and the encoding is the JVM's file.encoding
            // property, or UTF-8 when that is unset.
            if (sourceType == null) {
                sourceType = "file";
            }
            if (encoding == null) {
                encoding = System.getProperty("file.encoding", "UTF-8");
            }
            if (sourceType.equalsIgnoreCase("file")) {
                DiskFile file = new DiskFile(ref.getName());
                // A relative name such as "conf/a.txt" is resolved against the context's base
                // file, which is the pipeline base or else the current directory.
                if (file.isRelative()) {
                    try {
                        file = new DiskFile(DiskFile.calcAbsolutePath(rc.getBaseFile().toURLString(), file.toURLString()));
                    }
                    catch (final Exception e) {
                        if (fallback != null) {
                            ref.setValue(fallback);
                        }
                        else {
                            ref.setError(e.toString());
                        }
                        // Returning here skips expandValue, so a fallback is used literally.
                        return ref;
                    }
                }
                StringBuffer sb = null;
                try {
                    if (file != null) {
                        sb = file.readToStringBuffer(encoding);
                    }
                    if (sb == null) {
                        if (fallback != null) {
                            ref.setValue(fallback);
                        }
                        else {
                            // Setting null still marks the reference resolved, so the chain stops
                            // here with the error.
                            ref.setValue(null);
                            ref.setError("cannot read " + file + " using encoding " + encoding);
                        }
                    }
                    else {
                        ref.setValue(sb.toString());
                    }
                }
                catch (final Exception e) {
                    if (fallback != null) {
                        ref.setValue(fallback);
                    }
                    else {
                        ref.setError(e.toString());
                    }
                    return ref;
                }
            }
            else if (sourceType.equalsIgnoreCase("variable")) {
                // The name is wrapped as "${name}" and expanded through a new default resolver, so
                // the value equals what that plain reference would expand to.
                ref.setValue(VariableResolver.expandDefault(rc, "${" + ref.getName() + "}"));
            }
            else {
                ref.setValue(null);
                ref.setError("unknown source type \"" + sourceType + "\", must be one of: 'file', 'variable'");
            }
        }
        return expandValue(vr, rc, ref);
    }
}
