/*
 * A ProxyTask whose status and log lines carry the response label.
 */
package com.bradano.ews.localproxy.proxy2;

import java.io.InputStream;
import java.io.OutputStream;

public class ResponseProxy extends ProxyTask{
	
	public ResponseProxy(InputStream input, OutputStream output){		
		super(input, output);
		super.label = "Response Local Proxy Process";				
	}
}
