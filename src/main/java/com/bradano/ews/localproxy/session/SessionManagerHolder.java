/*
 * Holds one XmppSessionManager created at class load, so every listener shares its timeout state
 * and session count.
 */
package com.bradano.ews.localproxy.session;

public final class SessionManagerHolder {
    private static XmppSessionManager instance;

    static {
        instance = new XmppSessionManager();
    }

    public synchronized static XmppSessionManager getInstance() {
        return instance;
    }

}
