package de.lanrovia.util.markup;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import org.apache.xerces.jaxp.DocumentBuilderImpl;

/**
 * a document builder factory which applies an optional processing configuration to itself and to the document builders it creates.
 *
 */
public class UpCastDocumentBuilderFactory extends DocumentBuilderFactoryImpl
{
	/**
	 * Static, so it is shared by every factory instance; null means unmodified Xerces behaviour.
	 */
	private static XMLProcessingConfiguration configuration=null;

	public UpCastDocumentBuilderFactory()
	{	
	}// UpCastDocumentBuilderFactory()

	@Override
	public DocumentBuilder newDocumentBuilder() throws ParserConfigurationException
	{
		if(configuration!=null)
		{
			// Factory settings must be applied before the builder is created, because the builder
			// takes them over at creation. Builder-level settings come afterwards. The cast relies
			// on the Xerces parent class.
			XMLTools.configureDocumentBuilderFactory(this,configuration);
		}// if(configuration!=null)
		DocumentBuilderImpl result=(DocumentBuilderImpl) super.newDocumentBuilder();
		if(configuration!=null)
		{
			XMLTools.configureDocumentBuilder(result,configuration);
		}// if(configuration!=null)
		return result;
	}// newDocumentBuilder()
	
}// class UpCastDocumentBuilderFactory
