package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

import org.w3c.dom.Element;

/**
 * This class represents the field instruction part of a field.
 */
public class RTFFieldInstruction extends RTFDestination2 {
	private String text = "";
	private String keyword = "";
	private RTFContext owner = null;

	/**
	 * the result of the field
	 */
	protected String result = null;

	/**
	 * the index of this field, -1 if not set
	 */
	protected int index = -1;

	public RTFFieldInstruction(RTFContext context, RtfImporter rtfImporter, String fldKeyword,
			String param) {
		super(rtfImporter);
		// The parameter text is stored as given, with no check for null.
		this.text = param;
		this.keyword = fldKeyword;
		this.owner = context;
	}

	/**
	 * This base version ignores its argument, copies the parameter text into the result unchanged
	 * and always returns 1.
	 */
	public int evaluate(UpcastDocument element) throws UpcastException {
		result = text;
		return 1;
	}

	public Element getElement() {
		return this.element;
	}

	public String getResult() {
		return this.result;
	}

	public int getIndex() {
		return this.index;
	}

	public String getText() {
		return this.text;
	}

	protected String getKeyword() {
		return this.keyword;
	}

	protected RTFContext getOwner() {
		return this.owner;
	}

	/**
	 * Never assigned in this class, so getElement returns null unless a subclass sets it.
	 */
	protected Element element = null;
}
