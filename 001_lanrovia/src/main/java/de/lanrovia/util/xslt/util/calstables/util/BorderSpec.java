/*
 * Declares a public class that has no fields, constructors or methods.
 */
package de.lanrovia.util.xslt.util.calstables.util;

public class BorderSpec {

}
