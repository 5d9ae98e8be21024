package de.lanrovia.util.sys.ole.extractors;

/**
 * One file taken out of OLE object data: its path inside the OLE file system, the extension and
 * MIME type the extractor gives it, and its bytes.
 */
public class ExtractedFileObject {
	private String originalFilePath;
	private String fileExtension;
	private String mimeType;
	private byte[] data;

	public String getOriginalFilePath() {
		return originalFilePath;
	}

	public void setOriginalFilePath(String originalFilePath) {
		this.originalFilePath = originalFilePath;
	}

	public String getFileExtension() {
		return fileExtension;
	}

	public void setFileExtension(String fileExtension) {
		this.fileExtension = fileExtension;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
