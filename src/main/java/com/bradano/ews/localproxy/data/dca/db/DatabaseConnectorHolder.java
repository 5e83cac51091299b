/*
 * Holds one shared DatabaseConnector, created at class initialization from database settings. The
 * defaults are user and password EMBEDDED, database name db, base-dir property user.dir, server
 * localhost, and the port from ProxyDefaults.
 */
package com.bradano.ews.localproxy.data.dca.db;

import com.bradano.ews.localproxy.config.ProxyDefaults;
import com.bradano.ews.localproxy.settings.Settings;

public final class DatabaseConnectorHolder {

	private static DatabaseConnector connector = new DatabaseConnector(
												Settings.getString("database.user", "EMBEDDED"),
												Settings.getString("database.password", "EMBEDDED"),
												Settings.getInt("database.port.number", ProxyDefaults.databasePort),
												Settings.getString("database.name", "db"),
												Settings.getString("database.base.dir", "user.dir"),
												Settings.getString("database.server.name", "localhost"));

	public static DatabaseConnector getConnector() {
		return connector;
	}
}
