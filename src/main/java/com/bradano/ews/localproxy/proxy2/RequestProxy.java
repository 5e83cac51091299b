/*
 * A ProxyTask whose status and log lines carry the request label.
 */
package com.bradano.ews.localproxy.proxy2;

import java.io.InputStream;
import java.io.OutputStream;

public class RequestProxy extends ProxyTask{
	
	public RequestProxy(InputStream input, OutputStream output){		
		super(input, output);
		super.label = "Request Local Proxy Process";		
	}
}
