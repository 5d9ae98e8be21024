/*
 * Prints a fixed marker line to standard output when printlnTest is called.
 */
package de.lanrovia.upcast.upl.test;

public class Test2 {

    public static void printlnTest() {
    	System.out.println("Test2.printlnTest");
    }
    
}
