/*
 * Builds a user table at construction from a UTF-8 text file with one user per line, each line
 * holding four colon-separated fields, the fourth naming a role. Each such line becomes a User
 * added through addUser, inherited from UserDatabase. Any failure, from a missing file to a bad
 * role, ends construction with a UPLEvalException.
 */
package de.lanrovia.upcast.webserver.user;

import de.lanrovia.upcast.upl.prg.UPLEvalException;
import de.lanrovia.util.Utility;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.log.LogSource;

import java.util.ArrayList;

public class LegacyUserFileReader extends UserDatabase {

// -------------------------------------------------------------------------------------------------------------------
// Constructors and destructor
// -------------------------------------------------------------------------------------------------------------------

	public
	LegacyUserFileReader(final String p_fileName, final LogSource p_logSource)
	throws UPLEvalException
	{

		try {
			DiskFile l_file = new DiskFile(p_fileName);
			if (!l_file.exists()) {
				throw new UPLEvalException("The user file '" + p_fileName + "' does not exist.", UPLEvalException.kEXCEPTION_IO);
			}
			ArrayList<String> l_fileContent = Utility.splitTextToLines(l_file.readToStringBuffer("UTF-8").toString(), true, true);
			for (int i = 0; i < l_fileContent.size(); i++) {
				String l_lineContent = l_fileContent.get(i);
				String l_splitContent[] = l_lineContent.split(":");
				// Lines with any field count other than four are skipped silently. split drops
				// trailing empty fields, so "a:b:c:" yields three fields and is skipped too.
				if (l_splitContent.length == 4) {
					try {
						// Upper-casing lets lower-case role names in the file match the enum
						// constants; a name with no matching constant makes valueOf throw, and the
						// error is reported with the line's first field.
						User.Roles l_role = User.Roles.valueOf(l_splitContent[3].toUpperCase());
						User l_user = new User(l_splitContent[0], l_splitContent[1], l_splitContent[2], l_role);
						this.addUser(l_user);
					}
					catch (Exception e) {
						throw new UPLEvalException("Could not create the user for '" + l_splitContent[0] + "':" + e, UPLEvalException.kEXCEPTION_IO);
					}
				}
			}

		}
		catch (UPLEvalException e) {
			// Rethrown unchanged so that the specific messages above are not wrapped a second time
			// by the generic handler below.
			throw e;
		}
		catch (Exception e) {
			throw new UPLEvalException("Could not process user file '" + p_fileName + "'" + e, UPLEvalException.kEXCEPTION_IO);
		}
	}

// -------------------------------------------------------------------------------------------------------------------
// Instance methods
// -------------------------------------------------------------------------------------------------------------------

	public String
	toString()
	{
		StringBuilder l_sb = new StringBuilder();
		l_sb.append("SimpleUserFileReader(");
		l_sb.append(super.toString());
		l_sb.append(")");
		return l_sb.toString();
	}
}
