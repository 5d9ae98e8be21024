/*
 * Carries one comparison finding: its kind, a description, the URL it concerns and an XPath,
 * printed as for example "different: text  URL=file:/a.xml @ /root[1]".
 */
package de.lanrovia.util.diff;

public class DiffResult {
	DiffKind kind = DiffKind.NO_DIFFERENCE;
	String description = "(unspecified difference)";
	String url = "(n/a)";
	String xpath = "(n/a)";

	public DiffResult ( DiffKind kind, String description, String url, String xpath) {
		this.kind = kind;
		this.description = description;
		this.url = url;
		this.xpath = xpath;
	}
	
	public DiffKind getKind() {
		return kind;
	}

	public String getUrl() {
		return url;
	}

	public String getXPath() {
		return xpath;
	}

	public String getDescription() {
		return description;
	}
	
	public String toString() {
		return getKind().toString() + ": " + getDescription() + "  URL=" + getUrl() + " @ " + getXPath();
	}
}
