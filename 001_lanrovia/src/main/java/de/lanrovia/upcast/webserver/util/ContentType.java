package de.lanrovia.upcast.webserver.util;

/**
 * The content types the web server sends.
 */
public enum ContentType {
	TEXT_HTML("text/html", true),
	TEXT_XML("text/xml", true),
	TEXT_XHTML("application/xhtml+xml", true),
	TEXT_CSS("text/css", true),
	TEXT_TXT("text/plain", true),
	APPLICATION_ZIP("application/zip", false),
	APPLICATION_EPUB_ZIP("application/epub+zip", false),
	APPLICATION_JAVASCRIPT("application/javascript", true),
	APPLICATION_TTF("font/ttf", false),
	APPLICATION_WOFF("font/woff", false),
	APPLICATION_WOFF2("font/woff2", false),
	IMAGE_GIF("image/gif", false),
	IMAGE_JPG("image/jpeg", false),
	IMAGE_PNG("image/png", false),
	IMAGE_ICO("image/x-icon", false),
	IMAGE_SVG("image/svg+xml", false);

	private final String mimeType;
	/** true for text, which is sent with a charset */
	private final boolean charset;

	ContentType(String mimeType, boolean charset) {
		this.mimeType = mimeType;
		this.charset = charset;
	}

	public String getMimeType() {
		return mimeType;
	}

	/** The first version's name of {@link #getMimeType()}. */
	public String getDisplayName() {
		return mimeType;
	}

	public boolean hasCharset() {
		return charset;
	}
}
