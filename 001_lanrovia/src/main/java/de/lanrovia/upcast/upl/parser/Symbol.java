/*
 * Immutable record of one declared name seen by the parser: its qualified name, finality, integer
 * type code, storage type and source symbol, used by SymbolStack for scope lookups and duplicate
 * checks.
 */
package de.lanrovia.upcast.upl.parser;

import de.lanrovia.upcast.upl.prg.VariableDefinition.StorageType;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.util.namespace.QualifiedName;

public class Symbol {
    
    /**
     * May be null for symbols made up on lookup rather than declared in source.
     */
    private UPLSymbol uplSymbol = null;
    private QualifiedName qualifiedName = null;
    private boolean isFinal = false;
    /**
     * Type code; toString turns it into a name with UPLValue.getTypeName.
     */
    private int type = -1;
    private StorageType storageType = null;
    
    public Symbol(UPLSymbol uplSymbol, QualifiedName qualifiedName, boolean isFinal, int type, StorageType storageType) {
        this.uplSymbol = uplSymbol;
        this.qualifiedName = qualifiedName;
        this.isFinal = isFinal;
        this.type = type;
        this.storageType = storageType;
    }
    
    public QualifiedName getQualifiedName() {
        return this.qualifiedName;
    }
    
    public boolean isFinal() {
        return this.isFinal;
    }
    
    public UPLSymbol getUplSymbol() {
        return uplSymbol;
    }
    
    public int getType() {
        return type;
    }
    
    public StorageType getStorageType() {
        return storageType;
    }
    
    /**
     * Single-line debug form; the source symbol is left out.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Symbol(");
        sb.append("qualifiedName:");
        sb.append(this.qualifiedName);
        sb.append(" isFinal:");
        sb.append(this.isFinal);
        sb.append(" type:");
        sb.append(UPLValue.getTypeName(this.type));
        sb.append(" storageType:");
        sb.append(this.storageType);
        sb.append(")");
        return sb.toString();
    }
    
    
}
