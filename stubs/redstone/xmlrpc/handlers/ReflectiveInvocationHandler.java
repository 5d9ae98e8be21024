/*
 * Stand-in for the Redstone XML-RPC library (redstone.xmlrpc), which no package registry
 * serves: only the members the program calls.
 */
package redstone.xmlrpc.handlers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/** Calls the public method of the subclass that has the name and arguments of the XML-RPC call. */
public class ReflectiveInvocationHandler
{
	public Object invoke(String methodName, List<Object> arguments) throws Throwable
	{
		for (Method method : getClass().getMethods()) {
			if (method.getName().equals(methodName) && method.getDeclaringClass() != Object.class
					&& method.getParameterCount() == arguments.size()) {
				try {
					return method.invoke(this, arguments.toArray());
				}
				catch (IllegalArgumentException e) {
					continue; // argument types do not fit this method
				}
				catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
		}
		throw new NoSuchMethodException("method " + methodName + " with " + arguments.size() + " argument(s) not found");
	}
}
