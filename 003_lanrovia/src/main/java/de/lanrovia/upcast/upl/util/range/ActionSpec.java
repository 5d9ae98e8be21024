package de.lanrovia.upcast.upl.util.range;

import de.lanrovia.upcast.util.namespace.NamespaceManager;
import de.lanrovia.upcast.util.namespace.QualifiedName;
import de.lanrovia.util.UpcastException;

import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Effectively represents an action specification, wrapping the actual string with
 * easy access methods.
 * 
 * Action types available are:
 * <ul>
 * 		<li>group-shallow, group</li>
 * 		<li>group-deep</li>
 * 		<li>group-custom-shallow</li>
 * 		<li>group-custom-deep</li>
 * 		<li>delete-shallow, delete</li>
 * 		<li>delete-deep</li>
 * 		<li>ignore</li>
 * 		<li>replace-shallow</li>
 * 		<li>replace-deep</li>
 * 		<li>replace-custom-shallow</li>
 * 		<li>replace-custom-deep</li>
 * 		<li>pull-text</li>
 * 		<li>push-text</li>
 * 		<li>markup-text-inside</li>
 * 		<li>markup-text-outside</li>
 * 		<li>delete-text-inside</li>
 * 		<li>delete-text-outside</li>
 * </ul>
 * 
 * <p>
 * For group-shallow, group-deep and pull-text, the parameters have the following syntax:<br />
 * <pre>
 * 	[&lt;value&gt;] [, [&lt;elementname&gt;] [@] [&lt;attrname&gt;]]
 * </pre>
 * The other actions take the whole text inside the parentheses as their value.
 * </p>
 */
public class ActionSpec
{
	/**
	 * parseCommand never assigns UnknownAction; unknown names throw instead.
	 */
	public enum ActionCategory
	{
		UnknownAction,
		Ignore,
		DeleteShallow,
		GroupShallow,
		GroupDeep,
		DeleteDeep,
		ReplaceShallow,
		ReplaceDeep,
		ReplaceCustomShallow,
		ReplaceCustomDeep,
		GroupCustomShallow,
		GroupCustomDeep,
		PullText,
		PushText,
		MarkupTextOutside,
		MarkupTextInside,
		DeleteTextInside,
		DeleteTextOutside
	}
	
	// the original string of the action
	// (for debugging purposes)
	private String command            = null;

	// the part inside the parentheses in the command
	// (.e.g for "replace-shallow (blah)", this would be "blah")
	private String argument           = null;
	
	// the category as specified
	// in ActionCategory, see above
	private ActionCategory category   = ActionCategory.Ignore;
	
	// the "value" of this action specification
	// (meaning depends on the category)
	private String value              = null;
	
	// elementname, as specified by the argument,
	// changed to QualifiedName
	private QualifiedName elementName      = null;
	
	// attribute name, as specified by the argument,
	// changed to QualifiedName
	private QualifiedName attributeName    = null;
	
	// namespace manager, that is used for name resolving
	private NamespaceManager namespaceManager = null;
	
	public ActionSpec(NamespaceManager namespaceManager, String command) throws UpcastException
	{
		this.namespaceManager = namespaceManager;
		this.command = command;
		
		this.parseCommand(command);
	}
	
	public ActionCategory getCategory()
	{
		return this.category;
	}

	public String getValue()
	{
		return this.value;
	}

	public QualifiedName getElementName()
	{
		return this.elementName;
	}

	public QualifiedName getAttributeName()
	{
		return this.attributeName;
	}

	private void parseCommand(String command) throws UpcastException
	{
		// Splits on both parentheses, so the first token is the action name up to the first '('
		// and the second is the text inside. For example, "group(a,b)" gives "group" and "a,b".
		StringTokenizer stk = new StringTokenizer(command, "()");

		// clear values
		this.value         = null;
		this.elementName   = null;
		this.attributeName = null;
		
		String tk;
		
		try
		{
			tk = stk.nextToken().trim();
			if (tk.equalsIgnoreCase("group-shallow") || tk.equalsIgnoreCase("group"))
			{
				this.category = ActionCategory.GroupShallow;
				// All whitespace is removed, so "a , b @ c" is parsed as "a,b@c". A missing
				// argument makes nextToken throw, which is reported as unparseable.
				argument = stk.nextToken().trim().replaceAll("\\s+", "");
			}
			else if (tk.equalsIgnoreCase("group-deep"))
			{
				this.category = ActionCategory.GroupDeep;
				argument = stk.nextToken().trim().replaceAll("\\s+", "");
			}
			else if (tk.equalsIgnoreCase("delete") || tk.equalsIgnoreCase("delete-shallow"))
			{
				this.category = ActionCategory.DeleteShallow;
				// Any text in parentheses is ignored for delete and ignore.
				argument = null;
			}
			else if (tk.equalsIgnoreCase("delete-deep"))
			{
				this.category = ActionCategory.DeleteDeep;
				argument = null;
			}
			else if (tk.equalsIgnoreCase("ignore"))
			{
				this.category = ActionCategory.Ignore;
				argument = null;
			}
			// For the following actions, the argument is taken as a single value,
			// so no elementName and attributeName values are parsed.
			else if (tk.equalsIgnoreCase("replace-shallow"))
			{
				this.category = ActionCategory.ReplaceShallow;
				
				// Switches the delimiter to '(' alone, so the value runs to the next '(' and may
				// contain ')'. The last ')' is cut off; for example, "replace-shallow(a)b)" gives
				// value "a)b". With no ')' at all, substring throws and the command is reported as
				// unparseable.
				argument = stk.nextToken("(");
				argument = argument.substring(0, argument.lastIndexOf(")"));
				
				// low-level syntax: no regular expressions in the value,
				// that's why we treat this as a single value
				this.value = argument;
			}
			else if (tk.equalsIgnoreCase("replace-deep"))
			{
				this.category = ActionCategory.ReplaceDeep;
				
				argument = stk.nextToken("(");
				argument = argument.substring(0, argument.lastIndexOf(")"));
				
				// low-level syntax: no regular expressions in the value,
				// that's why we treat this as a single value
				this.value = argument;
			}
			else if (tk.equalsIgnoreCase("replace-custom-shallow"))
			{
				this.category = ActionCategory.ReplaceCustomShallow;
				
				argument = stk.nextToken("(");
				argument = argument.substring(0, argument.lastIndexOf(")"));
				
				// low-level syntax: no regular expressions in the value,
				// that's why we treat this as a single value
				this.value = argument;
			}
			else if (tk.equalsIgnoreCase("replace-custom-deep"))
			{
				this.category = ActionCategory.ReplaceCustomDeep;
				
				argument = stk.nextToken("(");
				argument = argument.substring(0, argument.lastIndexOf(")"));
				
				// low-level syntax: no regular expressions in the value,
				// that's why we treat this as a single value
				this.value = argument;
			}
			else if (tk.equalsIgnoreCase("group-custom-shallow"))
			{
				this.category = ActionCategory.GroupCustomShallow;
				
				argument = stk.nextToken("(");
				argument = argument.substring(0, argument.lastIndexOf(")"));
				
				// low-level syntax: no regular expressions in the value,
				// that's why we treat this as a single value
				this.value = argument;
			}
			else if (tk.equalsIgnoreCase("group-custom-deep"))
			{
				this.category = ActionCategory.GroupCustomDeep;
				
				argument = stk.nextToken("(");
				argument = argument.substring(0, argument.lastIndexOf(")"));
				
				// low-level syntax: no regular expressions in the value,
				// that's why we treat this as a single value
				this.value = argument;
			}
			else if (tk.equalsIgnoreCase("pull-text"))
			{
				this.category = ActionCategory.PullText;
				
				try
				{
					// pull-text leaves value null, so its argument still goes through the name
					// pattern below. Unlike group, inner whitespace is kept, and an argument
					// containing spaces does not match, which leaves value and both names null.
					this.argument = stk.nextToken().trim();
				}
				catch (Exception e)
				{
					this.argument = null;
				}
			}
			else if (tk.equalsIgnoreCase("push-text"))
			{
				this.category = ActionCategory.PushText;

				// A missing argument is allowed here, making argument and value null. Setting
				// value skips the name pattern below.
				try
				{
					this.argument = stk.nextToken().trim();
				}
				catch (Exception e)
				{
					this.argument = null;
				}
				
				// low-level syntax: no regular expressions in the value,
				// that's why we treat this as a single value
				this.value = this.argument;
			}
			else if (tk.equalsIgnoreCase("markup-text-inside"))
			{
				this.category = ActionCategory.MarkupTextInside;
				
				try
				{
					this.argument = stk.nextToken().trim();
				}
				catch (Exception e)
				{
					this.argument = null;
				}

				// low-level syntax: no regular expressions in the value,
				// that's why we treat this as a single value
				this.value = this.argument;
			}
			else if (tk.equalsIgnoreCase("markup-text-outside"))
			{
				this.category = ActionCategory.MarkupTextOutside;
				
				try
				{
					this.argument = stk.nextToken().trim();
				}
				catch (Exception e)
				{
					this.argument = null;
				}

				// low-level syntax: no regular expressions in the value,
				// that's why we treat this as a single value
				this.value = this.argument;
			}
			else if (tk.equalsIgnoreCase("delete-text-inside"))
			{
				this.category = ActionCategory.DeleteTextInside;
				
				try
				{
					this.argument = stk.nextToken().trim();
				}
				catch (Exception e)
				{
					this.argument = null;
				}

				// low-level syntax: no regular expressions in the value,
				// that's why we treat this as a single value
				this.value = this.argument;
			}
			else if (tk.equalsIgnoreCase("delete-text-outside"))
			{
				this.category = ActionCategory.DeleteTextOutside;
				
				try
				{
					this.argument = stk.nextToken().trim();
				}
				catch (Exception e)
				{
					this.argument = null;
				}

				// low-level syntax: no regular expressions in the value,
				// that's why we treat this as a single value
				this.value = this.argument;
			}
			else
			{
				// Thrown inside the try, so callers receive it wrapped as "unparseable action
				// command" with this message appended.
				throw(new UpcastException("unknown action command '" + command + "', ignoring group"));
			}
			
			// if "argument" was already specified, parse an "optional" or "required"
			// element name or attribute name (or both):
			if (argument != null && this.value == null)
			{
				// Groups: 1 is the value, 2 the element name, 3 the '@', 4 the attribute name.
				// Each name is either prefix:local or one run of word characters, digits and - . _
				// + $. For example, "x,p:e@id" gives value x, element p:e and attribute id, while
				// "x,@id" gives only a value and an attribute. Without '@', the name after the
				// comma is always the element.
				String  regExp =
						// match value,
						"^(" +
							"(?:(?:\\w|\\d|[-._+$])+:(?:\\w|\\d|[-._+$])+|" +
							"(?:\\w|\\d|[-._+$])+)" + 
						")?" +
				
						// after the comma: match element name and optional "@"
						"(?:[,](" +
							"(?:(?:\\w|\\d|[-._+$])+:(?:\\w|\\d|[-._+$])+|" +
							"(?:\\w|\\d|[-._+$])+)" + 
						")?([@])?" +
						
						// match attribute name
						"((?:(?:\\w|\\d|[-._+$])+:(?:\\w|\\d|[-._+$])+|" +
							"(?:\\w|\\d|[-._+$])+)" + 
						")?)?$";
				
				
				Pattern p = null;
				
				try
				{
					p = Pattern.compile(regExp);
				}
				catch (PatternSyntaxException e)
				{
					throw(new UpcastException("error in regular expression '" + regExp + "': " + e.getDescription()));
				}
				
				Matcher m = p.matcher(argument);
				
				// A non-matching argument is not an error: value and both names stay null.
				if (m.find() == true)
				{
					// first value gets stored in "value" (as regular value)
					try
					{
						value = m.group(1);
					}
					catch (Exception e)
					{
						value = null;
					}
					
					// if second value was given, store in "elementName" as elementname
					String elementName;
					
					try
					{
						elementName = m.group(2);
					}
					catch (Exception e)
					{
						elementName = null;
					}
					
					if (elementName != null)
					{
						// Prefixed names resolve through namespaceManager, and any exception there
						// is reported as unparseable.
						this.elementName = new QualifiedName(namespaceManager, elementName);
					}
					else
					{
						this.elementName = null;
					}
					
					// if fourth value was given, store in "attributeName"
					String attributeName;
					
					try
					{
						attributeName = m.group(4);
					}
					catch (Exception e)
					{
						attributeName = null;
					}
					
					if (attributeName != null)
					{
						this.attributeName = new QualifiedName(namespaceManager, attributeName);
					}
					else
					{
						this.attributeName = null;
					}
				}
			}
		}
		catch (Exception e)
		{
			throw(new UpcastException("unparseable action command '" + command + "': " + e.getMessage() + "  (Check syntax, namespaces and required parameters!)"));
		}
	}
	
	@Override
	public String toString()
	{
		return this.category.toString() + "('" + this.command + "' -> value=" + (this.value == null ? "#null" : this.value) + ", elem=" + (this.elementName == null ? "#null" : this.elementName.toString()) + ", attr=" + (this.attributeName == null ? "#null" : this.attributeName.toString()) + ")";
	}
}
