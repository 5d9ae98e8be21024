/*
 * Builds one configured pipeline module from SAX events. A module element creates the module from
 * its type attribute, gives it an instance id and the pipeline, and records the export flag. Each
 * param element that follows converts its value by type and sets it on that module.
 * updateConfiguration runs after the module element and again after every param element.
 * endElement does nothing, and getModule hands back the module afterwards.
 */
package de.lanrovia.upcast.util;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.modules.Module;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ConfiguredModuleParser extends DefaultHandler {
	private Pipeline converter = null;

	private Module module = null;

	public ConfiguredModuleParser(Pipeline ctc) {
		converter = ctc;
	}

	public void endElement(String namesp, String sName, String qName)
			throws SAXException {
		if (sName.equals("module")) {
		} else if (sName.equals("param")) {
		}
	}

	public void startElement(String namesp, String sName, String qName,
			Attributes attr) throws SAXException {
		String eName = sName;

		if (eName.equals("module")) {
			// A type the pipeline cannot instantiate ends the parse with a SAXException.
			module = Pipeline.instantiateModule(attr.getValue("type"));
			if (module == null) {
				throw new SAXException(
						"cannot create module instance from @type=\""
								+ attr.getValue("type") + "\"");
			}
			module.setComponentInstanceID(converter.nextInstanceId());
			// Allow module to access pipeline
			module.setPipeline(converter);
			
			module.initializeConfiguration();
			// new Boolean(String) is true only for "true" in any case, so a missing or other
			// export value gives false.
			module.setParameter("ModuleExported", new Boolean(attr
					.getValue("export")));
			module.updateConfiguration();
		} else if (eName.equals("param")) {
			String paramName = attr.getValue("name");
			String paramValue = attr.getValue("value");
			// Bool, Double, Integer, String, Object
			String paramType = attr.getValue("type");
			
			// A param element needs an earlier module element. If name or value is missing, it
			// sets nothing but still triggers updateConfiguration.
			if (paramName != null && paramValue != null) {
				if (paramType == null || paramType.equals("String")) {
					module.setParameter(paramName, paramValue);
				} else if (paramType.equals("Bool")) {
					module.setParameter(paramName, new Boolean(paramValue));
				} else if (paramType.equals("Integer")) {
					// The Integer and Double constructors throw NumberFormatException on
					// non-numeric text, and it passes through unwrapped.
					module.setParameter(paramName, new Integer(paramValue));
				} else if (paramType.equals("Object")) {
					module.setParameter(paramName, paramValue);
				} else if (paramType.equals("Double")) {
					module.setParameter(paramName, new Double(paramValue));
				} else {
					module.setParameter(paramName, paramValue);
				}
			}
			module.updateConfiguration();
		}
	}

	/**
	 * Returns the module from the latest module element, or null before any.
	 */
	public final Module getModule() {
		return module;
	}
}
