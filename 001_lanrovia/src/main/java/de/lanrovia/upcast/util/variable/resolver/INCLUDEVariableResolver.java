package de.lanrovia.upcast.util.variable.resolver;

import de.lanrovia.upcast.util.variable.VariableDescription;
import de.lanrovia.upcast.util.variable.VariableResolutionContext;
import de.lanrovia.upcast.util.variable.VariableResolutionDispatcher;
import de.lanrovia.util.inout.DiskFile;

/**
 * <p>
 * This class is an implementation of {@link VariableResolver} that can include contents from sources external to the
 * variable expansion pipeline, such as general text files. This resolver handles variables of the "include" realm and recognizes the
 * following parameters:
 * </p>
 * 
 * <ul>
 * <li><code>encoding</code>: the character encoding used to read the file; defaults to the <i>file.encoding</i> system property or <i>UTF-8</i></li>
 * <li><code>source</code>: either <i>file</i> (the default), which reads the file named by the local name (resolved against the pipeline base if
 * relative), or <i>variable</i>, which expands the local name as a variable</li>
 * <li><code>fallback</code>: the value used if the file cannot be read</li>
 * </ul>
 *
 */
public class INCLUDEVariableResolver extends VariableResolver {

	@Override
	public VariableDescription resolve(VariableResolutionDispatcher dispatcher, VariableResolutionContext context, VariableDescription variable, boolean doRecursion) {

		if (variable.getNamespaceName().equals("http://www.infinity-loop.de/namespace/upcast-realm/include")) {

			// Parameters are cast to String, so a non-String value in the parameter map raises
			// ClassCastException here.
			String encoding = (String)variable.getParameters().get("encoding"); //fetch encoding parameter
			String source = (String)variable.getParameters().get("source"); //fetch source parameter
			String fallback = (String)variable.getParameters().get("fallback"); //fetch fallback parameter


			if (source == null) {
				source = "file";
			}

			if (encoding == null) {
				// The JVM's file.encoding property is used, and UTF-8 only when that property is
				// unset.
				encoding = System.getProperty("file.encoding", "UTF-8");
			}


			// The source parameter compares case-insensitively, so "FILE" and "Variable" are both
			// accepted.
			if (source.equalsIgnoreCase("file")) {

				String locationName = variable.getLocalName(); //this is treated as a location reference
				DiskFile loc = new DiskFile(locationName);
				// Relative local names are resolved against the context's pipeline base. Any
				// exception here, including a NullPointerException from a missing base, yields the
				// fallback if one is given, otherwise the exception text as the error.
				if (loc.isRelative()) { //resolve relative locations against the pipeline base
					try {
						loc = new DiskFile(DiskFile.calcAbsolutePath(context.getBaseFile().toURLString(), loc.toURLString()));
					} catch (final Exception e) {
						if(fallback != null) {
							variable.setResolvedValue(fallback);
							return variable;
						}
						variable.setErrorFlag(e.toString());
						return variable;
					}
				}

				try {
					StringBuffer locContent = null;
					if (loc != null) {
						locContent = loc.readToStringBuffer(encoding);
					}
					// A null read result counts as unreadable. The fallback is used if given;
					// otherwise the value is cleared and the error flag is set.
					if (locContent == null) {
						if(fallback != null) {
							variable.setResolvedValue(fallback);
						}else{
							variable.setResolvedValue(null);
							variable.setErrorFlag("cannot read " + loc + " using encoding " + encoding);
						}
					}else{
						variable.setResolvedValue(locContent.toString()); //assign the content of the file
					}
				} catch (final Exception e) {
					if(fallback != null) {
						variable.setResolvedValue(fallback);
						return variable;
					}
					variable.setErrorFlag(e.toString());
					return variable;
				}
			}else if (source.equalsIgnoreCase("variable")) {
				// The local name is wrapped as "${name}" and expanded again, so local name "a"
				// expands "${a}" through the full dispatcher.
				variable.setResolvedValue(VariableResolutionDispatcher.expandVariables(context, "${" + variable.getLocalName() + "}", doRecursion));
			}else{
				variable.setResolvedValue(null);
				variable.setErrorFlag("unknown source type \""+ source +"\", must be one of: 'file', 'variable'");
			}

		}

		if (doRecursion == true) {
			variable = resolveRecursively(dispatcher, context, variable);
		}

		// No modifier is applied here, because this class does not extend
		// ModifierVariableResolver.
		return variable;

	}

}
