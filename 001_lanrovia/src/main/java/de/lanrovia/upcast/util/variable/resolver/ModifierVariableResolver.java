package de.lanrovia.upcast.util.variable.resolver;

import de.lanrovia.upcast.util.variable.VariableDescription;
import de.lanrovia.util.inout.DiskFile;

/**
 * <p>
 * This class adds support for <i>#modifier</i> values in variable descriptors. It checks whether a resolved variable carries a
 * <i>#modifier</i> token and modifies the value accordingly, setting the error flag in case of unsupported values.
 * </p>
 * 
 * <p>
 * In addition to the <i>#local</i> and <i>#url</i> modifiers, this class supports the following modifier values:
 * </p>
 * 
 * <ul>
 * <li><b>#localpath, #urlpath</b>: return the file path <i>without</i> file name component</li>
 * <li><b>#localname, #urlname</b>: return the filename <i>without</i> path component</li>
 * <li><b>#localbasename, #urlbasename</b>: return filename <i>without</i> path component and <i>without</i> extension component</li>
 * <li><b>#localextension, #urlextension</b>: return the file extension <i>without</i> filename component</li>
 * <li><b>#localbasenamepath, #urlbasenamepath:</b> return the complete path <i>without</i> file extension component</li>
 * </ul>
 * 
 *
 */
public abstract class ModifierVariableResolver extends VariableResolver {

	/**
	 * <p>
	 * Processes a resolved variable descriptor and carries out supported <i>#modifier</i> value tokens. Returns if the descriptor does not provide a modifier
	 * value.
	 * </p>
	 */
	protected VariableDescription resolveModifier(VariableDescription variable) {

		final String variableModifier = variable.getModifier();

		// With no modifier, the value is returned untouched, including a null value.
		if (variableModifier == null) {
			return variable;
		}

		//only process modifiers if the variable has resolved
		if (variable.getResolvedValue() != null) {
			// Modifiers work on the string form, so a non-String value is replaced by a String
			// result.
			String localVariableResult = variable.getResolvedValue().toString();

			// Modifier names compare case-insensitively, so "#URL" acts like "#url".
			if (variableModifier.equalsIgnoreCase("local")) {
				variable.setResolvedValue(new DiskFile(localVariableResult).toLocalPathString());
			} else if (variableModifier.equalsIgnoreCase("url")) {
				variable.setResolvedValue(new DiskFile(localVariableResult).toURLString());
			} else if (variableModifier.equalsIgnoreCase("localpath")) {
				variable.setResolvedValue(new DiskFile(localVariableResult).getPathOnly().toLocalPathStringNoTrailingSeparator());
			} else if (variableModifier.equalsIgnoreCase("urlpath")) {
				variable.setResolvedValue(new DiskFile(localVariableResult).getPathOnly().toURLStringNoTrailingSeparator());
			} else if (variableModifier.equalsIgnoreCase("localname")) {
				variable.setResolvedValue(new DiskFile(localVariableResult).getName());
			} else if (variableModifier.equalsIgnoreCase("urlname")) {
				variable.setResolvedValue(new DiskFile(localVariableResult).getNameURLEncoded());
			} else if (variableModifier.equalsIgnoreCase("localbasename")) {
				variable.setResolvedValue(new DiskFile(localVariableResult).getBaseName());
			} else if (variableModifier.equalsIgnoreCase("urlbasename")) {
				variable.setResolvedValue(new DiskFile(localVariableResult).getBaseNameURL());
			} else if (variableModifier.equalsIgnoreCase("localextension")) {
				variable.setResolvedValue(new DiskFile(localVariableResult).getExtension());
			} else if (variableModifier.equalsIgnoreCase("urlextension")) {
				variable.setResolvedValue(new DiskFile(localVariableResult).getExtensionURL());
			} else if (variableModifier.equalsIgnoreCase("localbasenamepath")) {
				// This uses the path form that is not the NoTrailingSeparator variant, because the
				// base name is appended directly with nothing inserted between them.
				variable.setResolvedValue(new DiskFile(localVariableResult).getPathOnly().toLocalPathString() + new DiskFile(localVariableResult).getBaseName());
			} else if (variableModifier.equalsIgnoreCase("urlbasenamepath")) {
				variable.setResolvedValue(new DiskFile(localVariableResult).getPathOnly().toURLString() + new DiskFile(localVariableResult).getBaseNameURL());
			} else {
				// An empty modifier leaves the value as it is. Any other unknown modifier sets the
				// error flag and returns before the empty-string substitution below.
				if (variableModifier.length() > 0) {
					variable.setErrorFlag("unknown modifier: '#" + variableModifier + "'");
					return variable;
				}
			}

			// A DiskFile getter that yields null becomes an empty string, so a recognised modifier
			// never leaves a null value.
			if (variable.getResolvedValue() == null) {
				variable.setResolvedValue("");
			}
		}

		return variable;
	}

}
