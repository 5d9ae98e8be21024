/*
 * Holds QualifiedName entries in an untyped ArrayList; the add helpers place names in one fixed
 * internal namespace and return the list for chained calls.
 */
package de.lanrovia.upcast.c.d.namespace;

/**
 * A list of qualified names.
 * 
 */
public class QualifiedNameList extends java.util.ArrayList {

  public QualifiedName nameAt(int index) {
      return (QualifiedName) super.get(index);
  }

  public QualifiedNameList addInternal(String localName) {
    // A colon in localName is split off as the prefix by this constructor.
    this.add(new QualifiedName("http://www.infinity-loop.de/namespace/2006/upcast-internal",localName));
    return this;
  }

  public QualifiedNameList addAllInternal(String[] localNames) {
    for (int i=0;i<localNames.length;i++) {
      this.addInternal(localNames[i]);
    }
    return this;
  }
}
