/*
 * Builds an input source whose characters come from a component parameter, a pipeline variable or
 * a UPL variable rather than from a file. The string constructor handles "upcast:" system IDs
 * through the component and hands any other ID to the base class. The QualifiedName constructor
 * resolves the name through the Context. Both wrap the text they find in a StringReader and set it
 * as the character stream. The remaining constructors pass their argument straight to InputProxy.
 */
package de.lanrovia.upcast.util;

import de.lanrovia.common.Constants;
import de.lanrovia.upcast.app.AbstractComponent;
import de.lanrovia.upcast.upl.prg.VariableDefinition;
import de.lanrovia.upcast.upl.prg.UPLException;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.util.namespace.QualifiedName;
import de.lanrovia.upcast.util.variable.VariableReference;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.InputProxy;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

public class InputProxyEnhanced extends InputProxy {
    private StringReader reader = null;
    private AbstractComponent core = null;
    private VariableReference realmVariable = null;
    
    public InputProxyEnhanced(String systemID, AbstractComponent core) {
        super();
        
        this.core = core;
        
        // check if the systemID is of the form upcast:variableName...
        if (systemID.startsWith("upcast:")) {
            // A null parse result leaves reader null, so no character stream is set and nothing is
            // read from the base class either.
            realmVariable = VariableReference.parse(systemID.substring("upcast:".length()));
            if (realmVariable != null) {
                // Only the module-realm and pipeline-realm namespace URIs are handled, and any
                // other namespace also leaves reader null. A parameter or variable with no value
                // reads as the empty string.
                if (realmVariable.getNamespaceUri().equals("http://www.infinity-loop.de/namespace/upcast-realm/module")) {
                    reader = new StringReader(core.getParameterString(realmVariable.getLocalName(), ""));
                }
                else if (realmVariable.getNamespaceUri().equals("http://www.infinity-loop.de/namespace/upcast-realm/pipeline")) {
                    reader = new StringReader(core.getPipelineVariableString(realmVariable.getLocalName(), ""));
                }
            }
        }
        else {
            // reader stays null on this path, so the base class keeps whatever stream it set up
            // from the ID.
            makeInputProxyFromSystemID(systemID);
        }
        
        if (reader != null) {
            setCharacterStream(reader);
        }
    }
    
    public InputProxyEnhanced(QualifiedName name, Context context) throws UPLException {
        super();
        
        core = context.getComponent();
        
        // note that first step of resolution is always to resolve realm variables
        String value = null;
        
        // Names in one of the realm namespaces are read through getRealmVariable. A null result is
        // an evaluation error rather than empty input.
        if (name.getNamespaceUri() != null
                && Constants.kVarRealmNamespaceNames.contains(name.getNamespaceUri())) {
            UPLValue v = context.getRealmVariable(name);
            
            if (v != null) {
                value = v.getAsString();
            }
            else {
                throw new UPLException("The realm variable '" + name + "' has not yet a value (i.e., is undefined).", UPLException.kEXCEPTION_EVAL);
            }
        }
        else {
            VariableDefinition.StorageType storageType =
                context.getCurrentScope().getVariables().getStorageType(name);
            UPLValue returnValue = null;
            
            // LOCAL variables are read straight from the current scope's table. Every other
            // storage type is passed with the name to the context.
            switch(storageType) {
                case LOCAL: {
                    returnValue = context.getCurrentScope().getVariables().getLocalValue(name);
                    break;
                }
                default: {
                    returnValue = context.getVariable(storageType, name);
                    break;
                }
            }
            
            // A value that reports itself invalid counts as undefined, so an unset variable raises
            // an error instead of giving empty input.
            if (returnValue.isValid()) {
                value = returnValue.getAsString();
            }
            else {
                throw new UPLException("The parameter/variable '" + name + "' has not yet a value (i.e., is undefined).", UPLException.kEXCEPTION_EVAL);
            }
        }
        
        // The text is captured once here, so changes made to the variable after construction are
        // not seen by this reader.
        reader = new StringReader(value);
        
        setCharacterStream(reader);
    }
    
    public InputProxyEnhanced() {
        super();
    }
    public InputProxyEnhanced(DiskFile file) throws Exception {
        super(file);
    }
    public InputProxyEnhanced(InputStream inputStream) {
        super(inputStream);
    }
    
    public InputProxyEnhanced(Reader reader) {
        super(reader);
    }
}
