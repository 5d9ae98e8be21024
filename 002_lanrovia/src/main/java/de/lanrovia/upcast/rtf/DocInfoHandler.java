/*
 * Reads a document-information group token by token and records each property it recognises as a
 * Triple of name, value and an integer code on one stack. A nesting level tracks where the group
 * ends, and the handler signals that end by returning false. Text properties are read through a
 * short-lived TextDestination child, dates through a DateReader child, and counts come straight
 * from the token parameter. One token hands control to a TripleListDestination that receives the
 * same stack. Callers read the entries back through the stack accessors or push their own.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.util.Triple;
import de.lanrovia.util.UpcastException;
import de.lanrovia.upcast.modules.context.RtfImporter;

import java.util.Stack;

/**
 * Entries on infoStack stay in arrival order and names may repeat; the third element is -30 for
 * text values, -7 for dates, -3 for numeric parameters and 256 for properties pushed from outside.
 */
public class DocInfoHandler extends RtfDestination {

	/**
	 * stores retrieved information
	 */

	private Stack infoStack = new Stack();

	private TripleListDestination tableHandler = null;

	protected DocInfoHandler(RtfImporter module) {
		super(module);
	}

	@Override
	public boolean processToken(RtfToken token) throws UpcastException {
		// Level example: token 104 sets it to 1, token 4 lifts it to 2, token 5 drops it to 1, and
		// a second token 5 drops it to 0, which returns false.
		switch (token.getId()) {
			case 4 :
				level++;
				break;
			case 5 :
				level--;
				if (level < 1) {
					return false;
				}
				break;
			case 104 :
				level = 1;
				break;
			case 105 :
				// Each text property runs the same steps: install the child, start it with a
				// synthetic token 100, read its text, push the Triple, then clear the child so
				// later tokens are not routed to it.
				setChild(new TextDestination(getImporter()));
				getChild().dispatchToken(new RtfToken(100, 0));
				infoStack.push(new Triple("title", ((TextDestination) getChild()).getText(), new Integer(-30)));
				setChild(null);
				break;
			case 106 :
				setChild(new TextDestination(getImporter()));
				getChild().dispatchToken(new RtfToken(100, 0));
				infoStack.push(new Triple("author", ((TextDestination) getChild()).getText(), new Integer(-30)));
				setChild(null);
				break;
			case 107 :
				setChild(new TextDestination(getImporter()));
				getChild().dispatchToken(new RtfToken(100, 0));
				infoStack.push(new Triple("operator", ((TextDestination) getChild()).getText(), new Integer(-30)));
				setChild(null);
				break;
			case 172 :
				// Dates follow the same steps with a DateReader, whose text is stored with code
				// -7.
				setChild(new DateReader(getImporter()));
				getChild().dispatchToken(new RtfToken(100, 0));
				infoStack.push(new Triple("creationTime", ((DateReader) getChild()).getText(), new Integer(-7)));
				setChild(null);
				break;
			case 178 :
				setChild(new DateReader(getImporter()));
				getChild().dispatchToken(new RtfToken(100, 0));
				infoStack.push(new Triple("revisionTime", ((DateReader) getChild()).getText(), new Integer(-7)));
				setChild(null);
				break;
			case 180 :
				// Numeric properties need no child: the token parameter is boxed and stored with
				// code -3.
				infoStack.push(new Triple("editingMinutes", new Integer(token.getParam()), new Integer(-3)));
				break;
			case 181 :
				infoStack.push(new Triple("numberOfPages", new Integer(token.getParam()), new Integer(-3)));
				break;
			case 182 :
				infoStack.push(new Triple("numberOfWords", new Integer(token.getParam()), new Integer(-3)));
				break;
			case 183 :
				infoStack.push(new Triple("numberOfChars", new Integer(token.getParam()), new Integer(-3)));
				break;
			case 184 :
				setChild(new TextDestination(getImporter()));
				getChild().dispatchToken(new RtfToken(100, 0));
				infoStack.push(new Triple("company", ((TextDestination) getChild()).getText(), new Integer(-30)));
				setChild(null);
				break;
			case 185 :
				infoStack.push(new Triple("numberOfCharsWS", new Integer(token.getParam()), new Integer(-3)));
				break;
			case 392 :
				setChild(new TextDestination(getImporter()));
				getChild().dispatchToken(new RtfToken(100, 0));
				infoStack.push(new Triple("subject", ((TextDestination) getChild()).getText(), new Integer(-30)));
				setChild(null);
				break;
			case 393 :
				setChild(new TextDestination(getImporter()));
				getChild().dispatchToken(new RtfToken(100, 0));
				infoStack.push(new Triple("manager", ((TextDestination) getChild()).getText(), new Integer(-30)));
				setChild(null);
				break;
			case 394 :
				setChild(new TextDestination(getImporter()));
				getChild().dispatchToken(new RtfToken(100, 0));
				infoStack.push(new Triple("category", ((TextDestination) getChild()).getText(), new Integer(-30)));
				setChild(null);
				break;
			case 395 :
				setChild(new TextDestination(getImporter()));
				getChild().dispatchToken(new RtfToken(100, 0));
				infoStack.push(new Triple("keywords", ((TextDestination) getChild()).getText(), new Integer(-30)));
				setChild(null);
				break;
			case 396 :
				setChild(new TextDestination(getImporter()));
				getChild().dispatchToken(new RtfToken(100, 0));
				infoStack.push(new Triple("comment", ((TextDestination) getChild()).getText(), new Integer(-30)));
				setChild(null);
				break;
			case 397 :
				setChild(new TextDestination(getImporter()));
				getChild().dispatchToken(new RtfToken(100, 0));
				infoStack.push(new Triple("doccomment", ((TextDestination) getChild()).getText(), new Integer(-30)));
				setChild(null);
				break;
			case 398 :
				setChild(new TextDestination(getImporter()));
				getChild().dispatchToken(new RtfToken(100, 0));
				infoStack.push(new Triple("hlinkbase", ((TextDestination) getChild()).getText(), new Integer(-30)));
				setChild(null);
				break;
			case 642 :
				setChild(new DateReader(getImporter()));
				getChild().dispatchToken(new RtfToken(100, 0));
				infoStack.push(new Triple("lastBackupTime", ((DateReader) getChild()).getText(), new Integer(-7)));
				setChild(null);
				break;
			case 655 :
				setChild(new DateReader(getImporter()));
				getChild().dispatchToken(new RtfToken(100, 0));
				infoStack.push(new Triple("lastPrintTime", ((DateReader) getChild()).getText(), new Integer(-7)));
				setChild(null);
				break;
			case 660 :
				infoStack.push(new Triple("internalID", new Integer(token.getParam()), new Integer(-3)));
				break;
			case 661 :
				// The child is given this handler's stack and then the token itself, and its
				// delegation result becomes this method's result.
				setChild(new TripleListDestination(getImporter(), infoStack));
				return delegateToken(token);
			default :
				// Unrecognised destinations are delegated to an UnknownDestination; other unknown
				// tokens are ignored and return true.
				if (token.isDestination()) {
					setChild(new UnknownDestination(getImporter()));
					return delegateToken(token);
				}
				break;
		}
		return true;
	}

	/**
	 * @return the collected document properties
	 */
	public Stack getInfoStack() {
		return infoStack;
	}

	/**
	 * Returns the same live stack as getInfoStack, not a copy, so pushes by a caller show up here.
	 */
	public Stack getEntries() {
		return infoStack;
	}

	/** copies all infoProperties into the stack */

	public void pushAll(Stack stack) {
		// Copies from element 0 upward, so the entries keep their relative order and land on top
		// of the existing ones; the argument stack is read only.
		for (int i = 0; i < stack.size(); i++)
			infoStack.push(stack.elementAt(i));
	}

	public void pushProperty(String propName, String propValue) {
		// A second push with the same name adds another entry rather than replacing the first.
		infoStack.push(new Triple(propName, propValue, new Integer(256)));
	}

	public void setProperty(String propName, String propValue) {
		pushProperty(propName, propValue);
	}
}
