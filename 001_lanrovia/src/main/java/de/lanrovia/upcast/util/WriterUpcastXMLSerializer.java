package de.lanrovia.upcast.util;

import de.lanrovia.license.UpcastLicense;
import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.enc.UnicodeEncodingConverter;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.markup.XMLSerializer;

import java.io.Writer;
import java.util.Map;

import javax.xml.transform.TransformerException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Serializes the document as XML text into a Writer through an XMLSerializer that the subclass
 * creates. The serializer's own output steps are turned into the subclass's write hooks.
 */
public abstract class WriterUpcastXMLSerializer extends UpcastXMLSerializer {

	protected Writer out = null;
	protected XMLSerializer serializer = null;
	private UpcastLicense.LicenseStatus licensingState = null;

	public WriterUpcastXMLSerializer(UpcastLicense.LicenseStatus licensingState, UpcastDocument doc, UnicodeEncodingConverter uniTable, Map<String, Object> rscMap) {
		super(doc, uniTable, rscMap);
		this.licensingState = licensingState;
	}

	/**
	 * Writes the whole document to the writer.
	 */
	public void serialize(Writer out) {
		this.out = out;
		this.serializer = createXMLSerializer(out);
		serializeDocument();
	}

	public UpcastLicense.LicenseStatus getLicensingState() {
		return licensingState;
	}

	public DiskFile getDocumentDestinationFolder() {
		return getDestinationFolder();
	}

	public void setDocumentDestinationFolder(DiskFile val) {
		setDestinationFolder(val);
	}

	protected abstract XMLSerializer createXMLSerializer(Writer writer);

	// write hooks of the subclass

	/** writes text that was held back, before any markup follows */
	protected abstract void flushPending() throws UpcastException;

	protected abstract void writeStartElement(String uri, String localName, String qName, Attributes attributes) throws UpcastException;

	protected abstract void writeEndElement(String uri, String localName, String qName) throws UpcastException;

	/** writes characters as they are, without escaping */
	protected abstract void writeCharacters(String text) throws UpcastException;

	protected abstract void finishDocument() throws UpcastException;

	@Override
	protected void endDocument() throws UpcastException {
		finishDocument();
	}

	@Override
	protected void writeEndElement(String uri, String elem, String qName, Attributes attrs) throws UpcastException {
		writeEndElement(uri, elem, qName);
	}

	@Override
	protected void writeCDATA(String data) throws UpcastException {
		flushPending();
		serializer.startCDATA();
		try {
			serializer.characters(data.toCharArray(), 0, data.length());
		} catch (SAXException e) {
			throw new UpcastException(e);
		}
		serializer.endCDATA();
	}

	@Override
	protected void writeDocType(String docType, String publicID, String systemID) throws UpcastException {
		flushPending();
		try {
			serializer.startDTD(docType, publicID, systemID);
			serializer.endDTD();
		} catch (SAXException e) {
			throw new UpcastException(e);
		}
	}

	/**
	 * Transformer problems are logged with their message and location. The three levels use
	 * different message codes.
	 */
	public void error(TransformerException e) {
		getLogger().message(-22, new Object[] { e.getMessageAndLocation() });
	}

	public void fatalError(TransformerException e) {
		getLogger().message(-185, new Object[] { e.getMessageAndLocation() });
	}

	public void warning(TransformerException e) {
		getLogger().message(-80, new Object[] { e.getMessageAndLocation() });
	}
}
