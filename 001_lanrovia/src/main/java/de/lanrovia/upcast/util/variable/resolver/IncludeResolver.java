/*
 * Turns an include-realm variable into text, either by reading the file named by the local name or
 * by expanding another variable of that name. Descriptors of any other namespace pass untouched to
 * the optional recursive step. The parameters steer the work: source picks file or variable,
 * encoding picks the charset, and fallback, when set, replaces any failure with a fixed value
 * instead of an error flag.
 */
package de.lanrovia.upcast.util.variable.resolver;

import de.lanrovia.upcast.util.variable.VariableDescription;
import de.lanrovia.upcast.util.variable.VariableResolutionDispatcher;
import de.lanrovia.upcast.util.variable.VariableResolutionContext;
import de.lanrovia.util.inout.DiskFile;

public class IncludeResolver extends VariableResolver {

	@Override
	public VariableDescription resolve(VariableResolutionDispatcher ve, VariableResolutionContext vrc, VariableDescription variableDescriptor, boolean resolveRecursively) {

		if (variableDescriptor.getNamespaceName().equals("http://www.infinity-loop.de/namespace/upcast-realm/include")) {

			String encoding = (String) variableDescriptor.getParameters().get("encoding");
			String sourceType = (String) variableDescriptor.getParameters().get("source");
			String fallback = (String) variableDescriptor.getParameters().get("fallback");

			StringBuffer stringBuffer = null;

			if (sourceType == null) {
				sourceType = "file";
			}

			if (encoding == null) {
				encoding = System.getProperty("file.encoding", "UTF-8");
			}

			if (sourceType.equalsIgnoreCase("file")) {

				DiskFile file = new DiskFile(variableDescriptor.getLocalName());

				// relative paths are resolved against the context's base location
				if (file.isRelative()) {
					try {
						// A local name such as data/a.txt is joined with the context's base file
						// URL into an absolute path. If that throws, the method returns at once
						// and skips recursive resolution.
						file = new DiskFile(DiskFile.calcAbsolutePath(vrc.getBaseFile().toURLString(), file.toURLString()));
					} catch (Exception e1) {

						if (fallback != null) {
							variableDescriptor.setResolvedValue(fallback);
						} else {
							variableDescriptor.setErrorFlag(e1.toString());
						}

						return variableDescriptor;
					}
				}

				try {

					if (file != null) {
						stringBuffer = file.readToStringBuffer(encoding);
					}

					// A null buffer counts as a failure. Without a fallback it also nulls the
					// resolved value, which the exception paths do not.
					if (stringBuffer == null) {
						if (fallback != null) {
							variableDescriptor.setResolvedValue(fallback);
						} else {
							variableDescriptor.setResolvedValue(null);
							variableDescriptor.setErrorFlag("cannot read " + file + " using encoding " + encoding);
						}
					} else {
						variableDescriptor.setResolvedValue(stringBuffer.toString());
					}
				} catch (Exception e1) {
					if (fallback != null) {
						variableDescriptor.setResolvedValue(fallback);
					} else {
						variableDescriptor.setErrorFlag(e1.toString());
					}

					return variableDescriptor;
				}
			} else if (sourceType.equalsIgnoreCase("variable")) {

				// A local name of foo is expanded as the text ${foo} in the same context, with the
				// recursion flag passed along.
				variableDescriptor.setResolvedValue(VariableResolutionDispatcher.expandVariables(vrc, "${" + variableDescriptor.getLocalName() + "}", resolveRecursively));
			} else {
				variableDescriptor.setResolvedValue(null);
				// Matching ignores case, so FILE or Variable are accepted; any other source nulls
				// the value and sets this error.
				variableDescriptor.setErrorFlag("unknown source type \"" + sourceType + "\", must be one of: 'file', 'variable'");
			}
		}

		if (resolveRecursively) {
			variableDescriptor = resolveRecursively(ve, vrc, variableDescriptor);
		}

		return variableDescriptor;
	}
}
