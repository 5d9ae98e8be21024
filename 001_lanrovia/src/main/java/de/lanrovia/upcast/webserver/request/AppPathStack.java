package de.lanrovia.upcast.webserver.request;

import java.util.Stack;

/**
 * Stack of AppPaths, each with the cause it was pushed for.
 */
public class AppPathStack
{
	/**
	 * The two stacks always have the same depth, because every push, pop and update changes both
	 * together.
	 */
	private Stack<AppPath> appPaths = null;
	private Stack<String> causes = null;
	public AppPathStack()
	{
		appPaths = new Stack<AppPath>();
		causes = new Stack<String>();
	}

	public void push(String cause, AppPath appPath)
	{
		appPaths.push(appPath);
		causes.push(cause);
	}
	/**
	 * push - clones the stack.peek() and push this new object with updated values as new head.
	 * @param cause
	 */
	public void push(String cause)
	{
		// This needs a non-empty stack, because peek throws EmptyStackException otherwise. The new
		// head copies the path but takes the new cause and turns the flag off.
		AppPath newPath = new AppPath(appPaths.peek());
		newPath.setCause(cause);
		newPath.setCallRewriteInitializerFinalizer(false);
		appPaths.push(newPath);
		causes.push(cause);
	}
	
	/**
	 * Replaces the head path. A null cause keeps the cause that was pushed before.
	 */
	public void update(String cause, AppPath newAppPath)
	{
		appPaths.pop();
		appPaths.push(newAppPath);
		if (cause != null)
		{
			causes.pop();
			causes.push(cause);
		}
	}
	public AppPath pop()
	{
		causes.pop();
		return appPaths.pop();
	}
	
	public AppPath peek()
	{
		return appPaths.peek();
	}
	
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("AppPath(");
		for (int i=0;i<appPaths.size(); i++ )
		{
			// The causes are listed by position next to their paths, from bottom to top.
			builder.append("\n"+causes.get(i)+":"+appPaths.get(i));
		}
		builder.append("\n)");
		return builder.toString();
	}
	
}
