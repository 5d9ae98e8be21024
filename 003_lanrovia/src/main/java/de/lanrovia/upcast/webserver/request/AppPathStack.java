/*
 * Keeps application paths and their names on two parallel stacks that push, pushRelative,
 * replaceTop and pop change together, so index i of one matches index i of the other.
 */
package de.lanrovia.upcast.webserver.request;

import java.util.Stack;

public class AppPathStack {

	private Stack<AppPath> paths=null;
	private Stack<String> names=null;

	public AppPathStack(){
		paths=new Stack<AppPath>();
		names=new Stack<String>();
	}
	public void push(String name,AppPath path){
		paths.push(path);
		names.push(name);
	}
	// pushes a copy of the current top path under the given name
	public void pushRelative(String name){
		// Needs a non-empty stack; the copy gets the name as its path and its call-rewrite flag
		// cleared.
		AppPath path=new AppPath(paths.peek());
		path.setPath(name);
		path.setCallRewrite(false);
		paths.push(path);
		names.push(name);
	}
	public void replaceTop(String name,AppPath path){
		paths.pop();
		paths.push(path);
		// A null name keeps the name already on top.
		if (name!=null){
			names.pop();
			names.push(name);
		}
	}
	public AppPath pop(){
		names.pop();
		return paths.pop();
	}
	public AppPath peek(){
		return paths.peek();
	}
	@Override
	public String toString(){
		StringBuilder result=new StringBuilder();
		result.append("AppPath(");
		for (int i=0;i<paths.size();i++){
			result.append("\n"+names.get(i)+":"+paths.get(i));
		}
		result.append("\n)");
		return result.toString();
	}

}
