package de.lanrovia.util.markup;

import de.lanrovia.upcast.modules.Module;

import java.io.Writer;

import org.apache.xml.serialize.OutputFormat;

/**
 * XML serializer of a module's output; the PreservingXmlSerializer under the name the callers use.
 */
public class XmlOutputSerializer extends PreservingXmlSerializer
{
	public XmlOutputSerializer(Module module, Writer writer, OutputFormat format)
	{
		super(module, writer, format);
	}
}
