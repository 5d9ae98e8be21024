package de.lanrovia.upcast.webserver.session;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.upl.prg.UPLException;
import de.lanrovia.upcast.upl.util.UPLVariableStore;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.params.ParameterizedPipeline;
import de.lanrovia.upcast.util.namespace.QualifiedName;
import de.lanrovia.upcast.webserver.websocket.SessionWebsocket2;
import de.lanrovia.upcast.webserver.server.CatalogRewriteResolver;
import de.lanrovia.upcast.webserver.server.Server;
import de.lanrovia.upcast.webserver.user.User;
import de.lanrovia.upcast.webserver.user.UserDatabase;
import de.lanrovia.util.Utility;
import de.lanrovia.util.inout.DiskFile;

import java.util.Vector;

public class Session {

// -------------------------------------------------------------------------------------------------------------------
// Static properties
// -------------------------------------------------------------------------------------------------------------------

	static private long s_ssidCounter = 0;
	/**
	 * Both counters are static, so SSIDs and SCIDs are numbered across all sessions in the
	 * process; they start at 0 and are pre-incremented, so the first ids are ssid-1 and scid-1.
	 */
	static private long s_scidCounter = 0;

// -------------------------------------------------------------------------------------------------------------------
// Functionality:Properties
// -------------------------------------------------------------------------------------------------------------------

	private Server m_server = null;

	/**
	 * Counter-based id assigned once in the constructor; the registries key sessions by it, and
	 * deleteFiles uses it as the directory name under the server's request temp and log dirs.
	 */
	private String m_ssid = null;
	/**
	 * SCIDs issued by getScid and not yet released; the shared counter makes each id unique, so
	 * each appears at most once.
	 */
	private Vector<String> m_scids = null;

	/**
	 * Random id built from Utility.generateUUID; the session managers use it as a second lookup
	 * key next to the SSID.
	 */
	private String m_suuid = null;

	private String m_closeDir = null;
	/**
	 * Null until setTmpDir is called; deleteFiles and createPathMappings concatenate it into
	 * paths, so it should be set before either of them runs.
	 */
	private String m_tmpDir = null;

	private long m_creationTime = -1;
	private long m_lastUsedTime = -1;

	/**
	 * False at construction and changed only by setConnected; isSecured reports this same flag.
	 */
	private boolean m_connected = false;

	/**
	 * True unless the constructor received a user; setLoginRequired can change it later,
	 * independently of m_user.
	 */
	private boolean m_loginRequired = true;

	/**
	 * Set only through setUserDatabase and null until then.
	 */
	private UserDatabase m_accessRights = null;
	private User m_user = null;

	private String m_displayName = null;

	/**
	 * Store named "session" that holds the session's variables; the variable methods below only
	 * delegate to it.
	 */
	private UPLVariableStore m_variables = null;

	private Pipeline m_pipeline = null;
	private ParameterizedPipeline m_pipelineRunner = null;

	private SessionWebsocket2 m_state = null;

	/**
	 * Kept without a trailing slash (see setRootDir) because createPathMappings appends "/".
	 */
	private String m_rootDir = null;

	private String m_entryRequest = null;

	/**
	 * Holds at most one URL at a time: setPendingUrl keeps the first value, and getPendingUrl
	 * clears it.
	 */
	private String m_pendingUrl = null;

	// -------------------------------------------------------------------------------------------------------------------
	// Constructors and destructor
	// -------------------------------------------------------------------------------------------------------------------

	public
	Session(final Server p_server, final String p_displayname, final User p_user, final String p_request)
	{
		super();

		m_server = p_server;

		m_creationTime = System.currentTimeMillis();
		m_connected = false;

		// Both ids are created in the constructor, so getSsid and getSUUID never return null once
		// the object exists.
		m_ssid = generateSSID();
		m_suuid = generateSUUID();
		m_scids = new Vector<String>();

		// A null user means the session starts anonymous and must log in; a given user is stored
		// and the login requirement is cleared.
		if (p_user == null) {
			m_loginRequired = true;
		} else {
			m_loginRequired = false;
			m_user = p_user;
		}
		m_displayName = p_displayname;
		m_entryRequest = p_request;

		m_variables = new UPLVariableStore("session");
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Functionality:Files and directories
	// -------------------------------------------------------------------------------------------------------------------

	public void
	deleteFiles()
	{

		// delete the session specific temp dir
		(new DiskFile(m_tmpDir)).deleteRecursively(m_tmpDir);

		// delete the requests tmp dir
		String l_requestTmpDir = getServer().getRequestsTmpDir() + "/" + this.getSsid();
		(new DiskFile(l_requestTmpDir)).deleteRecursively(l_requestTmpDir);

		// delete the requests log dir
		String l_requestsLogDir = m_server.getRequestsLogDir() + "/" + this.getSsid();
		(new DiskFile(l_requestsLogDir)).deleteRecursively(l_requestsLogDir);

	}

	// -------------------------------------------------------------------------------------------------------------------
	// Functionality:Server
	// -------------------------------------------------------------------------------------------------------------------

	public Server
	getServer()
	{
		return m_server;
	}

	public void
	setPendingUrl(final String p_pendingUrl)
	{
		// Only the first URL is kept while one is pending, so set(A), set(B), get() yields A and B
		// is lost.
		if (m_pendingUrl == null) {
			m_pendingUrl = p_pendingUrl;
		}
	}

	public String
	getPendingUrl()
	{
		// Read-and-clear: the value is returned once, and later calls yield null until
		// setPendingUrl stores a new one, so the first caller to read it consumes it.
		String l_pendingUrl = m_pendingUrl;
		m_pendingUrl = null;
		return l_pendingUrl;
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Functionality:SSID and SCID
	// -------------------------------------------------------------------------------------------------------------------

	private String
	generateSSID()
	{
		long l_id;
		// Locking on the class makes the increment of the shared counter atomic, so concurrent
		// constructions never receive the same SSID.
		synchronized (Session.class) {
			l_id = ++s_ssidCounter;
		}
		return "ssid-" + l_id;
	}

	/**
	 * Despite the getter name, each call mints a new SCID from the process-wide counter and
	 * records it in this session's list. The ids one session receives are therefore not
	 * consecutive when other sessions request SCIDs in between.
	 */
	public String
	getScid()
	{
		long l_id;
		synchronized (Session.class) {
			l_id = ++s_scidCounter;
		}
		String l_scid = "scid-" + l_id;
		m_scids.add(l_scid);
		return l_scid;
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Functionality:SUUID
	// -------------------------------------------------------------------------------------------------------------------

	private String
	generateSUUID()
	{
		// The "suuid-" prefix keeps these ids apart from the "ssid-" and "scid-" ids built above.
		return "suuid-" + Utility.generateUUID();
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Functionality:Displayname
	// -------------------------------------------------------------------------------------------------------------------

	public String
	getName()
	{
		return m_displayName;
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Functionality:Entry request
	// -------------------------------------------------------------------------------------------------------------------

	public String
	getStartPath()
	{
		return m_entryRequest;
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Functionality:Directories
	// -------------------------------------------------------------------------------------------------------------------

	public String
	getCloseDir()
	{
		return m_closeDir;
	}

	public void
	setCloseDir(final String p_closeDir)
	{
		m_closeDir = p_closeDir;
	}

	public String
	getTmpDir()
	{
		return m_tmpDir;
	}

	public void
	setTmpDir(final String p_tmpDir)
	{
		m_tmpDir = p_tmpDir;
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Functionality:Close
	// -------------------------------------------------------------------------------------------------------------------

	public boolean
	isConnected()
	{
		return m_connected;
	}

	public void
	setConnected(final boolean p_flag)
	{
		m_connected = p_flag;
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Functionality:Nature
	// -------------------------------------------------------------------------------------------------------------------

	public boolean
	isLoginRequired()
	{
		return m_loginRequired;
	}

	public void
	setLoginRequired(final boolean p_flag)
	{
		m_loginRequired = p_flag;
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Functionality:SSID
	// -------------------------------------------------------------------------------------------------------------------

	public String
	getSsid()
	{
		return m_ssid;
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Functionality:SCID
	// -------------------------------------------------------------------------------------------------------------------

	public boolean
	hasSCID(final String p_scid)
	{
		// Only ids issued by getScid and not yet released pass this test; null or foreign ids
		// return false.
		return m_scids.contains(p_scid);
	}

	public boolean
	releaseScid(final String p_scid)
	{
		// Returns false for an id that was never issued here or was already released, so a second
		// release of the same id reports false.
		if (m_scids.contains(p_scid)) {
			m_scids.remove(p_scid);
			return true;
		} else {
			return false;
		}
	}

	public Vector<String>
	getScids()
	{
		// Returns the live list, not a copy, so a caller that modifies it changes which SCIDs the
		// session accepts.
		return m_scids;
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Functionality:SUUID
	// -------------------------------------------------------------------------------------------------------------------

	public String
	getSUUID()
	{
		return m_suuid;
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Functionality:Access rights (UserDatabase)
	// -------------------------------------------------------------------------------------------------------------------

	public UserDatabase
	getUserDatabase()
	{
		return m_accessRights;
	}

	public void
	setUserDatabase(final UserDatabase p_userDatabase)
	{
		m_accessRights = p_userDatabase;
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Functionality:User management
	// -------------------------------------------------------------------------------------------------------------------

	public User
	getUser()
	{
		return m_user;
	}

	public void
	setUser(final User p_user)
	{
		// Leaves m_loginRequired unchanged; that flag only changes through setLoginRequired.
		m_user = p_user;
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Functionality:Pipeline
	// -------------------------------------------------------------------------------------------------------------------

	public Pipeline
	getPipeline()
	{
		return m_pipeline;
	}

	public void
	setPipeline(final Pipeline p_pipeline)
	{
		m_pipeline = p_pipeline;
	}

	public ParameterizedPipeline
	getPipelineRunner()
	{
		return m_pipelineRunner;
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Functionality:State
	// -------------------------------------------------------------------------------------------------------------------

	public void
	setState(final SessionWebsocket2 p_state)
	{
		m_state = p_state;
	}

	public SessionWebsocket2
	getState()
	{
		return m_state;
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Functionality:Root-dir
	// -------------------------------------------------------------------------------------------------------------------

	public String
	getRootDir()
	{
		return m_rootDir;
	}

	public void
	setRootDir(final String p_dir)
	{
		// Strips only one trailing slash: "/srv/root/" becomes "/srv/root", but "/srv/root//"
		// keeps one slash. A null argument throws NullPointerException.
		if (p_dir.endsWith("/")) {
			m_rootDir = p_dir.substring(0, p_dir.length() - 1);
		} else {
			m_rootDir = p_dir;
		}
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Functionality:Path mappings
	// -------------------------------------------------------------------------------------------------------------------

	public CatalogRewriteResolver
	createPathMappings()
	{

		// create a CatalogRewriteResolver with the session's path mappings
		CatalogRewriteResolver l_resolver = new CatalogRewriteResolver(m_server.getLogSource());

		// server-wide mappings
		l_resolver.resolveFromCatalog("server://server:localUserBaseDir/", m_server.getLocalUserBaseDir() + "/");

		// public web root-dir
		l_resolver.resolveFromCatalog("server://public:rootDir/", "jar:file:!/de/lanrovia/resources/server-assets/rootDir/public/");

		// session specific web root-dir
		l_resolver.resolveFromCatalog("server://session:rootDir/", m_rootDir + "/");

		// session specific temp-dir
		l_resolver.resolveFromCatalog("server://session:tmpDir/", this.getTmpDir() + "/");

		// server specfic tmp-dir
		l_resolver.resolveFromCatalog("server://server:tmpDir/", m_server.getTmpDir() + "/");

		return l_resolver;
	}

// -------------------------------------------------------------------------------------------------------------------
// Functionality:Variables
// -------------------------------------------------------------------------------------------------------------------

	public boolean
	existsVariable(final QualifiedName p_fullVariableName)
	{
		return m_variables.containsVariable(p_fullVariableName);
	}

	public int
	getVariableType(final QualifiedName p_fullVariableName)
	throws UPLException
	{
		return m_variables.getVariableType(p_fullVariableName);
	}

	/**
	 * p_variableIndex is passed unchanged to the store, so its meaning and any range checks belong
	 * to UPLVariableStore.setVariable.
	 */
	public void
	setVariableValue(final QualifiedName p_fullVariableName,
	            final int p_variableIndex,
	            final UPLValue p_value)
	throws UPLException
	{
		m_variables.setVariable(p_fullVariableName, p_variableIndex, p_value);
	}

	public UPLValue
	getVariableValue(final QualifiedName p_fullVariableName)
	{
		return m_variables.getVariable(p_fullVariableName);
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Functionality:Names used by the request analyzers and the session websocket
	// -------------------------------------------------------------------------------------------------------------------

	public String
	getId()
	{
		// Forwards to getSsid; this method and the next four add no logic of their own, so
		// behaviour changes belong in the methods they call.
		return getSsid();
	}

	public boolean
	isSecured()
	{
		// Reports the connection flag, so a session counts as secured exactly while
		// setConnected(true) is in effect.
		return isConnected();
	}

	public boolean
	isValidScid(final String p_scid)
	{
		return hasSCID(p_scid);
	}

	public String
	getSuuid()
	{
		return getSUUID();
	}

	public String
	getRootPath()
	{
		return getRootDir();
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Functionality:Object (POJO) methods
	// -------------------------------------------------------------------------------------------------------------------

	@Override
	public String
	toString()
	{
		StringBuilder l_sb = new StringBuilder();
		l_sb.append("Session:");
		l_sb.append("\n displayName  : " + m_displayName);
		l_sb.append("\n SSID         : " + m_ssid);
		// The user line shows getName() when a user is set and a placeholder otherwise; ids other
		// than the SSID, the pipeline and the variables are not printed.
		if (m_user != null) {
			l_sb.append("\n user         : " + m_user.getName());
		} else {
			l_sb.append("\n user         :-not set-");
		}
		l_sb.append("\n entryRequest : " + m_entryRequest);
		l_sb.append("\n rootDir      : " + m_rootDir);
		l_sb.append("\n tmpDir       : " + m_tmpDir);

		return l_sb.toString();
	}

}
