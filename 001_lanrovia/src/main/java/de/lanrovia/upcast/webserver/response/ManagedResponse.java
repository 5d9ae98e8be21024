/*
 * Wraps a Simple framework Response for one request, with header setters, a one-shot copy of a
 * stream or a string into the body, and a PrintStream for step-by-step output. initBodyStream has
 * to run before print or closeBodyStream, because it creates the print stream. The checked setters
 * refuse changes once print has been called. closed records that the body has been finished by one
 * of the closing paths.
 */
package de.lanrovia.upcast.webserver.response;

import de.lanrovia.upcast.upl.prg.UPLEvalException;
import de.lanrovia.upcast.webserver.request.AnalyzedRequest;
import de.lanrovia.upcast.webserver.util.ContentType;
import de.lanrovia.util.Charset;
import de.lanrovia.util.log.LogSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import org.simpleframework.http.Response;

public class ManagedResponse {

	private Response response = null;
	private PrintStream printStream = null;

	private boolean closed = false;
	
	/**
	 * Set only by print; the copy methods leave it false.
	 */
	private boolean alreadyPrinted = false;
	
	private AnalyzedRequest analyzedRequest;
  private LogSource logger = null;

	public ManagedResponse(Response response, AnalyzedRequest analyzedRequest, LogSource logger) {
		this.response = response;
		this.analyzedRequest = analyzedRequest;
    this.logger = logger;
	}
	
	public void set(String mappedName, String value) throws UPLEvalException {
		if (alreadyPrinted)
			throw new UPLEvalException("Since there was already some content printed to the response properties of the request can not be set any more.");
		response.setValue(mappedName, value);
	}
	
	public void setCode(int code) throws UPLEvalException {
		if (alreadyPrinted)
			throw new UPLEvalException("Since here was already some content printed to the response properties of the request can not be set any more.");
		response.setCode(code);
	}

  /**
   * Sets the status even after printing, unlike setCode.
   */
  public void setCodeWithoutCheck(int code) {
    response.setCode(code);
  }

	public void setCookie(String name, String value, String path) {
	  response.setCookie(name, value).setPath(path);
	}

	public void setDate(String mappedName, long date) throws UPLEvalException {
		if (alreadyPrinted)
			throw new UPLEvalException("Since here was already some content printed to the response properties of the request can not be set any more.");
		response.setDate(mappedName, date);
	}
		
	/**
	 * Copies in 4096-byte blocks, writing only the rslt bytes each read returned, then flushes and
	 * closes the response body; the input stream itself is not closed here. On any failure the
	 * body is still closed, a failure while closing is ignored, and the original error is rethrown
	 * as IllegalStateException.
	 */
	public void copyStreamToResponseAndClose(InputStream is) {
		int defaultBlockSize = 1024*4;
		try {
			byte[] b = new byte[defaultBlockSize];
			int rslt = 0;
			while ((rslt=is.read(b))!=-1) {
				response.getOutputStream().write(b, 0, rslt);
			}
			response.getOutputStream().flush();
			response.getOutputStream().close();
			closed = true;
		}
		catch (Exception e) {
			try {
				response.getOutputStream().close();
			}
			catch (IOException ignored) {
			}
			throw new IllegalStateException("Copying the stream to the response failed.", e);
		}
	}
	
	public void copyStringToResponseAndClose(String content) {
		try {
			// The string is always sent as UTF-8 bytes, whatever charset the content type names.
			response.getOutputStream().write(content.getBytes("utf-8"));
			response.getOutputStream().flush();
			response.getOutputStream().close();
			closed = true;
		}
		catch (Exception e) {
			try {
				response.getOutputStream().close();
			}
			catch (IOException ignored) {
			}
			throw new IllegalStateException("Copying the string to the response failed.", e);
		}
	}
	
	public void print(String string) {
		alreadyPrinted = true;
		printStream.print(string);
	}
	
	public void closeBodyStream() {
		printStream.flush();
		printStream.close();
		closed = true;
	}

	public boolean isClosed() {
		return closed;
	}
	
  public void setHeaderDefaults() {
    // Integer.toHexString(2048) is "800", so the header reads "upCast RT 800 build 2225".
    response.setValue("Server", "upCast RT "+Integer.toHexString(2048)+" build "+"2225");
    response.setValue("For-Request-UUID", ""+analyzedRequest.getUuid());
  }

	public PrintStream initBodyStream(ContentType contentType, Charset charset) throws IOException {
		if (charset!=null)
		  response.setContentType(contentType.getDisplayName()+"; charset="+charset.getDisplayName());
		else
		  response.setContentType(contentType.getDisplayName());
		setHeaderDefaults();
		// Date and Last-Modified share one timestamp, so both give the moment the body stream was
		// set up.
		long now = System.currentTimeMillis();
		response.setDate("Date", now);
		response.setDate("Last-Modified", now);
		try {
			this.printStream = response.getPrintStream();
		}
		catch (IOException e) {
		  // The failure is logged and rethrown; printStream stays unset.
		  logger.fatal(8000, "This should never happen: Couldn't get stream.", e);
		  throw e;
		}
		return this.printStream;
	}
}
