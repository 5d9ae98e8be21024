package de.lanrovia.upcast.webserver.server;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.UpcastApplication;
import de.lanrovia.upcast.app.UpcastApplicationBase;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.upl.prg.UPLEvalException;
import de.lanrovia.upcast.upl.prg.PrgBase;
import de.lanrovia.upcast.upl.prg.UPLException;
import de.lanrovia.upcast.upl.util.UPLRunner;
import de.lanrovia.upcast.upl.util.UPLVariableStore;
import de.lanrovia.upcast.upl.val.UPLList;
import de.lanrovia.upcast.upl.val.UPLString;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.params.ParameterizedPipeline;
import de.lanrovia.upcast.util.namespace.QualifiedName;
import de.lanrovia.upcast.webserver.answercache.AnswerRecord;
import de.lanrovia.upcast.webserver.request.AnalyzedRequest;
import de.lanrovia.upcast.webserver.request.AnalyzedRequestForManagementApp2;
import de.lanrovia.upcast.webserver.request.AnalyzedRequestForOther;
import de.lanrovia.upcast.webserver.request.AnalyzedRequestForPipelineApp2;
import de.lanrovia.upcast.webserver.request.AnalyzedRequestForPublic;
import de.lanrovia.upcast.webserver.request.RequestAnalyzerAlt;
import de.lanrovia.upcast.webserver.response2.ResponseWriter;
import de.lanrovia.upcast.webserver.session.PipelineSession2;
import de.lanrovia.upcast.webserver.session.Session;
import de.lanrovia.upcast.webserver.session.SessionRegistry;
import de.lanrovia.upcast.webserver.session.StandardSession;
import de.lanrovia.upcast.webserver.user.LegacyUserFileReader;
import de.lanrovia.upcast.webserver.user.User;
import de.lanrovia.upcast.webserver.user.UserDatabase;
import de.lanrovia.upcast.webserver.util.ContentType;
import de.lanrovia.upcast.webserver.util.PipelineXML;
import de.lanrovia.upcast.webserver.websocket.chat.ChatRoomService;
import de.lanrovia.upcast.webserver.websocket.log.LogService;
import de.lanrovia.upcast.webserver.websocket.SessionWebsocket2;
import de.lanrovia.util.Charset;
import de.lanrovia.util.Pair;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.log.LogEvent;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.log.handlers.LogfileWriter;
import de.lanrovia.util.log.helpers.LoggingContextObject;
import de.lanrovia.util.markup.XMLTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.simpleframework.common.buffer.ArrayAllocator;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.core.Container;
import org.simpleframework.http.core.ContainerTransportProcessor;
import org.simpleframework.http.socket.service.PathRouter;
import org.simpleframework.http.socket.service.RouterContainer;
import org.simpleframework.http.socket.service.Service;
import org.simpleframework.transport.Transport;
import org.simpleframework.transport.TransportProcessor;
import org.simpleframework.transport.TransportSocketProcessor;
import org.simpleframework.transport.connect.Connection;
import org.simpleframework.transport.connect.SocketConnection;

/**
 * The Class Server.
 */
public class Server implements LoggingContextObject, Container, TransportProcessor {

	private enum UplCallType {
		/** Runs the _initialize.upl files. */
		initialize,
		/** Runs the requested upl file. */
		main,
		/** Runs the _finalize.upl files. */
		finalize
	}

	/** The servers. */
	public static Map<Integer, Server> servers = new ConcurrentHashMap<Integer, Server>();

	/** The connections. */
	public static Map<Integer, Connection> connections = new ConcurrentHashMap<Integer, Connection>();

	/** The handlers. */
	public static Map<Integer, AnswerRecord> handlersByPort = new ConcurrentHashMap<Integer, AnswerRecord>();

	/** The runners. */
	public static Map<String, ParameterizedPipeline> runners = new ConcurrentHashMap<String, ParameterizedPipeline>();

	/** The host address for this Server. */
	private String hostAddress = null;

	/** The port for this Server. */
	private int port;

	/** The authority identifier for this Server. */
	private String authority;

	/** The local user base dir. */
	private String localUserBaseDir = null;

	/**
	 * If this value is set to true, after each request the tmp dir of this request
	 * will be deleted, i.e. only during handling the request the extracted file or
	 * other local files will be available. Default is true.
	 */
	private boolean deleteTmpDirOfRequests = true;

	/**
	 * Either null or an alternative management root dir. See the documentation of the constructor.
	 */
	private String overrideManagementRootDir = null;

	/** The UPL variable store. */
	private UPLVariableStore variableStore = null;

	/** The faceless layer. */
	private UpcastApplication facelessLayer = null;

	/** The log source. */
	private LogSource logSource = null;

	/** The ChatRoom. */
	private ChatRoomService chatRoom = null;

	/** The LogService. */
	private LogService logService = null;

	/** The Session manager. */
	private SessionRegistry sessionManager = null;

	/** The user database. */
	private UserDatabase userDatabase = null;

	/** The root dir for working dirs for this Server. */
	private String workDir = null;

	/** The temp dir for this Server. */
	private String tmpDir = null;

	/** The dir for closed sessions. */
	private String sessionsCloseDir = null;

	/** The temp dir where all sessions keep their session related temp files and data. */
	private String sessionsTmpDir = null;

	/** The temp dir where all requests keep their request related temp files and data. */
	private String requestsTmpDir = null;

	/** The dir for the request log files. */
	private String requestsLogDir = null;

	/** The semaphore which defines that only one request handling is running. */
	private final Semaphore requestLock = new Semaphore(1);

	/** The transport processor. */
	private TransportProcessor transportProcessor = null;

	private Map<String, Service> routes = null;

	private LogfileWriter logFileWriter = null;

	/**
	 * Constructs an Server: Sets all directories, starts a LogService and a
	 * ChatRoom.
	 *
	 * @param port the port for the server
	 * @param localUserBaseDir the local user base dir - must exist
	 * @param facelessLayer the faceless layer
	 * @param logSource the log source
	 * @param workRoot Either an existing directory (no URL) in which the work directory of the server is created,
	 * or "" to create the work directory in the system temp dir. The work directory must not exist yet.
	 * @param overrideRootDir Absolute path to the location that shall override the local rootdir for /management.
	 * @param deleteTmp If this value is set to true, after each request the tmp dir of this request will be deleted,
	 * i.e. only during handling the request the extracted file or other local files will be available. Set this to
	 * false allows to inspect the content of such files after each request.
	 * @throws UPLEvalException the evaluation exception
	 */
	public Server(int port, String localUserBaseDir, UpcastApplication facelessLayer, LogSource logSource, String workRoot,
			String overrideRootDir, boolean deleteTmp)
		throws UPLEvalException {

		logSource.info(8000, "Constructor for Server on port:" + port);

		this.port = port;

		try {
			logSource.debug(8000, "Server: trying to get getHostAddress");
			this.hostAddress = InetAddress.getByName("localhost").getHostAddress();
			logSource.debug(8000, "Server: getHostAddress = " + this.hostAddress);
		}
		catch (UnknownHostException ex) {
			throw new UPLEvalException("We could not get the host address: " + ex.getMessage());
		}

		this.authority = this.hostAddress + ":" + port;

		// The local user base dir:

		this.localUserBaseDir = new DiskFile(localUserBaseDir).toURLString();
		DiskFile file;

		file = new DiskFile(localUserBaseDir, true);
		if (!file.exists()) {
			throw new UPLEvalException("The specified localUserBaseDir '" + localUserBaseDir + "' does not exist.");
		}
		else if (!file.isFolder()) {
			throw new UPLEvalException("The specified localUserBaseDir '" + localUserBaseDir + "' is no directory.");
		}

		this.facelessLayer = facelessLayer;
		this.logSource = logSource;

		// deleted or not the tmp dirs of the server:

		this.deleteTmpDirOfRequests = deleteTmp;

		String ok = null;
		if (overrideRootDir != null && !overrideRootDir.equals("")) {

			overrideRootDir = new DiskFile(overrideRootDir).toURLString();
			overrideRootDir = trimTrailingSlash(overrideRootDir);

			file = new DiskFile(overrideRootDir);
			if (!file.exists() || !file.isFolder()) {
				throw new UPLEvalException(
					"The specified overrideManagementRootDir '" + overrideRootDir + "' " + "is not a directory.");
			}

			this.overrideManagementRootDir = overrideRootDir;

			ok = overrideRootDir;
		}

		this.variableStore = new UPLVariableStore("server");

		// The session manager:

		this.sessionManager = new SessionRegistry(this);

		// The user database:

		if (ok != null && this.fileExists(ok + "/etc/passwd.spw")) {
			this.userDatabase = new LegacyUserFileReader(ok + "/etc/passwd.spw", logSource);
		}
		else {
			this.userDatabase = new LegacyUserFileReader(
				"jar:file:!/de/lanrovia/resources/server-assets/rootDir/management/etc/passwd.spw",
				this.logSource);
		}

		// The work directories - they must not exist yet:

		if (!workRoot.equals("")) {
			workRoot = new DiskFile(workRoot + "/upCast-server-" + port + "-" + System.currentTimeMillis()).toURLString();
			file = new DiskFile(workRoot, true);
			if (!file.exists()) {
				if (file.ensurePath()) {
					this.workDir = workRoot;
				}
				else {
					throw new UPLEvalException("The serverWorkDir '" + workRoot + "' could not be created.");
				}
			}
			else {
				throw new UPLEvalException("The serverWorkDir already exists.");
			}
		}
		else {
			Path tmpRoot = null;
			String tmp = "upCast-server-" + port + "-" + System.currentTimeMillis();
			try {
				tmpRoot = Files.createTempDirectory(tmp);
				(tmpRoot.toFile()).deleteOnExit();
			}
			catch (IOException ex) {
				throw new UPLEvalException("The serverWorkDir '" + tmp + "' to be created in the system tmp could not be created.");
			}
			this.workDir = this.trimTrailingSlash(tmpRoot.toString());
		}

		this.tmpDir = new DiskFile(this.workDir + "/" + "serverTmpDir").toURLString();
		file = new DiskFile(this.tmpDir, true);
		if (!file.exists()) {
			if (!file.ensurePath()) {
				throw new UPLEvalException("The serverTmpDir '" + this.tmpDir + "' could not be created.");
			}
		}
		else {
			throw new UPLEvalException("The serverTmpDir '" + this.tmpDir + "' already exists.");
		}

		this.sessionsCloseDir = new DiskFile(this.workDir + "/" + "sessionsClosedDir").toURLString();
		file = new DiskFile(this.sessionsCloseDir, true);
		if (!file.exists()) {
			if (!file.ensurePath()) {
				throw new UPLEvalException("The sessionsClosedDir '" + this.sessionsCloseDir + "' could not be created.");
			}
		}
		else {
			throw new UPLEvalException("The sessionsClosedDir '" + this.sessionsCloseDir + "' already exists.");
		}

		this.sessionsTmpDir = new DiskFile(this.workDir + "/" + "sessionsTmpDir").toURLString();
		file = new DiskFile(this.sessionsTmpDir, true);
		if (!file.exists()) {
			if (!file.ensurePath()) {
				throw new UPLEvalException("The sessionsTmpDir '" + this.sessionsTmpDir + "' could not be created.");
			}
		}
		else {
			throw new UPLEvalException("The sessionsTmpDir '" + this.sessionsTmpDir + "' already exists.");
		}

		this.requestsTmpDir = new DiskFile(this.workDir + "/" + "requestsTmpDir").toURLString();
		file = new DiskFile(this.requestsTmpDir, true);
		if (!file.exists()) {
			if (!file.ensurePath()) {
				throw new UPLEvalException("The requestsTmpDir '" + this.requestsTmpDir + "' could not be created.");
			}
		}
		else {
			throw new UPLEvalException("The requestsTmpDir '" + this.requestsTmpDir + "' already exists.");
		}

		this.requestsLogDir = new DiskFile(this.workDir + "/" + "requestsLogDir").toURLString();
		file = new DiskFile(this.requestsLogDir, true);
		if (!file.exists()) {
			if (!file.ensurePath()) {
				throw new UPLEvalException("The requestsLogDir '" + this.requestsLogDir + "' could not be created.");
			}
		}
		else {
			throw new UPLEvalException("The requestsLogDir '" + this.requestsLogDir + "' already exists.");
		}

		//Creates a logfile writer which writes all messages >= info to the server log file
		try {
			this.logFileWriter = new LogfileWriter(this.requestsLogDir + "/serverLog-level-info.txt", "application",
				facelessLayer, "INFO", false);

			logSource.addLogListener(this.logFileWriter);

		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		//start the LogService, which listens on the application's log aggregator

		logSource.addLogListener(UpcastApplicationBase.gAppLogAggregator);
		this.logService = new LogService("Default LogService", logSource);
		this.logService.start();

		//start the ChatRoom

		this.chatRoom = new ChatRoomService("Default ChatRoom", this.logSource);
		this.chatRoom.start();

		//Connect the server to the given port

		try {

			this.routes = new HashMap<String, Service>();
			this.routes.put("/logservice", this.logService);
			this.routes.put("/chatroom", this.chatRoom);

			PathRouter router = new PathRouter(this.routes, null);
			RouterContainer container = new RouterContainer(this, router, 10);
			ArrayAllocator allocator = new ArrayAllocator(512, 1024 * 1024 * 100); // 100 MB as limit
			this.transportProcessor = new ContainerTransportProcessor(container, allocator, 1);
			TransportSocketProcessor processor = new TransportSocketProcessor(this);
			Connection connection = new SocketConnection(processor);
			connection.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));

			Server.servers.put(new Integer(port), this);
			Server.connections.put(new Integer(port), connection);

		}
		catch (Exception ex) {
			logSource.fatal(8000, "Server could not be started on port " + port + ": " + ex.getMessage());
			throw new UPLEvalException("Server could not be started on port " + port + ": " + ex.getMessage());
		}

	} //constructor

	/**
	 * Checks if a given port for a server is available.
	 * @param port the port
	 * @return true, if is port available
	 */
	public static boolean isPortAvailable(int port) {

		ServerSocket ss = null;
		DatagramSocket ds = null;
		try {
			ss = new ServerSocket(port);
			ss.setReuseAddress(true);
			ds = new DatagramSocket(port);
			ds.setReuseAddress(true);
			return true;
		}
		catch (IOException ex) {
		}
		finally {
			if (ds != null) {
				ds.close();
			}

			if (ss != null) {
				try {
					ss.close();
				}
				catch (IOException ex) {
					// should not be thrown 
				}
			}
		}

		return false;

	} //isPortAvailable

	/**
	 * Registers a pipeline runner at the server under its id.
	 *
	 * @param runner the runner
	 */
	public static void registerPipelineRunner(ParameterizedPipeline runner) {

		Server.runners.put(runner.getUuid(), runner);

	} //registerPipelineRunner


	/**
	 * Returns an existing pipeline runner which was earlier registered at the server.
	 * @param id the id
	 * @return the pipeline runner
	 */
	public static ParameterizedPipeline getPipelineRunner(String id) {

		return Server.runners.get(id);

	} //getPipelineRunner


	/**
	 * Returns the LogSource which has been passed.
	 * @return the LogSource as known by this Server
	 */
	public LogSource getLogSource() {

		return this.logSource;

	} //getLogSource


	/**
	 * Adds a new route, i.e. a websocket, to the mapping of routes.
	 *  
	 * @param route The route
	 * @param websocket The Websocket
	 */
	public void addRoute(String route, SessionWebsocket2 websocket) {

		this.routes.put(route, websocket);

	}


	/**
	 * Returns the hostAddress of the server
	 *
	 * @return host address of the Server
	 */
	public String getHostAddress() {

		return this.hostAddress;

	} //getHostAddress


	/**
	 * Returns the port of the server.
	 *
	 * @return port of the Server
	 */
	public int getPort() {

		return this.port;

	} //getPort


	/**
	 * Returns the authority, for instance "127.0.0.1:4567".
	 * @return the authority
	 */
	public String getAuthority() {

		return this.authority;

	} //getAuthority


	/**
	 * Returns the local user base dir:
	 *
	 * @return the local user base dir
	 */
	public String getLocalUserBaseDir() {

		return this.localUserBaseDir;

	} //getLocalUserBaseDir


	/**
	 * Returns the root dir for working dirs for this Server.
	 * @return the work dir
	 */
	public String getWorkDir() {

		return this.workDir;

	} //getWorkDir


	/**
	 * Returns the temp dir for this Server.
	 *
	 * @return the tmp dir
	 */
	public String getTmpDir() {

		return this.tmpDir;

	} //getTmpDir


	/**
	 * Returns the dir for closed sessions.
	 *
	 * @return the temp dir
	 */
	public String getSessionsClosedDir() {

		return this.sessionsCloseDir;

	} //getSessionsClosedDir


	/**
	 * Returns the temp dir where all sessions keep their session related temp files and data.
	 *
	 * @return the temp dir
	 */
	public String getSessionsTmpDir() {

		return this.sessionsTmpDir;

	} //getSessionsTmpDir


	/**
	 * Returns the temp dir where all requests keep their request related temp files and data.
	 *
	 * @return the temp dir
	 */
	public String getRequestsTmpDir() {

		return this.requestsTmpDir;

	} //getRequestsTmpDir


	/**
	 * Returns the temp dir where all requests keep their request related log files.
	 *
	 * @return the temp dir
	 */
	public String getRequestsLogDir() {

		return this.requestsLogDir;

	} //getRequestsLogDir


	// LoggingContextObject Interface

	/* (non-Javadoc)
	 * @see de.lanrovia.util.log.helpers.LoggingContextObject#getHumanReadableLoggingContextRepresentation()
	 */
	@Override
	public String getHumanReadableLoggingContextRepresentation() {

		return "Server:port=" + this.port;

	} //getHumanReadableLoggingContextRepresentation


	/**
	 * Helper method. Returns whether a file exists.
	 *
	 * @param filename the filename
	 * @return true/false
	 */
	private boolean fileExists(String filename) {

		DiskFile file = new DiskFile(filename);
		return file.exists();

	} //fileExists


	/**
	 * Main processing entry point.
	 *
	 * @param request the request
	 * @param response the response
	 */
	@Override
	public void handle(Request request, Response response) {
		//get exclusive lock:
		try {
			requestLock.acquire();
		}
		catch (InterruptedException ex) {
			ex.printStackTrace();
		}
		//Save former MDC values and set new ones for this Server:
		LoggingContextObject oldModuleMDC = LogEvent.saveAndPushMDC("module", null);
		LoggingContextObject oldPipelineMDC = LogEvent.saveAndPushMDC("pipeline", null);
		LoggingContextObject oldServerMDC = LogEvent.saveAndPushMDC("server", this);

		long time_start = System.currentTimeMillis();
		this.logSource.detail(8000, "------------- Server:handle() time:");

		StringBuilder querystring = new StringBuilder();
		for (Map.Entry<String, String> entry : request.getQuery().entrySet()) {
			querystring.append(entry.getKey());
			querystring.append("=");
			querystring.append("password".equals(entry.getKey()) ? "***" : entry.getValue());
			querystring.append(";");
		}
		if (querystring.length() > 0) {
			this.logSource.info(8000, "We handle the request: time:" + request.getRequestTime() + " path:" + request.getPath() + " {" + querystring.toString() + "}");
		}
		else {
			this.logSource.info(8000, "We handle the request: time:" + request.getRequestTime() + " path:" + request.getPath());
		}

		AnalyzedRequest analyzedRequest = null;

		try {

			analyzedRequest = RequestAnalyzerAlt.analyzeRequest(this.logSource, request, this.sessionManager, this.requestsTmpDir, this.requestsLogDir);
			ResponseWriter writer = new ResponseWriter(response, analyzedRequest, this.logSource);

			if (analyzedRequest instanceof AnalyzedRequestForPublic) {
				this.handlePublicRequest((AnalyzedRequestForPublic) analyzedRequest, writer);
			}
			else if (analyzedRequest instanceof AnalyzedRequestForManagementApp2) {
				this.handleManagementRequest((AnalyzedRequestForManagementApp2) analyzedRequest, writer);
			}
			else if (analyzedRequest instanceof AnalyzedRequestForPipelineApp2) {
				this.handlePipelineRequest((AnalyzedRequestForPipelineApp2) analyzedRequest, writer);
			}
			else {
				this.handleUnknownRequest((AnalyzedRequestForOther) analyzedRequest, writer);
			}

			long time_diff = System.currentTimeMillis() - time_start;

			this.logSource.detail(8000, "Request handling for request " + analyzedRequest.getUuid() + " took " + time_diff + "ms.");

		} //try
		catch (Exception ex) {

			this.logSource.warn(8000, "Exception during handling the request: " + request.getPath() + " :" + ex.getMessage());

			//Answer the request all the same:
			try {
				response.setCode(500);
				response.close();
			}
			catch (IOException ioex) {
				this.logSource.error(8000, "We got an exception while closing the response.", ioex);
			}

		}
		finally {

			//Delete tmpDir if necessary:
			if (this.deleteTmpDirOfRequests && analyzedRequest != null) {

				DiskFile tmpDir = new DiskFile(analyzedRequest.getTmpDir());

				tmpDir.deleteRecursively(this.workDir);

			}

		} //finally

		//Send exceptionOccured message to pipeline frontend, if necessary:
		if (analyzedRequest != null && analyzedRequest.isExceptionOccurred() && analyzedRequest instanceof AnalyzedRequestForPipelineApp2) {
			//The pipeline runner of a session (a ParameterizedPipeline) takes no UPL calls:
			this.logSource.warn(8000, "exceptionOccured('Exception occured for request with uuid: " + analyzedRequest.getUuid() + "') not sent to the pipeline.");
		}

		//Reset MDC and release semaphore:
		LogEvent.popAndRestoreMDC("pipeline", oldPipelineMDC);
		LogEvent.popAndRestoreMDC("module", oldModuleMDC);
		LogEvent.popAndRestoreMDC("server", oldServerMDC);
		requestLock.release();

	} //handle


	/**
	 * Handle a public request.
	 *
	 * @param request the request
	 * @param writer the writer
	 */
	public void handlePublicRequest(AnalyzedRequestForPublic request, ResponseWriter writer) {

		this.logSource.detail(8000, "We handle the public request " + request.getUuid() + ":" + request);

		if (request.getSegmentManager().getAppSegmentCount() > 1 && request.getSegmentManager().getAppSegment(0).equalsText("chatroom")) {

			if (request.getSegmentManager().getAppSegment(1).equalsText("submit.intern")) {

				if (request.getRequest().getQuery().containsKey("login")) {
					String login = request.getRequest().getQuery().get("login");

					if (login.trim().equals("")) {
						this.redirect(request, writer, "/public/chatroom/errorEmptyLogin.xhtml", 0);
					}
					else if (this.chatRoom.isUserConnected(login)) {
						this.redirect(request, writer, "/public/chatroom/errorMultipleLogin.xhtml?login=" + XMLTools.makePCDATAAttr_XML(login) + "", 0);
					}
					else {
						this.redirect(request, writer, "/public/chatroom/chatroom.xhtml?login=" + XMLTools.makePCDATAAttr_XML(login) + "", 0);
					}
				}
				else {
					this.redirect(request, writer, "/public/chatroom/errorMissingLogin.xhtml", 0);
				}

			}
			else {
				this.dispatchRequest(0, "jar:file:!/de/lanrovia/resources/server-assets/rootDir/public", null, request, writer);
			}

		}
		else {

			this.dispatchRequest(0, "jar:file:!/de/lanrovia/resources/server-assets/rootDir/public", null, request, writer);
		}
	}


	/**
	 * Handle an unknown request.
	 *
	 * @param request the request
	 * @param writer the response writer
	 */
	public void handleUnknownRequest(AnalyzedRequestForOther request, ResponseWriter writer) {

		this.logSource.detail(8000, "We handle the unkown request " + request.getUuid() + ":" + request);

		this.dispatchRequest(0, "jar:file:!/de/lanrovia/resources/server-assets/rootDir/other", null, request, writer);

	} //handleUnknownRequest


	/**
	 * Handle pipeline request.
	 *
	 * @param request the request
	 * @param writer the writer
	 */
	public void handlePipelineRequest(AnalyzedRequestForPipelineApp2 request, ResponseWriter writer) {

		this.logSource.detail(8000, "We handle the pipeline request " + request.getUuid() + ":" + request);

		if (request.hasSession()) {
			//processing request

			if (!(request.getSession() instanceof PipelineSession2)) {
				this.replyComplex(
					request,
					writer,
					404,
					"SSID " + request.getSsid() + " is not a SSID for a pipeline app.",
					"SSID " + request.getSsid() + " is not a SSID for a pipeline app."
				);
				return;
			}

			if (request.getSession().isConnected()) {
				//SCID set already - we check it
				if (!request.isScidValid()) {
					this.replyComplex(request, writer, 404, "SCID cookie wrong", "No valid SCID cookie found. <a href=\"/\">Click here to proceed.</a>");
					return;
				}
			}
			else {
				//set SCID:
				request.getSession().setConnected(true);

				//Set/send cookies:
				writer.setCookie("SSID", request.getSession().getSsid(), "/app/pipeline/" + request.getSession().getSsid() + "/");
				writer.setCookie("SCID", request.getSession().getScid(), "/app/pipeline/" + request.getSession().getSsid() + "/");
				writer.setCookie("SUUID", request.getSession().getSuuid(), "/app/pipeline/" + request.getSession().getSsid() + "/");
			}

			//Handle login for pipeline:
			if (request.getSegmentManager().getAppSegmentCount() > 0 && request.getSegmentManager().getAppSegment(0).equalsText("login")) {

				if (request.getSession().getUser() != null) {
					// a user is already logged in: no special handling
				}

				if (request.getSegmentManager().getAppSegmentCount() == 1) {
					this.replyComplex(request, writer, 404, "Message", "App path too short:" + request.getSegmentManager());
					return;
				}

				if (request.getSegmentManager().getAppSegment(1).equalsText("submit.intern")) {

					if (request.getRequest().getQuery().containsKey("login") && request.getRequest().getQuery().containsKey("password")) {
						// everything ok
						String username = request.getRequest().getQuery().get("login");
						String password = request.getRequest().getQuery().get("password");

						if (request.getSession().getUserDatabase().hasUser(username)) {
							User user = request.getSession().getUserDatabase().getUser(username);
							if (user.checkPassword(password)) {
								request.getSession().setUser(user);
								request.getSession().setLoginRequired(false);
								String pendingUrl = request.getSession().getPendingUrl();
								if (pendingUrl != null) {
									this.redirect(request, writer, pendingUrl, 0);
								}
								else {
									this.redirect(request, writer, "/app/pipeline/" + request.getSession().getSsid() + "/html/welcome.xhtml", 0);
								}
								return;
							}
							else {
								this.redirect(request, writer, "/app/pipeline/" + request.getSession().getSsid() + "/login/error.xhtml", 0);
								return;
							}
						}
						else {
							this.redirect(request, writer, "/app/pipeline/" + request.getSession().getSsid() + "/login/error.xhtml", 0);
						}
					}
					else {
						this.logSource.warn(8000, "Could not get required data for login.");
						this.redirect(request, writer, "/app/pipeline/" + request.getSession().getSsid() + "/login/exceptionMissingData.xhtml", 0);
					}
				}
				else {
					this.dispatchRequest(0, request.getSession().getRootDir(), null, request, writer);
				}
				return;
			}

			if (request.getSession().isLoginRequired()) {

				request.getSession().setPendingUrl(request.getSegmentManager().getOrigPath() + request.getSegmentManager().getQuery());
				this.redirect(request, writer, "/app/pipeline/" + request.getSession().getSsid() + "/login/login.xhtml", 0);
				return;
			}

			//Info request:
			if (request.getSegmentManager().getAppSegment(0).equalsText("info.intern")) {
				try {
					this.replyInfo(request, writer);
				}
				catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			else {
				this.dispatchRequest(0, request.getSession().getRootDir(), null, request, writer);
			}
		}
		else if (request.isSessionInvalid()) {

			this.replyComplex(request, writer, 404, "Invalid session", "Invalid session. <a href=\"/\">Click here to proceed.</a>");
			return;
		}
		else {
			//Show an error page, offering a link to the start page:

			this.replyComplex(request, writer, 404, "Message", "No session was specified. <a href=\"/\">Click here to proceed.</a>");
			return;
		}

	} //handlePipelineRequest


	/**
	 * Handle management request.
	 *
	 * @param request the request
	 * @param writer the writer
	 */
	public void handleManagementRequest(AnalyzedRequestForManagementApp2 request, ResponseWriter writer) {

		this.logSource.detail(8000, "We handle the management request " + request.getUuid() + ":" + request);

		if (request.hasSession()) {
			//processing request

			if (!(request.getSession() instanceof StandardSession)) {
				this.replyComplex(
					request,
					writer,
					404,
					"SSID " + request.getSsid() + " is not a SSID for a management app.",
					"SSID " + request.getSsid() + " is not a SSID for a management app."
				);
				return;
			}

			if (request.getSession().isConnected()) {
				//SCID set already - we check it

				if (!request.isScidValid()) {
					this.replyComplex(request, writer, 404, "SCID cookie wrong", "No valid SCID cookie found. <a href=\"/\">Click here to proceed.</a>");
					return;
				}
			}
			else {
				//set SCID:
				request.getSession().setConnected(true);

				//Set/send cookies:
				writer.setCookie("SSID", request.getSession().getSsid(), "/app/management/" + request.getSession().getSsid() + "/");
				writer.setCookie("SCID", request.getSession().getScid(), "/app/management/" + request.getSession().getSsid() + "/");
				writer.setCookie("SUUID", request.getSession().getSuuid(), "/app/management/" + request.getSession().getSsid() + "/");
			}

			if (request.getSegmentManager().getAppSegmentCount() > 0 && request.getSegmentManager().getAppSegment(0).equalsText("login")) {
				this.handleManagementLogin(request, writer);
				return;
			}

			if (request.getSession().isLoginRequired()) {

				request.getSession().setPendingUrl(request.getSegmentManager().getOrigPath() + request.getSegmentManager().getQuery());
				this.redirect(request, writer, "/app/management/" + request.getSession().getSsid() + "/login/login.xhtml", 0);
				return;
			}

			//Info request:
			if (request.getSegmentManager().getAppSegment(0).equalsText("info.intern")) {
				try {
					this.replyInfo(request, writer);
				}
				catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			else {
				String override = overrideManagementRootDir;
				this.dispatchRequest(0, "jar:file:!/de/lanrovia/resources/server-assets/rootDir/management", override, request, writer);
			}
		}
		else if (request.isSessionInvalid()) {

			this.replyComplex(request, writer, 404, "Invalid session", "Invalid session.");
			return;
		}
		else {

			if (request.getSegmentManager().getAppSegmentCount() > 0 && request.getSegmentManager().getAppSegment(0).equalsText("sessions")) {

				// Show list of sessions:

				if (request.getSegmentManager().getAppSegmentCount() == 2 && request.getSegmentManager().getAppSegment(1).equalsText("release.intern")) {
					if (request.getRequest().getQuery().containsKey("ssid")) {
						String ssid = request.getRequest().getQuery().get("ssid");
						Session pipelineSession = this.sessionManager.getSession(ssid);
						if (pipelineSession != null && request.getRequest().getQuery().containsKey("scid")) {
							String scid = request.getRequest().getQuery().get("scid");
							pipelineSession.releaseScid(scid);
						}
					}
				}
				else if (request.getSegmentManager().getAppSegmentCount() == 2 && request.getSegmentManager().getAppSegment(1).equalsText("create.intern")) {

					if (request.getRequest().getQuery().containsKey("ssid")) {
						String ssid = request.getRequest().getQuery().get("ssid");
						Session session = this.sessionManager.getSession(ssid);

						//A session a user has logged in to is not handed to a client that has not:
						if (session != null && session.isLoginRequired()) {
							String scid = session.getScid();

							String managementSessionUrlPath = null;
							if (session instanceof StandardSession) {
								managementSessionUrlPath = "/app/management/";
							}
							else {
								managementSessionUrlPath = "/app/pipeline/";
							}

							//Set/send cookies:
							writer.setCookie("SCID", scid, managementSessionUrlPath + session.getSsid() + "/");
							writer.setCookie("SSID", session.getSsid(), managementSessionUrlPath + session.getSsid() + "/");
							writer.setCookie("SUUID", session.getSuuid(), managementSessionUrlPath + session.getSsid() + "/");
							this.redirect(
								request,
								writer,
								managementSessionUrlPath + XMLTools.makePCDATAAttr_XML(session.getSsid() + session.getStartPath()),
								0
							);
						}
					}
				}

				int counter = 0;
				StringBuilder builder = new StringBuilder();
				builder.append("<div>");

				for (Session session : this.sessionManager.getSessions()) {

					counter++;

					Session usedSession = session;

					builder.append("<p>");

					if (usedSession instanceof StandardSession) {
						builder.append(counter + ". ManagementSession:");
					}
					else {
						builder.append(counter + ". PipelineSession:");
					}

					builder.append(" <b>");
					builder.append(usedSession.getName());
					builder.append("</b>");

					if (usedSession.getUser() != null) {
						builder.append("<br/>for user: <b>");
						builder.append(usedSession.getUser().getName());
						builder.append("</b><br/>");
					}

					//The connections of a session a user has logged in to are not shown:
					if (usedSession.isConnected() && usedSession.isLoginRequired()) {
						for (String scid : usedSession.getScids()) {

							builder.append("<a href=\"/app/management/sessions/release.intern?ssid=" + usedSession.getSsid() + "&amp;scid=" + scid + "\">");
							builder.append("release connection");
							builder.append("(SSID:");
							builder.append(usedSession.getSsid());
							builder.append(" SCID:");
							builder.append(scid);
							builder.append(")");
							builder.append("</a>");
							builder.append("<br/>");
						}
					}
					else if (!usedSession.isConnected()) {
						builder.append("<a href=\"");
						String managementSessionUrlPath = null;
						if (usedSession instanceof StandardSession) {
							managementSessionUrlPath = "/app/management/";
						}
						else {
							managementSessionUrlPath = "/app/pipeline/";
						}
						builder.append(managementSessionUrlPath);
						builder.append(XMLTools.makePCDATAAttr_XML(usedSession.getSsid() + usedSession.getStartPath()) + "\">");
						builder.append("connect");
						builder.append("</a>");
						builder.append("<br/>");
					}
					builder.append("<a href=\"");
					builder.append("/app/management/sessions/create.intern?ssid=" + usedSession.getSsid());
					builder.append("\">");
					builder.append("new session connection");
					builder.append("</a>");
					builder.append("<br/>");
					builder.append("<a href=\"");
					String managementSessionUrlPath = null;
					if (usedSession instanceof StandardSession) {
						managementSessionUrlPath = "/app/management/";
					}
					else {
						managementSessionUrlPath = "/app/pipeline/";
					}
					builder.append(managementSessionUrlPath);
					builder.append(XMLTools.makePCDATAAttr_XML(usedSession.getSsid() + usedSession.getStartPath()));
					builder.append("\">");
					builder.append("try to resume session connection (a valid SSID has already to be set)");
					builder.append("</a>");

					builder.append("</p>");
				}
				builder.append("</div>");

				this.replyHtmlBody(request, writer, 200, "Running sessions", "running sessions", builder.toString());
				return;
			}
			else if (request.getSegmentManager().getAppSegmentCount() > 0 && request.getSegmentManager().getAppSegment(0).equalsText("login")) {

				this.handleManagementLogin(request, writer);
			}
			else {
				//Show a management login page:

				this.redirect(request, writer, "/app/management/login/login.xhtml", 0);
			}
		}

	} //handleManagementRequest


	/**
	 * Handles a login for a management session
	 */
	private void handleManagementLogin(AnalyzedRequestForManagementApp2 request, ResponseWriter writer) {
		if (request.getSegmentManager().getAppSegmentCount() == 1) {
			this.replyComplex(request, writer, 404, "Message", "App path too short:" + request.getSegmentManager());
			return;
		}

		Session session = null;
		String managementSessionUrlPath = "";

		if (request.getSession() != null) {
			session = request.getSession();
			managementSessionUrlPath = session.getSsid() + "/";
		}

		if (request.getSegmentManager().getAppSegment(1).equalsText("submit.intern")) {

			String username;
			String password;

			if (request.getRequest().getQuery().containsKey("login") && request.getRequest().getQuery().containsKey("password")) {
				// everything ok
				username = request.getRequest().getQuery().get("login");
				password = request.getRequest().getQuery().get("password");
			}
			else {
				this.logSource.warn(8000, "Could not get required data for login.");
				this.redirect(request, writer, "/app/management/" + managementSessionUrlPath + "login/exceptionMissingData.xhtml", 0);
				return;
			}

			if (this.userDatabase.hasUser(username)) {
				User user = this.userDatabase.getUser(username);
				if (user.checkPassword(password)) {
					// we got a valid username and password: create management session
					if (request.getSession() == null) {
						session = this.sessionManager.createManagementSession("management session", user, "/welcome.xhtml");
						managementSessionUrlPath = session.getSsid() + "/";
					}
					session.setUser(user);
					session.setLoginRequired(false);
					session.setConnected(true);
					//set cookies
					writer.setCookie("SSID", session.getSsid(), "/app/management/" + managementSessionUrlPath);
					writer.setCookie("SCID", session.getScid(), "/app/management/" + managementSessionUrlPath);
					writer.setCookie("SUUID", session.getSuuid(), "/app/management/" + managementSessionUrlPath);
					// if a path was requested before, we redirect to this, else to welcome.xhtml
					String pendingUrl = session.getPendingUrl();
					if (pendingUrl != null) {
						this.redirect(request, writer, pendingUrl, 0);
					}
					else {
						this.redirect(request, writer, "/app/management/" + managementSessionUrlPath + "welcome.xhtml", 0);
					}
				}
				else {

					this.redirect(request, writer, "/app/management/" + managementSessionUrlPath + "login/error.xhtml", 0);
				}
			}
			else {
				// username not found

				this.redirect(request, writer, "/app/management/" + managementSessionUrlPath + "login/error.xhtml", 0);
			}
		}
		else {
			String override = this.overrideManagementRootDir;
			this.dispatchRequest(
				0,
				"jar:file:!/de/lanrovia/resources/server-assets/rootDir/management",
				override,
				request,
				writer
			);
		}

	} //handleManagementLogin


	/**
	 * Helper method. Trims a slash from the end of a string.
	 *
	 * @param url the url to trim.
	 * @return the trimmed url
	 */
	private String trimTrailingSlash(String url) {
		if (url.length() > 0 && url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		return url;
	} //trimTrailingSlash


	/**
	 * Prepares all relevant variables.
	 *
	 * @param rootDir the local root dir for this request
	 */
	private void prepareUplVariables (AnalyzedRequest request, String rootDir)
		throws UPLEvalException {

		try {
			request.setVariableValue(
				new QualifiedName("http://www.infinity-loop.de/namespace/2015/httpinterface/server", "server", "localUserBaseDir"),
				5, new UPLString("" + this.localUserBaseDir)
			);

			request.setVariableValue(
				new QualifiedName("http://www.infinity-loop.de/namespace/2015/httpinterface/server", "server", "tmpDir"),
				5, new UPLString("" + this.tmpDir)
			);

			request.setVariableValue(
				new QualifiedName("http://www.infinity-loop.de/namespace/2015/httpinterface/server", "server", "hostAddress"),
				5, new UPLString("" + this.hostAddress)
			);

			request.setVariableValue(
				new QualifiedName("http://www.infinity-loop.de/namespace/2015/httpinterface/server", "server", "port"),
				5, new UPLString("" + this.port)
			);

			request.setVariableValue(
				new QualifiedName("http://www.infinity-loop.de/namespace/2015/httpinterface/server", "server", "authority"),
				5, new UPLString("" + this.authority)
			);

			if (request.getSession() != null) {

				request.setVariableValue(
					new QualifiedName("http://www.infinity-loop.de/namespace/2015/httpinterface/session", "session", "ssid"),
					5, new UPLString("" + request.getSession().getSsid())
				);

				request.setVariableValue(
					new QualifiedName("http://www.infinity-loop.de/namespace/2015/httpinterface/session", "session", "rootDir"),
					5, new UPLString("" + rootDir)
				);

				request.setVariableValue(
					new QualifiedName("http://www.infinity-loop.de/namespace/2015/httpinterface/session", "session", "closeDir"),
					5, new UPLString("" + request.getSession().getCloseDir())
				);

				request.setVariableValue(
					new QualifiedName("http://www.infinity-loop.de/namespace/2015/httpinterface/session", "session", "tmpDir"),
					5, new UPLString("" + request.getSession().getTmpDir())
				);
			}

			UPLList pList = new UPLList();

			for (Map.Entry<String, String> entry : request.getRequest().getQuery().entrySet()) {

				if (entry.getKey().equals("request:node-id")) {
					request.setNodeId(entry.getValue());
					request.setVariableValue(
						new QualifiedName("http://www.infinity-loop.de/namespace/2015/httpinterface/request", "request", "node-id"),
						5, new UPLString("" + entry.getValue())
					);
				}
				else if (entry.getKey().equals("request:uplCall")) {
					request.setUplCall(entry.getValue());
					request.setVariableValue(
						new QualifiedName("http://www.infinity-loop.de/namespace/2015/httpinterface/request", "request", "uplCall"),
						5, new UPLString("" + entry.getValue())
					);
					request.setVariableValue(
						new QualifiedName("http://www.infinity-loop.de/namespace/2015/httpinterface/parameter", "param", "uplCall"),
						5, new UPLString("" + entry.getValue())
					);
				}
				else if (entry.getKey().equals("request:functionCall")) {
					request.setFunctionCall(entry.getValue());
					request.setVariableValue(
						new QualifiedName("http://www.infinity-loop.de/namespace/2015/httpinterface/request", "request", "functionCall"),
						5, new UPLString("" + entry.getValue())
					);
					request.setVariableValue(
						new QualifiedName("http://www.infinity-loop.de/namespace/2015/httpinterface/parameter", "param", "functionCall"),
						5, new UPLString("" + entry.getValue())
					);
				}
				else if (entry.getKey().equals("request:functionName")) {
					request.setFunctionName(entry.getValue());
					request.setVariableValue(
						new QualifiedName("http://www.infinity-loop.de/namespace/2015/httpinterface/request", "request", "functionName"),
						5, new UPLString("" + entry.getValue())
					);
					request.setVariableValue(
						new QualifiedName("http://www.infinity-loop.de/namespace/2015/httpinterface/parameter", "param", "functionName"),
						5, new UPLString("" + entry.getValue())
					);
				}
				else {
					QualifiedName param = new QualifiedName(
						"http://www.infinity-loop.de/namespace/2015/httpinterface/parameter", "param", entry.getKey()
					);
					request.setVariableValue(param, 5, new UPLString("" + entry.getValue()));
					pList.append(new UPLString(param.getPrefixedName()));
				}
			}

			request.setVariableValue(
				new QualifiedName("http://www.infinity-loop.de/namespace/2015/httpinterface/request", "request", "uuid"),
				5, new UPLString("" + request.getUuid())
			);

			request.setVariableValue(
				new QualifiedName("http://www.infinity-loop.de/namespace/2015/httpinterface/request", "request", "timeStamp"),
				5, new UPLString("" + request.getTimeStamp())
			);

			request.setVariableValue(
				new QualifiedName("http://www.infinity-loop.de/namespace/2015/httpinterface/request", "request", "rootDir"),
				5, new UPLString("" + rootDir)
			);

			request.setVariableValue(
				new QualifiedName("http://www.infinity-loop.de/namespace/2015/httpinterface/request", "request", "tmpDir"),
				5, new UPLString("" + request.getTmpDir())
			);

			request.setVariableValue(
				new QualifiedName("http://www.infinity-loop.de/namespace/2015/httpinterface/request", "request", "originalPath"),
				5, new UPLString("" + request.getSegmentManager().getOrigPath())
			);

			request.setVariableValue(
				new QualifiedName("http://www.infinity-loop.de/namespace/2015/httpinterface/request", "request", "serverPath"),
				5, new UPLString("" + request.getSegmentManager().getServerPath())
			);

			request.setVariableValue(
				new QualifiedName("http://www.infinity-loop.de/namespace/2015/httpinterface/request", "request", "sessioninfoPath"),
				5, new UPLString("" + request.getSegmentManager().getSessionInfoPath())
			);

			request.setVariableValue(
				new QualifiedName("http://www.infinity-loop.de/namespace/2015/httpinterface/request", "request", "serverSessioninfoPath"),
				5, new UPLString("" + request.getSegmentManager().getServerPath() + request.getSegmentManager().getSessionInfoPath())
			);

			request.setVariableValue(
				new QualifiedName("http://www.infinity-loop.de/namespace/2015/httpinterface/request", "request", "appPath"),
				5, new UPLString("" + request.getSegmentManager().getAppPath())
			);

			request.setVariableValue(
				new QualifiedName("http://www.infinity-loop.de/namespace/2015/httpinterface/request", "request", "appPathBasename"),
				5, new UPLString("" + request.getSegmentManager().getAppPathBasename())
			);

			request.setVariableValue(
				new QualifiedName("http://www.infinity-loop.de/namespace/2015/httpinterface/request", "request", "appPathFilename"),
				5, new UPLString("" + request.getSegmentManager().getAppPathFilename())
			);

			request.setVariableValue(
				new QualifiedName("http://www.infinity-loop.de/namespace/2015/httpinterface/request", "request", "appPathExtension"),
				5, new UPLString("" + request.getSegmentManager().getAppPathExtension())
			);

			request.setVariableValue(
				new QualifiedName("http://www.infinity-loop.de/namespace/2015/httpinterface/request", "request", "appPathTo"),
				5, new UPLString("" + request.getSegmentManager().getAppPathTo())
			);

			request.setVariableValue(
				new QualifiedName("http://www.infinity-loop.de/namespace/2015/httpinterface/request", "request", "parameterNames"),
				9, pList
			);

		} //try
		catch (UPLException ex) {
			throw new UPLEvalException("Error while preparing UPL variables: " + ex.getMessage());
		}

	} //prepareUplVariables


	/**
	 * Dispatches a request: runs the initialize UPL files, then delivers the requested file or runs the next level,
	 * and at last runs the finalize UPL files. If no response was sent, an error page is sent.
	 *
	 * @param level - the current level. Is 0 for the first call
	 * @param defaultRoot the default root dir for this request
	 * @param overrideRoot Either null or an override root dir for this request
	 * @param request the request
	 * @param writer the response writer
	 */
	public void dispatchRequest(int level, String defaultRoot, String overrideRoot, AnalyzedRequest request, ResponseWriter writer) {

		defaultRoot = this.trimTrailingSlash(defaultRoot);
		if (overrideRoot != null) {
			overrideRoot = this.trimTrailingSlash(overrideRoot);
		}

		// Create the global path catalog for this request:

		CatalogRewriteResolver catalog = new CatalogRewriteResolver(this.logSource);
		catalog.resolveFromCatalog("server://server:localUserBaseDir/", this.localUserBaseDir + "/");
		catalog.resolveFromCatalog("server://public:rootDir/", "jar:file:!/de/lanrovia/resources/server-assets/rootDir/public/");
		catalog.resolveFromCatalog("server://request:rootDir/", defaultRoot + "/");
		if (request.getSession() != null) {
			catalog.resolveFromCatalog("server://session:rootDir/", defaultRoot + "/");
			catalog.resolveFromCatalog("server://session:tmpDir/", request.getSession().getTmpDir() + "/");
		}
		catalog.resolveFromCatalog("server://server:tmpDir/", this.tmpDir + "/");
		catalog.resolveFromCatalog("server://request:tmpDir/", request.getTmpDir() + "/");

		// Run the initialize UPL files:

		this.runInitialize(catalog, defaultRoot, overrideRoot, request, writer);

		// Run this UPL level.

		if (!request.isExceptionOccurred()) {

			request.getSegmentManager().pushForRewrite("" + level + ": main");

			if (request.getSegmentManager().useRewrite()) {

				// Run the next level:

				this.dispatchRequest(level + 1, defaultRoot, overrideRoot, request, writer);
			}
			else {

				// Deliver the file for this level:

				this.deliverByFileType(catalog, defaultRoot, overrideRoot, request, writer);

				// Run the next level if necessary:

				request.getSegmentManager().pushForRewrite("" + level + ": rewrite in main");

				if (request.getSegmentManager().useRewrite()) {

					// Run the next level:

					this.dispatchRequest(level + 1, defaultRoot, overrideRoot, request, writer);
				}

				request.getSegmentManager().popForRewrite();
			}

			request.getSegmentManager().popForRewrite();
			// ^ Pop the path at the end of this level
		}

		this.runFinalize(catalog, defaultRoot, overrideRoot, request, writer);
		//Do final things after finalize:
		if (!writer.isResponseSent()) {
			this.logSource.detail(8000, "No response was sent yet.");
			this.replyComplex(request, writer, 404, "ERROR in response", "ERROR in response - no content was produced.");
		}
		else {
			this.logSource.detail(8000, "A response was sent.");
		}

	} //dispatchRequest


	/**
	 * Actually deliver the file depending on the file type.
	 * @param defaultRoot not null
	 * @param overrideRoot may be null
	 * @param request the request
	 * @param writer the writer
	 */
	public void deliverByFileType(
		CatalogRewriteResolver catalog,
		String defaultRoot,
		String overrideRoot,
		AnalyzedRequest request,
		ResponseWriter writer) {

		String type = request.getSegmentManager().getAppPathExtension();

		if (type.equals("html")) {
			this.deliverBinaryFile(ContentType.TEXT_HTML, defaultRoot, overrideRoot, request, writer, true);
		}
		else if (type.equals("xml")) {
			this.deliverBinaryFile(ContentType.TEXT_XML, defaultRoot, overrideRoot, request, writer, true);
		}
		else if (type.equals("xhtml")) {
			this.deliverBinaryFile(ContentType.TEXT_XHTML, defaultRoot, overrideRoot, request, writer, true);
		}
		else if (type.equals("css")) {
			this.deliverBinaryFile(ContentType.TEXT_CSS, defaultRoot, overrideRoot, request, writer, true);
		}
		else if (type.equals("txt")) {
			this.deliverBinaryFile(ContentType.TEXT_TXT, defaultRoot, overrideRoot, request, writer, true);
		}
		else if (type.equals("zip")) {
			this.deliverBinaryFile(ContentType.APPLICATION_ZIP, defaultRoot, overrideRoot, request, writer, false);
		}
		else if (type.equals("epub")) {
			this.deliverBinaryFile(ContentType.APPLICATION_EPUB_ZIP, defaultRoot, overrideRoot, request, writer, false);
		}
		else if (type.equals("js")) {
			this.deliverBinaryFile(ContentType.APPLICATION_JAVASCRIPT, defaultRoot, overrideRoot, request, writer, true);
		}
		else if (type.equals("ttf")) {
			this.deliverBinaryFile(ContentType.APPLICATION_TTF, defaultRoot, overrideRoot, request, writer, false);
		}
		else if (type.equals("woff")) {
			this.deliverBinaryFile(ContentType.APPLICATION_WOFF, defaultRoot, overrideRoot, request, writer, false);
		}
		else if (type.equals("woff2")) {
			this.deliverBinaryFile(ContentType.APPLICATION_WOFF2, defaultRoot, overrideRoot, request, writer, false);
		}
		else if (type.equals("gif")) {
			this.deliverBinaryFile(ContentType.IMAGE_GIF, defaultRoot, overrideRoot, request, writer, false);
		}
		else if (type.equals("jpg")) {
			this.deliverBinaryFile(ContentType.IMAGE_JPG, defaultRoot, overrideRoot, request, writer, false);
		}
		else if (type.equals("png")) {
			this.deliverBinaryFile(ContentType.IMAGE_PNG, defaultRoot, overrideRoot, request, writer, false);
		}
		else if (type.equals("ico")) {
			this.deliverBinaryFile(ContentType.IMAGE_ICO, defaultRoot, overrideRoot, request, writer, false);
		}
		else if (type.equals("svg")) {
			this.deliverBinaryFile(ContentType.IMAGE_SVG, defaultRoot, overrideRoot, request, writer, false);
		}
		else if (type.equals("upl")) {
			this.runMain(catalog, defaultRoot, overrideRoot, request, writer);
		}
		else if (type.equals("")) {
			this.replyComplex(request, writer, 403, "Forbidden.", "403 Forbidden: Directory listing denied for '" + request.getSegmentManager().getAppPath() + "'.");
		}
		else {
			this.replyComplex(request, writer, 404, "Not found.", "Unsupported file type for '" + request.getSegmentManager().getAppPath() + "'.");
		}

	} //deliverByFileType


	/**
	 * Send a complex response page.
	 *
	 * @param code the code
	 * @param title the title
	 * @param body the body
	 * @param request the request to reply to
	 * @param writer the writer to send the response with
	 */
	private void replyComplex(AnalyzedRequest request, ResponseWriter writer, int code, String title, String body) {

		this.logSource.info(8000, code + " " + title + " " + body);

		writer.setStatus(code);

		try {
			PrintStream out = writer.getPrintStream(ContentType.TEXT_XHTML, Charset.UTF_8);

			out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			out.println("<!DOCTYPE html>");
			out.print("<html xmlns=\"http://www.w3.org/1999/xhtml\">");
			out.print("<head><title>" + code + " " + title + "</title></head>");
			out.print("<body><p>" + body + "</p></body>");
			out.print("</html>");
		}
		catch (IOException ex) {
			this.logSource.error(8000, "We got an exception while replyComplex.", ex);
		}
		finally {
			try {
				writer.close();
			}
			catch (Exception ex) {
				this.logSource.fatal(8000, "This should never happen: Couldn't Flush/close stream for replyComplex.", ex);
			}
		}
	} // replyComplex


	/**
	 * Sends a page whose body is the given html code.
	 * @param code the HTTP response code
	 * @param title the title for the html page
	 * @param body just for the logger
	 * @param html the html code for the body
	 * @param request the request to take information from
	 * @param writer the writer through which the response is delivered
	 */
	private void replyHtmlBody(AnalyzedRequest request, ResponseWriter writer, int code, String title, String body, String html) {

		this.logSource.info(8000, code + " " + title + " " + body);

		writer.setStatus(code);

		try {

			PrintStream out = writer.getPrintStream(ContentType.TEXT_XHTML, Charset.UTF_8);
			out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			out.println("<!DOCTYPE html>");
			out.print("<html xmlns=\"http://www.w3.org/1999/xhtml\">");
			out.print("<head><title>" + code + " " + title + "</title></head>");
			out.print("<body>" + html + "</body>");
			out.print("</html>");

		}
		catch (IOException ex) {
			this.logSource.error(8000, "We got an exception while replyComplex.", ex);
		}
		finally {
			try {
				writer.close();
			}
			catch (Exception ex) {
				this.logSource.fatal(8000, "This should never happen: Couldn't Flush/close stream for replyHtmlBody.", ex);
			}
		}
	} // replyHtmlBody


	/**
	 * Sends an info page listing the pipelines.
	 *
	 * @param request the request to reply to
	 * @param writer the writer to send the response with
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private void replyInfo(AnalyzedRequest request, ResponseWriter writer) throws IOException {

		PrintStream out = writer.getPrintStream(ContentType.TEXT_HTML, Charset.UTF_8);

		// The server's application lists its running pipelines (the desktop window keeps no list of open ones).
		for (Pipeline pipeline : this.facelessLayer.getPipelineObjects()) {
			out.print(PipelineXML.pipelineToXml(pipeline));
		}

		out.print("<p>End of info.</p>");

		out.flush();
		out.close();
	} //replyInfo


	/**
	 * Write an redirect response.
	 *
	 * @param url the url - could be absolute or relative
	 * @param seconds the number of seconds before redirecting.
	 * @param request the request
	 * @param writer the writer
	 */
	private void redirect(AnalyzedRequest request, ResponseWriter writer, String url, int seconds) {

		this.logSource.detail(8000, "Redirect: '" + url + "'");

		try {
			PrintStream out = writer.getPrintStream(ContentType.TEXT_HTML, Charset.UTF_8);

			out.print("<html><head>" + "<meta HTTP-EQUIV=\"REFRESH\" content=\"" + seconds + "; url=" + url + "\">"
				+ "</head></html>");

			writer.close();

		}
		catch (IOException ex) {
			this.logSource.warn(8000, "Redirect for '" + url + "' could not be carried out.", ex);
		}

	} //redirect


	/**
	 * Executes the '_initialize.upl' files.
	 *
	 * @param catalog the path catalog for this request
	 * @param defaultRoot the default root dir
	 * @param overrideRoot Either null or an override root dir
	 * @param request the request
	 * @param writer the writer
	 */
	private void runInitialize(CatalogRewriteResolver catalog, String defaultRoot, String overrideRoot, AnalyzedRequest request, ResponseWriter writer) {

		this.runUpl(catalog, defaultRoot, overrideRoot, UplCallType.initialize, request, writer);
	}


	/**
	 * Executes the requested upl file.
	 *
	 * @param catalog the path catalog for this request
	 * @param defaultRoot the default root dir
	 * @param overrideRoot Either null or an override root dir
	 * @param request the request
	 * @param writer the writer
	 */
	private void runMain(CatalogRewriteResolver catalog, String defaultRoot, String overrideRoot, AnalyzedRequest request, ResponseWriter writer) {

		this.runUpl(catalog, defaultRoot, overrideRoot, UplCallType.main, request, writer);
	}


	/**
	 * Executes the '_finalize.upl' files.
	 * 
	 * @param catalog the path catalog for this request
	 * @param defaultRoot the default root dir
	 * @param overrideRoot Either null or an override root dir
	 * @param request the request
	 * @param writer the writer
	 */
	private void runFinalize(CatalogRewriteResolver catalog, String defaultRoot, String overrideRoot, AnalyzedRequest request, ResponseWriter writer) {

		this.runUpl(catalog, defaultRoot, overrideRoot, UplCallType.finalize, request, writer);
	}


	/**
	 * Runs a upl file. For main the requested file is run. For initialize and finalize the file is searched from the
	 * deepest folder of the path upwards; if none is found, the one in the folder of the app path is taken.
	 *
	 * @param catalog the path catalog for this request
	 * @param defaultRoot the default root dir
	 * @param overrideRoot Either null or an override root dir
	 * @param request the original request
	 * @param writer the writer to write the response to
	 * @param uplCallType the upl call type
	 */
	private void runUpl(
		CatalogRewriteResolver catalog,
		String defaultRoot,
		String overrideRoot,
		UplCallType uplCallType,
		AnalyzedRequest request,
		ResponseWriter writer) {

		try {
			String replacedUplCode = "";
			DiskFile uplFile = null;
			String entryPoint = null;
			boolean mainChosen = true;
			String uplFileName = null;

			if (uplCallType != UplCallType.main) {

				boolean uplFileFound = false;
				int level = request.getSegmentManager().getAppSegmentCount() - 1;
				while (level >= 0) {
					StringBuilder builder = new StringBuilder();
					builder.append("/");
					for (int i = 0; i < level; i++) {
						builder.append(request.getSegmentManager().getAppSegment(i).getBasename() + "/");
					}
					builder.append("_" + uplCallType.name() + ".upl");
					String uplFileNameTmp = builder.toString();

					//If the rootDir is set it can be different to the default root dir:
					DiskFile uplFileTmp = this.resolveFile(defaultRoot, overrideRoot, request, uplFileNameTmp);
					uplFileName = uplFileNameTmp;
					uplFile = uplFileTmp;
					if (uplFileTmp.exists()) {

						uplFileFound = true;
						break;
					}
					mainChosen = false;
					level--;
				}
				if (!uplFileFound) {

					//No file was found on the levels: the one in the folder of the app path is used:
					uplFileName = request.getSegmentManager().getAppPathTo() + "_" + uplCallType.name() + ".upl";
					uplFile = this.resolveFile(defaultRoot, overrideRoot, request, uplFileName);
				}
			}

			else {

				//The main file is the requested file:
				uplFileName = request.getSegmentManager().getAppPath();
				uplFile = this.resolveFile(defaultRoot, overrideRoot, request, uplFileName);
			}

			if (uplFile.exists()) {
				try {
					replacedUplCode = uplFile.readToStringBuffer("UTF-8").toString();

					replacedUplCode = this.replacePlaceholders(replacedUplCode, this, request, defaultRoot, true);

					HashMap constants = new HashMap<>();
					try {
						Module usedModule = null;
						Pipeline usedPipelineImplementation = null;

						if (request instanceof AnalyzedRequestForPipelineApp2) {
							AnalyzedRequestForPipelineApp2 barav = (AnalyzedRequestForPipelineApp2) request;
							usedPipelineImplementation = barav.getPipeline();
							if (usedPipelineImplementation != null) {
								usedModule = usedPipelineImplementation.getGuiModule();
							}
						}

						if (usedPipelineImplementation == null) {
							//A page outside a pipeline session runs in a pipeline of its own:
							usedPipelineImplementation = new Pipeline(UpcastApplication.applicationInstanceSingleton, null, Module.ClientType.API, uplFileName, null);
						}

						this.prepareUplVariables(request, defaultRoot);

						if (uplCallType == UplCallType.main) {
							if (request.getFunctionName() != null) {
								entryPoint = request.getFunctionName();
							}
							else if (request.getUplCall() == null && request.getFunctionCall() == null) {
								entryPoint = "main";
							}
						}
						else if (uplCallType == UplCallType.initialize) {
							if (mainChosen) {
								entryPoint = "initialize";
							}
							else {
								entryPoint = "initializeFallback";
							}
						}
						else if (uplCallType == UplCallType.finalize) {
							if (mainChosen) {
								entryPoint = "finalize";
							}
							else {
								entryPoint = "finalizeFallback";
							}
						}

						if (request.getUplCall() != null) {
							this.logSource.detail(8000, uplCallType.name() + ": executing file '" + uplFileName + "' [upl code: " + request.getUplCall() + "].");
						}
						else if (request.getFunctionCall() != null) {
							this.logSource.detail(8000, uplCallType.name() + ": executing file '" + uplFileName + "' [entry point: " + request.getFunctionCall() + "].");
						}
						else {
							this.logSource.detail(8000, uplCallType.name() + ": executing file '" + uplFileName + "' [entry point: " + entryPoint + "()].");
						}

						ServerComponent serverBridge = new ServerComponent(
							this,
							request,
							writer,
							this.facelessLayer,
							usedPipelineImplementation,
							usedModule,
							catalog
						);

						Pair retPair = UPLRunner.runUplForServer(
							request.getUplCall(),
							request.getFunctionCall(),
							entryPoint,
							request.getNodeId(),
							serverBridge,
							this.logSource,
							constants,
							replacedUplCode,
							uplFile
						);
						UPLValue ret = (UPLValue) retPair.first();
						this.logSource.detail(8000, uplCallType.name() + ": return value: " + ret);
						//The value of a page's main() is the answer, unless the page sent one itself:
						if (uplCallType == UplCallType.main && !writer.isResponseSent()) {
							writer.writeString(ret.getAsString());
						}
					}
					catch (PrgBase ex) {
						request.setExceptionOccurred(true);
						this.logSource.error(8000, uplCallType.name() + ": We got an exception while processing '" + uplFileName + "'.", ex);
					}
				}
				catch (Exception ex) {
					request.setExceptionOccurred(true);
					this.logSource.error(8000, uplCallType.name() + ": We got an exception while processing '" + uplFileName + "'.", ex);
				}
			} //if uplFile.exists:
			else {
				if (uplCallType == UplCallType.main) {
					this.logSource.error(
						8000,
						uplCallType.name() + ": We got no file '" + uplFileName + "' for main. Local path of file: " + uplFile
					);
				}
				else {
					this.logSource.detail(
						8000,
						uplCallType.name() + ": no action since file '" + uplFileName + "' does not exist. Local path of file: " + uplFile
					);
				}
			}

		} //try
		catch (Exception ex) {
			request.setExceptionOccurred(true);
			this.logSource.error(8000, uplCallType.name() + ": We got an exception while processing '" + request.toString() + "':", ex);
		}

	} //runUpl


	/**
	 * Delivers a binary file.
	 *
	 * @param contentType the content type
	 * @param defaultRoot the default root dir
	 * @param overrideRoot Either null or an override root dir for this request
	 * @param request the request
	 * @param writer the writer
	 * @param replacePlaceholders the replace placeholders
	 */
	private void deliverBinaryFile(
		ContentType contentType,
		String defaultRoot,
		String overrideRoot,
		AnalyzedRequest request,
		ResponseWriter writer,
		boolean replacePlaceholders) {

		this.logSource.detail(8000, "Deliver the binary file '" + request.getSegmentManager().getAppPath() + "'");

		String rootDir = this.trimTrailingSlash(defaultRoot);
		InputStream inputStream = null;

		if (request.getSegmentManager().getAppPathBasename().startsWith("_")) {
			this.replyComplex(request, writer, 403, "Forbidden.", "File '" + request.getSegmentManager().getAppPath() + "' forbidden.");
			return;
		}

		DiskFile localFile = this.resolveFile(rootDir, overrideRoot, request, request.getSegmentManager().getAppPath());

		this.logSource.detail(8000, "Local path of file: '" + localFile + "'");

		if (localFile.exists()) {
			try {

				writer.startResponse();

				if (contentType.hasCharset()) {
					writer.setHeader("Content-Type", contentType.getMimeType() + "; charset=UTF-8");
				}
				else {
					writer.setHeader("Content-Type", contentType.getMimeType());
				}

				if (localFile.getFile().lastModified() == 0) {

					//Could not get last modification date.
					writer.setDate("Last-Modified", System.currentTimeMillis());
				}
				else {
					writer.setDate("Last-Modified", localFile.getFile().lastModified());
				}

				inputStream = localFile.getInputStream(true);

				if (replacePlaceholders) {
					String string = localFile.readToStringBuffer("UTF-8").toString();
					string = this.replacePlaceholders(string, this, request, rootDir, false);

					for (Pair pair : request.getReplacements()) {
						string = string.replaceAll((String) pair.first(), (String) pair.second());
					}

					writer.writeString(string);
				}
				else {

					writer.writeStream(inputStream);
				}

			} //try
			catch (Exception ex) {
				this.logSource.error(8000, "We got an exception while delivering the binary file '" + request.getSegmentManager().getAppPath() + "'.", ex);
			}
			finally {
				try {
					if (inputStream != null) {
						inputStream.close();
					}
				}
				catch (Exception ex) {
					this.logSource.fatal(
						8000, "This should never happen: Couldn't Flush/close stream for binary file '" + request.getSegmentManager().getAppPath() + "'.", ex
					);
				}
			}
		} //if exists
		else {
			this.logSource.detail(8000, "The requested local file does not exist.");
			this.replyComplex(request, writer, 404, "Not found.", "File '" + request.getSegmentManager().getAppPath() + "' not found.");
		}

	} //deliverBinaryFile

	/**
	 * Replaces some basic placeholders in the string. 
	 *
	 * @param s the string.
	 * @param server the server
	 * @param request the request
	 * @param rootDir the root dir
	 * @param uplCode true if s is UPL code: a parameter's text then has its quotes and backslashes escaped, so that it
	 * stays inside the string literal of its placeholder
	 * @return the resulting string.
	 */
	public static String replacePlaceholders (String s, Server server, AnalyzedRequest request, String rootDir, boolean uplCode) {

		String prefix = null;
		String postfix = "###";

		prefix = "###server:";
		if (s.contains(prefix)) {
			s = s.replaceAll(prefix + "localUserBaseDir" + postfix, server.getLocalUserBaseDir());
			s = s.replaceAll(prefix + "tmpDir" + postfix, server.getTmpDir());
			s = s.replaceAll(prefix + "hostAddress" + postfix, server.getHostAddress());
			s = s.replaceAll(prefix + "port" + postfix, "" + server.getPort());
			s = s.replaceAll(prefix + "authority" + postfix, server.getAuthority());
		}

		prefix = "###session:";
		if (s.contains(prefix)) {
			if (request.getSession() != null) {
				s = s.replaceAll(prefix + "ssid" + postfix, request.getSession().getSsid());
				s = s.replaceAll(prefix + "rootDir" + postfix, rootDir);
				s = s.replaceAll(prefix + "closeDir" + postfix, request.getSession().getCloseDir());
				s = s.replaceAll(prefix + "tmpDir" + postfix, request.getSession().getTmpDir());
			}
		}

		prefix = "###request:";
		if (s.contains(prefix)) {
			s = s.replaceAll(prefix + "uuid" + postfix, request.getUuid() + "");
			s = s.replaceAll(prefix + "timeStamp" + postfix, request.getTimeStamp());
			s = s.replaceAll(prefix + "rootDir" + postfix, rootDir);
			s = s.replaceAll(prefix + "tmpDir" + postfix, request.getTmpDir());
			s = s.replaceAll(prefix + "originalPath" + postfix, request.getSegmentManager().getOrigPath());
			s = s.replaceAll(prefix + "serverPath" + postfix, request.getSegmentManager().getServerPath());
			s = s.replaceAll(prefix + "sessioninfoPath" + postfix, request.getSegmentManager().getSessionInfoPath());
			s = s.replaceAll(prefix + "serverSessioninfoPath" + postfix, request.getSegmentManager().getServerPath() + request.getSegmentManager().getSessionInfoPath());
			s = s.replaceAll(prefix + "appPath" + postfix, request.getSegmentManager().getAppPath());
			s = s.replaceAll(prefix + "appPathBasename" + postfix, request.getSegmentManager().getAppPathBasename());
			s = s.replaceAll(prefix + "appPathFilename" + postfix, request.getSegmentManager().getAppPathFilename());
			s = s.replaceAll(prefix + "appPathExtension" + postfix, request.getSegmentManager().getAppPathExtension());
			s = s.replaceAll(prefix + "appPathTo" + postfix, request.getSegmentManager().getAppPathTo());
			if (request.getRequest().getQuery().containsKey("request:uplCall")) {
				s = s.replaceAll(prefix + "uplCall" + postfix, Matcher.quoteReplacement(request.getRequest().getQuery().get("request:uplCall")));
			}
			if (request.getRequest().getQuery().containsKey("request:functionCall")) {
				s = s.replaceAll(prefix + "functionCall" + postfix, Matcher.quoteReplacement(request.getRequest().getQuery().get("request:functionCall")));
			}
			if (request.getRequest().getQuery().containsKey("request:functionName")) {
				s = s.replaceAll(prefix + "functionName" + postfix, Matcher.quoteReplacement(request.getRequest().getQuery().get("request:functionName")));
			}

		}

		prefix = "###param:";
		if (s.contains(prefix)) {
			for (Map.Entry<String, String> entry : request.getRequest().getQuery().entrySet()) {

				if (entry.getKey().equals("request:node-id")) {
				}
				else if (entry.getKey().equals("request:uplCall")) {
					s = s.replaceAll(prefix + "uplCall" + postfix, Matcher.quoteReplacement(request.getRequest().getQuery().get("request:uplCall")));
				}
				else if (entry.getKey().equals("request:functionCall")) {
					s = s.replaceAll(prefix + "functionCall" + postfix, Matcher.quoteReplacement(request.getRequest().getQuery().get("request:functionCall")));
				}
				else if (entry.getKey().equals("request:functionName")) {
					s = s.replaceAll(prefix + "functionName" + postfix, Matcher.quoteReplacement(request.getRequest().getQuery().get("request:functionName")));
				}
				else {
					// parameter names and values are taken literally
					String value = uplCode ? entry.getValue().replaceAll("[\"'\\\\]", "\\\\$0") : entry.getValue();
					s = s.replaceAll(Pattern.quote(prefix + entry.getKey() + postfix), Matcher.quoteReplacement(value));
				}
			}
		}

		return s;

	} //replacePlaceholders


	/**
	 * Resolve file.
	 *
	 * @param defaultRoot the default root
	 * @param overrideRoot the override root. Either null or a valid path
	 * @param request the request
	 * @param uplFileName the upl file name
	 * @return the disk file
	 */
	private DiskFile resolveFile(String defaultRoot, String overrideRoot, AnalyzedRequest request, String uplFileName) {

		DiskFile localFile = null;

		if (request.getSegmentManager().getLeading() != null) {
			//the override root of the path:

			localFile = new DiskFile(request.getSegmentManager().getLeading() + uplFileName);
		}
		else if (overrideRoot != null) {
			//the override root feature:

			localFile = new DiskFile(overrideRoot + uplFileName);

			if (!localFile.exists()) {

				localFile = new DiskFile(defaultRoot + uplFileName);
			}
		}
		else {
			localFile = new DiskFile(defaultRoot + uplFileName);
		}

		return localFile;
	}


	/**
	 * Tries to start a server by initializing some needed temporary folders and binding a connection to it.
	 * @param facelessLayer the faceless layer to be used
	 * @param logsource the logsource to send messages to
	 * @param port the port of the server
	 * @param localUserBaseDir The local user base dir - must exist
	 * @param serverWorkDir either an existing directory (no URL) in which the work directory of the server is
	 * created, or an empty string to create it in the system temp dir. See the constructor.
	 * @param overrideRootDir Absolute path to the location that shall override the local rootdir for /management.
	 * @param deleteTmp If this value is set to true, after each request the tmp dir of this request will be deleted,
	 * i.e. only during handling the request the extracted file or other local files will be available. Set this to
	 * false allows to inspect the content of such files after each request.
	 * @return true if the server was started
	 * @throws UPLEvalException if the server could not be started on the specified port
	 */
	public static boolean startServer(
		UpcastApplication facelessLayer,
		LogSource logsource,
		int port,
		String localUserBaseDir,
		String serverWorkDir,
		String overrideRootDir,
		boolean deleteTmp)
		throws UPLEvalException {

		boolean success = false;
		logsource.debug(8000, "Trying to start server on port:" + port);

		if (!Server.connections.containsKey(new Integer(port))) {
			try {

				Server server = new Server(port, localUserBaseDir, facelessLayer, logsource, serverWorkDir, overrideRootDir, deleteTmp);
				logsource.info(8000, "Server is now started on hostAddress:" + server.hostAddress + " and port:" + port + ", work dir: " +
					server.getWorkDir()
				);
				success = true;

			} //try
			catch (UPLEvalException ex) {
				throw ex;
			} //try
			catch (Exception ex) {

				logsource.fatal(8000, "Server could not be started on port " + port + ": ", ex);
				throw new UPLEvalException("Server could not be started on port " + port);
			} //catch
		}
		//If the server is already running
		else {
			logsource.error(8000, "Server is already started on port:" + port);
		}

		return success;

	} //startServer


	/**
	 * Stops a server.
	 *
	 * @param port the port
	 * @return true, if successful
	 */
	public static boolean stopServer(int port) {

		boolean success = false;

		if (!Server.servers.containsKey(new Integer(port))) {
			System.out.println("there is no server started on port " + port);
		}
		else {
			//Retrieve the connection which shall be closed

			Connection connection = Server.connections.get(new Integer(port));

			try {
				//Close the connection, removes the connection and server

				connection.close();
				Server.connections.remove(new Integer(port));
				Server.servers.remove(new Integer(port));

				success = true;

			} //try
			catch (IOException ex) {
				ex.printStackTrace();
			} //catch
		} //if server is not running

		return success;

	} //stopServer


	/**
	 * Retrieves a server given by a port
	 * @param port the port
	 * @return the server
	 */
	public static Server getServer(int port) {

		//If the server has been started already
		if (Server.servers.containsKey(new Integer(port))) {
			return Server.servers.get(new Integer(port));
		}
		else {
			return null;
		}

	} //getServer


	/**
	 * Finds a session by its SSID in all servers.
	 *
	 * @param ssid The SSID
	 * @return the session
	 */
	public static Session findSession(String ssid) {

		Session session = null;

		for (Integer key : Server.servers.keySet()) {
			session = Server.servers.get(key).sessionManager.getSession(ssid);
			if (session != null) {
				break;
			}
		}

		return session;

	} //findSession


	/**
	 * Returns the user database of this server.
	 *
	 * @return the user database
	 */
	public UserDatabase getUserDatabase() {

		return this.userDatabase;

	} //getUserDatabase


	/**
	 * Returns the session registry
	 * @return the session registry
	 */
	public SessionRegistry getSessionManager() {

		return this.sessionManager;

	} //getSessionManager


	/**
	 * Convenience method. Creates a session in the session registry.
	 * 
	 * @param sessionClass the session class
	 * @return the session
	 */
	public Session createSession(String sessionClass, User user, String startPath) {

		return this.sessionManager.createSession(sessionClass, user, startPath);

	} //createSession


	/**
	 * Returns whether the server contains a UPL variable for the qualified name.
	 * @param qualifiedName the qualified name
	 * @return true/false
	 */
	public boolean existsVariable (QualifiedName qualifiedName) {

		return this.variableStore.containsVariable(qualifiedName);

	}


	/**
	 * Returns the type of a UPL variable or an exception if it does not exists.
	 * @param qualifiedName the qualified name
	 * @return the type
	 * @throws UPLException the evaluation exception
	 */
	public int getVariableType (QualifiedName qualifiedName)
		throws UPLException {

		return this.variableStore.getVariableType(qualifiedName);

	}


	/**
	 * Sets a UPL variable.
	 * @param qualifiedName the qualified name
	 * @param type the type
	 * @param value the value
	 * @throws UPLException the evaluation exception
	 */
	public void setVariableValue (QualifiedName qualifiedName, int type, UPLValue value)
		throws UPLException {

		this.variableStore.setVariable(qualifiedName, type, value);

	}


	/**
	 * Gets a UPL variable.
	 *
	 * @param qualifiedName the qualified name
	 * @return the upl variable
	 */
	public UPLValue getVariableValue (QualifiedName qualifiedName) {

		return this.variableStore.getVariable(qualifiedName);

	}


	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {

		StringBuilder sb = new StringBuilder();

		sb.append("Server:");
		sb.append("\n authority                : " + this.authority);
		sb.append("\n deleteTmpDirOfRequests   : " + this.deleteTmpDirOfRequests);
		sb.append("\n localUserBaseDir         : " + this.localUserBaseDir);
		sb.append("\n overrideManagementRootDir: " + this.overrideManagementRootDir);
		sb.append("\n workDir                  : " + this.workDir);
		sb.append("\n tmpDir                   : " + this.tmpDir);
		sb.append("\n sessionsCloseDir         : " + this.sessionsCloseDir);
		sb.append("\n sessionsTmpDir           : " + this.sessionsTmpDir);
		sb.append("\n requestsTmpDir           : " + this.requestsTmpDir);
		sb.append("\n requestsLogDir           : " + this.requestsLogDir);

		return sb.toString();

	} //toString


	@Override
	public void process(Transport transport) throws IOException {
		this.transportProcessor.process(transport);

	}


	@Override
	public void stop() throws IOException {
		this.transportProcessor.stop();

	}

} //Server
