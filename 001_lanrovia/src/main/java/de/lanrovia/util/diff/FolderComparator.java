/*
 * Compares the trees under a test root and a control root by relative name only, reporting entries
 * found on one side alone. The constructor reads the include-hidden and recurse switches from
 * DiffParams. compare lists both trees into sorted sets of URL strings, then walks the two sets
 * together like a merge: it advances the side whose current relative name is smaller and reports
 * that entry as missing from the other side. Names present on both sides are consumed without a
 * report, so file contents are never compared.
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

public class FolderComparator {

	protected DiskFile testFolder;
	protected DiskFile controlFolder;
	protected XMLProcessingConfiguration xpc;
	DiffParams dp;
	LogSource logger = StaticLogger.getLogger();

	boolean fRecurse = true;
	boolean fProcessHiddenFiles = false;

	public FolderComparator(LogSource logger, DiskFile testfolder, DiskFile controlfolder,
			DiffParams diffParams, XMLProcessingConfiguration xpc) {

		this.testFolder = testfolder;
		this.controlFolder = controlfolder;
		this.xpc = xpc;
		this.dp = diffParams;

		if (logger != null)
			this.logger = logger;

		fProcessHiddenFiles = dp.getPreferenceAsBoolean("include-hidden", false);
		fRecurse = dp.getPreferenceAsBoolean(
				"recurse", true);
	}

	public ArrayList<DiffDesc> compare() throws Exception {

		ArrayList<DiffDesc> result = new ArrayList<DiffDesc>();
		TreeSet<String> testFiles = new TreeSet<String>();
		TreeSet<String> controlFiles = new TreeSet<String>();

		listFiles(testFiles, this.testFolder, fRecurse, fProcessHiddenFiles);
		listFiles(controlFiles, this.controlFolder, fRecurse, fProcessHiddenFiles);

		// Each root's URL is the prefix stripped from that side's entries, so the same relative
		// path under different roots counts as a match.
		String testPrefix = new DiskFile(this.testFolder.getFile().getAbsolutePath()).toURLString();
		String controlPrefix = new DiskFile(this.controlFolder.getFile().getAbsolutePath()).toURLString();

		String test = testFiles.pollFirst();
		String control = controlFiles.pollFirst();

		// Example: test {a, b} and control {b, c} give a missing from control, b matched, then c
		// missing from test once the test set is empty.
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
					// TreeSet orders full URLs; comparing relative names keeps both walks in step
					// as long as every entry in a set starts with that set's prefix.
					if (relativeName(test, testPrefix).compareTo(relativeName(control, controlPrefix)) < 0) {
						result.add(new DiffDesc(DiffKind.MISSING_FROM_CONTROL, "", test, ""));

						test = testFiles.pollFirst();
					}

					else if (relativeName(test, testPrefix).compareTo(relativeName(control, controlPrefix)) > 0) {
						result.add(new DiffDesc(DiffKind.MISSING_FROM_TEST, "", control, ""));

						control = controlFiles.pollFirst();
					}

					else {
						control = controlFiles.pollFirst();
						test = testFiles.pollFirst();
					}
				}
			}
		}
		return result;
	}

	private static String relativeName(String name, String prefix) {
		return name.startsWith(prefix) ? name.substring(prefix.length()) : name;
	}



	/**  
	 * Private helper method to walk directory structure 
	 */
	private void listFiles(SortedSet<String> files, DiskFile root, 
			boolean recurse, boolean fProcessHiddenFiles){

		// Folders are added as entries too, so a folder present on one side only is reported along
		// with each of its listed descendants.
		if (root.getFile().isDirectory()) {
			File[] all = root.getFile().listFiles();
			// listFiles returns null when the folder cannot be read, and its subtree is then
			// treated as empty.
			if (all == null)
				return;
			for(int i = 0; i < all.length; i++){
				// The hidden check runs first, so hidden folders are neither listed nor descended
				// into.
				if(!fProcessHiddenFiles && all[i].isHidden())
					continue;
				if(all[i].isFile())
					files.add(new DiskFile(all[i].getAbsolutePath()).toURLString());
				else if(all[i].isDirectory()) {
					files.add(new DiskFile(all[i].getAbsolutePath()).toURLString());
					if(recurse)
						listFiles(files,
								new DiskFile(all[i].getAbsolutePath(), true), recurse, fProcessHiddenFiles);
				}
			}
		}
		else if (root.getFile().isFile()) {
			// A root that is a plain file contributes only itself; a root that does not exist
			// contributes nothing.
			files.add(new DiskFile(root.getFile().getAbsolutePath()).toURLString());
		}
	}
}
