package de.lanrovia.upcast.service;

import de.lanrovia.upcast.UpcastPipeline;
import de.lanrovia.upcast.core.AppFacelessLayer;
import de.lanrovia.upcast.params.ParameterizedPipeline;
import de.lanrovia.util.Utility;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.sys.HostProperties;

import java.io.IOException;
import java.util.HashMap;

import redstone.xmlrpc.XmlRpcFault;
import redstone.xmlrpc.handlers.ReflectiveInvocationHandler;
import redstone.xmlrpc.simple.Server;

public class UpcastServiceImplementation extends ReflectiveInvocationHandler implements UpcastService
{

  /* file associations per pipeline: the key is the pipeline UUID, the value
   * maps associated URLs to the files stored on disk
   */
  protected HashMap<String, HashMap<String, DiskFile>> fileAssociations = new HashMap<String, HashMap<String, DiskFile>>();

  /* active pipelines: the key is the UUID, the value is the associated
   * UpcastPipeline object
   */
  private HashMap<String, UpcastPipeline> pipelines = new HashMap<String, UpcastPipeline>();

  /* the global faceless app layer, shared by all pipelines of the JVM */
  private static AppFacelessLayer appLayer = null;

  private static Server xmlRpcServer;

  // Initializes the app layer once.
  static {
    appLayer = new AppFacelessLayer();
    appLayer.initialize();
    appLayer.logStartup((long) 0, "starting up as service ...");
    appLayer.logStartup((long) 2, " ");
    appLayer.logStartup((long) 8, "service startup finished");
    System.out.println(appLayer.collectSystemValues("", HostProperties.getLineSep()));
  }

  /**
   * Checks that the pipeline handle belongs to an UpcastPipeline object.
   * 
   * @param pipelineHandle Handle of the pipeline to be checked
   * @throws IllegalArgumentException If the handle is not associated with an
   *           UpcastPipeline object.
   */
  protected void checkPipelineHandle(String pipelineHandle) throws IllegalArgumentException
  {
    if (this.pipelines.get(pipelineHandle) == null) {
      throw new IllegalArgumentException("pipeline handle \"" + pipelineHandle
          + "\" is not associated with an active upCast pipeline instance");
    }
  }

  /**
   * Returns the URL of the disk location of temporary files for this pipeline
   * handle.
   * 
   * @param pipelineHandle Handle of the pipeline
   * @return URL of the temporary directory
   */
  protected String tempDirectoryUrl(String pipelineHandle)
  {
    return new DiskFile(new DiskFile(System.getProperty("java.io.tmpdir")).toURLString() + "/" + pipelineHandle + "/")
        .toURLString();
  }

  /**
   * Stores a file sent by the client on the disk, associates it with the given
   * URL and returns the URL of the stored file.
   * 
   * @param pipelineHandle handle of the pipeline (execution context)
   * @param mimetype URL the stored data is associated with; its extension is
   *          used for the stored file
   * @param data binary data read from the file and sent to the server
   * @return URL the data has been stored to, or null if writing failed
   */
  @Override
  public String putFile(String pipelineHandle, String mimetype, byte[] data)
  {
    checkPipelineHandle(pipelineHandle);
    String extension = new DiskFile(mimetype).getExtension();
    DiskFile otmpfile = DiskFile.createTemporaryFile(tempDirectoryUrl(pipelineHandle), extension.equals("") ? null
        : "." + extension);
    try {
      otmpfile.writeData(data, false);
      putAssociatedFile(pipelineHandle, mimetype, otmpfile);
      return otmpfile.toURLString();
    }
    catch (Exception e) {
      return null;
    }
  }

  /**
   * Retrieves the file associated with a URL and sends it to the client.
   * 
   * @param pipelineHandle handle of the pipeline (execution context)
   * @param checkMimetype URL the file has been associated with
   * @return binary data read from the temporarily stored entity, or null if
   *         there is no association
   */
  @Override
  public byte[] getFileClient(String pipelineHandle, String checkMimetype)
  {
    if (getAssociatedFile(pipelineHandle, checkMimetype) != null) {
      return getAssociatedFile(pipelineHandle, checkMimetype).getBytes();
    }
    return null;
  }

  /**
   * Retrieves a file from the temporary directory of an active pipeline and
   * sends it to the client. This method is useful for exporting binary files
   * that upCast has written locally.
   * 
   * @param url URL of the stored file
   * @return binary data read from the temporarily stored entity, or null if the
   *         file lies outside the temporary directories of the active pipelines
   */
  @Override
  public byte[] getFileServer(String url)
  {
    try {
      for (String pipelineHandle : this.pipelines.keySet()) {
        if (new DiskFile(url).getFile().getCanonicalFile().toPath().startsWith(
            new DiskFile(tempDirectoryUrl(pipelineHandle)).getFile().getCanonicalFile().toPath())) {
          return new DiskFile(url).getBytes();
        }
      }
    }
    catch (IOException e) {
      // a path that cannot be resolved is not sent
    }
    return null;
  }

  /**
   * Associates a URL within the pipeline document to a real filesystem file.
   * If a file has already been associated with this URL, its URL is returned.
   * 
   * @param pipelineHandle handle of the pipeline (execution context)
   * @param url URL that is associated within the pipeline
   * @return URL the data has been stored to
   */
  @Override
  public String createFileAssociation(String pipelineHandle, String url)
  {
    if (getAssociatedFile(pipelineHandle, url) != null) {
      return getAssociatedFile(pipelineHandle, url).toURLString();
    }
    else {
      return putFile(pipelineHandle, url, new byte[0]);
    }
  }

  /**
   * Drops a file association and returns the URL of the file.
   * 
   * @param pipelineHandle handle of the pipeline (execution context)
   * @param url URL the file has been associated with within the pipeline
   * @return URL the data has been stored to
   */
  @Override
  public String dropFileAssociation(String pipelineHandle, String url)
  {
    if (getAssociatedFile(pipelineHandle, url) != null) {
      return removeAssociatedFile(pipelineHandle, url).toURLString();
    }
    return null;
  }

  /**
   * Removes a file association and deletes the associated file.
   * 
   * @param pipelineHandle handle of the pipeline (execution context)
   * @param url URL the file has been associated with within the pipeline
   * @return URL the data has been stored to
   */
  @Override
  public String deleteFileAssociation(String pipelineHandle, String url)
  {
    if (getAssociatedFile(pipelineHandle, url) != null) {
      DiskFile file = removeAssociatedFile(pipelineHandle, url);
      file.delete();
      return file.toURLString();
    }
    return null;
  }

  /**
   * Gets the disk file associated with a URL within the pipeline document.
   * 
   * @param pipelineHandle handle of the pipeline (execution context)
   * @param url URL that is associated within the pipeline
   * @return associated file that is coupled with the pipeline document URL
   * @throws IllegalArgumentException if the pipeline handle is unknown
   */
  protected DiskFile getAssociatedFile(String pipelineHandle, String url) throws IllegalArgumentException
  {
    checkPipelineHandle(pipelineHandle);
    return this.fileAssociations.get(pipelineHandle).get(url);
  }

  /**
   * Associates a disk file with a URL within the pipeline document.
   * 
   * @param pipelineHandle handle of the pipeline (execution context)
   * @param url URL that is associated within the pipeline
   * @param file associated file that is coupled with the pipeline document URL
   * @throws IllegalArgumentException if the pipeline handle is unknown
   */
  protected void putAssociatedFile(String pipelineHandle, String url, DiskFile file) throws IllegalArgumentException
  {
    checkPipelineHandle(pipelineHandle);
    this.fileAssociations.get(pipelineHandle).put(url, file);
  }

  /**
   * Removes the association of a URL within the pipeline document with a real
   * filesystem file.
   * 
   * @param pipelineHandle handle of the pipeline (execution context)
   * @param url URL that is associated within the pipeline
   * @return associated file that is coupled with the pipeline document URL and
   *         that has been removed.
   * @throws IllegalArgumentException if the pipeline handle is unknown
   */
  protected DiskFile removeAssociatedFile(String pipelineHandle, String url) throws IllegalArgumentException
  {
    checkPipelineHandle(pipelineHandle);
    return this.fileAssociations.get(pipelineHandle).remove(url);
  }

  /**
   * Creates a pipeline instance from a pipeline document (*.ucdoc) or a
   * parameter set (*.ucpar) and returns a handle to it.
   * 
   * @param pipelineUrl URL of a pipeline document or parameter set
   * @return handle of the pipeline generated from the document
   * @throws XmlRpcFault if the pipeline handle cannot be generated
   */
  @Override
  public String createPipeline(String pipelineUrl) throws XmlRpcFault
  {
    DiskFile pipelineFile = new DiskFile(pipelineUrl);
    ParameterizedPipeline pipeRunner;
    try {
      if (pipelineFile.getExtension().equalsIgnoreCase("ucdoc")) {
        pipeRunner = new ParameterizedPipeline(appLayer, null, pipelineFile, null, appLayer.gAppLogAggregator);
      }
      else if (pipelineFile.getExtension().equalsIgnoreCase("ucpar")) {
        pipeRunner = new ParameterizedPipeline(appLayer, null, null, pipelineFile, appLayer.gAppLogAggregator);
      }
      else {
        throw new XmlRpcFault(-32500, "the source file is neither a pipeline (*.ucdoc) nor a parameter set (*.ucpar)");
      }
    }
    catch (Exception ue) {
      throw new XmlRpcFault(-32500, ue.toString());
    }
    String pipelineHandle = Utility.generateUUID();
    if (this.pipelines.containsKey(pipelineHandle)) {
      throw new XmlRpcFault(-32500, "there is already an UpcastPipeline object with the same UUID " + pipelineHandle);
    }
    this.pipelines.put(pipelineHandle, new UpcastPipeline(pipeRunner));
    this.fileAssociations.put(pipelineHandle, new HashMap<String, DiskFile>());
    return pipelineHandle;
  }

  /**
   * Discards the pipeline referenced by the pipelineHandle and deletes its
   * temporary files. Returns true if a pipeline was discarded or false if there
   * was no pipeline for the handle.
   * 
   * @param pipelineHandle UUID of the pipeline (referenced object)
   * @return true for a successful discard call
   */
  @Override
  public boolean discardPipeline(String pipelineHandle)
  {
    UpcastPipeline pipeline = this.pipelines.remove(pipelineHandle);
    this.fileAssociations.remove(pipelineHandle);
    if (pipeline == null) {
      return false;
    }
    // only the temporary directory of a known pipeline is deleted
    new DiskFile(tempDirectoryUrl(pipelineHandle)).deleteRecursively(null);
    return true;
  }

  /**
   * Sets/adds the catalog address to be used to resolve external entities.
   * 
   * @param catalogUrl URL of the XML catalog
   * @return true for a successful call
   */
  @Override
  public boolean setCatalog(String catalogUrl)
  {
    AppFacelessLayer.addCatalog(catalogUrl);
    return true;
  }

  /**
   * Gets the UpcastPipeline instance associated with a pipeline handle.
   * 
   * @param pipelineHandle handle Handle of the pipeline
   * @return UpcastPipeline instance associated with the pipelineHandle
   * @throws XmlRpcFault if the pipeline handle is unknown
   */
  private UpcastPipeline getPipeline(String pipelineHandle) throws XmlRpcFault
  {
    UpcastPipeline pipeline = this.pipelines.get(pipelineHandle);
    if (pipeline == null) {
      throw new XmlRpcFault(-167, "there is no UpcastPipeline object associated with the UUID " + pipelineHandle
          + ". Check your UUID or create a new one using \"UpcastService.newPipeline\".");
    }
    return pipeline;
  }

  /**
   * Runs the pipeline and returns its result.
   * 
   * @param pipelineHandle handle of the pipeline (referenced object)
   * @return result of the pipeline run
   * @throws XmlRpcFault if the pipeline cannot be run
   */
  @Override
  public Object runPipeline(String pipelineHandle) throws XmlRpcFault
  {
    UpcastPipeline pipeline = getPipeline(pipelineHandle);
    try {
      return pipeline.runPipeline();
    }
    catch (Exception ue) {
      throw new XmlRpcFault(-32500, Utility.serializeExceptionStacktrace(ue));
    }
  }

  /**
   * Sets a parameter value within the pipeline.
   * 
   * @param pipelineHandle handle of the pipeline (referenced object)
   * @param name name of the parameter to be set
   * @param value value of the parameter to be set
   * @return true for a successful call
   * @throws XmlRpcFault if the call fails
   */
  @Override
  public boolean setPipelineParameter(String pipelineHandle, String name, Object value) throws XmlRpcFault
  {
    UpcastPipeline pipeline = getPipeline(pipelineHandle);
    pipeline.setPipelineParameter(name, value);
    return true;
  }

  /**
   * Overrides the license applied to the pipeline.
   * 
   * @param pipelineHandle handle of the pipeline (referenced object)
   * @param licenseFileUrl URL of the license file to be used in the pipeline
   * @return true for a successful call
   * @throws XmlRpcFault if the call fails
   */
  @Override
  public boolean setLicenseOverride(String pipelineHandle, String licenseFileUrl) throws XmlRpcFault
  {
    UpcastPipeline pipeline = getPipeline(pipelineHandle);
    try {
      String licurl_new = new DiskFile(licenseFileUrl).makeAbsolute(null).toURLString();
      pipeline.setLicenseOverride(licurl_new);
    }
    catch (Exception e) {
      throw new XmlRpcFault(-32500, e.getMessage());
    }
    return true;
  }

  /**
   * Gets values of environment variables that are accessible from the pipeline
   * document's context.
   * 
   * @param pipelineHandle handle of the pipeline (referenced object)
   * @param name name of the parameter queried
   * @return value of the parameter, or "#null#" if it is not set
   * @throws XmlRpcFault if the call fails
   */
  @Override
  public String getEnvironmentValue(String pipelineHandle, String name) throws XmlRpcFault
  {
    UpcastPipeline pipeline = getPipeline(pipelineHandle);
    Object objval = pipeline.getEnvironmentValue(name);
    if (objval == null) {
      return "#null#";
    }
    else {
      return objval.toString();
    }
  }

  /**
   * Starts the XML-RPC server hosting this service on the port given by the
   * system property <code>de.lanrovia.upcast.service.port</code>.
   */
  public static void main(String[] args)
  {
    System.setProperty("java.awt.headless", "true");
    int port = Integer.parseInt(System.getProperty("de.lanrovia.upcast.service.port", "8080"));
    try {
      xmlRpcServer = new Server(port);
      xmlRpcServer.getXmlRpcServer().addInvocationHandler("UpcastService", new UpcastServiceImplementation());
      xmlRpcServer.start();
      System.out.println("Simple XML-RPC Server hosting upCast as service started on port " + port);
    }
    catch (Exception e) {
      System.out
          .println("An exception occured when starting the server. The full stacktrace is displayed below. "
              + "Check your properties to verify that the server port is available.\n\nStacktrace:\n\n");
      e.printStackTrace();
    }
  }

}
