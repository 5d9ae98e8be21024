package de.lanrovia.upcast.webserver.util;

/**
 * The content types the web server sends.
 */
public enum ContentType {
	TEXT_HTML("text/html"),
	TEXT_XML("text/xml"),
	TEXT_XHTML("application/xhtml+xml"),
	TEXT_CSS("text/css"),
	TEXT_TXT("text/plain"),
	APPLICATION_ZIP("application/zip"),
	APPLICATION_EPUB_ZIP("application/epub+zip"),
	APPLICATION_JAVASCRIPT("application/javascript"),
	APPLICATION_TTF("font/ttf"),
	APPLICATION_WOFF("font/woff"),
	APPLICATION_WOFF2("font/woff2"),
	IMAGE_GIF("image/gif"),
	IMAGE_JPG("image/jpeg"),
	IMAGE_PNG("image/png"),
	IMAGE_ICO("image/x-icon"),
	IMAGE_SVG("image/svg+xml");

	private final String mimeType;

	ContentType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getMimeType() {
		return mimeType;
	}

	/** The first version's name of {@link #getMimeType()}. */
	public String getDisplayName() {
		return mimeType;
	}
}
