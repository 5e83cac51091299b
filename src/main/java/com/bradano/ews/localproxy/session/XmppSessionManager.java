package com.bradano.ews.localproxy.session;

import com.bradano.ews.common.tuple.Pair;
import com.bradano.ews.localproxy.config.ProxyDefaults;
import com.bradano.ews.localproxy.config.error.ProxyConfigException;
import com.bradano.ews.localproxy.settings.Settings;
import com.bradano.ews.localproxy.settings.VersionInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmppSessionManager {
    private static Logger log = LoggerFactory.getLogger(XmppSessionManager.class);
    private Long connectionTimeout;  // minutes
    private Long fixedConnectionTimeout; // minutes
    private ZoneId zone = Settings.getZoneId("date.time.zone.id", ProxyDefaults.defaultZone);
    private ZonedDateTime initialTime = ZonedDateTime.now(zone);
    private ZonedDateTime latestAccessTime = null;
    private AtomicInteger activeSessions = new AtomicInteger(0);

    public XmppSessionManager() {
        connectionTimeout = Settings.getLong("xmpp.connection.timeout", ProxyDefaults.connectionTimeoutMinutes);     // minutes
        fixedConnectionTimeout = Settings.getLong("xmpp.connection.fixed.timeout", ProxyDefaults.fixedConnectionTimeoutMinutes);    // minutes
    }

    /**
     * Main negotiation
     * Get EWS connection from the init and start, ok messages send to gateway
     * Update session details and parse gateway init data
     *
     * @param tcpStreamInput  to read incoming data from gateway
     * @param tcpStreamOutput to send messages to gateway
     * @return pair: device socket and whether an INIT message was received
     */
    @SneakyThrows
    public final Pair<Socket, Boolean> negotiate(final InputStream tcpStreamInput, final OutputStream tcpStreamOutput) {
        log.debug("getEWSDeviceSocket: Begin");

        // setting up the default
        Socket deviceSocket = null;
        boolean initReceived = false;
        boolean init = true;
        String initMsg = null;
        try {

            log.debug("Reading xmpp request from gateway started ...");
            // a single read returns no more than 100 bytes
            byte[] initReadRequest = new byte[100];
            // Loop until a message ends the negotiation
            while (init) {
                log.debug("Reading init data request ...");
                int initBytesReadRequest = tcpStreamInput.read(initReadRequest);
                log.debug("initBytesReadRequest {}", initBytesReadRequest);
                // the gateway closed the stream: nothing more to negotiate
                if (initBytesReadRequest == -1) break;

                String initRequest = new String(Arrays.copyOf(initReadRequest, initBytesReadRequest), "UTF-8");
                log.debug("Init data request: {}", initRequest);

                // Determine the state of the init and proceed accordingly
                if (initRequest.startsWith("INIT")) {
                    log.info("INIT message was received from gateway.");
                    log.info("Processing INIT message ... initRequest: {}", initRequest);
                    parseInitMessage(initRequest);
                    initReceived = true;
                    // respond back as if it's okay
                    log.info("Sending INIT OK message to gateway ...");
                    initMsg = "INIT OK";
                    tcpStreamOutput.write(initMsg.getBytes(), 0, initMsg.length());
                    tcpStreamOutput.flush();
                } else if (initRequest.equals("STOP")) {
                    log.info("STOP message was received from gateway.");
                    log.info("Sending STOP OK message to gateway ...");
                    initMsg = "STOP OK";
                    tcpStreamOutput.write(initMsg.getBytes(), 0, initMsg.length());
                    tcpStreamOutput.flush();
                    init = false;
                } else if (initRequest.startsWith("IP_ADDRESS_PORT")) {
                    // setup bare minimums for the init for the real traffic
                    init = false;
                    try {
                        log.info("Parsing init data request ... initRequest: {}", initRequest);
                        Pair<String, Integer> pair = parseIpAddressEwsPort(initRequest);
                        String ipAddress = pair.getFirst();
                        Integer ewsPort = pair.getSecond();

                        log.info("Creating ews device socket ... ipAddress: {}, ewsPort: {}", ipAddress, ewsPort);
                        deviceSocket = new Socket(ipAddress, ewsPort);

                        log.info("Socket: {}", deviceSocket);
                        initMsg = "OK";
                    } catch (IOException | RuntimeException e) {
                        log.error(e.getMessage(), e);
                    }
                } else {
                    try {
                        // send a positive message back telling the
                        // other side it is so long as listeners are fine
                        log.info("Parsing init data request ... initRequest: {}", initRequest);
                        Pair<String, Integer> pair = parseEwsAddress(initRequest);
                        String ipAddress = pair.getFirst();
                        Integer ewsPort = pair.getSecond();

                        log.info("Creating ews device socket ...");
                        deviceSocket = new Socket(ipAddress, ewsPort);
                        log.info("Socket: {}", deviceSocket);
                        String version = VersionInfo.getVersion();
                        initMsg = "OK;version=" + version;
                        log.info("Sending OK message to gateway: {} ...", initMsg);
                        tcpStreamOutput.write(initMsg.getBytes(), 0, initMsg.length());
                        tcpStreamOutput.flush();
                        init = false;
                    } catch (IOException | RuntimeException e) {
                        // a socket whose OK reply could not be sent is not handed on
                        if (deviceSocket != null) {
                            deviceSocket.close();
                            deviceSocket = null;
                        }
                        initMsg = "EWS connection error: " + e.getMessage();
                        log.info("Sending error message: {} to gateway ...", initMsg);
                        tcpStreamOutput.write(initMsg.getBytes(), 0, initMsg.length());
                        tcpStreamOutput.flush();
                    }
                }
            }

            // Do some post init housekeeping
            if ("OK".equals(initMsg)) {
                // We are about to proceed to proxying, so lets capture our timestamp
                log.info("Communication OK");
                updateLatestAccess();
                if (initReceived) resetInitialTime();
            }
        } catch (RuntimeException e) {
            log.error(e.getMessage(), e);
            throw e;
        }
        return new Pair<>(deviceSocket, initReceived);

    }

    /**
     * Compares the current time with the initial time, the latest access time
     * and the configured timeouts to decide whether a time out has occurred.
     *
     * @return true if the local proxy has timed out
     */
    @SneakyThrows
    public final boolean isTimedOut() {
        log.debug("isShutdownByTimeout: Begin");

        boolean timeout = false;
        try {
            ZonedDateTime currentZonedDateTime = ZonedDateTime.now(zone);

            log.debug("currentZonedDateTime: {}", currentZonedDateTime);
            log.debug("xmppConnectionInitialTime: {}", initialTime);
            log.debug("xmppSessionLatestAccessTime: {}", latestAccessTime);
            log.debug("xmppConnectionTimeout: {}", connectionTimeout);
            log.debug("xmppConnectionFixedTimeout: {}", fixedConnectionTimeout);
            ZonedDateTime currentTimeMinusTimeout = currentZonedDateTime.minusMinutes(connectionTimeout);
            log.debug("currentTimeMinusTimeout: {}", currentTimeMinusTimeout);
            ZonedDateTime currentTimeMinusFixedTimeout = currentZonedDateTime.minusMinutes(fixedConnectionTimeout);
            log.debug("currentTimeMinusFixedTimeout: {}", currentTimeMinusFixedTimeout);
            log.debug("numberOfActiveDeviceSessions: {}", getActiveSessionCount());

            // this is for if the latest access timeout is invoked
            boolean timeoutConditionLatestAccessNotNull = getActiveSessionCount() == 0 &&
                    (latestAccessTime != null && latestAccessTime.isBefore(currentTimeMinusTimeout));

            // This is for the initial entry being before the threshold
            boolean timeoutConditionLatestAccessNull = getActiveSessionCount() == 0 &&
                    ((latestAccessTime == null) && initialTime.isBefore(currentTimeMinusTimeout));

            // fixed timeout, applies even with active sessions
            boolean fixedTimeoutCondition = initialTime.isBefore(currentTimeMinusFixedTimeout);

            if (timeoutConditionLatestAccessNotNull || timeoutConditionLatestAccessNull || fixedTimeoutCondition) {
                log.debug("timeoutConditionLatestAccessNotNull: {}", timeoutConditionLatestAccessNotNull);
                log.debug("timeoutConditionLatestAccessNull: {}", timeoutConditionLatestAccessNull);
                log.debug("fixedTimeoutCondition: {}", fixedTimeoutCondition);
                log.info("Local proxy timeout has occurred.");
                log.info("numberOfActiveDeviceSessions: {}", getActiveSessionCount());
                log.info("XMPP session latest access time: {}.", latestAccessTime);
                log.info("XMPP Connection Timeout in minutes: {}.", connectionTimeout);
                log.info("XMPP Connection initial time: {}.", initialTime);
                log.info("XMPP Connection Fixed Timeout in minutes: {}.", fixedConnectionTimeout);
                timeout = true;
            }
        } catch (RuntimeException e) {
            log.error(e.getMessage(), e);
            throw new ProxyConfigException(e);
        }
        return timeout;
    }

    public final void onSessionOpened() {
        addActiveSessions(1);
    }

    public final void onSessionClosed() {
        addActiveSessions(-1);
    }

    private void parseInitMessage(String initMessage) {
        log.info("processInitMessage: Begin");

        try {
            StringTokenizer tokenizer = new StringTokenizer(initMessage, ";");
            String token = tokenizer.nextToken().trim();
            if (token.equals("INIT")) {
                while (tokenizer.hasMoreTokens()) {
                    String pairStr = tokenizer.nextToken();
                    StringTokenizer pair = new StringTokenizer(pairStr, "=");
                    if (pair.hasMoreTokens()) {
                        String name = pair.nextToken().trim();
                        Long value;
                        if (pair.hasMoreTokens()) {
                            value = parseNextLong(pair);
                            if (value != null) {
                                if (name.equals("xmppConnectionTimeout")) {
                                    connectionTimeout = value;
                                    log.info("xmppConnectionTimeout: {}", connectionTimeout);
                                } else if (name.equals("xmppConnectionFixedTimeout")) {
                                    fixedConnectionTimeout = value;
                                    log.info("xmppConnectionFixedTimeout: {}", fixedConnectionTimeout);
                                }
                            }
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            log.error(e.getMessage(), e);
        }

    }

    /**
     * Reads the next token as a long.
     *
     * @param stringTokenizer tokenizer positioned before the value
     * @return the value, or null if there is no token or it is not a number
     */
    private static Long parseNextLong(final StringTokenizer stringTokenizer) {
        Long valueLong = null;
        try {
            if (stringTokenizer.hasMoreTokens()) {
                String valueStr = stringTokenizer.nextToken();
                valueLong = Long.valueOf(valueStr);
            }
        } catch (RuntimeException e) {
        }
        return valueLong;
    }

    /**
     * Add active sessions
     *
     * @param number to add
     */
    private synchronized void addActiveSessions(int number) {
        int currentNumberOfActiveXMPPSessions = activeSessions.addAndGet(number);
        log.debug("currentNumberOfActiveXMPPSessions: {}", currentNumberOfActiveXMPPSessions);
    }

    private int getActiveSessionCount() {
        return activeSessions.get();
    }

    /**
     * Parses an address of the form ip:port.
     *
     * @param ewsAddress is the ipAddressEwsPort string message fragment
     * @return a pair of ip address and port, or null if parsing failed
     */
    private static Pair<String, Integer> parseEwsAddress(String ewsAddress) {
        log.debug("getEWSDeviceSocket: Begin");

        Pair<String, Integer> pair = null;
        try {
            StringTokenizer stringTokenizerTwo = new StringTokenizer(ewsAddress, ":");
            String ipAddress = stringTokenizerTwo.nextToken();
            log.debug("ipAddress: {}", ipAddress);
            String ewsPortStr = stringTokenizerTwo.nextToken();
            log.debug("ewsPortData: {}", ewsPortStr);
            Integer ewsPort = Integer.parseInt(ewsPortStr);
            log.debug("ewsPort: {}", ewsPort);
            pair = new Pair<>(ipAddress, ewsPort);
        } catch (RuntimeException e) {
            log.error(e.getMessage(), e);
        }
        return pair;
    }

    /**
     * Tokenizes the message by space into 2 components.
     * The first component is the command. The 2nd
     * component is the ipAddress and port message fragment to be further parsed.
     *
     * @param initRequest the message received from the gateway
     * @return a pair of ip address and port, or null if parsing failed
     */
    private Pair<String, Integer> parseIpAddressEwsPort(String initRequest) {
        log.debug("getIpAddressEWSPortInMessage: Begin");
        Pair<String, Integer> pair = null;
        try {
            StringTokenizer stringTokenizerOne = new StringTokenizer(initRequest, " ");
            String continueCommand = stringTokenizerOne.nextToken();
            log.debug("continueCommand: {}", continueCommand);
            String ipAddressPortStr = stringTokenizerOne.nextToken();
            log.debug("ipAddressPortData: {}", ipAddressPortStr);
            pair = parseEwsAddress(ipAddressPortStr);
        } catch (RuntimeException e) {
            log.error(e.getMessage(), e);
        }
        return pair;
    }

    /**
     * Update the latest access the time using
     * synchronized. No different threads should interfere with updating the
     * latest access time.
     */
    private synchronized void updateLatestAccess() {
        latestAccessTime = ZonedDateTime.now(zone);
        log.debug("xmppSessionLatestAccessTime: {}", latestAccessTime);
    }

    public final synchronized void resetInitialTime() {
        initialTime = ZonedDateTime.now(zone);
        log.debug("xmppConnectionInitialTime: {}", initialTime);
    }
}
