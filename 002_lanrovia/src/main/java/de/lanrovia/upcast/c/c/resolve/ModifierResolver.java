/*
 * Base for resolvers that post-process a found value by its "#modifier" suffix. Each branch builds
 * a DiskFile from the value's string form and stores a converted form back on the reference: a
 * local path or URL, or its folder, name, base name or extension, each in local or URL form.
 */
package de.lanrovia.upcast.c.c.resolve;

import de.lanrovia.upcast.catalog.VariableReference;
import de.lanrovia.util.inout.DiskFile;

public abstract class ModifierResolver extends Resolver {
    protected VariableReference applyModifier(final VariableReference ref) {
        String modifier;
        modifier = ref.getModifier();
        if (modifier == null) {
            return ref;
        }
        // With no value there is nothing to convert, so even an unknown modifier is not flagged.
        if (ref.getValue() != null) {
            String value = ref.getValue().toString();
            if (modifier.equalsIgnoreCase("local")) {
                ref.setValue(new DiskFile(value).toLocalPathString());
            }
            else if (modifier.equalsIgnoreCase("url")) {
                ref.setValue(new DiskFile(value).toURLString());
            }
            else if (modifier.equalsIgnoreCase("localpath")) {
                ref.setValue(new DiskFile(value).getPathOnly().toLocalPathStringNoTrailingSeparator());
            }
            else if (modifier.equalsIgnoreCase("urlpath")) {
                ref.setValue(new DiskFile(value).getPathOnly().toURLStringNoTrailingSeparator());
            }
            else if (modifier.equalsIgnoreCase("localname")) {
                ref.setValue(new DiskFile(value).getName());
            }
            else if (modifier.equalsIgnoreCase("urlname")) {
                ref.setValue(new DiskFile(value).getNameURLEncoded());
            }
            else if (modifier.equalsIgnoreCase("localbasename")) {
                ref.setValue(new DiskFile(value).getBaseName());
            }
            else if (modifier.equalsIgnoreCase("urlbasename")) {
                ref.setValue(new DiskFile(value).getBaseNameURL());
            }
            else if (modifier.equalsIgnoreCase("localextension")) {
                ref.setValue(new DiskFile(value).getExtension());
            }
            else if (modifier.equalsIgnoreCase("urlextension")) {
                ref.setValue(new DiskFile(value).getExtensionURL());
            }
            else if (modifier.equalsIgnoreCase("localbasenamepath")) {
                // Concatenates the folder part and the base name, both in local form.
                ref.setValue(new DiskFile(value).getPathOnly().toLocalPathString() + new DiskFile(value).getBaseName());
            }
            else if (modifier.equalsIgnoreCase("urlbasenamepath")) {
                ref.setValue(new DiskFile(value).getPathOnly().toURLString() + new DiskFile(value).getBaseNameURL());
            }
            else if (modifier.length() > 0) {
                ref.setError("unknown modifier: '#" + modifier + "'");
                return ref;
            }
            // A conversion that yields null becomes an empty string, so the expander substitutes
            // nothing instead of leaving the reference text in place.
            if (ref.getValue() == null) {
                ref.setValue("");
            }
        }
        return ref;
    }
}
