/*
 * Holds one XmppConnectionFactory, created at class initialization and returned to every caller.
 */
package com.bradano.ews.localproxy.connection;

public class XmppConnectionFactoryHolder {

	private static XmppConnectionFactory factory;

	static {
		factory = new XmppConnectionFactory();
	}

	public static XmppConnectionFactory getFactory() {
		return factory;
	}

}
