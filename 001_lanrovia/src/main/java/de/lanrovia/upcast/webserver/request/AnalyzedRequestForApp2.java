/*
 * Holds the session part of an analyzed app request: whether the path asked for an ssid- segment,
 * the ssid and Session that segment resolved to, and the results of the SCID and SUUID cookie
 * checks. The static analyzers of the subclasses fill these fields through the setters after
 * splitting the path, and later code reads them back. isSessionInvalid combines the requested flag
 * with a missing session.
 */
package de.lanrovia.upcast.webserver.request;

import de.lanrovia.upcast.webserver.session.Session;
import de.lanrovia.upcast.webserver.session.SessionRegistry;
import de.lanrovia.util.log.LogSource;

import org.simpleframework.http.Request;

public abstract class AnalyzedRequestForApp2 extends AnalyzedRequest {
    private String ssid = null;
    private SessionRegistry sessionsManager = null;
    /**
     * Set when the third path segment starts with ssid-, even if the registry has no such session.
     */
    private boolean ssidRequested = false;
    private Session session = null;
    private boolean scidValid = false;
    private boolean suuidValid = false;

    public AnalyzedRequestForApp2(final LogSource log, final Request request, final SegmentManager segmentManager,
            final SessionRegistry sessionsManager) {
        super(log, request, segmentManager);

        this.sessionsManager = sessionsManager;
    }

    @Override
    public boolean hasSession() {
        if (session != null) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isSsidRequested() {
        return ssidRequested;
    }

    public void setSsidRequested(final boolean ssidRequested) {
        this.ssidRequested = ssidRequested;
    }

    /**
     * True when the path named an ssid- segment for which no session exists.
     */
    public boolean isSessionInvalid() {
        return ssidRequested && session == null;
    }

    @Override
    public Session getSession() {
        return session;
    }

    public void setSession(final Session session) {
        this.session = session;
    }

    public void setSSID(final String ssid) {
        this.ssid = ssid;
    }

    /**
     * The shown analyzers set ssid only after the registry confirms that the session exists, so an
     * ssid- segment naming an unknown session leaves this false.
     */
    public boolean hasSSID() {
        if (ssid != null) {
            return true;
        } else {
            return false;
        }
    }

    public String getSsid() {
        return ssid;
    }

    public boolean isScidValid() {
        return scidValid;
    }

    public void setScidValid(final boolean scidValid) {
        this.scidValid = scidValid;
    }

    public void setSuuidValid(final boolean suuidValid) {
        this.suuidValid = suuidValid;
    }
}
