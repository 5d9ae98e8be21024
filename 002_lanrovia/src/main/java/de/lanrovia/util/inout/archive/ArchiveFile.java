/*
 * Subclass that adds no state or behaviour of its own: each of its eleven constructors passes its
 * arguments unchanged to the matching TrueZIP File constructor, so an instance acts exactly as
 * that File would while carrying this package's type.
 */
package de.lanrovia.util.inout.archive;

import de.schlichtherle.io.ArchiveDetector;
import de.schlichtherle.io.File;

import java.net.URI;

/** Subclass of the TrueZIP <code>File</code> used for archive-aware file handling.
 *  @see de.schlichtherle.io.File
 */
public class ArchiveFile extends File {

	/**
	 * The variants taking an ArchiveDetector let the caller decide which path names count as
	 * archives; the others leave that choice to the superclass.
	 */
	public ArchiveFile(java.io.File archive, ArchiveDetector detector) {
		super(archive, detector);
	}

	public ArchiveFile(java.io.File parent, File child, ArchiveDetector detector) {
		super(parent, child, detector);
	}

	public ArchiveFile(File parent, java.io.File child, File member) {
		super(parent, child, member);
	}

	public ArchiveFile(java.io.File parent, String child, ArchiveDetector detector) {
		super(parent, child, detector);
	}

	public ArchiveFile(java.io.File pathname) {
		super(pathname);
	}

	public ArchiveFile(java.io.File path, String child) {
		super(path, child);
	}

	public ArchiveFile(String pathname, ArchiveDetector detector) {
		super(pathname, detector);
	}

	public ArchiveFile(String parent, String child, ArchiveDetector detector) {
		super(parent, child, detector);
	}

	public ArchiveFile(String pathname) {
		super(pathname);
	}

	public ArchiveFile(String parent, String child) {
		super(parent,child);
	}
	
	public ArchiveFile(URI uri) {
		super(uri);
	}
	
}
