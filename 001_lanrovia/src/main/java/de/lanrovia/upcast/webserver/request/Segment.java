/*
 * Wraps one path segment and answers text questions about it: exact match, prefix match, and a
 * split into name and extension at the last dot.
 */
package de.lanrovia.upcast.webserver.request;

public class Segment {
	private String basename = null;

	public Segment(final String basename) {
		this.basename = basename;
	}

	public String getBasename(){
		return basename;
	}

	public String getFilename(){
		// The check i > 0 ignores a dot at position 0, so .htaccess has filename .htaccess and an
		// empty extension, while a.tar.gz gives a.tar and gz.
		int i = basename.lastIndexOf(".");
		if(i > 0)
			return basename.substring(0,i);
		else
			return basename;
	}

	public String getExtension(){
		int i = basename.lastIndexOf(".");
		if(i > 0)
			return basename.substring(i+1);
		else
			return "";
	}

	public boolean equalsText(final String txt) {
		return basename.equals(txt);
	}

	/**
	 * Compares the basename with another Segment's basename, or otherwise with obj.toString(), so a plain String with the same text matches.
	 */
	@Override
	public boolean equals(final Object obj) {
		if(obj instanceof Segment)
			return equalsText(((Segment) obj).basename);
		return equalsText(obj.toString());
	}

	public boolean startsWithText(final String txt) {
		return basename.startsWith(txt);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
        sb.append("Segment(" + basename + ")");
		return sb.toString();
	}
}
