package com.bradano.ews.localproxy.proxy2;

import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResponseProxy extends ProxyTask{
	
	private static Logger log = LoggerFactory.getLogger(ResponseProxy.class);
		
	public ResponseProxy(InputStream input, OutputStream output){		
		super(input, output);
		// Only the label differs from ProxyTask, so results and log lines from this task carry
		// this name.
		super.label = "Response Local Proxy Process";				
	}
}
