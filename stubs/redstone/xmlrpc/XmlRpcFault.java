/*
 * Stand-in for the Redstone XML-RPC library (redstone.xmlrpc), which no package registry
 * serves: only the members the program calls.
 */
package redstone.xmlrpc;

/** A fault that a handler method throws; the server sends it to the client as a fault response. */
public class XmlRpcFault extends Exception
{
	/** the fault code sent to the client */
	public final int errorCode;

	public XmlRpcFault(int errorCode, String message)
	{
		super(message);
		this.errorCode = errorCode;
	}
}
