/*
 * Collects written text in memory and, when the proxy is closed, stores it as a string in a
 * component parameter, a pipeline variable, a realm variable or a UPL variable. The string
 * constructor buffers for "upcast:" targets and for "-", and hands any other system ID to the base
 * class. The QualifiedName constructor keeps the Context and name and checks the variable's type
 * before anything is written. Nothing reaches the target until close() is called after all
 * writing. getContents and isStandalone give access to the buffer.
 */
package de.lanrovia.upcast.util;

import de.lanrovia.common.Constants;
import de.lanrovia.upcast.app.AbstractComponent;
import de.lanrovia.upcast.upl.prg.VariableDefinition;
import de.lanrovia.upcast.upl.prg.UPLException;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.val.UPLString;
import de.lanrovia.upcast.util.namespace.QualifiedName;
import de.lanrovia.upcast.util.variable.VariableReference;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.OutputProxy;

import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;

public class OutputProxyEnhanced extends OutputProxy {
    private StringWriter writer = null;
    private AbstractComponent core = null;
    private VariableReference realmVariable = null;
    private Context context = null;
    private QualifiedName name = null;
    /**
     * Lets the Context-based store in close run once, so a second close does not overwrite the
     * variable again.
     */
    private boolean written = false;
    
    public OutputProxyEnhanced(String systemID, AbstractComponent core) {
        super();
        
        this.core = core;
        
        // check if the systemID is of the form upcast:variableName...
        if (systemID.startsWith("upcast:")) {
            // The target is only recorded here and written in close. A null parse result still
            // buffers, but nothing is stored.
            realmVariable = VariableReference.parse(systemID.substring("upcast:".length()));
            writer = new StringWriter();
        }
        else if (systemID.equals("-")) {
            // "-" buffers in memory with no target. The text is fetched through getContents.
            writer = new StringWriter();
        }
        else {
            makeOutputProxyFromSystemID(systemID);
        }
        
        if (writer != null) {
            setCharacterStream(writer);
        }
    }
    
    public OutputProxyEnhanced(QualifiedName name, Context context) throws UPLException {
        super();
        
        core = context.getComponent();
        this.context = context;
        this.name = name;
        
        // non-realm variables have to be of type String (type code 5)
        if (name.getNamespaceUri() == null
                || !Constants.kVarRealmNamespaceNames.contains(name.getNamespaceUri())) {
            context.getCurrentScope().getVariables().getStorageType(name);

            // Checked at construction, so a wrong type fails before any output is produced rather
            // than at close. Realm variables skip this check.
            if (context.getCurrentScope().getVariables().getValueType(name) != 5) {
                throw new UPLException("The type of variable '" + name + "' has to be String.");
            }
        }
        
        writer = new StringWriter();
        setCharacterStream(writer);
    }
    
    
    @Override
    public void close() {
        super.close();
        
        // This branch has no written flag, so each close stores the current buffer again.
        // Namespaces other than the module and pipeline realms are ignored.
        if (realmVariable != null) {
            if (realmVariable.getNamespaceUri().equals("http://www.infinity-loop.de/namespace/upcast-realm/module")) {
                core.setParameter(realmVariable.getLocalName(), writer.toString());
            }
            else if (realmVariable.getNamespaceUri().equals("http://www.infinity-loop.de/namespace/upcast-realm/pipeline")) {
                core.setPipelineVariable(realmVariable.getLocalName(), writer.toString());
            }
        }
        
        if (name != null && ! written) {
            written = true;
            try {
                // Uses the same realm test as the constructor. The text is always stored as a
                // UPLString.
                if ((name.getNamespaceUri() != null && Constants.kVarRealmNamespaceNames.contains(name.getNamespaceUri()))) { // realm variable
                    context.setRealmVariable(name, new UPLString(writer.toString()));
                }
                else {
                    VariableDefinition.StorageType storageType = context.getCurrentScope().getVariables().getStorageType(name);
                    switch(storageType) {
                        case LOCAL: {
                            context.getCurrentScope().getVariables().setLocalValue(name, new UPLString(writer.toString()));    
                            break;
                        }
                        // Passes on the declared value type, which the constructor has already
                        // required to be 5 for non-realm names.
                        default: 
                            context.setVariable(storageType, name, 
                                    context.getCurrentScope().getVariables().getValueType(name),                                           
                                    new UPLString(writer.toString()));
                            break;
                    }
                }
            }
            catch (UPLException ex) {
                // close() cannot throw checked exceptions, so a UPL failure is rethrown unchecked
                // with the original as its cause.
                throw new IllegalStateException(ex.getMessage(), ex);
            }
        }
    }
    
    /**
     * @return true, if the contents is collected in memory and not bound to a realm variable.
     */
    public boolean isStandalone() {
        // True for "-" and for the QualifiedName constructor, whose variable target is not counted
        // here. False for the DiskFile, stream, writer and no-argument constructors, where writer
        // stays null.
        return realmVariable == null && writer != null;
    }
    
    /**
     * @return contents as string
     */
    public String getContents() {
        // A null result means the output went through the base class rather than the in-memory
        // buffer.
        if (writer != null) {
            return writer.toString();
        }
        return null;
    }
    
    public OutputProxyEnhanced(DiskFile file) {
        super(file);
    }
    
    public OutputProxyEnhanced() {
        super();
    }
    
    public OutputProxyEnhanced(OutputStream outputStream) {
        super(outputStream);
    }
    
    public OutputProxyEnhanced(Writer writer) {
        super(writer);
    }
    
}
