/*
 * Small helpers that turn a numeric into a "value of a:" string: f1 returns a UPLString, f2 and f3
 * return plain Strings, f3 needs an instance, and f4 only prints.
 */
package de.lanrovia.upcast.upl.util;

import de.lanrovia.upcast.upl.val.UPLNumeric;
import de.lanrovia.upcast.upl.val.UPLString;

public class Javaclass {

	public static UPLString f1(UPLNumeric in) {
		return new UPLString("value of a:"+in);
	}
	
	public static String f2(UPLNumeric in) {
		return new UPLString("value of a:"+in).getAsString();
	}
	
	public String f3(UPLNumeric in) {
		return new UPLString("value of a:"+in).getAsString();
	}
	
	public static void f4(UPLNumeric in) {
		System.out.println("in f4");
	}
}
