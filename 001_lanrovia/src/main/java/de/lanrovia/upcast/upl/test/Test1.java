/*
 * Counts how often each path string is reported, keeping one static sorted map for each of four
 * kinds, and reports the counts as plain text on standard output or as an XML string wrapped in a
 * UPLString. Each add method increments one map's counter for the given path. resetStatistics
 * starts all four maps afresh, and print and getStatistics read them. The XML is built by small
 * string helpers that share the openStart flag, so a start tag's closing '>' is written only when
 * the next tag begins or ends. All of this state is static and shared by every caller.
 */
package de.lanrovia.upcast.upl.test;

import de.lanrovia.upcast.upl.val.UPLString;

import java.util.Set;
import java.util.TreeMap;

public class Test1 {
	/**
	 * Keys are path strings and values are how many times that path was added; TreeMap keeps the
	 * keys sorted, which fixes the order of the print and getStatistics output.
	 */
	public static TreeMap<String, Integer> elements = new TreeMap<String, Integer>();
	public static TreeMap<String, Integer> textNodePathes = new TreeMap<String, Integer>();
	public static TreeMap<String, Integer> emptyNodePathes = new TreeMap<String, Integer>();
	public static TreeMap<String, Integer> intermediateNodePathes = new TreeMap<String, Integer>();

    public static void printlnTest() {
    	System.out.println("Test1.printlnTest");
    }
    
	/**
	 * Assigns new maps instead of clearing the old ones, so a reference to a map taken earlier
	 * keeps its old counts.
	 */
	public static void resetStatistics() {
		elements = new TreeMap<String, Integer>();
		textNodePathes = new TreeMap<String, Integer>();
		emptyNodePathes = new TreeMap<String, Integer>();
		intermediateNodePathes = new TreeMap<String, Integer>();
	}
	
	
	/**
	 * A path seen for the first time starts at 0 and is stored as 1; a second call with the same
	 * path stores 2. The other three add methods do the same on their own maps.
	 */
	public static void addElement(UPLString nodePath) {
		Integer count = elements.get(nodePath.getAsString());
		if(count == null) {
			count = new Integer(0);			
		}
		count = new Integer(count + 1);			
		elements.put(nodePath.getAsString(), count);			
	}

	public static void addTextNode(UPLString nodePath) {
		Integer count = textNodePathes.get(nodePath.getAsString());
		if(count == null) {
			count = new Integer(0);			
		}
		count = new Integer(count + 1);			
		textNodePathes.put(nodePath.getAsString(), count);			
	}

	public static void addIntermediateNode(UPLString nodePath) {
		Integer count = intermediateNodePathes.get(nodePath.getAsString());
		if(count == null) {
			count = new Integer(0);			
		}
		count = new Integer(count + 1);			
		intermediateNodePathes.put(nodePath.getAsString(), count);			
	}

	public static void addEmptyNode(UPLString nodePath) {
		Integer count = emptyNodePathes.get(nodePath.getAsString());
		if(count == null) {
			count = new Integer(0);			
		}
		count = new Integer(count + 1);			
		emptyNodePathes.put(nodePath.getAsString(), count);			
	}
	
	
	/**
	 * Lists only the text and empty node maps; element and intermediate counts appear only in
	 * getStatistics.
	 */
	public static void print() {
		Set<String> set = null;
		
		System.out.println("print start");

		System.out.println("textNodePathes");
		set = textNodePathes.keySet();
		for(String path : set) {
			Integer count = textNodePathes.get(path);
			// The count is right-aligned in a 12-character field, so 5 prints as eleven spaces and
			// then 5, followed by ' : ' and the path.
			System.out.format("%1$ 12d : %2$s ", count, path);
			System.out.println();
		}

		System.out.println("emptyNodePathes");
		set = emptyNodePathes.keySet();
		for(String path : set) {
			Integer count = emptyNodePathes.get(path);
			System.out.format("%1$ 12d : %2$s ", count, path);
			System.out.println();
		}
		
		System.out.println("print end");		

	}	
	
	
	
	/**
	 * True while a start tag has been written without its '>', so attributes can still be appended
	 * to it; elementStart sets it and closeElementStart clears it.
	 */
	public static boolean openStart = false;
	
	public static UPLString getStatistics() {
	    StringBuffer statisticsBuf = new StringBuffer();
	    Set<String> set = null;
	    
	    // Cleared first so that a flag left set by an earlier unfinished build cannot put a stray
	    // '>' in front of the XML declaration.
	    openStart = false;
	    
	    statisticsBuf.append(xmlDeclaration("UTF-8"));
	    statisticsBuf.append(elementStart("statistics"));

	    	statisticsBuf.append(elementStart("elements"));
    		// A section's count attribute is the number of distinct paths, while each child's
    		// count is how often that path was added.
    		statisticsBuf.append(attribute("count", elements.size()+""));
	    	set = elements.keySet();	
	    	for(String path : set) {
    			statisticsBuf.append(elementStart("element"));
				
	    		statisticsBuf.append(attribute("name", path));
	    		statisticsBuf.append(attribute("count", elements.get(path)+""));
	    		statisticsBuf.append(elementEnd("element"));
	    	}
	    	statisticsBuf.append(elementEnd("elements"));
	    	
	    	
	    	statisticsBuf.append(elementStart("textNodePathes"));
    		statisticsBuf.append(attribute("count", textNodePathes.size()+""));
	    	set = textNodePathes.keySet();	
	    	for(String path : set) {
    			statisticsBuf.append(elementStart("element"));
    			
    			// Each path segment becomes its own attribute, so 'a/b/c' gives name="a" name1="b"
    			// name2="c"; a leading slash leaves name empty, and split drops trailing empty
    			// segments.
    			String names[] = path.split("\\/");
				statisticsBuf.append(attribute("name", names[0]));
	    		for(int i=1; i<names.length;++i) {
	    			statisticsBuf.append(attribute("name"+i, names[i]));		    			
	    		}	
	    		statisticsBuf.append(attribute("path", path));
	    		statisticsBuf.append(attribute("count", textNodePathes.get(path)+""));
	    		statisticsBuf.append(elementEnd("element"));
	    	}
	    	statisticsBuf.append(elementEnd("textNodePathes"));


	    	statisticsBuf.append(elementStart("intermediateNodePathes"));
    		statisticsBuf.append(attribute("count", intermediateNodePathes.size()+""));
	    	set = intermediateNodePathes.keySet();	
	    	for(String path : set) {
    			statisticsBuf.append(elementStart("element"));
    			
    			String names[] = path.split("\\/");
	    		statisticsBuf.append(attribute("name", names[0]));
	    		for(int i=1; i<names.length;++i) {
	    			statisticsBuf.append(attribute("name"+i, names[i]));		    			
	    		}	
	    		statisticsBuf.append(attribute("path", path));
	    		statisticsBuf.append(attribute("count", intermediateNodePathes.get(path)+""));
	    		statisticsBuf.append(elementEnd("element"));
	    	}
	    	statisticsBuf.append(elementEnd("intermediateNodePathes"));


	    	statisticsBuf.append(elementStart("emptyNodePathes"));
    		statisticsBuf.append(attribute("count", emptyNodePathes.size()+""));
	    	set = emptyNodePathes.keySet();	
	    	for(String path : set) {
    			statisticsBuf.append(elementStart("element"));
    			
    			String names[] = path.split("\\/");
    			statisticsBuf.append(attribute("name", names[0]));
	    		for(int i=1; i<names.length;++i) {
	    			statisticsBuf.append(attribute("name"+i, names[i]));		    			
	    		}	
	    		statisticsBuf.append(attribute("path", path));
	    		statisticsBuf.append(attribute("count", emptyNodePathes.get(path)+""));
	    		statisticsBuf.append(elementEnd("element"));
	    	}
	    	statisticsBuf.append(elementEnd("emptyNodePathes"));
	    	
	    statisticsBuf.append(elementEnd("statistics"));
	    
	    return (new UPLString(statisticsBuf.toString()));
	}
	

	/**
	 * Inserts the encoding name as given; it neither reads nor changes openStart.
	 */
	public static UPLString xmlDeclaration(String enc) {
    	StringBuffer buf = new StringBuffer();
	    buf.append("<?xml version=\"1.0\" encoding=\""+enc+"\" ?>");
	    return new UPLString(buf.toString());
	}

	
	/**
	 * Closes any pending start tag first, then writes '<name' without '>' so that attribute calls
	 * can follow it.
	 */
	public static String elementStart(String elementName) {
    	StringBuffer buf = new StringBuffer();
	    buf.append(Test1.closeElementStart());
    	buf.append("<"+elementName);
	    
	    Test1.openStart = true;
	    return buf.toString();
	}
	
	/**
	 * Returns '>' and clears the flag only when a start tag is pending; otherwise it returns an
	 * empty string.
	 */
	public static String closeElementStart() {
    	StringBuffer buf = new StringBuffer();
	    if(Test1.openStart) {
	    	buf.append(">");
	    	Test1.openStart = false;
		}
	    return buf.toString();
	}

	/**
	 * With a start tag pending this gives '></name>', so an element that has only attributes is
	 * written as a start and end pair, not as a self-closing tag.
	 */
	public static String elementEnd(String elementName) {
    	StringBuffer buf = new StringBuffer();
	    buf.append(Test1.closeElementStart());
    	buf.append("</"+elementName+">");
	    
	    return buf.toString();
	}


	/**
	 * Returns the attribute with a leading space, which fits only when it is appended directly
	 * after elementStart or after another attribute, while the tag is still open.
	 */
	public static String attribute(String attributeName, String value) {
    	StringBuffer buf = new StringBuffer();
	    buf.append(" "+attributeName+"=\""+value+"\"");
	    
	    return buf.toString();
	}

	/**
	 * With no start tag pending, element("a") returns '<a' plus '></a>', which is '<a></a>'.
	 */
	public static String element(String elementName) {
	    String eleStr = "";
	    
	    eleStr += elementStart(elementName) + elementEnd(elementName);
	    
	    return eleStr;
	}
	

    
}
