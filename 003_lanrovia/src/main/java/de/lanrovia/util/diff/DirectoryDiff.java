/*
 * Compares two file trees by the relative names of their entries, not by content. compare first
 * gathers the URL strings of both sides into sorted sets through collectFiles. It then walks the
 * two sets in step like a sorted merge, reporting each name that exists on only one side. Names
 * found on both sides produce no result. The options object must be non-null, because recursion
 * and hidden-file handling are read from it at construction.
 */
package de.lanrovia.util.diff;

import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.log.StaticLogger;
import de.lanrovia.util.markup.XMLProcessingConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.SortedSet;
import java.util.TreeSet;

public class DirectoryDiff {
	protected DiskFile testFile;
	protected DiskFile controlFile;
	
	protected XMLProcessingConfiguration config;
	DiffPreferences preferences;
	LogSource logger = StaticLogger.getLogger();
	
	boolean recurse = true;
	boolean includeHidden = false;

	
	/**
	 * A null logger keeps the static default logger; "include-hidden" defaults to false and
	 * "recurse" to true.
	 */
	public DirectoryDiff(LogSource logger, DiskFile testFile, DiskFile controlFile, DiffPreferences options, XMLProcessingConfiguration config) {
		this.testFile = testFile;
		this.controlFile = controlFile;
		this.config = config;
		this.preferences = options;		

		if (logger != null) {
			this.logger = logger;
		}
		
		this.includeHidden = options.getPreferenceAsBoolean("include-hidden", false);
		this.recurse = options.getPreferenceAsBoolean("recurse", true);
	}

	/**
	 * The merge relies on every collected URL starting with its root's URL string. Within one set,
	 * whole-string order then equals suffix order. Example: test suffixes "/a.xml","/b.xml"
	 * against control "/b.xml","/c.xml" give a.xml missing from CONTROL, a match on b.xml with
	 * both sides advancing, then c.xml missing from TEST once the test set is empty. Results carry
	 * empty description and XPath.
	 */
	public ArrayList<DiffResult> compare() throws Exception {
		ArrayList<DiffResult> results = new ArrayList<DiffResult>();
		TreeSet<String> testFiles = new TreeSet<String>();
		TreeSet<String> controlFiles = new TreeSet<String>();
		
		collectFiles(testFiles, testFile, recurse, includeHidden);
		collectFiles(controlFiles, controlFile, recurse, includeHidden);
		// the sets hold URLs below two different roots: names are compared by their paths below the roots
		int testRoot = testFile.toURLString().length();
		int controlRoot = controlFile.toURLString().length();
		
		String testString = testFiles.pollFirst();
		String controlString = controlFiles.pollFirst();		
		
		while (testString != null || controlString != null) {
			if (testString == null) {
				results.add(new DiffResult(DiffKind.MISSING_FROM_TEST,"",controlString,""));
				controlString = controlFiles.pollFirst();
			}
			else if (controlString == null) {
				results.add(new DiffResult(DiffKind.MISSING_FROM_CONTROL,"",testString,""));
				testString = testFiles.pollFirst();
			}
			else if (testString.substring(testRoot).compareTo(controlString.substring(controlRoot)) < 0) {
				results.add(new DiffResult(DiffKind.MISSING_FROM_CONTROL,"",testString,""));						
				testString = testFiles.pollFirst();
			}
			else if (testString.substring(testRoot).compareTo(controlString.substring(controlRoot)) > 0) {
				results.add(new DiffResult(DiffKind.MISSING_FROM_TEST,"",controlString,""));
				controlString = controlFiles.pollFirst();
			}
			else {
				testString = testFiles.pollFirst();
				controlString = controlFiles.pollFirst();
			}
		}
				
		return results;
	}

	/**
	 * Directories are added as entries themselves, so a directory missing on one side is reported
	 * along with each file inside it. Hidden entries are skipped unless requested, and a hidden
	 * directory is not descended. A root that is a plain file adds only itself, giving an empty
	 * relative name. If listFiles returns null, nothing is added.
	 */
	private void collectFiles(SortedSet<String> set, DiskFile source, boolean recurse, boolean includeHidden) {
		
		if (source.getFile().isDirectory()) {
			File dirFiles[] = source.getFile().listFiles();
			if (dirFiles == null) {
				return;
			}
			for (int el = 0; el < dirFiles.length; el++) {
				if (!includeHidden && dirFiles[el].isHidden()) {
					continue;
				}
				if (dirFiles[el].isFile()) {
					set.add(new DiskFile(dirFiles[el].getAbsolutePath()).toURLString());
				}
				else if (dirFiles[el].isDirectory() ) {
					set.add(new DiskFile(dirFiles[el].getAbsolutePath()).toURLString());
					if (recurse) {
						collectFiles(set, new DiskFile(dirFiles[el].getAbsolutePath(), true), recurse, includeHidden);
					}
				}
			}
		}
		else if (source.getFile().isFile()) {
			set.add(new DiskFile(source.getFile().getAbsolutePath()).toURLString());
		}
	}
	


}
