/*
 * Keeps two key-sorted maps, bookmarks and stale references, next to the importer that owns them,
 * and renders both as a text dump.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;

import java.util.TreeMap;

// Class purpose:
// Collect bookmarks and stale references

public class BookmarkHandler {
	RtfImporter owner = null;
	TreeMap bookmarks = new TreeMap();
	TreeMap staleReferences = new TreeMap();

	public BookmarkHandler(RtfImporter importerModule) {
		super();
		owner = importerModule;
	}

	@Override
	public String toString() {
		// The dump gives each map's size first, then its full contents in key order, between two
		// rule lines.
		StringBuffer sb = new StringBuffer();
		sb.append("##### BookmarkHandler dump: #####\n");
		sb.append("- collected bookmarks: " + bookmarks.size() + "\n");
		sb.append("- stale references   : " + staleReferences.size() + "\n");
		sb.append("Bookmarks list: " + bookmarks.toString() + "\n");
		sb.append("Stale references list: " + staleReferences.toString() + "\n");
		sb.append("#################################\n");
		return sb.toString();
	}
}
