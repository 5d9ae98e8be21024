/*
 * Stand-in for the Redstone XML-RPC library (redstone.xmlrpc), which no package registry
 * serves: only the members the program calls. Reads a methodCall document and writes the
 * methodResponse (or fault) document with the JDK's DOM.
 */
package redstone.xmlrpc;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import redstone.xmlrpc.handlers.ReflectiveInvocationHandler;

/** Dispatches XML-RPC calls "handler.method" to the handlers added under their names. */
public class XmlRpcServer
{
	private final Map<String, ReflectiveInvocationHandler> handlers = new HashMap<String, ReflectiveInvocationHandler>();

	public void addInvocationHandler(String name, ReflectiveInvocationHandler handler)
	{
		handlers.put(name, handler);
	}

	/** Runs the call read from the stream and writes the response document. */
	public void execute(InputStream in, OutputStream out) throws Exception
	{
		Document response = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = (Element) response.appendChild(response.createElement("methodResponse"));
		try {
			Element call = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			String name = child(call, "methodName").getTextContent().trim();
			List<Object> arguments = new ArrayList<Object>();
			if (child(call, "params") != null)
				for (Node p = child(call, "params").getFirstChild(); p != null; p = p.getNextSibling())
					if (p instanceof Element)
						arguments.add(parseValue(child((Element) p, "value")));
			int dot = name.lastIndexOf('.');
			ReflectiveInvocationHandler handler = handlers.get(dot < 0 ? "" : name.substring(0, dot));
			if (handler == null)
				throw new XmlRpcFault(0, "no handler for method " + name);
			Object result = handler.invoke(name.substring(dot + 1), arguments);
			Element param = (Element) root.appendChild(response.createElement("params")).appendChild(response.createElement("param"));
			param.appendChild(writeValue(response, result));
		}
		catch (Throwable t) {
			Map<String, Object> fault = new HashMap<String, Object>();
			fault.put("faultCode", t instanceof XmlRpcFault ? ((XmlRpcFault) t).errorCode : 0);
			fault.put("faultString", t.getMessage() != null ? t.getMessage() : t.toString());
			root.appendChild(response.createElement("fault")).appendChild(writeValue(response, fault));
		}
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(response), new StreamResult(out));
	}

	private static Element child(Element parent, String name)
	{
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && n.getNodeName().equals(name))
				return (Element) n;
		return null;
	}

	private static Object parseValue(Element value) throws Exception
	{
		Element typed = null;
		for (Node n = value.getFirstChild(); n != null && typed == null; n = n.getNextSibling())
			if (n instanceof Element)
				typed = (Element) n;
		if (typed == null)
			return value.getTextContent();
		String type = typed.getNodeName();
		String text = typed.getTextContent();
		if (type.equals("i4") || type.equals("int"))
			return Integer.valueOf(text.trim());
		if (type.equals("boolean"))
			return Boolean.valueOf(text.trim().equals("1"));
		if (type.equals("double"))
			return Double.valueOf(text.trim());
		if (type.equals("base64"))
			return Base64.getMimeDecoder().decode(text.trim());
		if (type.equals("dateTime.iso8601"))
			return new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss").parse(text.trim());
		if (type.equals("nil"))
			return null;
		if (type.equals("array")) {
			List<Object> list = new ArrayList<Object>();
			for (Node n = child(typed, "data").getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element)
					list.add(parseValue((Element) n));
			return list;
		}
		if (type.equals("struct")) {
			Map<String, Object> map = new HashMap<String, Object>();
			for (Node n = typed.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element)
					map.put(child((Element) n, "name").getTextContent(), parseValue(child((Element) n, "value")));
			return map;
		}
		return text;
	}

	private static Element writeValue(Document doc, Object object)
	{
		Element value = doc.createElement("value");
		if (object == null)
			value.appendChild(doc.createElement("nil"));
		else if (object instanceof Integer || object instanceof Short || object instanceof Byte)
			value.appendChild(doc.createElement("i4")).setTextContent(object.toString());
		else if (object instanceof Boolean)
			value.appendChild(doc.createElement("boolean")).setTextContent((Boolean) object ? "1" : "0");
		else if (object instanceof Number)
			value.appendChild(doc.createElement("double")).setTextContent(object.toString());
		else if (object instanceof byte[])
			value.appendChild(doc.createElement("base64")).setTextContent(Base64.getEncoder().encodeToString((byte[]) object));
		else if (object instanceof Date)
			value.appendChild(doc.createElement("dateTime.iso8601")).setTextContent(new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss").format((Date) object));
		else if (object instanceof Iterable || object instanceof Object[]) {
			Element data = (Element) value.appendChild(doc.createElement("array")).appendChild(doc.createElement("data"));
			for (Object item : object instanceof Iterable ? (Iterable<?>) object : java.util.Arrays.asList((Object[]) object))
				data.appendChild(writeValue(doc, item));
		}
		else if (object instanceof Map) {
			Element struct = (Element) value.appendChild(doc.createElement("struct"));
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
				Element member = (Element) struct.appendChild(doc.createElement("member"));
				member.appendChild(doc.createElement("name")).setTextContent(String.valueOf(entry.getKey()));
				member.appendChild(writeValue(doc, entry.getValue()));
			}
		}
		else
			value.appendChild(doc.createElement("string")).setTextContent(object.toString());
		return value;
	}
}
