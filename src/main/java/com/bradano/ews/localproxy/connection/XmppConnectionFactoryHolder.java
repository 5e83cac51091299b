package com.bradano.ews.localproxy.connection;

import org.slf4j.LoggerFactory;

public class XmppConnectionFactoryHolder {

	private static XmppConnectionFactory factory;

	static {
		LoggerFactory.getLogger(XmppConnectionFactoryHolder.class);
		// Created once at class load, so getFactory always returns this same instance.
		factory = new XmppConnectionFactory();
	}

	public static XmppConnectionFactory getFactory() {
		return factory;
	}

}
