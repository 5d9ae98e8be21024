/*
 * Exposes the inherited OfficeBridge operations under other method names. Each method passes its
 * arguments unchanged to one inherited call and returns its result, and kOk re-exports kSUCCESS.
 */
package de.lanrovia.util.sys.bridges;

import de.lanrovia.util.log.LogSource;

/**
 * The Java/Office bridge under the names the application layer uses.
 */
public class WindowsBridge extends OfficeBridge
{
	public static final int kOk = kSUCCESS;

	public WindowsBridge(String gatewayPath, String mathTypePath)
	{
		super(gatewayPath, mathTypePath);
	}

	public boolean getMSWordIsInstalled()
	{
		return isWordInstalled();
	}

	public boolean getMathTypeBridgeIsInstalled()
	{
		return isMathTypeAvailable();
	}

	public String getMathTypeBridgePath()
	{
		return getMathTypePath();
	}

	public int convertMathTypeFormula(LogSource log, String source, String dest, String format, String profile)
	{
		return convert(log, source, dest, format, profile);
	}
}
