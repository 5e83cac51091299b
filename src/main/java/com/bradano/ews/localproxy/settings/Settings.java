/*
 * Reads typed configuration values from one PropertyStore, loaded from localproxy.properties when
 * the class is initialized. Each getter returns the stored value converted to its type. It falls
 * back to the given default when the key is missing or conversion fails, and most getters then
 * write the default back so later reads return it. If loading fails, class initialization throws,
 * so every later use of Settings fails.
 */
package com.bradano.ews.localproxy.settings;

import com.bradano.ews.common.option.DefaultOption;
import com.bradano.ews.common.property.PropertyException;
import com.bradano.ews.common.property.PropertyLoader;
import com.bradano.ews.common.property.PropertyStore;
import com.bradano.ews.localproxy.config.error.ProxyConfigException;

import java.time.ZoneId;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Settings {

	private static Logger log = LoggerFactory.getLogger(Settings.class);

	/**
	 * Set by the static initializer. loadProperties loads only while it is still null.
	 */
	private static PropertyStore properties;

	static {
		try {
			properties = loadProperties();
		} catch (ProxyConfigException ex) {
			log.error(ex.getMessage(), ex);
			throw new RuntimeException(ex);
		}
	}

	/**
	 * A missing key stores and returns the default. For example,
	 * getString("xmpp.client.user.suffix", "-ewsgateway") on a store without that key returns
	 * "-ewsgateway" and leaves it stored. On an exception the default is returned but not stored.
	 */
	public static String getString(String key, String defaultValue) {
		String vlo = null;
		try {
			vlo = properties.getProperty(key);
			if (vlo == null) {
				vlo = defaultValue;
				properties.setProperty(key, vlo.toString());
			}
		} catch (Exception ex) {
			log.debug(ex.getMessage());
			vlo = defaultValue;
		}
		return vlo;
	}

	public static int getInt(String key, int defaultValue) {
		int vlo = Integer.MIN_VALUE;
		try {
			String strVlo = properties.getProperty(key);
			if (strVlo != null) {
				// Text such as "abc" makes parseInt throw, so the default is returned and replaces
				// "abc" in the store.
				vlo = Integer.parseInt(strVlo);
			} else {
				vlo = defaultValue;
				properties.setProperty(key, "" + vlo);
			}
		} catch (Exception ex) {
			log.warn(ex.getMessage());
			vlo = defaultValue;
			properties.setProperty(key, "" + vlo);
		}
		return vlo;
	}

	public static boolean getBoolean(String key, boolean defaultValue) {
		boolean vlo = false;
		try {
			String strVlo = properties.getProperty(key);
			if (strVlo != null) {
				// Boolean.valueOf never throws. Any text other than "true" (case ignored) gives
				// false, not the default.
				vlo = Boolean.valueOf(strVlo).booleanValue();
			} else {
				vlo = defaultValue;
				properties.setProperty(key, "" + vlo);
			}
		} catch (Exception ex) {
			log.warn(ex.getMessage());
			vlo = defaultValue;
			properties.setProperty(key, "" + vlo);
		}
		return vlo;
	}

	public static long getLong(String key, long defaultValue) {
		long vlo = Long.MIN_VALUE;
		try {
			String strVlo = properties.getProperty(key);
			if (strVlo != null) {
				vlo = Long.parseLong(strVlo);
			} else {
				vlo = defaultValue;
				properties.setProperty(key, "" + vlo);
			}
		} catch (Exception ex) {
			log.warn(ex.getMessage());
			vlo = defaultValue;
			properties.setProperty(key, "" + vlo);
		}
		return vlo;
	}

	public static DefaultOption getEnum(String key, DefaultOption defaultValue) {
		DefaultOption vlo = null;
		try {
			String strVlo = properties.getProperty(key);
			if (strVlo != null) {
				// Trimmed and upper-cased before the lookup, so " abc " is looked up as "ABC". A
				// name with no match falls back to the default.
				vlo = DefaultOption.valueOf(strVlo.trim().toUpperCase());
			} else {
				vlo = defaultValue;
				properties.setProperty(key, vlo.toString());
			}
		} catch (Exception ex) {
			log.debug(ex.getMessage());
			vlo = defaultValue;
			properties.setProperty(key, vlo.toString());
		}
		return vlo;
	}

	public static SecurityMode getSecurityMode(String key, SecurityMode defaultValue) {
		SecurityMode vlo = null;
		try {
			String strVlo = properties.getProperty(key);
			if (strVlo != null) {
				// Only trimmed, so the text must match a SecurityMode constant name exactly,
				// including letter case.
				vlo = SecurityMode.valueOf(strVlo.trim());
			} else {
				vlo = defaultValue;
				properties.setProperty(key, vlo.toString());
			}
		} catch (Exception ex) {
			log.debug(ex.getMessage());
			vlo = defaultValue;
			properties.setProperty(key, vlo.toString());
		}
		return vlo;
	}

	public static ZoneId getZoneId(String key, ZoneId defaultValue) {
		ZoneId vlo = null;
		try {
			String strVlo = properties.getProperty(key);
			if (strVlo != null) {
				// An id that ZoneId.of cannot resolve throws a runtime exception, so the default
				// is returned and stored.
				vlo = ZoneId.of(strVlo);
			} else {
				vlo = defaultValue;
				properties.setProperty(key, "" + vlo);
			}
		} catch (Exception ex) {
			log.warn(ex.getMessage());
			vlo = defaultValue;
			properties.setProperty(key, "" + vlo);
		}
		return vlo;
	}

	/**
	 * Synchronized and null-checked, so a repeat call returns the loaded store instead of reading
	 * the file again.
	 */
	private static synchronized PropertyStore loadProperties() throws ProxyConfigException {
		try {
			if (properties == null) {
				properties = PropertyLoader.loadStore("localproxy.properties");
			}
		} catch (RuntimeException re) {
			log.error(re.getMessage(), re);
			throw new ProxyConfigException(re);
		} catch (PropertyException e) {
			log.error(e.getMessage(), e);
			throw new ProxyConfigException(e);
		}
		return properties;
	}

}
