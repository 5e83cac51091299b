/*
 * Copies one input stream to one output stream until end of stream, returning a status string that
 * starts with the label. The result is ":OK" on normal end, ":WARN: " plus the message when a read
 * failed, and ":ERROR: " plus the message when a write failed or an uncaught runtime error
 * occurred. Read failures end the copy like end of stream. Subclasses change only the label.
 */
package com.bradano.ews.localproxy.proxy2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.bradano.ews.common.codec.HexUtil;

public class ProxyTask implements Callable<String> {
	
    
    /**
     * This is protected so subclass constructors can replace it. It prefixes every log line and
     * the returned status.
     */
    protected String label = "Local Proxy Process";
    
    private Logger log = LoggerFactory.getLogger(ProxyTask.class);
        
    private InputStream input;

	private OutputStream output;
    
	private String relay() {
		
		String result = label + ":OK";
		
		int dataRead = 0;

		try {

            // A fresh 65535-byte buffer is allocated per call, so separate tasks never share one.
            final byte[] buffer = new byte[65535];
            
            log.info(label + ": Begin");

            int bytesRead = -1;

            
            try {  
            	log.debug(label + ": Reading initial input ...");
            	bytesRead = this.input.read(buffer);
            }
            catch(IOException | RuntimeException e) {
            	log.warn(label + ": " + e.getMessage());
            	bytesRead = -1;
            	result = label +":WARN: " + e.getMessage();
            }
            log.debug(label + ": bytesRead: " + bytesRead );

            while (bytesRead != -1) {

                final String bufferData = HexUtil.toHex(buffer, bytesRead);
                log.debug(label + ": bufferData: " + bufferData);

                dataRead += bytesRead;

                log.debug(label + ": Writing output ...");
                // Write and flush failures are not caught locally. They reach the outer handlers,
                // which set an ERROR result and end the copy.
                this.output.write(buffer, 0, bytesRead);
                this.output.flush();

                try {
	                log.debug(label + ": Reading input ...");
	                bytesRead = this.input.read(buffer);
	            }
	            catch(IOException | RuntimeException e) {
	            	log.warn(label + ": " + e.getMessage());
	            	// Setting -1 stops the loop, and the WARN result replaces OK. For example, a
	            	// reset after 2048 bytes returns the label, then ":WARN: ", then the message.
	            	bytesRead = -1;
	            	result = label +":WARN: " + e.getMessage();
	            }
                log.debug(label + ": bytesRead: " + bytesRead);

            }

            log.info(label + ": dataRead: " + dataRead);
            log.info(label + ": End");

        } catch (final RuntimeException e1) {

            log.error(label + ": " + e1.getMessage(), e1);
            result = label +":ERROR: " + e1.getMessage();
        }
        catch (final IOException e2) {

            log.error(label + ": " + e2.getMessage(), e2);
            result = label +":ERROR: " + e2.getMessage();
        } 
                        
        return result;
    }
    
    public ProxyTask(InputStream input, OutputStream output) {
		
		this.input = input;
		this.output = output;
	}
    
    

	@Override
	public String call() {
		return relay();
	}
}
