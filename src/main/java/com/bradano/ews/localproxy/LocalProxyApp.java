/*
 * Starts the local proxy service and keeps the JVM alive until it ends. It gets the action from
 * LocalProxyServiceFactory, wraps it in a ServiceThread, starts that thread and joins it, then
 * exits with status 0. A runtime, configuration or interruption failure is logged and exits with
 * -1 instead.
 */
package com.bradano.ews.localproxy;

import com.bradano.ews.localproxy.config.error.ProxyConfigException;
import com.bradano.ews.localproxy.service.LocalProxyAction;
import com.bradano.ews.localproxy.service.LocalProxyServiceFactory;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalProxyApp {

	static Logger logger = LoggerFactory.getLogger(LocalProxyApp.class);

	public static void main(String[] args) {
		logger.info("main: Begin");
		try {
			LocalProxyAction service = LocalProxyServiceFactory.getLocalProxyService();
			Thread serviceThread = startService(service);
			serviceThread.start();
			logger.info("Local Proxy Service started.");
            logger.info("Thread: {}", serviceThread);
			serviceThread.join();
			logger.info("Local Proxy Service finished.");
		} catch (RuntimeException re) {
            logger.error(re.getMessage(), re);
			System.exit(-1);
		} catch (ProxyConfigException rge) {
			logger.error(rge.getMessage(), rge);
			System.exit(-1);
		} catch (InterruptedException ri) {
            logger.error(ri.getMessage(), ri);
			System.exit(-1);
		}

		logger.info("main: End");
		System.exit(0);
	}

	/**
	 * A RuntimeException thrown while building the thread is logged and rethrown as
	 * ProxyConfigException, which main's handler then logs before exiting with -1.
	 */
	@SneakyThrows
	private static Thread startService(final LocalProxyAction service) {
		Thread thread = null;
		try {
			thread = new ServiceThread(service);
		} catch (RuntimeException re) {
            logger.error(re.getMessage(), re);
			throw new ProxyConfigException(re);
		}

		return thread;
	}

}
