/*
 * Runs the three copy tasks on in-memory streams and checks the status string each one returns: OK
 * after copying to the end, WARN when reading fails and ERROR when writing fails. Each status
 * carries its task's label, followed by the exception message where one was thrown.
 */
package com.bradano.ews.localproxy.proxy2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.jupiter.api.Test;

class ProxyTaskTest {

    @Test
    void copiesToEndOrReportsReadAndWriteFailures() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals("Request Local Proxy Process:OK",
                new RequestProxy(new ByteArrayInputStream("abc".getBytes()), out).call());
        // The whole input reaches the output before the task reports OK.
        assertEquals("abc", out.toString());

        InputStream failingIn = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("reset");
            }
        };
        assertEquals("Response Local Proxy Process:WARN: reset", new ResponseProxy(failingIn, out).call());

        OutputStream failingOut = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("broken pipe");
            }
        };
        // The base task's label has no Request or Response prefix.
        assertEquals("Local Proxy Process:ERROR: broken pipe",
                new ProxyTask(new ByteArrayInputStream("abc".getBytes()), failingOut).call());
    }
}
