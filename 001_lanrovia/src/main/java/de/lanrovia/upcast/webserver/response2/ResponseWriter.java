package de.lanrovia.upcast.webserver.response2;

import de.lanrovia.upcast.upl.prg.UPLEvalException;
import de.lanrovia.upcast.webserver.request.AnalyzedRequest;
import de.lanrovia.upcast.webserver.util.ContentType;
import de.lanrovia.util.Charset;
import de.lanrovia.util.log.LogSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import org.simpleframework.http.Response;

/**
 * Writes data into a response-object
 */
public class ResponseWriter {

	/**
	 * The response-object to write the data into.
	 */
	private Response response = null;

	/**
	 * PrintStream for the response
	 */
	private PrintStream printStream = null;

	/**
	 * if true the response has already been written.
	 */
	private boolean committed = false;

	/**
	 * if true there has already been some textual content written to the
	 * response-body.
	 */
	private boolean contentWritten = false;

	/**
	 * The executed request
	 */
	private AnalyzedRequest request;

	/**
	 * Logschnittstelle
	 */
	private LogSource log = null;

	/**
	 * Creates a new ResponseWriter
	 * 
	 * @param response
	 * @param request
	 * @param log
	 */
	public ResponseWriter(Response response, AnalyzedRequest request, LogSource log) {

		this.response = response;
		this.request = request;
		this.log = log;

	}

	/**
	 * Sets a header
	 * 
	 * @param name
	 * @param value
	 * @throws UPLEvalException
	 */
	public void setHeader(String name, String value) throws UPLEvalException {
		// if the content was already sent, it is too late to overwrite anything
		if (contentWritten) {
			throw new UPLEvalException("Since there was already some content printed to the response"
					+ " properties of the request can not be set any more.");
		}

		this.response.setValue(name, value);
	}

	/**
	 * Set Status-Code
	 * 
	 * @param code
	 *            int
	 * @throws UPLEvalException
	 */
	public void setStatusCode(int code) throws UPLEvalException {
		// if the content was already sent, it is too late to overwrite anything
		if (contentWritten) {
			throw new UPLEvalException("Since here was already some content printed to the response"
					+ " properties of the request can not be set any more.");
		}
		this.response.setCode(code);
	}

	/**
	 * Forces a status-code, even if content was already written.
	 * 
	 * @param code
	 */
	public void forceStatusCode(int code) {
		this.response.setCode(code);
	}

	/**
	 * Sets a cookie.
	 * 
	 * @param name
	 * @param value
	 * @param path
	 */
	public void setCookie(String name, String value, String path) {
		this.response.setCookie(name, value).setPath(path);
	}

	/**
	 * Sets a date-header
	 * 
	 * @param name
	 * @param value
	 * @throws UPLEvalException
	 */
	public void setDateHeader(String name, long value) throws UPLEvalException {
		// if the content was already sent, it is too late to overwrite anything
		if (contentWritten) {
			throw new UPLEvalException("Since here was already some content printed to the response"
					+ " properties of the request can not be set any more.");
		}
		this.response.setDate(name, value);
	}

	/**
	 * Appends the stream as a response
	 * 
	 * @param is
	 */
	public void writeStream(InputStream is) {
		try {

			// The size of a block
			int blocksize = 4096;

			byte[] buffer = new byte[blocksize];
			int read;

			while ((read = is.read(buffer)) != -1) {
				response.getOutputStream().write(buffer, 0, read);
			}
			// finely close the Stream and set that the Response is now closed
			this.response.getOutputStream().flush();
			this.response.getOutputStream().close();
			this.committed = true;
		} catch (Exception e) {
			System.out.println("exception:" + e);
			closeAfterFailure(e);
		}
	}

	/**
	 * Closes the response after a failed write and passes the error on.
	 * 
	 * @param e
	 */
	private void closeAfterFailure(Exception e) {
		try {
			this.response.getOutputStream().close();
		} catch (IOException ignored) {
		}
		throw new IllegalStateException("Could not write the response", e);
	}

	/**
	 * Writes a String and closes the Stream This is a shortcut for direct
	 * String-View
	 * 
	 * @param s
	 */
	public void writeString(String s) {
		try {

			this.response.getOutputStream().write(s.getBytes("UTF-8"));

			// finely close the Stream and set that the Response is now closed
			this.response.getOutputStream().flush();
			this.response.getOutputStream().close();
			this.committed = true;
		} catch (Exception e) {
			System.out.println("exception:" + e);
			closeAfterFailure(e);
		}
	}

	/**
	 * Writes String to PrintStream
	 * 
	 * @param s
	 *            The String to Write
	 */
	public void print(String s) {
		this.contentWritten = true;
		printStream.print(s);
	}

	/**
	 * Finishes writing to the PrintStream
	 */
	public void finish() {
		this.printStream.flush();
		this.printStream.close();

		this.committed = true;
	}

	/**
	 * if true the response has already been written
	 * 
	 * @return
	 */
	public boolean isCommitted() {
		return this.committed;
	}

	/**
	 * Sets general Headers common to (almost) any response.
	 */
	public void setServerHeaders() {
		this.response.setValue("Server", "upCast RT " + Integer.toHexString(2064) + " build " + 2251);

		// set UUID of the Request
		this.response.setValue("For-Request-UUID", this.request.getUuid() + "");
	}

	/**
	 * Starts a content answer. The header-values of the response are sent and
	 * the PrintStream of the response is returned.
	 * 
	 * @param contentType
	 *            MIME-Type (e.g "text/html")
	 * @param charset
	 *            (Only for text) exact characterset (e.g. "UTF-8")
	 * @return
	 * @throws IOException
	 *             if the Stream couldn't be requested
	 */
	public PrintStream startContent(ContentType contentType, Charset charset) throws IOException {
		// set headers for content
		if (charset != null)
			this.response.setContentType(contentType.getMimeType() + "; charset=" + charset.getName());
		else
			this.response.setContentType(contentType.getMimeType());

		// setting headers
		setServerHeaders();

		long now = System.currentTimeMillis();
		response.setDate("Date", now);
		response.setDate("Last-Modified", now);

		// get the PrintStream we will write the answer to
		try {
			this.printStream = this.response.getPrintStream();
		} catch (IOException e) {
			this.log.fatal(8000, "This should never happen: Couldn't get stream.", e);
			throw e;
		}

		return this.printStream;
	}

	/**
	 * Starts a content answer; the name the server uses for {@link #startContent(ContentType, Charset)}.
	 */
	public PrintStream getPrintStream(ContentType contentType, Charset charset) throws IOException {
		return startContent(contentType, charset);
	}

	/**
	 * Starts an answer whose body is written with {@link #writeStream(InputStream)} or
	 * {@link #writeString(String)}: sets the general headers and the date.
	 */
	public void startResponse() {
		setServerHeaders();
		this.response.setDate("Date", System.currentTimeMillis());
	}

	/**
	 * Sets a status-code; the server's name for {@link #forceStatusCode(int)}.
	 */
	public void setStatus(int code) {
		forceStatusCode(code);
	}

	/**
	 * Sets a date-header.
	 */
	public void setDate(String name, long value) {
		this.response.setDate(name, value);
	}

	/**
	 * Finishes writing to the PrintStream; the server's name for {@link #finish()}.
	 */
	public void close() {
		finish();
	}

	/**
	 * if true the response has already been written; the server's name for {@link #isCommitted()}.
	 */
	public boolean isResponseSent() {
		return isCommitted();
	}
}
