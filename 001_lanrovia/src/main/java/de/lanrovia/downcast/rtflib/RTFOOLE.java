/*
 * Writes an embedded object as one RTF object group. Text given to appendText is collected into
 * base64Data in call order and decoded only when render runs. An image child added through
 * appendImage becomes the result group. render writes, in order: the object type, the flags, the
 * class and name groups, the size, scale, crop, alignment and offset numbers, the data as hex, and
 * finally the result.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;

import java.io.IOException;
import java.io.Writer;
import java.util.Base64;
import java.util.HashMap;

/**
 * RTFO object class for an embedded OLE object: the attributes of the ole element (as the RTF
 * import writes them: RTF object type, flags, sizes in twips, class and name), its text content
 * the object data in Base64, an image child the object's result picture.
 */
public class RTFOOLE extends RTFOBase {

	/**
	 * A raw map whose values attr casts to String; a value of another type fails that cast.
	 */
	private HashMap attributes;
	private StringBuffer base64Data = new StringBuffer();

	public RTFOOLE(RTFODocument theOwner, HashMap oleAttributes) throws UpcastException {
		super(theOwner);
		attributes = oleAttributes;
	}

	@Override
	protected void initialize() {
		setProperties(new RTFOPropertyList(getOwnerDocument(), this, true));
	}

	@Override
	protected String getUserClassName() {
		return "Ole";
	}

	private String attr(String key) {
		return (String) attributes.get(key);
	}

	private void writeNumber(Writer out, String key, String ctrl) throws IOException {
		// The value is trimmed and then parsed, so width " 1440 " gives objw 1440. A non-numeric
		// value throws NumberFormatException, which the IOException catch in render does not
		// catch.
		if (attr(key) != null)
			writeRTFControl(out, ctrl, Long.parseLong(attr(key).trim()));
	}

	private void writeFlag(Writer out, String key, String ctrl) throws IOException {
		// Only the exact string true sets a flag; True or 1 do not.
		if ("true".equals(attr(key)))
			writeRTFControl(out, ctrl);
	}

	@Override
	public void render(Writer out, int mode) throws UpcastException {
		logRenderEnter();
		try {
			writeOpenGroup(out);
			writeRTFControl(out, "object");
			// With no type attribute this writes objemb; with type link it writes objlink.
			writeRTFControl(out, "obj" + (attr("type") != null ? attr("type") : "emb"));
			writeFlag(out, "linkself", "linkself");
			writeFlag(out, "locked", "objlock");
			writeFlag(out, "update", "objupdate");
			writeFlag(out, "setsize", "objsetsize");
			if (attr("objectclass") != null) {
				writeOpenGroup(out);
				writeRTFControlAsterisk(out, "objclass");
				writeTextUnicode(out, attr("objectclass"));
				writeCloseGroup(out);
			}
			if (attr("name") != null) {
				writeOpenGroup(out);
				writeRTFControlAsterisk(out, "objname");
				writeTextUnicode(out, attr("name"));
				writeCloseGroup(out);
			}
			writeNumber(out, "width", "objw");
			writeNumber(out, "height", "objh");
			writeNumber(out, "scale-x", "objscalex");
			writeNumber(out, "scale-y", "objscaley");
			writeNumber(out, "crop-top", "objcropt");
			writeNumber(out, "crop-bottom", "objcropb");
			writeNumber(out, "crop-left", "objcropl");
			writeNumber(out, "crop-right", "objcropr");
			writeNumber(out, "align", "objalign");
			writeNumber(out, "trans-y", "objtransy");

			writeOpenGroup(out);
			writeRTFControlAsterisk(out, "objdata");
			// The MIME decoder skips line breaks between chunks of the text. Empty text gives an
			// empty objdata group.
			byte[] data = Base64.getMimeDecoder().decode(base64Data.toString());
			StringBuffer hex = new StringBuffer(data.length * 2 + data.length / 64 + 2);
			for (int i = 0; i < data.length; i++) {
				// A newline comes before each block of 64 bytes, including the first. For example,
				// 130 bytes give three lines of 128, 128 and 4 hex digits.
				if (i % 64 == 0)
					hex.append(newline());
				// Masking with 15 after the shift handles negative bytes. Byte -1 shifts to -1,
				// masks to 15 and prints as f, so the byte is written as ff.
				hex.append(Character.forDigit((data[i] >> 4) & 15, 16)).append(Character.forDigit(data[i] & 15, 16));
			}
			writeLiteral(out, hex.toString());
			writeCloseGroup(out);

			// the result: the image child, if any
			if (childrenCount() > 0) {
				writeOpenGroup(out);
				writeRTFControl(out, "result");
				renderChildren(out, mode);
				writeCloseGroup(out);
			}
			writeCloseGroup(out);
		} catch (IOException e) {
			throw new UpcastException(e);
		}
		logRenderExit();
	}

	/**
	 * Text content is the object data; it makes no text node.
	 */
	@Override
	public RTFOText appendText(String data) throws UpcastException {
		base64Data.append(data);
		return null;
	}

	@Override
	public RTFOImage appendImage(String url, String embedding) throws UpcastException {
		return (RTFOImage) appendChild(new RTFOImage(getOwnerDocument(), url, embedding));
	}

	@Override
	protected boolean isInlineElement() {
		return true;
	}

	@Override
	protected boolean isSubdocElement() {
		return true;
	}
}
