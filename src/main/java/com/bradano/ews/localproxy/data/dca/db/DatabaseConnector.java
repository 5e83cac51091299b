/*
 * Opens a JDBC connection to a Derby network server at host, port and a database path that sits
 * under a directory named by a system property. getConnection makes up to five attempts and sleeps
 * a configured number of seconds after each failure except the last. If every attempt fails, the
 * last SQLException is wrapped in ProxyConfigException, and so is any RuntimeException.
 */
package com.bradano.ews.localproxy.data.dca.db;

import com.bradano.ews.localproxy.config.ProxyDefaults;
import com.bradano.ews.localproxy.config.error.ProxyConfigException;
import com.bradano.ews.localproxy.settings.Settings;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseConnector {

	private static Logger logger = LoggerFactory.getLogger(DatabaseConnector.class);

	private String user;
	private String password;
	private Integer port;
	private String databasePath;
	private String serverName;

	public DatabaseConnector() {
	}

	public DatabaseConnector(final String user, final String password, final Integer port,
			final String fullDatabaseName, final String baseDirProperty, final String serverName) {
		
		this.user = user;
		this.password = password;
		this.port = port;
		this.serverName = serverName;
		// baseDirProperty names a system property, not a path: property user.dir with value
		// /opt/app and name db gives /opt/app/db. If the property is unset, the text null starts
		// the path.
		databasePath = System.getProperty(baseDirProperty) + "/" + fullDatabaseName;
	}

	@SneakyThrows
	public final Connection getConnection() {
		Connection connection = null;
		
		logger.info("getConnection: Begin");
		try {
			logger.info("serverName: {}, portNumber: {}, fullDatabaseName: {}", serverName, port, databasePath);
			
			int numberOfAttempts = 5;
			logger.info("Maximum number of attempts to connect to database: {}", numberOfAttempts);
			
			int attemptNumber = 1;
			Long waitSeconds = Settings.getLong("database.server.wait.time.seconds", 
					ProxyDefaults.retryDelaySeconds);
			Properties properties = new Properties();
			properties.put("user", user);
			properties.put("password", password);
			SQLException se = null;
			while ((attemptNumber <= numberOfAttempts) && (connection == null)) {
				try {
					logger.info("Trying to connect to database. Number of attempts: {}", attemptNumber);
					connection = DriverManager.getConnection("jdbc:derby://" + serverName 
										+ ":" + port + "/" + databasePath, properties);
				} catch (SQLException sqle) {
					logger.warn("Database connection failed.");
					se = sqle;
				}
				// The fifth attempt breaks out without sleeping, so five failures wait four times.
				if (attemptNumber != numberOfAttempts) {
					if (connection == null) {
						logger.info("Sleeping {} seconds ...", waitSeconds);
						try {
							Thread.sleep(1000L * waitSeconds);
						} catch (InterruptedException ie) {
							// an interrupted wait is ignored; the next attempt follows
						}
					}
				} else {
					break;
				}
				attemptNumber++;
			}
			
			if (connection != null) {
				logger.info("Database connection realized successfully.");
			} else {
				logger.error(se.getMessage(), se);
				throw new ProxyConfigException(se);
			}
		} catch (RuntimeException re) {
			logger.error(re.getMessage(), re);
			throw new ProxyConfigException(re);
		}

		return connection;
	}
}
