package de.lanrovia.util.sys.bridges;

import de.lanrovia.util.log.LogSource;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The bridge from Java to the word processor and to the formula editor on Windows. It drives two
 * external converter programs: the Word gateway (il-gw.exe) and the MathType bridge (il-mt.exe).
 * Each call runs the program with a command word and its arguments; exit code 0 means success.
 * Asked with "info", a program prints its properties as name=value lines (version, word, dll).
 * Where a program is not installed, the bridge is unavailable and each conversion reports so
 * and returns kUNAVAILABLE.
 */
public class OfficeBridge
{
	public static final int kSUCCESS = 0;
	public static final int SUCCESS = kSUCCESS;
	public static final int CONVERSION_OK = kSUCCESS;
	/** the converter program is not installed */
	public static final int kUNAVAILABLE = -1;
	/** the converter program could not be run */
	public static final int kFAILED = -2;

	private final String gatewayPath;
	private final String mathTypePath;
	private int timeout = 300;
	private Properties gatewayInfo;
	private Properties mathTypeInfo;

	/**
	 * @param gatewayPath path of the Word gateway program
	 * @param mathTypePath path of the MathType bridge program
	 */
	public OfficeBridge(String gatewayPath, String mathTypePath)
	{
		this.gatewayPath = gatewayPath;
		this.mathTypePath = mathTypePath;
	}

	/** @param seconds how long a conversion may take before the program is killed */
	public void setTimeout(int seconds)
	{
		timeout = seconds;
	}

	public void setKillTimeout(int seconds)
	{
		setTimeout(seconds);
	}

	public String getConnectionType()
	{
		return "EXE";
	}

	public String getBridgeType()
	{
		return getConnectionType();
	}

	public String getGatewayPath()
	{
		return gatewayPath;
	}

	public String getWordLinkPath()
	{
		return gatewayPath;
	}

	public String getMathTypePath()
	{
		return mathTypePath;
	}

	public boolean isGatewayAvailable()
	{
		return new File(gatewayPath).isFile();
	}

	public boolean isWordLinkAvailable()
	{
		return isGatewayAvailable();
	}

	public boolean isWordInstalled()
	{
		return getGatewayInfo().getProperty("word") != null;
	}

	public boolean isWordAvailable()
	{
		return isWordInstalled();
	}

	/** @return whether documents can be converted: the gateway is installed and finds Word */
	public boolean isAvailable()
	{
		return isGatewayAvailable() && isWordInstalled();
	}

	public boolean isOfficeAvailable()
	{
		return isAvailable();
	}

	public String getGatewayVersion()
	{
		return getGatewayInfo().getProperty("version", "");
	}

	public String getWordLinkVersion()
	{
		return getGatewayVersion();
	}

	public String getWordVersion()
	{
		return getGatewayInfo().getProperty("word", "");
	}

	/** @return the version of the native library, or -1 when unknown */
	public int getDllVersion()
	{
		return toInt(getGatewayInfo().getProperty("dll"));
	}

	public boolean isMathTypeAvailable()
	{
		return new File(mathTypePath).isFile();
	}

	public boolean isMathLinkAvailable()
	{
		return isMathTypeAvailable();
	}

	public String getMathTypeBridgeVersion()
	{
		return getMathTypeInfo().getProperty("version", "");
	}

	public String getMathLinkVersion()
	{
		return getMathTypeBridgeVersion();
	}

	/** @return the version of the MathType library, or -1 when unknown */
	public int getMathTypeDllVersion()
	{
		return toInt(getMathTypeInfo().getProperty("dll"));
	}

	public int getMathLinkDllVersion()
	{
		return getMathTypeDllVersion();
	}

	/**
	 * Convert a document with Word, running a macro first.
	 *
	 * @return kSUCCESS, kUNAVAILABLE or the program's error code
	 */
	public int convertDocument(LogSource log, String macro, String source, String dest)
	{
		return run(log, gatewayPath, "convert", macro, source, dest);
	}

	public int convertDocToRtf(LogSource log, String macro, String source, String dest)
	{
		return convertDocument(log, macro, source, dest);
	}

	/** Save an RTF file as a Word document. */
	public int convertRtfToDoc(LogSource log, String source, String dest)
	{
		return run(log, gatewayPath, "todoc", source, dest);
	}

	public int convertToDoc(LogSource log, String source, String dest)
	{
		return convertRtfToDoc(log, source, dest);
	}

	/** Convert a MathType formula to the given format (e.g. "mathml") with a translator profile. */
	public int convert(LogSource log, String source, String dest, String format, String profile)
	{
		return run(log, mathTypePath, format, profile, source, dest);
	}

	/** Run a Word macro with parameters; timeout in seconds. */
	public int runCommand(LogSource log, String macro, List parameters, int timeout)
	{
		List<String> args = new ArrayList<String>();
		args.add(gatewayPath);
		args.add("run");
		args.add(macro);
		for (Object o : parameters)
			args.add(String.valueOf(o));
		return execute(log, args.toArray(new String[0]), timeout);
	}

	private int run(LogSource log, String program, String... arguments)
	{
		String[] command = new String[arguments.length + 1];
		command[0] = program;
		System.arraycopy(arguments, 0, command, 1, arguments.length);
		return execute(log, command, timeout);
	}

	private int execute(LogSource log, String[] command, int seconds)
	{
		if (!new File(command[0]).isFile()) {
			log.error("the converter program " + command[0] + " is not installed on this machine");
			return kUNAVAILABLE;
		}
		try {
			return new WatchedCommandExecutor(command, seconds * 1000L).startCommand(log);
		} catch (Exception e) {
			log.error("could not run " + command[0] + ": " + e.getMessage());
			return kFAILED;
		}
	}

	private Properties getGatewayInfo()
	{
		if (gatewayInfo == null)
			gatewayInfo = readInfo(gatewayPath);
		return gatewayInfo;
	}

	private Properties getMathTypeInfo()
	{
		if (mathTypeInfo == null)
			mathTypeInfo = readInfo(mathTypePath);
		return mathTypeInfo;
	}

	private static Properties readInfo(String program)
	{
		Properties p = new Properties();
		if (!new File(program).isFile())
			return p;
		try {
			WatchedCommandExecutor exe = new WatchedCommandExecutor(new String[] {program, "info"}, 5000);
			if (exe.startCommand(new LogSource("OfficeBridge")) == 0)
				p.load(new StringReader(exe.getOutput()));
		} catch (Exception ignored) {
		}
		return p;
	}

	private static int toInt(String s)
	{
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return -1;
		}
	}
}
