package com.bradano.ews.localproxy.proxy2;

import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestProxy extends ProxyTask{
	
	private static Logger log = LoggerFactory.getLogger(RequestProxy.class);
		
	public RequestProxy(InputStream input, OutputStream output){		
		super(input, output);
		// Only the label differs from ProxyTask, and it prefixes every log line and result string.
		super.label = "Request Local Proxy Process";		
	}
}
