package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;
import de.lanrovia.util.style.engine.constants.PropertyConstants;
import de.lanrovia.util.style.val.CSSValue;

import java.io.Writer;

/**
 * RTFO object class holding character data; it accepts no children.
 */
public class RTFOText extends RTFOBase {

	private StringBuffer data = new StringBuffer(8);

	public RTFOText(RTFODocument theOwner) throws UpcastException {
		super(theOwner);
	}

	@Override
	protected void initialize() throws UpcastException {
	}

	@Override
	protected String getUserClassName() {
		return "#PCDATA";
	}

	/**
	 * The text is written as property 5 (a string value) of a fresh property list, between the
	 * revision start and end markup.
	 */
	@Override
	public void render(Writer w, int format) throws UpcastException {
		logRenderEnter();
		RevisionData revdata = getRevdataForRendering();
		try {
			renderRevisionStart(w, revdata, true);
			RTFOPropertyList textProps = new RTFOPropertyList(getOwnerDocument(), this, false);
			textProps.setProperty(PropertyConstants.kCSS_PCDATA, CSSValue.createString(getData()));
			textProps.render(w, format);
			renderRevisionEnd(w, revdata, true);
		} catch (Exception e) {
			throw new UpcastException(e);
		}
		logRenderExit();
	}

	/**
	 * Replaces the whole text.
	 */
	public void setData(String newData) {
		data = new StringBuffer(newData);
	}

	public void setText(String newData) {
		setData(newData);
	}

	public String getData() {
		return data.toString();
	}

	/**
	 * Text appended to character data joins its text; no new node is made.
	 */
	@Override
	public RTFOText appendText(String moreData) {
		data.append(moreData);
		return this;
	}

	@Override
	public String getCDATAContents() {
		return getData();
	}

	@Override
	protected boolean isInlineElement() {
		return true;
	}

	@Override
	protected boolean isSubdocElement() {
		return false;
	}
}
