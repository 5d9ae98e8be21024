/*
 * Finds entries that exist under only one of two roots, a test folder and a control folder,
 * matching them by path relative to their root. The include-hidden and recurse preferences are
 * read once in the constructor and steer listFiles2, which fills one sorted set of URL strings per
 * root. compare then steps through both sets in order, reporting the entry with the smaller
 * relative name as missing from the other side and dropping pairs with equal names. Only presence
 * is checked; matching files are not opened.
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

public class FolderDiffer {

	protected DiskFile testFolder;
	protected DiskFile controlFolder;
	protected XMLProcessingConfiguration processingConfig;
	DiffParams diffParams;
	LogSource logger = StaticLogger.getLogger();

	boolean recurse = true;
	boolean includeHiddenFiles = false;

	public FolderDiffer(LogSource logger, DiskFile testfolder, DiskFile controlfolder, DiffParams diffParams, 
			XMLProcessingConfiguration processingConfig) {

		this.testFolder = testfolder;
		this.controlFolder = controlfolder;
		this.processingConfig = processingConfig;
		this.diffParams = diffParams;

		if (logger != null)
			this.logger = logger;

		// Both preferences use the same defaults as the field initialisers, so a missing key
		// leaves the behaviour unchanged.
		includeHiddenFiles = diffParams.getPreferenceAsBoolean("include-hidden", false);
		recurse = diffParams.getPreferenceAsBoolean(
				"recurse", true);
	}

	public ArrayList<DiffDesc> compare() throws Exception {

		ArrayList<DiffDesc> result = new ArrayList<DiffDesc>();
		TreeSet<String> testFiles = new TreeSet<String>();
		TreeSet<String> controlFiles = new TreeSet<String>();

		listFiles2(testFiles, this.testFolder, recurse, includeHiddenFiles);
		listFiles2(controlFiles, this.controlFolder, recurse, includeHiddenFiles);
		// Both prefixes are built with the two-argument DiskFile form, the same form the walker
		// uses for folders it descends into.
		String testPrefix = new DiskFile(this.testFolder.getFile().getAbsolutePath(), true).toURLString();
		String controlPrefix = new DiskFile(this.controlFolder.getFile().getAbsolutePath(), true).toURLString();

		String test = testFiles.pollFirst();
		String control = controlFiles.pollFirst();

		// The loop ends only when both sets are drained; each pass polls at least one side, so it
		// always terminates.
		while (test != null || control != null) {

			if (test == null) {	// test is exhausted -> remaining control entries are missing from test
				result.add(new DiffDesc(DiffKind.MISSING_FROM_TEST, "", control, ""));

				control = controlFiles.pollFirst();
			}

			else {
				if (control == null) {	// control is exhausted -> remaining test entries are missing from control
					result.add(new DiffDesc(DiffKind.MISSING_FROM_CONTROL, "", test, ""));

					test = testFiles.pollFirst();
				}

				else {
					// Example: test "a.xml" against control "b.xml" compares below zero, so a.xml
					// is reported missing from control and only the test side advances.
					if (relativeName(test, testPrefix).compareTo(relativeName(control, controlPrefix)) < 0) {
						result.add(new DiffDesc(DiffKind.MISSING_FROM_CONTROL, "", test, ""));

						test = testFiles.pollFirst();
					}

					else if (relativeName(test, testPrefix).compareTo(relativeName(control, controlPrefix)) > 0) {
						result.add(new DiffDesc(DiffKind.MISSING_FROM_TEST, "", control, ""));

						control = controlFiles.pollFirst();
					}

					else {
						// Equal relative names advance both sides together, and no entry is
						// recorded for the pair.
						control = controlFiles.pollFirst();
						test = testFiles.pollFirst();
					}
				}
			}
		}
		return result;
	}

	/**
	 * Strips the root's own URL prefix so both sides compare by relative name.
	 */
	private static String relativeName(String name, String prefix) {
		// Example: prefix P and name P + "x/y.xml" give "x/y.xml"; a name without the prefix is
		// returned whole and then compares by its full URL.
		return name.startsWith(prefix) ? name.substring(prefix.length()) : name;
	}

	/**  
	 * Private helper method to walk directory structure 
	 */
	private void listFiles2(SortedSet<String> files, DiskFile root, 
			boolean recurse, boolean includeHiddenFiles){

		// The root itself is not added when it is a folder; only its children are, so the roots
		// never match each other as an entry.
		if (root.getFile().isDirectory()) {
			File[] all = root.getFile().listFiles();
			// A null listing (a folder that cannot be read) yields no entries for that folder.
			if (all == null)
				return;
			for(int i = 0; i < all.length; i++){
				// Hidden entries are skipped before the type check, so a hidden folder's subtree
				// is never walked.
				if(!includeHiddenFiles && all[i].isHidden())
					continue;
				if(all[i].isFile())
					files.add(new DiskFile(all[i].getAbsolutePath()).toURLString());
				else if(all[i].isDirectory()) {
					// Folders are listed themselves, so a folder on one side only produces one
					// report for itself and one for each listed entry under it.
					files.add(new DiskFile(all[i].getAbsolutePath()).toURLString());
					if(recurse)
						listFiles2(files,
								new DiskFile(all[i].getAbsolutePath(), true), recurse, includeHiddenFiles);
				}
			}
		}
		else if (root.getFile().isFile()) {
			files.add(new DiskFile(root.getFile().getAbsolutePath()).toURLString());
		}
	}

}
