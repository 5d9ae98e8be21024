/*
 * Tracks declared names through nested scopes while a UPL program is parsed. Each scope is a map
 * from qualified name to Symbol, kept on a stack with currentSymbolMap as the top map.
 * enterNestingLevel and leaveNestingLevel must be called in pairs around each block. Additions go
 * only into the top map, while lookups search from top to bottom, so inner names shadow outer
 * ones.
 */
package de.lanrovia.upcast.upl.parser;

import de.lanrovia.common.Constants;
import de.lanrovia.upcast.upl.prg.ParameterDefinition;
import de.lanrovia.upcast.upl.prg.VariableDefinition;
import de.lanrovia.upcast.upl.prg.VariableDefinition.StorageType;
import de.lanrovia.upcast.util.namespace.QualifiedName;

import java.util.HashMap;
import java.util.Stack;

public class SymbolStack {
    /**
     * Same object as the top of symbolMaps; new declarations are put here.
     */
    private HashMap<QualifiedName, Symbol> currentSymbolMap;
    private Stack<HashMap<QualifiedName, Symbol>> symbolMaps;
    
    public SymbolStack() {
        currentSymbolMap = new HashMap<QualifiedName, Symbol>();
        symbolMaps = new Stack<HashMap<QualifiedName, Symbol>>();
        symbolMaps.add(currentSymbolMap);
    }
    
    /**
     * Starts a stack that shares s's bottom map by reference, but none of its inner scopes, with a
     * fresh empty scope on top.
     */
    public SymbolStack(SymbolStack s) {
        currentSymbolMap = new HashMap<QualifiedName, Symbol>();
        symbolMaps = new Stack<HashMap<QualifiedName, Symbol>>();
        symbolMaps.add(s.symbolMaps.get(0));
        symbolMaps.add(currentSymbolMap);
    }
    
    public boolean symbolExists(QualifiedName qualifiedName) {
        return this.getSymbol(qualifiedName) != null;
    }
    
    private boolean symbolExistsAtCurrentLevel(QualifiedName qualifiedName) {
        return this.getSymbolAtCurrentLevel(qualifiedName) != null;
    }
    
    public Symbol getSymbol(QualifiedName name) {
        Symbol s = null;
        Object dummy = null;
        // Names in one of the realm namespaces are never looked up in the maps; each call returns
        // a new Symbol with type code 2, REALM storage and no source symbol.
        if(name.getNamespaceURI() != null && Constants.kVarRealmNamespaceNames.contains(name.getNamespaceURI())) {
            s = new Symbol(null,name,false,2,StorageType.REALM);
        }
        else
            for (int i=symbolMaps.size()-1;i>=0;i--){
                HashMap<QualifiedName, Symbol> map = (HashMap<QualifiedName, Symbol>)symbolMaps.elementAt(i);
                s = (Symbol)map.get(name);
                if (s != null)
                    return s;
            }
        return s;
    }
    
    private Symbol getSymbolAtCurrentLevel(QualifiedName s) {
        Object dummy = null;
        return currentSymbolMap.get(s);
    }
    
    private void addSymbol(Symbol symbol) throws UPLParsingException {
        // Only the current scope is checked, so redeclaring an outer name is allowed and shadows
        // it. A second declaration in the same scope throws, citing the first one's position.
        if (!symbolExistsAtCurrentLevel(symbol.getQualifiedName())){
            currentSymbolMap.put(symbol.getQualifiedName(), symbol);
        }else{
            throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR,
                    symbol.getUplSymbol(),
                    "name '"+symbol.getQualifiedName().toString()+"' already used in specification at "+getSymbolAtCurrentLevel(symbol.getQualifiedName()).getUplSymbol().getPosition()+".");
        }
    }
    
    public void enterNestingLevel() {
        currentSymbolMap = new HashMap<QualifiedName, Symbol>();
        symbolMaps.add(currentSymbolMap);
    }
    
    /**
     * Removing the base scope leaves the stack empty, and peek then throws EmptyStackException. In
     * a copied stack, leaving the top scope makes the shared base map current again, so later
     * additions land in the source stack's map.
     */
    public void leaveNestingLevel() {
        symbolMaps.pop();
        currentSymbolMap = (HashMap<QualifiedName, Symbol>)symbolMaps.peek();
    }
    
    public void addParameterDefinition(ParameterDefinition p) throws UPLParsingException {
        Symbol newSymbol = new Symbol(p.getSymbol(), p.getQualifiedName(),false,p.getType(),StorageType.LOCAL);
        try {
            addSymbol(newSymbol);
        }
        catch(UPLParsingException upe) {
            throw upe;
        }
    }
    
    public void addVariableDefinition(VariableDefinition v) throws UPLParsingException {
        Symbol newSymbol = new Symbol(v.getSymbol(), v.getQualifiedName(),v.isFinal(),v.getType(),v.getStorageType());
        try {
            addSymbol(newSymbol);
        }
        catch(UPLParsingException upe) {
            throw upe;
        }
    }
    
    public void addFormalParameterDefinition(UPLSymbol symb, QualifiedName n, int type) throws UPLParsingException {
        Symbol s = new Symbol(symb, n, false,type,StorageType.LOCAL);
        try {
            addSymbol(s);
        }
        catch(UPLParsingException upe) {
            throw upe;
        }
    }
    
    public void addCatchDefinition(UPLSymbol symb, QualifiedName n) throws UPLParsingException {
        // Catch variables get type code 5 and local storage.
        Symbol s = new Symbol(symb, n, false,5,StorageType.LOCAL);
        try {
            addSymbol(s);
        }
        catch(UPLParsingException upe) {
            throw upe;
        }
    }
    
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("SymbolStack: nestingLevel=" + symbolMaps.size());
        Object dummy = null;
        for (int i=symbolMaps.size()-1;i>=0;i--){
            HashMap<QualifiedName, Symbol> map = (HashMap<QualifiedName, Symbol>)symbolMaps.elementAt(i);
            sb.append("\ni="+i+": " + map);
        }
        return sb.toString();
    }
}
