package de.lanrovia.upcast.service;

import redstone.xmlrpc.XmlRpcFault;

public interface UpcastService
{

  /**
   * Creates a pipeline instance from a pipeline document (*.ucdoc) or a
   * parameter set (*.ucpar) and returns a handle to it. The handle must be
   * passed as argument to all methods that manipulate the pipeline, including
   * <code>runPipeline()</code>. A pipeline can be discarded by calling
   * <code>discardPipeline()</code> with the handle as parameter.
   * 
   * @param pipelineUrl URL of a pipeline document or parameter set
   * @return handle of the pipeline generated from the document
   * @throws XmlRpcFault if the pipeline handle cannot be generated
   */
  public String createPipeline(String pipelineUrl) throws XmlRpcFault;

  /**
   * Discards the pipeline referenced by the pipelineHandle. Returns true if a
   * pipeline was discarded or false if there was no pipeline for the handle.
   * To re-use such a pipeline, a new one needs to be generated via
   * <code>createPipeline()</code>.
   * 
   * @param pipelineHandle UUID of the pipeline (referenced object)
   * @return true for a successful discard call
   */
  public boolean discardPipeline(String pipelineHandle);

  /**
   * Sets/adds the catalog address to be used to resolve external entities.
   * 
   * @param catalogUrl URL of the XML catalog
   * @return true for a successful call
   */
  public boolean setCatalog(String catalogUrl);

  /**
   * Runs the pipeline and returns its result.
   * 
   * @param pipelineHandle handle of the pipeline (referenced object)
   * @return result of the pipeline run
   * @throws XmlRpcFault if the pipeline cannot be run
   */
  public Object runPipeline(String pipelineHandle) throws XmlRpcFault;

  /**
   * Sets a parameter value within the pipeline.
   * 
   * @param pipelineHandle handle of the pipeline (referenced object)
   * @param name name of the parameter to be set
   * @param value value of the parameter to be set
   * @return true for a successful call
   * @throws XmlRpcFault if the call fails
   */
  public boolean setPipelineParameter(String pipelineHandle, String name, Object value) throws XmlRpcFault;

  /**
   * Overrides the license applied to the pipeline.
   * 
   * @param pipelineHandle handle of the pipeline (referenced object)
   * @param licenseFileUrl URL of the license file to be used in the pipeline
   * @return true for a successful call
   * @throws XmlRpcFault if the call fails
   */
  public boolean setLicenseOverride(String pipelineHandle, String licenseFileUrl) throws XmlRpcFault;

  /**
   * Gets values of environment variables that are accessible from the pipeline
   * document's context.
   * 
   * @param pipelineHandle handle of the pipeline (referenced object)
   * @param name name of the parameter queried
   * @return value of the parameter, or "#null#" if it is not set
   * @throws XmlRpcFault if the call fails
   */
  public String getEnvironmentValue(String pipelineHandle, String name) throws XmlRpcFault;

  
  /**
   * Stores a file sent by the client on the disk, associates it with the given
   * URL and returns the URL of the stored file.
   * 
   * @param pipelineHandle handle of the pipeline (execution context)
   * @param mimetype URL the stored data is associated with; its extension is
   *          used for the stored file
   * @param data binary data read from the file and sent to the server
   * @return URL the data has been stored to
   */
  public String putFile(String pipelineHandle, String mimetype, byte[] data);

  /**
   * Retrieves the file associated with a URL and sends it to the client.
   * 
   * @param pipelineHandle handle of the pipeline (execution context)
   * @param checkMimetype URL the file has been associated with
   * @return binary data read from the temporarily stored entity
   */
  public byte[] getFileClient(String pipelineHandle, String checkMimetype);

  /**
   * Retrieves a file from the temporary directory of an active pipeline and
   * sends it to the client. This method is useful for exporting binary files
   * that upCast has written locally.
   * 
   * @param url URL of the stored file
   * @return binary data read from the temporarily stored entity, or null if the
   *         file lies outside the temporary directories of the active pipelines
   */
  public byte[] getFileServer(String url);

  /**
   * Associates a URL within the pipeline document to a real filesystem file.
   * 
   * @param pipelineHandle handle of the pipeline (execution context)
   * @param url URL that is associated within the pipeline
   * @return URL the data has been stored to
   */
  public String createFileAssociation(String pipelineHandle, String url);

  /**
   * Drops a file association and returns the URL of the file.
   * 
   * @param pipelineHandle handle of the pipeline (execution context)
   * @param url URL the file has been associated with within the pipeline
   * @return URL the data has been stored to
   */
  public String dropFileAssociation(String pipelineHandle, String url);

  /**
   * Removes a file association and deletes the associated file.
   * 
   * @param pipelineHandle handle of the pipeline (execution context)
   * @param url URL the file has been associated with within the pipeline
   * @return URL the data has been stored to
   */
  public String deleteFileAssociation(String pipelineHandle, String url);
  
}
