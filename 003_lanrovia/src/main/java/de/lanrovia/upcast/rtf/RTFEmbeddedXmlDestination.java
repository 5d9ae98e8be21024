/*
 * Collects the hex data of an embedded object group and, when the group closes, decodes it to
 * bytes, reads it as an OLE object and extracts its custom XML parts. Each extracted file whose
 * name ends with /Item is parsed into a new custom-xml element appended to the root destination.
 * Nested destinations inside the group go to an ignoring delegate.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.markup.UpcastDOMCreatorHandler;
import de.lanrovia.util.markup.XMLTools;
import de.lanrovia.util.sys.ole.OLEEmbeddedObject;
import de.lanrovia.util.sys.ole.extractors.CustomXMLExtractor;
import de.lanrovia.util.sys.ole.extractors.ExtractedFileObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * destination to handle datastore <xml>
 */
public class RTFEmbeddedXmlDestination extends RTFDestination
{

	public RTFEmbeddedXmlDestination(RtfImporter importer)
	{
		super(importer);
	}

	private StringBuffer hexBuffer = null;

	@Override
	public boolean processToken(RtfToken token) throws UpcastException
	{
		boolean ctl = token.getParam() == 0 ? false : true;
		int num = token.getParam();

		switch (token.getMajor())
		{
			case 4:
				nestingDepth++;
				break;


			case 5:
				nestingDepth--;
				if (nestingDepth < 1)
				{
					// Extraction runs once, when the group closes; any failure is rethrown wrapped
					// in UpcastException.
					try
					{
						extractEmbeddedXml();
					}
					catch (Exception e)
					{
						throw new UpcastException(e);
					}
					return false;
				}
				break;

			case 6:
			{
				// hex string pending
				hexBuffer.append((char) token.getCharCode());
				// Following tokens of major 3 count as more hex characters; the first other token
				// is pushed back so the main loop still sees it.
				RtfToken t2 = getImporter().getNextTokenRaw();
				while (t2.getMajor() == 3)
				{
					hexBuffer.append((char) t2.getCharCode());
					t2 = getImporter().getNextTokenRaw();
				}
				getImporter().getTokenizer().pushBack(t2);
			}
			break;

			case 1078:

				// start collecting hex data, no more nesting
				hexBuffer = new StringBuffer(1024);
				// Resetting to 1 means the next group end closes the destination whatever nesting
				// came before.
				nestingDepth = 1;
			break;

			default:
			{
				if (token.isDestination())
				{
					setParentDest(new RTFIgnoredDest(getImporter()));
					return dispatchToken(token);
				}

			}
			break;
		}
		return true;
	}

	private void extractEmbeddedXml() throws Exception
	{
		InputStream is = null;
		if (hexBuffer.length() == 0)
		{
		}
		else
		{

			// An odd digit count cannot form whole bytes, so a message with the input position is
			// logged and nothing is extracted.
			if (hexBuffer.length() % 2 != 0)
			{
				getLogger().message(-56, new Object[]
					{getImporter().makePositionString()});
			}
			else
			{
				byte[] binContent = new byte[hexBuffer.length() / 2];
				String byteStr;
				for (int i = 0; i < hexBuffer.length() / 2; i++)
				{
					byteStr = hexBuffer.substring(i * 2, i * 2 + 2);
					// Each pair of hex digits becomes one byte, e.g. "3C41" gives the bytes 0x3C
					// and 0x41.
					binContent[i] = (byte) Integer.parseInt(byteStr, 16);
				}
				is = null;
				OLEEmbeddedObject obj = new OLEEmbeddedObject(new ByteArrayInputStream(binContent));
				CustomXMLExtractor clsExt = new CustomXMLExtractor(getLogger(), obj.getClsid(), obj.getNativeData());
				HashMap customXmlRelFiles = clsExt.extractFiles();
				Set relKeys = customXmlRelFiles.keySet();
				Iterator itRel = relKeys.iterator();
				String origFileName;
				ExtractedFileObject efo;

				while (itRel.hasNext())
				{
					origFileName = (String) itRel.next();
					efo = (ExtractedFileObject) customXmlRelFiles.get(origFileName);
					// Only /Item entries are parsed; a parse failure is logged and the remaining
					// entries are still processed.
					if (origFileName.endsWith("/Item"))
					{
						//try to parse as fragment or document and add to model
						Element elCustomXml = getDocument().createInternalElement("custom-xml");
						try
						{
							XMLTools.insertUpcastFragmentFromSource(getDocument(), UpcastDOMCreatorHandler.BuildingMode.LAST_CHILD, elCustomXml, new InputProxy(new ByteArrayInputStream(efo.getData())), getDocument().getNamespaceManager());
							getImporter().getRootDestination().appendElement(elCustomXml);
						}
						catch (Exception xEx)
						{
							getLogger().message(-29, "embedded custom XML stream: " + xEx.toString());
						}
					}
				}
			}
		}
	}

}
