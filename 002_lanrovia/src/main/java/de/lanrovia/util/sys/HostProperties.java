package de.lanrovia.util.sys;

import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.log.StaticLogger;

import java.io.File;

/**
 * What the program needs to know about the machine it runs on: platform, separators and the
 * folders where the application keeps its files.
 *
 * The per-user application folder is "~/Library/Application Support/upcast" on Mac OS X,
 * "%APPDATA%\\upcast" on Windows and "~/.upcast" elsewhere; licenses live in its "licenses"
 * subfolder, the log and the preferences in the folder itself. The bundled resources are in the
 * installation folder given by the property de.lanrovia.application.location (default: the
 * current directory).
 */
public class HostProperties
{
	/** values of getHostPlatform() */
	public static final int kPlatformUnknown = 0;
	public static final int kPlatformWindows = 1;
	public static final int kPlatformUnix    = 2;
	public static final int kPlatformMacOSX  = 3;

	/** values of getHostOS() */
	public static final int kOSUnknown = 0;
	public static final int kOSWindows = 1;
	public static final int kOSLinux   = 2;
	public static final int kOSSolaris = 3;
	public static final int kOSUnix    = 4;
	public static final int kOSMacOS   = 5;
	public static final int kOSMacOSX  = 6;

	private static final String kAppFolderName = "upcast";

	public static String getLineSep()
	{
		return System.lineSeparator();
	}

	public static String getDirSep()
	{
		return File.separator;
	}

	/**
	 * @return the current working directory, without trailing separator
	 */
	public static String getCurrentDir()
	{
		return System.getProperty("user.dir");
	}

	public static int getHostPlatform()
	{
		switch (getHostOS())
		{
			case kOSWindows: return kPlatformWindows;
			case kOSMacOSX:  return kPlatformMacOSX;
			case kOSLinux:
			case kOSSolaris:
			case kOSUnix:    return kPlatformUnix;
			default:         return kPlatformUnknown;
		}
	}

	public static int getHostOS()
	{
		String os = System.getProperty("os.name", "").toLowerCase();
		if (os.startsWith("windows")) return kOSWindows;
		if (os.startsWith("mac os x") || os.startsWith("macos")) return kOSMacOSX;
		if (os.startsWith("mac")) return kOSMacOS;
		if (os.startsWith("linux")) return kOSLinux;
		if (os.startsWith("sunos") || os.startsWith("solaris")) return kOSSolaris;
		if (os.contains("bsd") || os.contains("aix") || os.contains("hp-ux") || os.contains("nix")) return kOSUnix;
		return kOSUnknown;
	}

	/**
	 * @return the Java version in the old three-digit form: 1.4.2 gives 142, 17 (read as 1.17) gives 270
	 */
	public static int getJREversion()
	{
		String[] parts = System.getProperty("java.version", "0").split("[._\\-+]");
		int major = parse(parts, 0);
		if (major == 1) return 100 + parse(parts, 1) * 10 + parse(parts, 2);
		return 100 + major * 10 + parse(parts, 1);
	}

	private static int parse(String[] parts, int index)
	{
		try
		{
			return index < parts.length ? Integer.parseInt(parts[index]) : 0;
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	/**
	 * @return the per-user folder of the application
	 */
	public static String getAppSupportDir()
	{
		String home = System.getProperty("user.home");
		switch (getHostPlatform())
		{
			case kPlatformMacOSX:
				return home + File.separator + "Library" + File.separator + "Application Support" + File.separator + kAppFolderName;
			case kPlatformWindows:
				String appData = System.getenv("APPDATA");
				return (appData != null ? appData : home) + File.separator + kAppFolderName;
			default:
				return home + File.separator + "." + kAppFolderName.toLowerCase();
		}
	}

	/**
	 * @return the installation folder, which holds the resources shipped with the application
	 */
	public static String getAppBundledResourcesDir()
	{
		String location = System.getProperty("de.lanrovia.application.location");
		return location == null || location.length() == 0 ? getCurrentDir() : location;
	}

	public static String getAppLicensesDir()
	{
		return getAppSupportDir() + File.separator + "licenses";
	}

	public static String getAppLogDir()
	{
		return getAppSupportDir();
	}

	public static String getAppPreferencesDir()
	{
		return getAppSupportDir();
	}

	public static String getAppPreferencesName()
	{
		return "preferences7.plist";
	}

	public static String getAppTmpDir()
	{
		return System.getProperty("java.io.tmpdir");
	}

	/**
	 * Writes the host properties into the log.
	 */
	public static void logStatus()
	{
		LogSource logger = StaticLogger.getLogger();
		logger.info("host: {0} {1} ({2}), platform {3}, OS {4}", System.getProperty("os.name"), System.getProperty("os.version"),
			System.getProperty("os.arch"), getHostPlatform(), getHostOS());
		logger.info("Java: {0} ({1}), JRE version {2}", System.getProperty("java.version"), System.getProperty("java.vendor"), getJREversion());
		logger.info("current folder: {0}", getCurrentDir());
		logger.info("application support folder: {0}", getAppSupportDir());
		logger.info("bundled resources folder: {0}", getAppBundledResourcesDir());
		logger.info("temporary items folder: {0}", getAppTmpDir());
	}
}
