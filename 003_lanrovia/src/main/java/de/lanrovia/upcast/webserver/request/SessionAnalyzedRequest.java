/*
 * Adds session state to an analysed request: the session id, whether an "ssid-" segment was
 * present, the resolved session, and whether the SCID and SUUID cookies validated. The create
 * methods of the subclasses fill these fields.
 */
package de.lanrovia.upcast.webserver.request;

import de.lanrovia.upcast.webserver.session.Session;
import de.lanrovia.upcast.webserver.session.SessionManager;
import de.lanrovia.util.log.LogSource;

import org.simpleframework.http.Request;

public abstract class SessionAnalyzedRequest extends AnalyzedRequest {
	private String ssid=null;
	private SessionManager sessionManager=null;
	private boolean ssidPresent=false;
	private Session session=null;
	/**
	 * Both validity flags default to false, and that is also their value for sessions that are not
	 * secured.
	 */
	private boolean scidValid=false;
	private boolean suuidValid=false;

	public SessionAnalyzedRequest(LogSource logSource,Request request,RequestPath requestPath,SessionManager sessionManager){
		super(logSource,request,requestPath);
		this.sessionManager=sessionManager;
	}

	@Override
	public boolean hasSession(){
		// Depends only on the resolved session, not on whether an ssid segment was given.
		return session!=null;
	}

	public boolean getSsidPresent(){
		return ssidPresent;
	}
	public void setSsidPresent(boolean ssidPresent){
		this.ssidPresent=ssidPresent;
	}

	@Override
	public Session getSession(){
		return session;
	}
	public void setSession(Session session){
		this.session=session;
	}
	public void setSsid(String ssid){
		this.ssid=ssid;
	}
	public boolean hasSsid(){
		return ssid!=null;
	}

	public String getSsid(){
		return ssid;
	}
	public boolean getScidValid(){
		return scidValid;
	}
	public void setScidValid(boolean valid){
		scidValid=valid;
	}
	public void setSuuidValid(boolean valid){
		suuidValid=valid;
	}
}
