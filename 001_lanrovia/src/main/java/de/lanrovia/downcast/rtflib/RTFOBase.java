/*
 * Builds and writes one node of a tree of RTF output objects. Each node keeps its parent, its
 * children, a stack of property lists, its element attributes, an id list, revision data and its
 * source position, while the owner document holds the state stack and the font, color and revision
 * tables that all nodes share. Trees are grown through the append methods.
 * calcAbsolutePropertyValues then walks the tree depth-first, pushing one state-stack entry per
 * node on the way down and popping it on the way up, and render writes bookmarks around the
 * rendered children. Text goes from writeText or writeTextInternal through
 * writeSingleUnicodeCharacter, which picks a font and code page for each character, down to
 * writeRTFCharacters and writeUnicodeChar. Every writer method updates the document's
 * last-was-control flag, so text that follows a control word gets the space that ends that word.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.downcast.rtflib.util.ShapeProperties;
import de.lanrovia.upcast.modules.context.RtfExporter;
import de.lanrovia.util.IntegerFactory;
import de.lanrovia.util.Pair;
import de.lanrovia.util.UnitConverter;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.enc.FontProxy;
import de.lanrovia.util.enc.FontProxyImpl;
import de.lanrovia.util.enc.StandardFonts;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.log.LogEvent;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.style.CSSProperties;
import de.lanrovia.util.style.CSSSelector;
import de.lanrovia.util.style.engine.constants.PropertyConstants;
import de.lanrovia.util.style.val.CSSNumberValue;
import de.lanrovia.util.style.val.CSSValue;
import de.lanrovia.util.sys.HostProperties;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;
import java.util.Vector;

import org.xml.sax.Attributes;

/**
 * Subclasses choose which children they take by overriding the append methods that throw here, and
 * must report whether they are subdocument or inline elements.
 */
public abstract class RTFOBase implements RTFORenderer {

	public static final String kUserStylesheetParamName = "UserStylesheet";

	/**
	 * Flow modes returned by getTextFlowMode and compared with the flowMode of ShapeProperties
	 * when shapes are positioned; kInlined (0) also serves as the base render hint.
	 */
	public static final int kInlined = 0;
	public static final int kFloatLeft = 1;
	public static final int kFloatCenter = 2;
	public static final int kFloatRight = 3;

	private Stack renderHintsStack = new Stack();

	private RTFODocument ownerDocument = null;
	private RTFOBase parent = null;

	/**
	 * Stack of property lists whose top entry is current; setProperties replaces the top, and
	 * pushProperties and popProperties must be called in pairs.
	 */
	private ArrayList<RTFOPropertyList> properties = new ArrayList<>(2);

	private ArrayList<RTFOBase> children = new ArrayList<>();
	
	/**
	 * Attribute values keyed by local name; a later value for the same key overwrites an earlier
	 * one.
	 */
	private HashMap<String, String> elementAttributes = new HashMap<>();

	private RTFOPropertyList localStyleProperties = null;
	
	/**
	 * Holds every id given to setId, each followed by one space, e.g. "a b "; null until the first
	 * non-blank id arrives.
	 */
	private String elementId = null;
	
	/**
	 * Makes the next renderId skip its bookmark starts; renderId clears the flag again once it has
	 * written ids.
	 */
	private boolean suppressIDStartWriting = false;
	
	/**
	 * Revision set on this node only; calcCurrentRevdata combines it with the revisions of the
	 * ancestors.
	 */
	private RevisionData revdata = null;
	
	/**
	 * -1 marks an unknown source position, and getSourceLocation prints it as it stands.
	 */
	private int srcLine = -1;
	private int srcColumn = -1;
	/**
	 * A node number of -1 keeps the node out of the progress updates in renderChildren and
	 * calcAbsolutePropertyValues.
	 */
	private int nodeNumber = -1;

	public RTFOBase(RTFODocument ownerDoc) throws UpcastException {
		this(ownerDoc, true);
	}
	
	/**
	 * The owner document is stored first because the new property list is built from
	 * getOwnerDocument(). initialize() runs inside this constructor, so an override runs before
	 * the subclass's own field initializers; passing false leaves that call to the subclass.
	 */
	public RTFOBase(RTFODocument ownerDoc, boolean initialize) throws UpcastException {
		ownerDocument = ownerDoc;
		renderHintsStack.push(IntegerFactory.get(kInlined));
		setProperties(new RTFOPropertyList(getOwnerDocument(), this, true));
		if (initialize) {
			initialize();
		}
	}

	/**
	 * Every log helper below goes through here, so logging on a node without an owner document
	 * throws IllegalStateException.
	 */
	public LogSource getLogger() {
		if (getOwnerDocument() != null) {
			return getOwnerDocument().getModule().getLogger();
		} else {
			throw new IllegalStateException("unconnected logger!!!");
		}
	}

	/**
	 * A null key or a null map gives null instead of an exception; stored values are cast to
	 * String.
	 */
	protected String getElementAttrInternal(HashMap map, String key) {
		if ((key != null) && (map != null)) {
			return (String) map.get(key);
		} else {
			return null;
		}
	}
	
	public String getElementAttr(String key) {
		return getElementAttrInternal(elementAttributes, key);
	}
	
	/**
	 * The default is used both for an absent key and for a key mapped to null.
	 */
	public String getElementAttr(String key, String defaultVal) {
		String r = getElementAttrInternal(elementAttributes, key);
		if (r == null) {
			r = defaultVal;
		}
		return r;
	}

	public void setElementAttributes(Attributes attrs) {
		setElementAttributesInternal(attrs, elementAttributes);
	}
	
	public void setElementAttr(String key, String value) {
		setElementAttributeInternal(key, value, elementAttributes);
	}
	
	public void setElementAttributeInternal(String key, String value, HashMap map) {
		map.put(key, value);
	}

	/**
	 * Entries already in the map are kept. Attributes are stored by local name, so two attributes
	 * with the same local name in different namespaces leave only the later value.
	 */
	protected void setElementAttributesInternal(Attributes attrs, HashMap map) {
		for (int i = 0; i < attrs.getLength(); i++) {
			setElementAttributeInternal(attrs.getLocalName(i), attrs.getValue(i), map);
		}
	}

	/**
	 * The given map becomes this node's attribute map itself, so later setElementAttr calls write
	 * into it.
	 */
	public void setElementAttributesInternal(HashMap attrs) {
		elementAttributes = attrs;
	}

	public HashMap getElementAttributesInternal() {
		return elementAttributes;
	}
	
	public final int getSrcColumn() {
		return srcColumn;
	}

	public final void setSrcColumn(int column) {
		srcColumn = column;
	}

	public final int getSrcLine() {
		return srcLine;
	}

	public final int getNodeNumber() {
		return nodeNumber;
	}

	public final void setNodeNumber(int number) {
		nodeNumber = number;
	}

	public final void setSrcLine(int line) {
		srcLine = line;
	}

	protected RtfExporter getModule() {
		return getOwnerDocument().getModule();
	}
	
	/**
	 * Builds "name#line:column" from the module's source file name, e.g. "input.xml#12:5", or
	 * "input.xml#-1:-1" when the position was never set.
	 */
	public final String getSourceLocation() {
		StringBuffer ret= new StringBuffer();
		ret.append(new DiskFile(getModule().getSourceFileName()).getName());
		ret.append("#");
		ret.append(getSrcLine());
		ret.append(":");
		ret.append(getSrcColumn());
		return ret.toString();
	}
	
	public RTFODocument getOwnerDocument() {
		return ownerDocument;
	}

	protected void setOwnerDocument(RTFODocument d) {
		ownerDocument = d;
	}

	/**
	 * The resolution comes from the DefaultPixmapResolution parameter and is 96 when that
	 * parameter is absent.
	 */
	public CSSNumberValue getDPI() {
		return CSSValue.createNumber(getModule().getParameterDouble("DefaultPixmapResolution", 96.0));
	}
	
	/**
	 * Walks up through the parent's getCurrentRevdata, so an override there changes what every
	 * descendant sees. Example: a parent with "inserted" and an own "deleted" gives "inserted"; a
	 * parent with "none" and an own "deleted" gives "deleted"; no parent revision and an own
	 * "none" gives null.
	 */
	protected final RevisionData calcCurrentRevdata() {
		RevisionData ret = null;
		if (getParent() != null) {
			ret = getParent().getCurrentRevdata();
		} 
		// an inherited revision only gives way to an own one if it is missing or "none"
		if ((ret == null) || (ret.getEdit().equalsIgnoreCase("none"))) {
			if ((getRevdata() != null) && (getRevdata().getEdit() != null) && (getRevdata().getEdit().equalsIgnoreCase("none") == false)) {
				ret = getRevdata();
			}
		}
		return ret;
	}
	
	/**
	 * Overridable hook for the effective revision; the default recomputes it on every call.
	 */
	protected RevisionData getCurrentRevdata() {
		return calcCurrentRevdata();
	}
	
	public final void setRevdata(RevisionData newRevdata) {
		revdata = newRevdata;
	}
	
	protected final RevisionData getRevdata() {
		return revdata;
	}
	
	/**
	 * Passes on only "inserted" and "deleted", in any letter case. Null or any other edit value,
	 * such as "none", gives null, so callers need a single null test before writing revision
	 * marks.
	 */
	protected RevisionData getRevdataForRendering() {
		RevisionData current = calcCurrentRevdata();
		if ((current == null) || (current.getEdit().equalsIgnoreCase("inserted") == false) && (current.getEdit().equalsIgnoreCase("deleted") == false)) {
			current = null;
		}
		return current;
	}
	
	/**
	 * Empty hook, called from the constructor when initialize is true.
	 */
	protected void initialize() throws UpcastException {
		
	}

	protected void initializeTree() throws UpcastException {
		
	}
	
	public void postInitialize() throws UpcastException {
		
	}

	/**
	 * The constructor always sets one list, so afterwards the stack is never empty and this call
	 * replaces the top entry instead of growing the stack.
	 */
	protected void setProperties(RTFOPropertyList p) {
		if (properties.size() == 0) {
			pushProperties(p);
		} else {
			properties.set(properties.size() - 1, p);
		}
	}

	protected void pushProperties(RTFOPropertyList p) {
		properties.add(p);
	}
	
	/**
	 * Removing from an empty stack throws IndexOutOfBoundsException, so each call must follow a
	 * pushProperties.
	 */
	protected void popProperties() {
		properties.remove(properties.size() - 1);
	}
	
	/**
	 * Null only when every list has been popped; setProperty and the other property setters use
	 * the result without a null check.
	 */
	public RTFOPropertyList getProperties() {
		if (properties.size() == 0) {
			return null;
		} else {
			return properties.get(properties.size() - 1);
		}
	}
	
	/**
	 * The CSS value is wrapped in a new RTFOProperty bound to this node and stored in the current
	 * top list.
	 */
	public void setProperty(int propertyNameIndex, CSSValue val) throws UpcastException {
		getProperties().setPropertyNoCopy(RTFOProperty.createFromCSSValue(this, propertyNameIndex, val));
	}
	
	public void setPropertyTwips(int propertyNameIndex, int twips) throws UpcastException {
		getProperties().setPropertyTwips(propertyNameIndex, twips);
	}
	
	protected void setProperty(RTFOProperty newProperty) throws UpcastException {
		getProperties().setProperty(newProperty);
	}
	
	/**
	 * Sets the parent before adding. The node is not removed from any earlier parent, and the same
	 * node can be added twice.
	 */
	public RTFOBase appendChild(RTFOBase o) throws UpcastException {
		o.setParent(this);
		children.add(o);
		return o;
	}
	
	/**
	 * Removes the first entry equal to o and returns it, or returns null when o is not a child;
	 * the removed node keeps its parent reference.
	 */
	public RTFOBase removeChild(RTFOBase o) {
		if (children.remove(o)) {
			return o;
		} else {
			return null;
		}
	}

	public int childrenCount() {
		return children.size();
	}
	
	public ArrayList getChildren() {
		return children;
	}
	
	/**
	 * Any index out of range gives null instead of an exception; findNextOfType relies on this to
	 * detect a leaf.
	 */
	public RTFOBase getChild(int cnum) {
		try {
			return children.get(cnum);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Within range, the slot is replaced without setting the new child's parent. From
	 * childrenCount() upward, the child is appended instead, whatever cnum was. Example: with 3
	 * children, setChild(7, x) appends x at index 3 and returns 3. A negative cnum passes the
	 * range test and makes ArrayList.set throw.
	 */
	public int setChild(int cnum, RTFOBase child) throws UpcastException {
		if (cnum < childrenCount()) {
			children.set(cnum, child);
			return cnum;
		} else {
			child.setParent(this);
			appendChild(child);
			return (childrenCount() - 1);
		}
	}

	/**
	 * Compares by identity with the parent's last child; on a node without a parent the exception
	 * inside the try is caught and false is returned.
	 */
	protected final boolean isLastChild() {
		try {
			if (getParent().getChild(getParent().childrenCount() - 1) != this) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Same identity test against the first child; no parent or no children gives false.
	 */
	protected final boolean isfirstChild() {
		try {
			if (getParent().getChild(0) != this) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The state stack belongs to the owner document, so every node pushes and pops the same stack.
	 */
	protected RTFOStateStack getStateStack() {
		return getOwnerDocument().getStateStack();
	}
	
	protected void setParent(RTFOBase p) {
		parent = p;
	}
	
	public RTFOBase getParent() {
		return parent;
	}

	public static String newline() {
		return HostProperties.getLineSep();
	}
	
	/**
	 * Works exactly like findLastParagraph: each child is asked for its last paragraph and the
	 * last non-null answer wins. An exception stops the scan and keeps what was found so far.
	 */
	public RTFOParagraph findLastParagraphStart() {
		RTFOParagraph res = null;
		try {
			for (int i = 0; i < childrenCount(); i++) {
				RTFOParagraph r2;
				if ((r2 = getChild(i).findLastParagraph()) != null) {
					res = r2;
				}
			} 
		} catch (Exception e) {
			// ignore
		}
		return res;
	}

	/**
	 * In this default the children are searched in order, so the result comes from the last child
	 * that holds a paragraph; a node without children gives null.
	 */
	public RTFOParagraph findLastParagraph() {
		RTFOParagraph res = null;
		try {
			for (int i = 0; i < childrenCount(); i++) {
				RTFOParagraph r2;
				if ((r2 = getChild(i).findLastParagraph()) != null) {
					res = r2;
				}
			} 
		} catch (Exception e) {
			// ignore
		}
		return res;
	}

	/**
	 * Searches the parent's children by identity; the last child, or a node without a parent,
	 * gives null.
	 */
	public RTFOBase getNextSibling() {
		RTFOBase p = getParent();
		if (p == null) return null;
		boolean done = false;
		RTFOBase res = null;
		for (int i = 0; i < p.childrenCount() && (done == false); i++) {
			if (p.getChild(i) == this) {
				done = true;
			}
			if ((done) && (i < (p.childrenCount() - 1))) {
				res = p.getChild(i + 1);
				break;
			}
		}
		return res;
	}

	/**
	 * Climbs until this node or one of its ancestors has a next sibling, then returns that sibling
	 * without descending into it. Example: for the last child of a paragraph whose next sibling is
	 * a table, the table is returned; for the last descendant of the root the result is null.
	 */
	public RTFOBase getNextObjectInFlow() throws UpcastException {
		RTFOBase result = this;
		while (result != null) {
			if (result.getNextSibling() != null) {
				return result.getNextSibling();
			}
			result = result.getParent();
		}
		return null;
	}

	/**
	 * Works in two phases. First it walks the flow after this node for an object whose class
	 * equals one of the given types exactly, so subclasses do not match; with skipSubdoc set,
	 * subdocument elements are passed over whole, and the first other object ends the walk. Then
	 * it descends that object's first-child chain with the same test. At a leaf the search
	 * restarts from the leaf, and when the stopping object itself has no children the result is
	 * null.
	 */
	public RTFOBase findNextOfType(Class[] types, boolean skipSubdoc) throws UpcastException {
		RTFOBase result = this;
		while ((result = result.getNextObjectInFlow()) != null) {
			for (int i = 0; i < types.length; i++) {
				if (result.getClass().equals(types[i])) {
					return result;
				}
			}
			// only subdocument elements are skipped, and only if requested
			if ((skipSubdoc == false) || (result.isSubdocElement() == false)) {
				break;
			}
		}
		if (result == null) {
			return null;
		}
		RTFOBase next = result;
		while (next != null) {
			// getChild(0) returns null for a leaf, which ends the descent.
			if (next.getChild(0) != null) {
				next = next.getChild(0);
				for (int i = 0; i < types.length; i++) {
					if (next.getClass().equals(types[i])) {
						return next;
					}
				}
			} else {
				if (next != result) {
					return next.findNextOfType(types, skipSubdoc);
				} else {
					return null;
				}
			}
		}
		return next;
	}

	/**
	 * Gives the class name from its last dot onward, e.g. "(unspecified: .RTFOTable)". A name
	 * without a dot makes substring throw, and the fallback "(unspecified class)" is returned.
	 */
	protected String getUserClassName() {
		String result = "(unspecified class)";
		try {
			result = "(unspecified: " + this.getClass().getName().substring(this.getClass().getName().lastIndexOf('.')) + ")";
		} catch (Exception e) {
		}
		return result;
	}

	protected UnitConverter getUnitConverter() {
		return getOwnerDocument().getUnitConverter();
	}
	
	/**
	 * Subdocument elements are the ones findNextOfType passes over when asked to.
	 */
	protected abstract boolean isSubdocElement();
	
	protected abstract boolean isInlineElement();
	
	/**
	 * The "\*" prefix marks an RTF destination that readers may ignore when they do not know it;
	 * the control word follows it directly.
	 */
	public void writeRTFControlAsterisk(Writer writer, String ctrl, String arg) throws IOException {
		writer.write("\\*");
		writeRTFControl(writer, ctrl, arg);
	}
	
	public void writeRTFControlAsterisk(Writer writer, String ctrl, long l) throws IOException {
		writer.write("\\*");
		writeRTFControl(writer, ctrl, l);
	}
	
	public void writeRTFControlAsterisk(Writer writer, String ctrl) throws IOException {
		writeRTFControlAsterisk(writer, ctrl, null);
	}
	
	/**
	 * The argument is appended directly, so ("fs", "24") writes "\fs24". An empty ctrl writes
	 * nothing but still sets the last-was-control flag, so the next text gets a separating space.
	 */
	public void writeRTFControl(Writer writer, String ctrl, String arg) throws IOException {
		if (ctrl.length() > 0) {
			writer.write("\\" + ctrl + (arg == null ? "" : arg));
		}
		getOwnerDocument().setLastWasControl(true);
	}

	/**
	 * Writes the number in decimal right after the word, e.g. ("cf", 2) gives "\cf2" and a
	 * negative value gives "\shpz-5".
	 */
	public void writeRTFControl(Writer writer, String ctrl, long l) throws IOException {
		writer.write("\\" + ctrl + l);
		getOwnerDocument().setLastWasControl(true);
	}

	public void writeRTFControl(Writer writer, String ctrl) throws IOException {
		writeRTFControl(writer, ctrl, null);
	}

	/**
	 * The state stack is pushed together with the brace, so changes made inside the group are
	 * dropped by the matching writeCloseGroup. Opens and closes must stay balanced, or the stack
	 * drifts out of step with the RTF nesting.
	 */
	public void writeOpenGroup(Writer writer) throws IOException {
		getStateStack().pushStack();
		writer.write("{");
		getOwnerDocument().setLastWasControl(false);
	}

	public void writeCloseGroup(Writer writer) throws IOException {
		writer.write("}");
		getStateStack().popStack();
		getOwnerDocument().setLastWasControl(false);
	}

	/**
	 * Written as given with no escaping, so callers must pass valid RTF.
	 */
	public void writeLiteral(Writer writer, String literal) throws IOException {
		writer.write(literal);
		getOwnerDocument().setLastWasControl(false);
	}
	
	public void writeUnicodeChar(Writer writer, char unichar) throws IOException {
		writeUnicodeChar(writer, unichar, "");
	}
	
	public void writeUnicodeChar(Writer writer, char unichar, String replacement) throws IOException {
		int skip = getStateStack().getCurrentUnicodeSkipCount(1);
		
		switch (unichar) {
			// A non-breaking space always falls back to a plain space, whatever replacement was
			// given.
			case '\u00a0' :
				replacement = " ";
				break;
		}
		
		if (skip != replacement.length()) {
			writeRTFControl(writer, "uc", replacement.length());
			getStateStack().setUnicodeSkipCount(replacement.length());
		}
		writeRTFControl(writer, "u", unichar);
		writeLiteral(writer, " ");
		writeRTFCharacters(writer, replacement, peekRenderinghint() | 8); 
	}
	

	public void writeTextFieldData(Writer writer, String value) throws IOException {
		StringBuffer escaped = new StringBuffer();
		int i = 0;
		while (i < value.length()) {
			switch (value.charAt(i)) {
				default :
					escaped.append(value.charAt(i));
					i++;
					break;
			} 
		}
		
		// field data is written as plain 1252 text without font-specific hints
		pushRenderinghint(peekRenderinghint() & ~0x10e);
		getStateStack().pushStack();
		getStateStack().setCodepage(1252);
		writeTextInternal(writer, escaped.toString());
		getStateStack().popStack();
		popRenderinghint();
	}

	/**
	 * Writes the text in brackets inside its own group, with 15% shading (chshdng counts
	 * hundredths of a percent), a black pattern foreground and a white background. With warnOnly
	 * the text is red and bold, and the red entry is created in the color table when needed;
	 * otherwise the text is black.
	 */
	public void writeErrorText(Writer writer, String text, boolean warnOnly) throws IOException {
		writeOpenGroup(writer);
		if (warnOnly) {
			writeRTFControl(writer, "cf", getOwnerDocument().getColorTable().getMatchingColorCreate(CSSValue.createColor(255,0,0,1.0)).getColorIndex());
			writeRTFControl(writer, "b1"); 
		} else {
			writeRTFControl(writer, "cf", getOwnerDocument().getColorTable().getMatchingColor(CSSValue.createColor(0,0,0,1.0)).getColorIndex());
		}
		writeRTFControl(writer, "fs", 18); // 9pt!
		writeRTFControl(writer, "chshdng", 1500);
		writeRTFControl(writer, "chcfpat", getOwnerDocument().getColorTable().getMatchingColor(CSSValue.createColor(0,0,0,1.0)).getColorIndex());
		writeRTFControl(writer, "chcbpat", getOwnerDocument().getColorTable().getMatchingColor(CSSValue.createColor(255,255,255,1.0)).getColorIndex());
		writeText(writer, "[" + text + "]", 0);
		writeCloseGroup(writer);
	}
	
	/**
	 * Null counts as empty. Empty text writes nothing and leaves the last-was-control flag
	 * unchanged; otherwise one space ends a pending control word, and each character goes through
	 * writeSingleUnicodeCharacter.
	 */
	public void writeTextInternal(Writer writer, String text) throws IOException {
		if (text == null) text = "";
		StringBuffer res = new StringBuffer(text.length());
		
		if (getOwnerDocument().lastWasControl() && (text.length() > 0)) {
			writeLiteral(writer, " ");
		}
		
		
		for (int i = 0; i < text.length(); i++) {
			writeSingleUnicodeCharacter(writer, text.charAt(i));
		} 
	}

	/**
	 * The given hint replaces the current one, rather than combining with it, for the length of
	 * the call.
	 */
	public void writeText(Writer writer, String text, int renderinghint) throws IOException {
		pushRenderinghint(renderinghint);
		writeTextInternal(writer, text);
		popRenderinghint();		
	}
	
	protected void pushRenderinghint(int hint) {
		renderHintsStack.push(IntegerFactory.get(hint));
	}
	
	/**
	 * Gives 0 when the stack is empty or its top is not an Integer.
	 */
	private int peekRenderinghint() {
		try {
			return ((Integer) renderHintsStack.peek()).intValue();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Keeps the base entry pushed by the constructor; an extra pop only logs a warning.
	 */
	protected void popRenderinghint() {
		if (renderHintsStack.size() > 1) {
			renderHintsStack.pop();
		} else {
			getLogger().warn("error: trying to pop() on empty renderHintsStack");
		}
	}
	
	/**
	 * Without hint bit 8, tabs, line breaks, braces, backslashes, joiners, direction marks and the
	 * optional and non-breaking hyphens become control words or symbols. Everything else is
	 * written as a byte: braces and backslash as hex escapes, 32 to 127 as they are, 16 to 255 as
	 * "\'xx", below 16 as "\'0x", and 256 or above through writeUnicodeChar with "_" plus log
	 * message -107. Example: 'é' (233) gives "\'e9", and a tab with bit 8 set gives "\'09".
	 */
	public void writeRTFCharacters(Writer writer, String text, int renderHint) throws IOException {
		for (int i = 0; i < text.length(); i++) {
			char current = text.charAt(i);
			// The flag is cleared for each character, because the control words written below end
			// in a space or are control symbols, so none needs another separator.
			getOwnerDocument().setLastWasControl(false);
			// hint bit 8 writes the characters literally, without control words
			if ((renderHint & 8) == 0) {
				switch (current) {
					case '\t' :
						writer.write("\\tab ");
						continue;
					case '\n' :
					case '\u2028' :
						writer.write("\\line ");
						continue;
					case '\\' :
						writer.write("\\\\");
						continue;
					case '{' :
						writer.write("\\{");
						continue;
					case '}' :
						writer.write("\\}");
						continue;
					case '\u200c' :
						writer.write("\\zwnj ");
						continue;
					case '\u200d' :
						writer.write("\\zwj ");
						continue;
					case '\u200e' :
						writer.write("\\ltrmark ");
						continue;
					case '\u200f' :
						writer.write("\\rtlmark ");
						continue;
					case '\u00ad' :
						// optional hyphen
						writer.write("\\-");
						continue;
					case '\u2011' :
						writer.write("\\_");
						continue;
						
				}
			}
			if ((current == '}') || (current == '{') || (current == '\\')) {
				writer.write("\\'" + Integer.toHexString(current));
			} else if ((current < 128) && (current >= 32)){
				writer.write(current);
			} else if ((current < 256) && (current >= 16)){
				writer.write("\\'" + Integer.toHexString(current));
			} else if (current < 16) {
				writer.write("\\'0" + Integer.toHexString(current));
			} else if (current >= 256) {
				writeUnicodeChar(writer, current, "_"); 
				logMessage(-107, new Object[] {IntegerFactory.get(current), IntegerFactory.get(getStateStack().getCurrentCodepage())});
			}
		} 
	}

	private void writeSingleUnicodeCharacter(Writer writer, char current) throws IOException {
		String fontname = null;
		String replacement = null;
		FontProxy useFont = null;
		int useCodepage = 1252;
		int unicodeOffset = 0;

		StringWriter res = new StringWriter();
		
		int renderHint = peekRenderinghint();
		// Code page and font are read from the state stack before anything is written, so every
		// decision uses the state in force at the call.
		int translationCodepage = getStateStack().getCurrentCodepage();
		FontProxy translationFont = getStateStack().getCurrentFont().getFontProxy(0);
		String translationOverride = null;
		StandardFonts stdFonts = getOwnerDocument().getConverterParent().getFontConfig();
		
		unicodeOffset = translationFont.getUnicodeOffset();
		// hint 0x100 takes the font behavior bits (0xff) from the font
		if ((renderHint & 0x100) == 0x100) {
			renderHint = (renderHint & ~0xff) + translationFont.getRenderhints();
		}
		
		if (current == '\t') {
			writeRTFCharacters(writer, new Character(current).toString(), renderHint); 
			return;
		}
		if (current == '{') {
			writeRTFCharacters(writer, new Character(current).toString(), renderHint); 
			return;
		}
		if (current == '}') {
			writeRTFCharacters(writer, new Character(current).toString(), renderHint); 
			return;
		}
		if (current == '\\') {
			writeRTFCharacters(writer, new Character(current).toString(), renderHint); 
			return;
		}
		if (current == '\n') {
			writeRTFCharacters(writer, new Character(current).toString(), renderHint); 
			return;
		}
		if (current == '\u00ad') {
			writeRTFCharacters(writer, new Character(current).toString(), renderHint); 
			return;
		}
		// line separator:
		if (current == '\u2028') {
			writeRTFCharacters(writer, new Character(current).toString(), renderHint); 
			return;
		}
		// non-breaking hyphen 
		if (current == '\u2011') {
			writeRTFCharacters(writer, new Character(current).toString(), renderHint); 
			return;
		}
		// zero width non-joiner: 
		if (current == '\u200c') {
			writeRTFCharacters(writer, new Character(current).toString(), renderHint); 
			return;
		}
		// zero width joiner: 
		if (current == '\u200d') {
			writeRTFCharacters(writer, new Character(current).toString(), renderHint); 
			return;
		}
		// rtl mark: 
		if (current == '\u200f') {
			writeRTFCharacters(writer, new Character(current).toString(), renderHint); 
			return;
		}
		// ltr mark: 
		if (current == '\u200e') {
			writeRTFCharacters(writer, new Character(current).toString(), renderHint); 
			return;
		}
		if (current < ' ') {
			writeRTFCharacters(writer, new Character(current).toString(), renderHint); 
			return;
		}

		Pair uchar;
		// characters inside the font's offset range map directly to its 256 code points
		if ((unicodeOffset > 0) && (current >= unicodeOffset) && (current < (unicodeOffset + 256))) {
			// Example: with offset 0xF000, U+F041 becomes "A" (0x41) with no font, so the current
			// font is kept.
			uchar = new Pair<>(new Character((char) (current - unicodeOffset)).toString(), (FontProxy) null);
		} else {
			// A font code page of -1 is replaced by the current code page before the lookup.
			FontProxy translationProxy = new FontProxyImpl(translationFont.getFontName(), translationFont.getCodepage() == -1 ? translationCodepage : translationFont.getCodepage(), translationFont.getUnicodeOffset(), translationFont.getRenderhints());
			// Copied so that adding the standard secondary fonts does not change the list held in
			// the state stack.
			ArrayList secondaryFonts = new ArrayList(getStateStack().getCurrentFont().getFontList());
			secondaryFonts.addAll(stdFonts.getSecondaryFontList());
			uchar = getOwnerDocument().getUnicodeTranslator().findDefiningFont(translationProxy, secondaryFonts, stdFonts, current);
		}
		if (uchar != null) {
			replacement = (String) uchar.first();
			if (uchar.second() != null) {
				fontname = ((FontProxy) uchar.second()).getFontName();
			} 
		} else {
			replacement = new Character(current).toString();
		}
		
		// Without a font name, useCodepage stays 1252 and useFont stays null, so the code-page
		// comparisons below are made against 1252.
		if (fontname != null) {
			int myFont = getOwnerDocument().getFontTable().getMatchingFontIndex(fontname);
			useFont = getOwnerDocument().getFontTable().getFont(myFont);
			useCodepage = useFont.getCodepage();
			if (useCodepage == -1) useCodepage = 1252;
			unicodeOffset = useFont.getUnicodeOffset();
			if ((renderHint & 0x100) == 0x100) {
				renderHint = (renderHint & ~0xff) + useFont.getRenderhints();
			}
		}

		// Example: in a 1251 context, a character found in a 1252 font is written with "_" as
		// fallback, while one found in a 1251 font keeps its replacement as the fallback.
		if (((renderHint & 1) == 1) && ((renderHint & 2) == 0)) {
			// for UNICODE output
			if ((translationCodepage != useCodepage) && (useCodepage != -1)) {
				writeUnicodeChar(writer, current, "_");
			} else {
				writeUnicodeChar(writer, current, replacement);
			}
		} else if ((translationCodepage != useCodepage) && ((useCodepage != -1) || (translationCodepage != getOwnerDocument().getFontTable().getFont(getOwnerDocument().getDefaultFont()).getCodepage()))) {
			// the replacement needs a code page other than the current one
			if (useFont != null) {
				// Bit 4 writes a field whose instruction is SYMBOL with the replacement's
				// character code and the quoted font name, e.g. 65 for "A", and whose result group
				// only selects that font. This works only for a one-character replacement, so
				// longer or empty replacements fall back to a font group with literal bytes.
				if ((renderHint & 4) == 4) {
					if (replacement.length() == 1) {
						writeOpenGroup(writer);
						writeRTFControl(writer, "field");
							writeOpenGroup(writer);
							writeRTFControlAsterisk(writer, "fldinst");
							writeLiteral(writer, " SYMBOL ");
							getOwnerDocument().setLastWasControl(false);
							writeLiteral(writer, Integer.toString(replacement.charAt(0)));
							writeLiteral(writer, " \\\\f \"");
							writeTextFieldData(writer, useFont.getFontName());
							writeLiteral(writer, "\"");
							writeCloseGroup(writer);
							writeOpenGroup(writer);
							writeRTFControl(writer, "fldrslt");
								writeRTFControl(writer, "f", getOwnerDocument().getFontTable().getMatchingFontIndex(useFont.getFontName()));
							writeCloseGroup(writer);
						writeCloseGroup(writer);
					} else {
						logDebug(1, "cannot make SYMBOL field from two-byte/zero-byte Unicode replacement; unichar=" + ((int) current) + ", replacement=" + replacement);
						writeOpenGroup(writer);
						writeRTFControl(writer, "f", getOwnerDocument().getFontTable().getMatchingFontIndex(useFont.getFontName()));
						writeLiteral(writer, " ");
						writeRTFCharacters(writer, replacement, renderHint | 8); 
						getOwnerDocument().setLastWasControl(false);
						writeCloseGroup(writer);
					}
				} else {
					if ((renderHint & 2) == 2) {
						writeOpenGroup(writer);
						writeRTFControl(writer, "f", getOwnerDocument().getFontTable().getMatchingFontIndex(useFont.getFontName()));
						writeLiteral(writer, " ");
						if ((renderHint & 1) == 1) {
							writeUnicodeChar(writer, current, replacement);
						} else {
							writeRTFCharacters(writer, replacement, renderHint | 8); 
						}
						getOwnerDocument().setLastWasControl(false);
						writeCloseGroup(writer);
					} else {
						if ((unicodeOffset != 0) && (replacement.charAt(0) >= ' ') && (replacement.charAt(0) < 256)) {
							writeUnicodeChar(writer, (char) (replacement.charAt(0) + unicodeOffset), "_");
						} else {
							writeUnicodeChar(writer, current, "_");
						}
					}
				}
			} else {
				writeUnicodeChar(writer, current, "_");
			}
		} else {
			// otherwise, just write the current character
			if (unicodeOffset == 0) {
				writeRTFCharacters(writer, replacement, renderHint | 8); 
			} else {
				if (replacement.length() == 1) {	
					writeUnicodeChar(writer, (char) (replacement.charAt(0) + unicodeOffset), new Character(replacement.charAt(0)).toString());
				} else {
					getLogger().error("cannot write an offset unicode character that has an encoded length different from 1 (unichar=" + ((int) current) + ", replacement=" + replacement + ")");
					writeRTFCharacters(writer, "_", renderHint | 8); 
				}
			}			
		}
	}
	
	/**
	 * A pending control word is ended here, which clears the flag so writeTextInternal adds no
	 * second space. The text is then written with hint 1 alone, which replaces the current hints.
	 */
	public void writeTextUnicode(Writer writer, String text) throws IOException {
		if (text == null) text = "";
		if (getOwnerDocument().lastWasControl() && (text.length() > 0)) {
			writeLiteral(writer, " ");
		}
		writeText(writer, text, 1);
	}
	
	/**
	 * The line separator is written raw, after a space if a control word is pending.
	 */
	public void writeNewline(Writer writer) throws IOException {
		if (getOwnerDocument().lastWasControl()) {
			writeLiteral(writer, " ");
		}
		writer.write(newline());
	}
	
	/**
	 * Produces {\sp{\sn name}{\sv value}}. Name and value pass through writeTextInternal, which
	 * escapes them and adds the space after \sn and \sv.
	 */
	protected void writeShapeProperty(Writer writer, String fieldName, String fieldValue) throws IOException {
		writeOpenGroup(writer);
		writeRTFControl(writer, "sp");
		writeOpenGroup(writer);
		writeRTFControl(writer, "sn");
		writeTextInternal(writer, fieldName);
		writeCloseGroup(writer);
		writeOpenGroup(writer);
		writeRTFControl(writer, "sv");
		writeTextInternal(writer, fieldValue);
		writeCloseGroup(writer);
		writeCloseGroup(writer);
	}

	protected void writeShapeProperty(Writer writer, String fieldName, long fieldValue) throws IOException {
		writeShapeProperty(writer, fieldName, "" + fieldValue);
	}
	
	/**
	 * Unknown values of the float property are logged and treated as inline; a missing value defaults to
	 * "none".
	 */
	public int getTextFlowMode() {
		String flowProperty = getProperties().getPropertyAsString(PropertyConstants.kCSS_Float, "none");
		// The comparison is case-sensitive, so "Left" is logged and treated as inline.
		if (flowProperty.equals("none")) {
			return kInlined;
		} else if (flowProperty.equals("center")) {
			return kFloatCenter;
		} else if (flowProperty.equals("right")) {
			return kFloatRight;
		} else if (flowProperty.equals("left")) {
			return kFloatLeft;
		} else {
			logMessage(-108, new Object[] {flowProperty});
			return kInlined;
		}
	}
	
	/**
	 * A next sibling without properties gives "none". A sibling whose value for the clear property is not
	 * "none" gives that value. Otherwise, inside a paragraph, the value is taken from the object
	 * after the paragraph.
	 */
	public String determineClear() {
		RTFOBase next = getNextSibling();
		if ((next != null) && ((next.getProperties() == null) || (next.getProperties().getPropertyAsString(PropertyConstants.kCSS_Clear, "none").equals("none") == false))) {
			if (next.getProperties() == null) {
				return "none";
			} else { 
				return next.getProperties().getPropertyAsString(PropertyConstants.kCSS_Clear, "none");
			}
		} else {
			// Reached when there is no next sibling or its clear value is "none"; in the second
			// case, outside a paragraph, that sibling yields "none". Inside a paragraph the object
			// after the paragraph decides, and a failing lookup gives "none".
			if (getParent() instanceof RTFOParagraph) {
				try {
					next = getParent().getNextObjectInFlow();
				} catch (UpcastException e) {
					next = null;
				}
			}
			
			if ((next != null) && (next.getProperties() != null)) {
				return next.getProperties().getPropertyAsString(PropertyConstants.kCSS_Clear, "none");
			} else {
				return "none";
			}
		}
	}

	/**
	 * Absolute and fixed shapes use the given left and top and add width and height for the far
	 * edges, with wrap mode 3; fixed ones are anchored to the page instead of to the column and
	 * paragraph. Floats are anchored at atPoint within the paragraph, wrap with mode 2 when clear
	 * is "none" and mode 1 otherwise, and differ in wrap side and horizontal alignment. A shape
	 * with neither position nor float gets only fLayoutInCell, which every path writes last.
	 */
	protected void renderShapePositioningProperties(Writer writer, ShapeProperties p, int width, int height, int atPoint, boolean stopAtTable) throws IOException {
		if (p.position.equals("absolute")) {
			writeRTFControl(writer, "shpleft", p.left);
			writeRTFControl(writer, "shptop", p.top); 
			writeRTFControl(writer, "shpright", p.left + width); 
			writeRTFControl(writer, "shpbottom", p.top + height); 
			writeRTFControl(writer, "shpbxcolumn");
			writeRTFControl(writer, "shpbypara");
			writeRTFControl(writer, "shpwr", 3);
			// A negative z-index puts the shape behind the text and adds the document's minimum
			// z-index, e.g. zIndex -2 with a minimum of -5 gives shpz -7; non-negative values are
			// written as they are.
			if (p.zIndex >= 0) {
				writeRTFControl(writer, "shpfblwtxt", 0);
				writeShapeProperty(writer, "fBehindDocument", "0");
				writeRTFControl(writer, "shpz", p.zIndex); 
			} else {
				writeRTFControl(writer, "shpfblwtxt", 1);
				writeShapeProperty(writer, "fBehindDocument", "1");
				writeRTFControl(writer, "shpz", p.zIndex + getOwnerDocument().getMinimumZIndex()); 
			}
			// Integer.MIN_VALUE marks an unset margin here. leftOrig and rightOrig both 0 with
			// both margins unset gives posh 2; otherwise leftOrig 0 gives 1, rightOrig 0 gives 3,
			// and neither writes no posh at all.
			if ((p.leftOrig == 0) && (p.rightOrig == 0) && (p.marginLeft == Integer.MIN_VALUE) && (p.marginRight == Integer.MIN_VALUE)) {
				writeShapeProperty(writer, "posh", "2");
			} else if (p.leftOrig == 0) {
				writeShapeProperty(writer, "posh", "1");
			} else if (p.rightOrig == 0) {
				writeShapeProperty(writer, "posh", "3");
			}
		} else if (p.position.equals("fixed")) {
			writeRTFControl(writer, "shpleft", p.left); 
			writeRTFControl(writer, "shptop", p.top); 
			writeRTFControl(writer, "shpright", p.left + width); 
			writeRTFControl(writer, "shpbottom", p.top + height); 
			writeRTFControl(writer, "shpbypage");
			writeRTFControl(writer, "shpbxpage");
			writeRTFControl(writer, "shpwr", 3);
			if (p.zIndex >= 0) {
				writeRTFControl(writer, "shpfblwtxt", 0);
				writeShapeProperty(writer, "fBehindDocument", "0");
				writeRTFControl(writer, "shpz", p.zIndex); 
			} else {
				writeRTFControl(writer, "shpfblwtxt", 1);
				writeShapeProperty(writer, "fBehindDocument", "1");
				writeRTFControl(writer, "shpz", p.zIndex + getOwnerDocument().getMinimumZIndex()); 
			}
			if ((p.leftOrig == 0) && (p.rightOrig == 0) && (p.marginLeft == Integer.MIN_VALUE) && (p.marginRight == Integer.MIN_VALUE)) {
				writeShapeProperty(writer, "posh", "2");
			} else if (p.leftOrig == 0) {
				writeShapeProperty(writer, "posh", "1");
			} else if (p.rightOrig == 0) {
				writeShapeProperty(writer, "posh", "3");
			}
			writeShapeProperty(writer, "posrelh", "1");
			writeShapeProperty(writer, "posrelv", "1");
		} else if (p.floating.equals("none") == false) {
			if (p.flowMode == kFloatRight) {
				writeRTFControl(writer, "shpleft", 0);
				writeRTFControl(writer, "shptop", atPoint); 
				writeRTFControl(writer, "shpright", width); 
				writeRTFControl(writer, "shpbottom", height + atPoint); 
				writeRTFControl(writer, "shpbypara");
				writeRTFControl(writer, "shpbxcolumn");
				writeRTFControl(writer, "shpwr", p.clear.equals("none") ? 2 : 1);
				writeRTFControl(writer, "shpwrk", 1);
				if (p.zIndex >= 0) {
					writeRTFControl(writer, "shpfblwtxt", 0);
					writeShapeProperty(writer, "fBehindDocument", "0");
					writeRTFControl(writer, "shpz", p.zIndex); 
				} else {
					writeRTFControl(writer, "shpfblwtxt", 1);
					writeShapeProperty(writer, "fBehindDocument", "1");
					writeRTFControl(writer, "shpz", p.zIndex + getOwnerDocument().getMinimumZIndex()); 
				}
				writeShapeProperty(writer, "posrelv", "2");
				writeShapeProperty(writer, "posh", "3");
			} else if (p.flowMode == kFloatLeft) {
				writeRTFControl(writer, "shpleft", 0);
				writeRTFControl(writer, "shptop", atPoint); 
				writeRTFControl(writer, "shpright", width); 
				writeRTFControl(writer, "shpbottom", height + atPoint); 
				writeRTFControl(writer, "shpbypara");
				writeRTFControl(writer, "shpbxcolumn");
				writeRTFControl(writer, "shpwr", p.clear.equals("none") ? 2 : 1);
				writeRTFControl(writer, "shpwrk", 2);
				if (p.zIndex >= 0) {
					writeRTFControl(writer, "shpfblwtxt", 0);
					writeShapeProperty(writer, "fBehindDocument", "0");
					writeRTFControl(writer, "shpz", p.zIndex); 
				} else {
					writeRTFControl(writer, "shpfblwtxt", 1);
					writeShapeProperty(writer, "fBehindDocument", "1");
					writeRTFControl(writer, "shpz", p.zIndex + getOwnerDocument().getMinimumZIndex()); 
				}
				writeShapeProperty(writer, "posrelv", "2");
				writeShapeProperty(writer, "posh", "1");
			} else if (p.flowMode == kFloatCenter) {
				// Centers the shape within the current content width using Math.round, e.g. a
				// content width of 9000 and a shape width of 3000 give shpleft 3000 and shpright
				// 6000.
				int contentWidth = getStateStack().getCurrentContentWidthInTwips();
				writeRTFControl(writer, "shpleft", Math.round((contentWidth - width) / 2.0));
				writeRTFControl(writer, "shptop", atPoint); 
				writeRTFControl(writer, "shpright", width + Math.round((contentWidth - width) / 2.0)); 
				writeRTFControl(writer, "shpbottom", height + atPoint); 
				writeRTFControl(writer, "shpbypara");
				writeRTFControl(writer, "shpbxcolumn");
				writeRTFControl(writer, "shpwr", p.clear.equals("none") ? 2 : 1);
				writeRTFControl(writer, "shpwrk", 0);
				if (p.zIndex >= 0) {
					writeRTFControl(writer, "shpfblwtxt", 0);
					writeShapeProperty(writer, "fBehindDocument", "0");
					writeRTFControl(writer, "shpz", p.zIndex); 
				} else {
					writeRTFControl(writer, "shpfblwtxt", 1);
					writeShapeProperty(writer, "fBehindDocument", "1");
					writeRTFControl(writer, "shpz", p.zIndex + getOwnerDocument().getMinimumZIndex()); 
				}
				writeShapeProperty(writer, "posrelv", "2");
				writeShapeProperty(writer, "posh", "2");
			}
		}
		writeShapeProperty(writer, "fLayoutInCell", "1");
	}
	
	/**
	* @param w a writer.
	*/
	@Override
	public void renderChildren(Writer w, int format) throws UpcastException {
		if (getModule().getPipeline().isAborted()) {
			throw new UpcastException(logMessage(-142, (Object[]) null));
		}
		for (int i = 0; i < childrenCount(); i++) {
			if ((getChild(i) instanceof RTFORenderer) && (getChild(i).getNodeNumber() > -1)) {
				getOwnerDocument().getProgressMeter().setSubProgress(Math.max(getOwnerDocument().getProgressMeter().getSubProgress(), getChild(i).getNodeNumber()));
			}
			try {
				getChild(i).render(w, format);
			} catch (UpcastException e) {
				// all of our rendering problems are caught here, so they have already been logged!
				throw e;
			} catch (Exception e) {
				e.printStackTrace();
				throw new UpcastException(new LogEvent(-167, new Object[] {"at or near " + getChild(i).getSourceLocation() + ": " + e.toString()}));
			}
		}
	}

	
	/**
	*
	* @param w a writer
	*/
	@Override
	public boolean renderProperty(Writer w, int format, RTFOProperty p) throws UpcastException {
		return false;
	}
	
	/**
	*
	* @param w a writer.
	*/
	@Override
	public void render(Writer w, int format) throws UpcastException {
		logRenderEnter();
		
		renderId(w, format, true);
		
		renderChildren(w, format);
		
		renderId(w, format, false);
		logRenderExit();
	}
	
	/**
	 * Checks for an aborted pipeline at each node, then pushes state and absolutizes this node's
	 * properties, processes every child, and pops again. The entry pushed for a node therefore
	 * stays on the state stack while its descendants are processed.
	 */
	public void calcAbsolutePropertyValues() throws UpcastException {
		if (getModule().getPipeline().isAborted()) {
			throw new UpcastException(logMessage(-142, (Object[]) null));
		}
		
		calcAbsolutePropertyValues(true);
		for (int i = 0; i < childrenCount(); i++) {
			if (getChild(i).getNodeNumber() > -1) {
				getOwnerDocument().getProgressMeter().setSubProgress(Math.max(getOwnerDocument().getProgressMeter().getSubProgress(), getChild(i).getNodeNumber()));
			}
			getChild(i).calcAbsolutePropertyValues();
		}
		calcAbsolutePropertyValues(false);
	}
	
	/**
	 * Each call with true must be matched by a call with false, since true pushes the document
	 * state and false pops it. The top property list is replaced by its absolutized form.
	 */
	public void calcAbsolutePropertyValues(boolean atStart) throws UpcastException {
		if (atStart) {
			getOwnerDocument().getStateStack().pushStack();
			setProperties(getProperties().absolutizeProperties(true));
			// The z-index property is read as an integer, defaulting to 0; the document minimum only ever
			// decreases.
			if (getProperties().getPropertyAsInt(PropertyConstants.kCSS_ZIndex, 0) < getOwnerDocument().getMinimumZIndex()) {
				getOwnerDocument().setMinimumZIndex(getProperties().getPropertyAsInt(PropertyConstants.kCSS_ZIndex, 0));
			}

		} else {
			getOwnerDocument().getStateStack().popStack();
		}
	}
	
	protected void logRenderEnter() {
		if (getLogger().isDebugEnabled()) {
			getLogger().enter("rendering " + getUserClassName() + "[id=" + getElementId() + "]");
		}
	}
	
	protected void logRenderExit() {
		if (getLogger().isDebugEnabled()) {
			getLogger().exit(getUserClassName() + "[id=" + getElementId() + "]");
		}
	}

	public LogEvent logMessage(int messageNum, Object[] replacements) {
		return getLogger().message(messageNum, replacements);
	}
	
	public LogEvent logMessage(int messageNum, Object singleReplacement) {
		return getLogger().message(messageNum, singleReplacement);
	}
	
	/**
	 * Levels 0 to 5 become message numbers -167, -1, -161, -175, -162 and -163, and any other
	 * level becomes -164; e.g. level 2 overrides with -161.
	 */
	public LogEvent logMessage(int logLevel, String message, Object[] replacements) {
		// maps the log level to the message number used for the override
		int newLogLevel;
		switch (logLevel) {
			case 0 :
				newLogLevel = -167;
				break;
			case 1 :
				newLogLevel = -1;
				break;
			case 2 :
				newLogLevel = -161;
				break;
			case 3 :
				newLogLevel = -175;
				break;
			case 4 :
				newLogLevel = -162;
				break;
			case 5 :
				newLogLevel = -163;
				break;
			default :
				newLogLevel = -164;
				break;
		}

		return getLogger().messageOverride(newLogLevel, message, replacements);
	}
	
	/**
	 * Keeps the message number and overrides only its level.
	 */
	public LogEvent logMessage(int logLevel, int messageNum, Object[] replacements) {
		return getLogger().messageLevelOverride(messageNum, logLevel, replacements);
	}
	
	/**
	 * Returns null when debug logging is off. Levels up to 3 go to debug, 4 to 7 to verbose, and
	 * anything above 7 to detail.
	 */
	public LogEvent logDebug(int logLevel, String message) {
		if (getLogger().isDebugEnabled()) {
			if (logLevel <= 3) {
				return getLogger().debug(message);
			} else if (logLevel <= 7) {
				return getLogger().verbose(message);
			} else {
				return getLogger().detail(message);
			}
		} else {
			return null;
		}
	}

	public LogEvent logInfo(String message) {
		return getLogger().info(message);
	}
	
	/**
	 * Starts with the parent, not this node, and matches with isInstance, so subclasses of a
	 * listed type count, unlike in findNextOfType; no match gives null.
	 */
	public RTFOBase findAncestorOfType(Class[] types) {
		RTFOBase current = this;
		try {
			outofwhile: while ((current = current.getParent()) != null) {
				for (int i = 0; i < types.length; i++) {
					if (types[i].isInstance(current)) {
						break outofwhile;
					}
				}
			}
			return current;
		} catch (Exception e) {
			return null;
		}
	}
	
	public boolean isSuppressIDStartWriting() {
		return suppressIDStartWriting;
	}
	
	public void setSuppressIDStartWriting(boolean newVal) {
		suppressIDStartWriting = newVal;
	}
	
	public String getElementId() {
		return elementId;
	}
	
	/**
	 * Null or blank ids are ignored, and duplicates are skipped by searching for the trimmed id
	 * between spaces. Example: setId("a"), setId("b"), setId("a") leaves "a b ". The stored text
	 * is the id as given, untrimmed.
	 */
	public void setId(String newVal) {
		if ((newVal != null) && (newVal.trim().length() > 0)) {
			if (elementId == null) {
				elementId = "";
			}
			if ((" " + elementId).indexOf(" " + newVal.trim() + " ") == -1) {
				elementId += newVal + " ";
			}
		}
	}
	
	/**
	 * IDRenderMode (default "surround", any letter case) decides where bookmarks go. "before"
	 * writes start and end at the element start, "surround" writes starts at the start and ends at
	 * the end, "after" writes both at the end, and any other value writes nothing. Each id gets
	 * its own bookmark; a failure is logged as -99 and the next id is tried. The suppress flag
	 * drops only the starts and is cleared after the pass that would have written them.
	 */
	public void renderId(Writer writer, int format, boolean startElement) {
		String renderMode = getModule().getParameterString("IDRenderMode", "surround");
		if (renderMode.equalsIgnoreCase("before")) {
			if ((elementId != null) && (startElement == true)) {
				Vector ids = RTFOProperty.parseIDs(elementId);
				for (int i = 0; i < ids.size(); i++) {
					try {
						if (isSuppressIDStartWriting() == false) {
							writeOpenGroup(writer);
							writeRTFControlAsterisk(writer, "bkmkstart");
							writeText(writer, (String) ids.elementAt(i), 0);
							writeCloseGroup(writer);
						}
						writeOpenGroup(writer);
						writeRTFControlAsterisk(writer, "bkmkend");
						writeText(writer, (String) ids.elementAt(i), 0);
						writeCloseGroup(writer);
					} catch (Exception e) {
						logMessage(-99, new Object[] {CSSProperties.translateToName(264), elementId});
					}
				}
				setSuppressIDStartWriting(false);
			}
		} else if (renderMode.equalsIgnoreCase("surround")) {
			if ((elementId != null) && (startElement == true)) {
				Vector ids = RTFOProperty.parseIDs(elementId);
				for (int i = 0; i < ids.size(); i++) {
					try {
						if (isSuppressIDStartWriting() == false) {
							writeOpenGroup(writer);
							writeRTFControlAsterisk(writer, "bkmkstart");
							writeText(writer, (String) ids.elementAt(i), 0);
							writeCloseGroup(writer);
						}
					} catch (Exception e) {
						logMessage(-99, new Object[] {CSSProperties.translateToName(264), elementId});
					}
				}
				setSuppressIDStartWriting(false);
			} else if ((elementId != null) && (startElement == false)) {
				Vector ids = RTFOProperty.parseIDs(elementId);
				for (int i = 0; i < ids.size(); i++) {
					try {
						writeOpenGroup(writer);
						writeRTFControlAsterisk(writer, "bkmkend");
						writeText(writer, (String) ids.elementAt(i), 0);
						writeCloseGroup(writer);
					} catch (Exception e) {
						logMessage(-99, new Object[] {CSSProperties.translateToName(264), elementId});
					}
				}
			}
		} else if (renderMode.equalsIgnoreCase("after")) {
			if ((elementId != null) && (startElement == false)) {
				Vector ids = RTFOProperty.parseIDs(elementId);
				for (int i = 0; i < ids.size(); i++) {
					try {
						if (isSuppressIDStartWriting() == false) {
							writeOpenGroup(writer);
							writeRTFControlAsterisk(writer, "bkmkstart");
							writeText(writer, (String) ids.elementAt(i), 0);
							writeCloseGroup(writer);
						}
						writeOpenGroup(writer);
						writeRTFControlAsterisk(writer, "bkmkend");
						writeText(writer, (String) ids.elementAt(i), 0);
						writeCloseGroup(writer);
					} catch (Exception e) {
						logMessage(-99, new Object[] {CSSProperties.translateToName(264), elementId});
					}
				}
				setSuppressIDStartWriting(false);
			}
		} else {
			setSuppressIDStartWriting(false);
		}
	}
	
	/**
	 * Any edit value other than "inserted" is written as a deletion. With writeGroup false the
	 * marks go into the group already open; renderRevisionEnd must be called with the same revdata
	 * and writeGroup so the braces balance.
	 */
	protected void renderRevisionStart(Writer writer, RevisionData revdata, boolean writeGroup) throws IOException {
		if ((revdata != null) && (revdata.getEdit() != null)) { 
			if (revdata.getEdit().equalsIgnoreCase("inserted")) {
				if (writeGroup == true) {
					writeOpenGroup(writer);
				}
				writeRTFControl(writer, "revised");
				writeRTFControl(writer, "revauth", getOwnerDocument().getRevisionTable().getAuthorIndex(revdata.getAuthor()));
				writeRTFControl(writer, "revdttm", revdata.getDatetime());
			} else { // "deleted"
				if (writeGroup == true) {
					writeOpenGroup(writer);
				}
				writeRTFControl(writer, "deleted");
				writeRTFControl(writer, "revauthdel", getOwnerDocument().getRevisionTable().getAuthorIndex(revdata.getAuthor()));
				writeRTFControl(writer, "revdttmdel", revdata.getDatetime());
			}
		}
	}
	
	/**
	 * Closes one group for either kind of edit, and none when writeGroup is false or the edit is
	 * null, matching renderRevisionStart.
	 */
	protected void renderRevisionEnd(Writer writer, RevisionData revdata, boolean writeGroup) throws IOException {
		if ((writeGroup) && (revdata != null) && (revdata.getEdit() != null)) {
			if (revdata.getEdit().equalsIgnoreCase("inserted")) {
				writeCloseGroup(writer);
			} else {
				writeCloseGroup(writer);
			}
		}
	}

	/**
	 * Expects a property list on the stack, since the result of getProperties() is dereferenced.
	 */
	@Override
	public String toString() {
		StringBuffer res = new StringBuffer();
		res.append("Element <" + getUserClassName() + "> : " + getProperties().toString());
		return res.toString();
	}

	/**
	 * Concatenates the children's contents in order; a node without children gives "".
	 */
	public String getCDATAContents() {
		StringBuffer result = new StringBuffer();
		for (RTFOBase child : children) {
			result.append(child.getCDATAContents());
		}
		return result.toString();
	}
	
	/**
	 * Any node accepts the few kinds of children built here; the cast holds because appendChild
	 * returns its argument.
	 */
	public RTFODISCARD appendDISCARD(String arg) throws UpcastException {
		return (RTFODISCARD) appendChild(new RTFODISCARD(getOwnerDocument(), arg));
	}
	
	public RTFONOOP appendNOOP(String arg) throws UpcastException {
		return (RTFONOOP) appendChild(new RTFONOOP(getOwnerDocument(), arg));
	}
	
	public RTFOBlock appendBlock(String arg) throws UpcastException {
		return (RTFOBlock) appendChild(new RTFOBlock(getOwnerDocument(), arg));
	}
	
	public RTFOLiteral appendLiteral(String escapeOutput) throws UpcastException {
		return (RTFOLiteral) appendChild(new RTFOLiteral(getOwnerDocument(), escapeOutput));
	}
	
	public RTFOPartbreak appendPartbreak() throws UpcastException {
		return (RTFOPartbreak) appendChild(new RTFOPartbreak(getOwnerDocument()));
	}
	
	
	//-  exceptions are thrown by default implementation 
	//-  subclasses override the objects they accept 

	public RTFOSection appendSection() throws UpcastException { throw new UpcastException(logMessage(-144, getUserClassName() + " <-append- " + "Section")); } 
	/**
	 * The message names both sides, e.g. "(unspecified: .RTFOTable) <-append- Part".
	 */
	public RTFOPart appendPart() throws UpcastException { throw new UpcastException(logMessage(-144, getUserClassName() + " <-append- " + "Part")); } 
	public RTFOParagraph appendParagraph() throws UpcastException { throw new UpcastException(logMessage(-144, getUserClassName() + " <-append- " + "Paragraph")); } 
	public RTFOInline appendInline() throws UpcastException { throw new UpcastException(logMessage(-144, getUserClassName() + " <-append- " + "Inline")); } 
	public RTFOHighlight appendHighlight(String escapeOutput) throws UpcastException { throw new UpcastException(logMessage(-144, getUserClassName() + " <-append- " + "Highlight")); } 
	public RTFOList appendList() throws UpcastException { throw new UpcastException(logMessage(-144, getUserClassName() + " <-append- " + "List")); } 
	public RTFOListItem appendListItem(String escapeOutput) throws UpcastException { throw new UpcastException(logMessage(-144, getUserClassName() + " <-append- " + "ListItem")); } 
	public RTFOTable appendTable() throws UpcastException { throw new UpcastException(logMessage(-144, getUserClassName() + " <-append- " + "Table")); } 
	public RTFORow appendRow() throws UpcastException { throw new UpcastException(logMessage(-144, getUserClassName() + " <-append- " + "Row")); } 
	public RTFOCell appendCell(int lostart, int loend) throws UpcastException { throw new UpcastException(logMessage(-144, getUserClassName() + " <-append- " + "Cell")); } 
	/**
	 * Text that is empty or only whitespace is accepted without a message and null is returned, so
	 * callers must allow null; any other text throws with message -144.
	 */
	public RTFOText appendText(String escapeOutput) throws UpcastException { if (escapeOutput.trim().length() > 0) { throw new UpcastException(logMessage(-144, getUserClassName() + " <-append- " + "#CDATA [" + escapeOutput + "]")); } return null; } 
	public RTFOStyleDefinition appendStyleDefinition(CSSSelector xpath, Stack parentPseudoElements) throws UpcastException { throw new UpcastException(logMessage(-144, getUserClassName() + " <-append- " + "Style")); } 
	public RTFOFootnote appendFootnote(String escapeOutput) throws UpcastException { throw new UpcastException(logMessage(-144, getUserClassName() + " <-append- " + "Footnote")); } 
	public RTFOEndnote appendEndnote(String escapeOutput) throws UpcastException { throw new UpcastException(logMessage(-144, getUserClassName() + " <-append- " + "Endnote")); } 
	public RTFODocumentinfo appendDocumentinfo() throws UpcastException { throw new UpcastException(logMessage(-144, getUserClassName() + " <-append- " + "Documentinfo")); } 
	public RTFOHeading appendHeading() throws UpcastException { throw new UpcastException(logMessage(-144, getUserClassName() + " <-append- " + "Heading")); } 
	public RTFOPlain appendPlain() throws UpcastException { throw new UpcastException(logMessage(-144, getUserClassName() + " <-append- " + "Plain")); } 
	public RTFOHidden appendHidden() throws UpcastException { throw new UpcastException(logMessage(-144, getUserClassName() + " <-append- " + "Hidden")); } 
	public RTFOAnnotation appendAnnotation(String ref, String attrField) throws UpcastException { throw new UpcastException(logMessage(-144, getUserClassName() + " <-append- " + "Annotation")); } 
	public RTFOReference appendReference(String ref, String attrField) throws UpcastException { throw new UpcastException(logMessage(-144, getUserClassName() + " <-append- " + "Reference")); } 
	public RTFOLink appendLink(String ref, String attrField, String idref) throws UpcastException { throw new UpcastException(logMessage(-144, getUserClassName() + " <-append- " + "Link")); } 
	public RTFOIndextarget appendIndextarget(Vector p, String refID) throws UpcastException { throw new UpcastException(logMessage(-144, getUserClassName() + " <-append- " + "Indextarget")); } 
	public RTFOIndexentry appendIndexentry(int level) throws UpcastException { throw new UpcastException(logMessage(-144, getUserClassName() + " <-append- " + "Indexentry")); } 
	public RTFOSee appendSee() throws UpcastException { throw new UpcastException(logMessage(-144, getUserClassName() + " <-append- " + "See")); } 
	public RTFONewline appendNewline(String escapeOutput) throws UpcastException { throw new UpcastException(logMessage(-144, getUserClassName() + " <-append- " + "Newline")); } 
	public RTFOPagebreak appendPagebreak() throws UpcastException { throw new UpcastException(logMessage(-144, getUserClassName() + " <-append- " + "Pagebreak")); } 
	public RTFOColumnbreak appendColumnbreak() throws UpcastException { throw new UpcastException(logMessage(-144, getUserClassName() + " <-append- " + "Columnbreak")); } 
	public RTFOPageheader appendPageheader(String escapeOutput) throws UpcastException { throw new UpcastException(logMessage(-144, getUserClassName() + " <-append- " + "Pageheader")); } 
	public RTFOPagefooter appendPagefooter(String escapeOutput) throws UpcastException { throw new UpcastException(logMessage(-144, getUserClassName() + " <-append- " + "Pagefooter")); } 
	public RTFOGentext appendGentext(String name, String outputmode) throws UpcastException { throw new UpcastException(logMessage(-144, getUserClassName() + " <-append- " + "Gentext")); } 
	public RTFOImage appendImage(String escapeOutput, String type) throws UpcastException { throw new UpcastException(logMessage(-144, getUserClassName() + " <-append- " + "Image")); } 
	public RTFOInserted appendInserted() throws UpcastException { throw new UpcastException(logMessage(-144, getUserClassName() + " <-append- " + "Inserted")); } 
	public RTFODeleted appendDeleted() throws UpcastException { throw new UpcastException(logMessage(-144, getUserClassName() + " <-append- " + "Deleted")); } 
	public RTFOTextbox appendTextbox() throws UpcastException { throw new UpcastException(logMessage(-144, getUserClassName() + " <-append- " + "Textbox")); } 
	public RTFOStyle appendStyle(String typeAttribute, String pseudoElementAttribute) throws UpcastException { throw new UpcastException(logMessage(-144, getUserClassName() + " <-append- " + "Style")); } 
	public RTFOObject appendObject(String classAndData, String typeAttribute) throws UpcastException { throw new UpcastException(logMessage(-144, getUserClassName() + " <-append- " + "Object")); } 
	public RTFOOLE appendOLE(HashMap oleAttributes) throws UpcastException { throw new UpcastException(logMessage(-144, getUserClassName() + " <-append- " + "Ole")); } 
	public RTFOShape appendShape() throws UpcastException { throw new UpcastException(logMessage(-144, getUserClassName() + " <-append- " + "Shape")); } 
	public RTFOShapeLine appendLine() throws UpcastException { throw new UpcastException(logMessage(-144, getUserClassName() + " <-append- " + "Line")); } 
	public RTFOShapeRect appendRect() throws UpcastException { throw new UpcastException(logMessage(-144, getUserClassName() + " <-append- " + "Rect")); } 
	public RTFOShapeParameter appendShapeproperty() throws UpcastException { throw new UpcastException(logMessage(-144, getUserClassName() + " <-append- " + "Shapeproperty")); } 
	public RTFOShapeParameter appendShapecontrol() throws UpcastException { throw new UpcastException(logMessage(-144, getUserClassName() + " <-append- " + "Shapecontrol")); } 
	public RTFOColgroup appendColgroup() throws UpcastException { throw new UpcastException(logMessage(-144, getUserClassName() + " <-append- " + "Colgroup")); } 
	public RTFOCol appendCol() throws UpcastException { throw new UpcastException(logMessage(-144, getUserClassName() + " <-append- " + "Col")); } 
	public RTFOSpanspec appendSpanspec() throws UpcastException { throw new UpcastException(logMessage(-144, getUserClassName() + " <-append- " + "Spanspec")); } 
	public RTFOTableGroup appendTgroup() throws UpcastException { throw new UpcastException(logMessage(-144, getUserClassName() + " <-append- " + "Tgroup")); } 
	public RTFOFormText appendFormText(String escapeOutput, String sourceFieldName, String sourceTitle, String helpTextFieldName, String helpTitle, String frontTitle, String frontAttr, boolean multiline, boolean secret) throws UpcastException { throw new UpcastException(logMessage(-144, getUserClassName() + " <-append- " + "FormText")); } 
	public RTFOFormCheckbox appendFormCheckbox(String checkedFieldName, String checkedTitle, String uncheckedFieldName, String uncheckedTitle, String checkedAttr, boolean checkboxIsLeft, boolean checked) throws UpcastException { throw new UpcastException(logMessage(-144, getUserClassName() + " <-append- " + "FormCheckbox")); } 
	public RTFOFormDropdown appendFormDropdown(String escapeOutput, String sourceFieldName, String sourceTitle, String helpTextFieldName, String helpTitle, boolean isList, boolean multiselect) throws UpcastException { throw new UpcastException(logMessage(-144, getUserClassName() + " <-append- " + "FormDropdown")); } 
	public RTFOChoiceList appendChoiceList() throws UpcastException { throw new UpcastException(logMessage(-144, getUserClassName() + " <-append- " + "ChoiceList")); } 
	public RTFOChoice appendChoice() throws UpcastException { throw new UpcastException(logMessage(-144, getUserClassName() + " <-append- " + "Choice")); } 

	/**
	 * Like the other kinds that are always accepted, targets are built and attached to any node.
	 */
	public RTFOTarget appendTarget(String escapeOutput) throws UpcastException {
		return (RTFOTarget) appendChild(new RTFOTarget(getOwnerDocument(), escapeOutput));
	}
	
	public RTFOEndTarget appendEndTarget(String escapeOutput) throws UpcastException {
		return (RTFOEndTarget) appendChild(new RTFOEndTarget(getOwnerDocument(), escapeOutput));
	}

	/**
	 * Only stored and returned by this class.
	 */
	public final RTFOPropertyList getLocalStyleProperties() {
		return localStyleProperties;
	}
	
	public final void setLocalStyleProperties(RTFOPropertyList newValue) {
		localStyleProperties = newValue;
	}
	
}
