/*
 * Enum with two proxy kinds, IBB and SOCKS5, as plain constants.
 */
package com.bradano.ews.common.xmpp;

public enum ProxyType {
    IBB,
    SOCKS5
}
