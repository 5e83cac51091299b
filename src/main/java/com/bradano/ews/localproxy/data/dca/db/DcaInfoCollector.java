/*
 * Reads the local proxy's parameters as FIELD_NAME/FIELD_VALUE rows from the WEBINF table and
 * turns them into one MonitorDcaInfo per protocol listed in the xmpp.protocols setting. getDcaInfo
 * calls readDbParameters, which connects through the shared DatabaseConnector and re-runs the
 * query until enough rows arrive. Only when the run-enabled parameter is Y does it build the
 * entries: createDataInfo uses createProxyConfig for the XMPP connection settings, and
 * createProxyInfo adds an optional HTTP or SOCKS proxy. Runtime failures are wrapped in
 * ProxyConfigException.
 */
package com.bradano.ews.localproxy.data.dca.db;

import com.bradano.ews.common.tuple.Pair;
import com.bradano.ews.common.option.DefaultOption;
import com.bradano.ews.common.xmpp.ProxyType;
import com.bradano.ews.localproxy.config.MonitorDcaInfo;
import com.bradano.ews.localproxy.config.ProxyDefaults;
import com.bradano.ews.localproxy.config.error.ProxyConfigException;
import com.bradano.ews.localproxy.connection.ProxyConnectionInfo;
import com.bradano.ews.localproxy.data.dca.DcaInfoSource;
import com.bradano.ews.localproxy.settings.Settings;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import lombok.SneakyThrows;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.proxy.ProxyInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DcaInfoCollector implements DcaInfoSource {

	private static Logger logger = LoggerFactory.getLogger(DcaInfoCollector.class);

	/**
	 * Static fields are read from Settings once, at class initialization. The instance fields
	 * below are read each time a collector is created.
	 */
	private static final DefaultOption ibbMethod = Settings.getEnum("xmpp.ibb.method", 
			ProxyDefaults.ibbMethod);
	private static final DefaultOption socks5Method = Settings.getEnum("xmpp.socks5.method", 
			ProxyDefaults.socks5Method);

	private static final String portListField = Settings.getString("xmpp.db.property.port.list", "x_im_port");
	private static final String domainField = Settings.getString("xmpp.db.property.domain", "x_im_server");
	private static final String hostField = Settings.getString("xmpp.db.property.host", "x_alt_im_server");
	private static final String userField = Settings.getString("xmpp.db.property.user", "x_contract_number");
	private static final String passwordField = Settings.getString("xmpp.db.property.password", "x_im_password");
	private final String clientUserField = Settings.getString("xmpp.db.property.client.user", "x_im_datadest");

	private final String proxyTypeField = Settings.getString("system.db.property.proxy.type", "x!x_proxyType");
	private final String proxyHostField = Settings.getString("system.db.property.proxy.host", "x!xhost");
	private final String proxyPortField = Settings.getString("system.db.property.proxy.port", "x!xport");
	private final String proxyUserField = Settings.getString("system.db.property.proxy.user", "x!xpuser");
	private final String proxyPasswordField = Settings.getString("system.db.property.proxy.password", "x!xppass");

	private final String proxyRunEnabledField = Settings.getString("system.db.property.ews.proxy.run.enabled", "ewsproxy_run_enabled");

	/**
	 * Returns TRUE only when the run-enabled value, trimmed and uppercased, equals Y, so " y "
	 * also counts. Any other value, or none, returns FALSE with an empty list.
	 */
	@Override
	@SneakyThrows
	public final Pair<Boolean, List<MonitorDcaInfo>> getDcaInfo() {
		List<MonitorDcaInfo> dcaList = new ArrayList<MonitorDcaInfo>();
		logger.debug("getMonitorDcaInfoList: Begin");
		try {
			Map<String, String> dataParametersMap = readDbParameters();
			String runEnabled = dataParametersMap.get(proxyRunEnabledField);
			
			// if the proxy must run, then we continue. Otherwise it is pointless
			if (runEnabled != null && runEnabled.trim().toUpperCase().equals("Y")) {
				String protocolsString = Settings.getString("xmpp.protocols", "IBB");
				List<ProxyType> protocolList = new ArrayList<ProxyType>();
				/* We parse the tokens */
				StringTokenizer st = new StringTokenizer(protocolsString, ",");
				while (st.hasMoreTokens()) {
					// Tokens are uppercased and trimmed, so " ibb" maps to IBB. An unknown name
					// makes valueOf throw IllegalArgumentException, which is wrapped below, and a
					// repeated token yields a repeated entry.
					protocolList.add(ProxyType.valueOf(st.nextToken().toUpperCase().trim()));
				}
				
				/* We configure each protocol */
				for (ProxyType proxyType : protocolList) {
					dcaList.add(createDataInfo(proxyType, dataParametersMap));
				}
				return new Pair<>(Boolean.TRUE, dcaList);
				
			} else {
				return new Pair<>(Boolean.FALSE, dcaList);
			}
		} catch (RuntimeException re) {
			logger.error(re.getMessage(), re);
			throw new ProxyConfigException(re);
		}
	}

	/**
	 * The untrimmed user value is passed twice to MonitorDcaInfo. The connection settings are
	 * rebuilt from the same map for every protocol.
	 */
	@SneakyThrows
	private MonitorDcaInfo createDataInfo(final ProxyType protocolType, final Map<String, String> parameters) {
		logger.info("getMonitorDataInfo: Begin");
		try {
			String user = parameters.get(userField);
			// Any protocol other than IBB takes the socks5 method.
			DefaultOption communicationMethod = protocolType.equals(ProxyType.IBB) ? ibbMethod : socks5Method;
			ProxyConnectionInfo proxy = createProxyConfig(parameters);

			return new MonitorDcaInfo(user, user, protocolType, proxy, communicationMethod);

		} catch (RuntimeException re) {
			logger.error(re.getMessage(), re);
			throw new ProxyConfigException(re);
		}
	}

	/**
	 * A missing user, password, host, domain or client-user key gives a NullPointerException on
	 * trim, which is wrapped in ProxyConfigException.
	 */
	@SneakyThrows
	private ProxyConnectionInfo createProxyConfig(final Map<String, String> parameters) {
		logger.info("getLocalProxyXMPPProxyInfo: Begin");
		try {
			String user = parameters.get(userField).trim();
			String password = parameters.get(passwordField).trim();
			String host = parameters.get(hostField).trim();
			String domain = parameters.get(domainField).trim();

			String portListString = parameters.get(portListField);
			StringTokenizer st = new StringTokenizer(portListString, ",");
			// The first token is the main port and must parse, or the exception is wrapped; the
			// rest become backup ports. Tokens are not trimmed, so "5222,5223,x" gives port 5222
			// and backups [5223] with x skipped, while "5222, 5223" drops the backup.
			int port = Integer.parseInt(st.nextToken());
			List<Integer> backupPortList = parsePortList(st);

			String newClientUser = parameters.get(clientUserField).trim();
			if (!newClientUser.contains("@")) {
				newClientUser += "@" + domain;
			}
			ProxyInfo proxyInfo = createProxyInfo(parameters);
			
			long maximumWaitMillisec = Settings.getLong("xmpp.reply.timeout",
					ProxyDefaults.replyTimeoutMillis);
			int maxAsyncOperations = Settings.getInt("xmpp.max.async.operations", 
					ProxyDefaults.maxAsyncOperations);
			boolean compressionEnabled = Settings.getBoolean("xmpp.compression.enabled", 
					ProxyDefaults.compressionEnabled);
			ConnectionConfiguration.SecurityMode proxySecurityMode =
					Settings.getSecurityMode("xmpp.security.mode", ProxyDefaults.securityMode);
			return new ProxyConnectionInfo(user, password, host, domain, port, 
				maximumWaitMillisec, maxAsyncOperations, compressionEnabled, 
				proxySecurityMode, newClientUser, backupPortList, proxyInfo);

		} catch (RuntimeException re) {
			logger.error(re.getMessage(), re);
			throw new ProxyConfigException(re);
		}
	}
	
	/**
	 * Returns null when the proxy type is missing, blank or starts with anything other than H, 4
	 * or 5. Only the first character counts, so "http" selects HTTP. A RuntimeException here is
	 * only logged and also yields null.
	 */
	private ProxyInfo createProxyInfo(final Map<String, String> parameters) {
		ProxyInfo proxyInfo = null;
		
		try {
			String proxyTypeStr = parameters.get(proxyTypeField);
			if (proxyTypeStr != null && proxyTypeStr.trim().length() > 0) {
				ProxyInfo.ProxyType proxyType = null;
				switch (proxyTypeStr.toUpperCase().trim().charAt(0)) {
					case 'H': {
						proxyType = ProxyInfo.ProxyType.HTTP;
						break;
					}
					case '4': {
						proxyType = ProxyInfo.ProxyType.SOCKS4;
						break;
					}
					case '5': {
						proxyType = ProxyInfo.ProxyType.SOCKS5;
						break;
					}
				}
				// If there is no proxy type, there is no valid configuration
				if (proxyType != null) {
					String user = parameters.get(proxyUserField);
					String password = parameters.get(proxyPasswordField);
					String host = parameters.get(proxyHostField);
					String portStr = parameters.get(proxyPortField);
					// User and password might be null
					if (user != null && user.trim().length() == 0) {
						user = null;
						password = null;
					}
					if (password != null && password.trim().length() == 0) {
						password = null;
					}
					// A missing or unparsable port, including null, leaves 0 and is only logged.
					int port = 0;
					try {
						port = Integer.parseInt(portStr);
					} catch (NumberFormatException nfe) {
						logger.warn(nfe.getMessage(), nfe);
					}
					proxyInfo = new ProxyInfo(proxyType, host, port, user, password);
				}
			}
		} catch (RuntimeException pe) {
			logger.warn(pe.getMessage(), pe);
		}
		
		return proxyInfo;
	}

	private static List<Integer> parsePortList(final StringTokenizer st) {
		List<Integer> portList = new ArrayList<Integer>();
		while (st.hasMoreTokens()) {
			try {
				portList.add(Integer.parseInt(st.nextToken()));
			} catch (NumberFormatException e) {
                logger.warn(e.getMessage(), e);
			}
		}
		return portList;
	}

	/**
	 * Queries once, then repeats up to four more times, sleeping between tries, while fewer than
	 * six distinct field names have been read. It throws if fewer than six remain after five
	 * queries. Rows accumulate in one map across tries, and the connection is closed in finally on
	 * every path.
	 */
	@SneakyThrows
	private Map<String, String> readDbParameters() {
		Map<String, String> dataParameters = new HashMap<String, String>();
		logger.debug("getDCADBParameters: Begin");
		Connection connection = null;
		try {
			int attemptNumber = 1;
			Long waitSeconds = Settings.getLong("database.server.wait.time.seconds", 
					ProxyDefaults.retryDelaySeconds);
			final DatabaseConnector connector = DatabaseConnectorHolder.getConnector();
			connection = connector.getConnection();

			String[] fieldNames = { portListField, domainField, hostField, userField,
					passwordField, clientUserField, proxyTypeField, proxyHostField, 
					proxyPortField, proxyUserField, proxyPasswordField, proxyRunEnabledField};
			// buildQuery emits one FIELD_NAME = ? per name, and the loop binds the names in the
			// same order, so markers 1 to 12 match fieldNames.
			String query = buildQuery(fieldNames);
			PreparedStatement ps = connection.prepareStatement(query);
			// the field names are bound to the query's parameter markers
			for (int i = 0; i < fieldNames.length; i++) {
				ps.setString(i + 1, fieldNames[i]);
			}
			int numberOfAttempts = 5;
			logger.info("Maximum number of attempts to get local proxy parameters in database {}.",
					numberOfAttempts);

			logger.info("Getting local proxy parameters in database. Number of attempts: {}.", attemptNumber);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				// If the same FIELD_NAME appears twice, the last row read wins.
				dataParameters.put(rs.getString("FIELD_NAME"), rs.getString("FIELD_VALUE"));
			}

			while ((dataParameters.size() < 6) && (attemptNumber < numberOfAttempts)) {
				logger.info("Not enough local proxy parameters in database");
				logger.info("Sleeping {} seconds ...", waitSeconds);
				try {
					Thread.sleep(1000L * waitSeconds);
				} catch (InterruptedException ie) {
					// an interrupted wait is ignored; the next attempt follows
				}
				
				attemptNumber++;
				logger.info("Getting local proxy parameters in database. Number of attempts: {}.", attemptNumber);
				rs = ps.executeQuery();
				while (rs.next()) {
					dataParameters.put(rs.getString("FIELD_NAME"), rs.getString("FIELD_VALUE"));
				}
			}

			if (dataParameters.size() < 6) {
				logger.error("Not enough local proxy parameters in database");
				throw new ProxyConfigException("Not enough local proxy parameters in database");
			}

        } catch (RuntimeException | SQLException e) {
            logger.error(e.getMessage(), e);
            throw new ProxyConfigException(e);
            
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
                    logger.warn(e.getMessage(), e);
				}
			}
		}
		
		return dataParameters;
	}

	/**
	 * Three names give select * from WEBINF where FIELD_NAME = ? or FIELD_NAME = ? or FIELD_NAME =
	 * ?. A null or empty array gives the bare select with no where clause.
	 */
	private static String buildQuery(final String[] fieldNameList) {
		String retQuery = "select * from WEBINF";
		if ((fieldNameList != null) && (fieldNameList.length > 0)) {
			retQuery += " where ";
			for (int i = 0; i < (fieldNameList.length - 1); i++) {
				retQuery += "FIELD_NAME = ? or ";
			}
			retQuery += "FIELD_NAME = ?";
		}
		return retQuery;
	}

}
