/*
 * Reads the version property from the version.properties classpath resource into a static field.
 * loadVersion must run first; until then getVersion returns null, and a failed read is only
 * logged.
 */
package com.bradano.ews.localproxy.settings;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionInfo {

	private static Logger log = LoggerFactory.getLogger(VersionInfo.class);

	private static String version;

	public static void loadVersion() {
		try {
			// A missing resource gives a null stream, so load throws, and the error is logged with
			// version left as it was.
			try (InputStream in = VersionInfo.class.getResourceAsStream("/version.properties")) {
				Properties pr = new Properties();
				pr.load(in);
				version = pr.getProperty("version");
			}
		} catch (IOException re) {
			log.error(re.getMessage(), re);
		} catch (RuntimeException re) {
			log.error(re.getMessage(), re);
		}
	}

	public static String getVersion() {
		return version;
	}
}
