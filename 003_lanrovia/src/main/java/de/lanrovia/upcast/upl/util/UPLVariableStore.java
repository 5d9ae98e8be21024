package de.lanrovia.upcast.upl.util;

import de.lanrovia.upcast.upl.prg.UPLEvalException;
import de.lanrovia.upcast.upl.prg.UPLException;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.util.namespace.QualifiedName;
import de.lanrovia.util.Pair;

import java.util.HashMap;

/**
 * A named store of UPL variables, each with a type and a value.
 */
public class UPLVariableStore {

    // CLASS IMPLEMENTATION ///////////////////////////////////////////////////
    private HashMap<QualifiedName, Pair<Integer, UPLValue>> variables = new HashMap<QualifiedName, Pair<Integer, UPLValue>>();
    /**
     * Each entry pairs a type code with a value; entries are keyed by qualified name.
     */
    protected String storeName = null;

    
    /**
     * creates a new UPLVariableStore
     *
     * @param name
     *            a {@link String} associated with this store, e.g. in order to identify the store in error
     *            messages; used by {@link #getStoreName()}
     */
    public UPLVariableStore(String name) {
        storeName = name;
    }

    /**
     * @return whether the variable is read-only; always false in this store
     */
    public boolean isReadOnly(QualifiedName name) throws UPLException {
        // Every variable in this store can be written.
        return false;
    }

    /**
     * @return the type of the variable
     * @throws UPLException if the variable does not exist
     */
    public int getVariableType(QualifiedName name) throws UPLException {
        Pair<Integer, UPLValue> variable = variables.get(name);
        if(variable == null)
        {
            throw new UPLEvalException("no such variable in UPL variable store \"" + storeName + "\": " + name.toDisplayString());
        }else
        {
            return variable.first().intValue();
        }
    }

    /**
     * @return true if the store contains the variable
     */
    public boolean containsVariable(QualifiedName name) {
        return variables.containsKey(name);
    }

    /**
     * @return the value of the variable, or null if it does not exist
     */
    public UPLValue getVariable(QualifiedName name) {
        Pair<Integer, UPLValue> variable = variables.get(name);
        if (variable == null)
            return null;
        else
            return variable.second();
    }

    /**
     * Creates or overwrites a variable. A new variable needs a type other than -1; when overwriting,
     * a type of -1 keeps the current type.
     */
    public void setVariable(QualifiedName name, int type, UPLValue value) throws UPLException {
        Pair<Integer, UPLValue> variable = variables.get(name);
        if (variable == null) {
            // -1 means "keep the current type", so it is accepted only when overwriting. As a
            // result, no stored entry ever has type -1.
            if(type==-1){
                throw new UPLEvalException("invalid variable type \""+UPLValue.getTypeName(type)+"\" ("+type+
                        ") specified when creating new variable "+name.toDisplayString()
                        +" in UPL variable store \"" + storeName + "\"");
            }
            // variable is new
            variables.put(name, new Pair<Integer, UPLValue>(type, value));
            
        } else {
            // variable is a overwrite
            if(type!=-1){
                // The stored Pair is changed in place rather than replaced.
                variable.setFirst(type);
            }
            variable.setSecond(value);
        }
    }

    /**
     * @return the name of this store
     */
    public final String getStoreName() {
        return storeName;
    }

    // FORMATTED OUTPUT ///////////////////////////////////////////////////////

    @Override
    public String toString() {
        // Entries appear in HashMap order, which is unspecified. A null value would fail here,
        // since both string forms are read from it.
        StringBuffer sb = new StringBuffer();
        sb.append("VARIABLESTORE(");
        sb.append(storeName);
        sb.append(") := {\n");
        for (QualifiedName name : variables.keySet()) {
            Pair<Integer, UPLValue> var=variables.get(name);
            sb.append("  ");
            sb.append(name.toString());
            sb.append(" as ");
            sb.append(UPLValue.getTypeName(var.first().intValue()));
            sb.append(" := ");
            sb.append(var.second().getAsString());
            sb.append(" // ");
            sb.append(var.second().getAsUPL());
            sb.append("\n");
        }
        sb.append("}\n");
        return sb.toString();
    }

    public UPLVariableStore copyStore(){
        UPLVariableStore retval=new UPLVariableStore(getStoreName());
        for (QualifiedName name : variables.keySet()) {
            Pair<Integer, UPLValue> var=variables.get(name);
            // Values are deep-copied with their types; a null value stays null. A copy that
            // fails is reported as an unchecked exception.
            try{
                retval.setVariable(name, var.first().intValue(), var.second() == null ? null : var.second().deepCopy() );
            }catch(Exception e){
                throw new IllegalStateException("could not copy variable " + name.toDisplayString() + " in UPL variable store \"" + storeName + "\"", e);
            }
        }
        return retval;
    }

}
