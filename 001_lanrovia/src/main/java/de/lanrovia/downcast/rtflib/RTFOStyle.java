package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.Pair;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.style.CSS2Parser;
import de.lanrovia.util.style.CSSSelector;

import java.io.StringReader;
import java.io.Writer;
import java.util.Stack;

/**
 * RTFO object class for an internal stylesheet (a style element of type text/css): its text is
 * CSS, whose rules join the document's stylesheet when the element closes. It renders nothing.
 */
public class RTFOStyle extends RTFOBase {

	private String type;
	private String mediaList;
	private StringBuffer css = new StringBuffer();

	public RTFOStyle(RTFODocument theOwner, String styleType, String media) throws UpcastException {
		super(theOwner);
		type = styleType;
		mediaList = media;
	}

	private boolean appliesToPrint() {
		if (mediaList == null || mediaList.trim().length() == 0)
			return true;
		String[] list = mediaList.split(",");
		for (int i = 0; i < list.length; i++) {
			String m = list[i].trim().toLowerCase().replaceFirst("(?s)[^a-z0-9-].*$", "");
			if (m.equals("all") || m.equals("print"))
				return true;
		}
		return false;
	}

	@Override
	protected void initialize() {
	}

	@Override
	protected String getUserClassName() {
		return "Style";
	}

	/**
	 * The text is CSS; it makes no text node.
	 */
	@Override
	public RTFOText appendText(String text) throws UpcastException {
		css.append(text);
		return null;
	}

	/**
	 * Rules for print media are added; parse errors are reported (-102) and skipped.
	 */
	@Override
	public void postInitialize() throws UpcastException {
		if (type != null && !type.equalsIgnoreCase("text/css"))
			return;
		if (!appliesToPrint())
			return;
		try {
			CSS2Parser parser = new CSS2Parser();
			parser.addMediaFilter("print");
			Stack rules = parser.parseStylesheet(new InputProxy(new StringReader(css.toString()), getOwnerDocument().getModule().getSourceFileName()));
			Stack errors = parser.getErrors();
			for (int i = 0; errors != null && i < errors.size(); i++)
				logMessage(-102, new Object[] { "?", "?", ((Exception) errors.elementAt(i)).getMessage() });
			for (int i = 0; i < rules.size(); i++) {
				Pair rule = (Pair) rules.elementAt(i);
				getOwnerDocument().appendStyleDefinition((CSSSelector) rule.first(), (Stack) rule.second());
			}
		} catch (Exception e) {
			throw new UpcastException(e);
		}
	}

	@Override
	public void render(Writer out, int mode) throws UpcastException {
		logRenderEnter();
		logRenderExit();
	}

	@Override
	protected boolean isInlineElement() {
		return false;
	}

	@Override
	protected boolean isSubdocElement() {
		return true;
	}
}
