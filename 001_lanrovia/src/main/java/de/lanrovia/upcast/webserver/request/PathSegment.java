package de.lanrovia.upcast.webserver.request;

/**
 * One segment of a request path, as the second version of the request analysis names it;
 * the same as {@link Segment}.
 */
public class PathSegment extends Segment {

	public PathSegment(final String basename) {
		super(basename);
	}

	public String getName() {
		return getBasename();
	}

	public boolean hasName(final String txt) {
		return equalsText(txt);
	}

	public boolean isNamed(final String txt) {
		return equalsText(txt);
	}

	public boolean startsWith(final String txt) {
		return startsWithText(txt);
	}
}
