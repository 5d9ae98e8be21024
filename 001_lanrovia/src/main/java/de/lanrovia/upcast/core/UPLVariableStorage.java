/*
 * Declares access to UPL variables keyed by QualifiedName: a read-only flag, an associated type,
 * value read and write, and an existence check, with UPLEvalException possible from the flag, type
 * and write operations.
 */
package de.lanrovia.upcast.core;

import de.lanrovia.upcast.upl.prg.UPLEvalException;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.util.namespace.QualifiedName;

public interface UPLVariableStorage {
    // UPL variable stuff
    boolean getUPLVariableModifierFinal(QualifiedName varName) throws UPLEvalException;

    int getUPLVariableAssociatedType(QualifiedName varName) throws UPLEvalException;

    UPLValue getUPLVariableValue(QualifiedName varName);

    void setUPLVariableValue(QualifiedName varName, int modifiers, UPLValue value) throws
            UPLEvalException;

    boolean existsUPLVariable(QualifiedName varName);
}
