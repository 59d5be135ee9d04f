package ru.cymebex.snmp.tools;

import org.snmp4j.mp.SnmpConstants;

/**
 * SNMP versions that use a community; v3 needs credentials that the settings do not carry.
 */
public enum SNMPVersion {
	v1(SnmpConstants.version1),
	v2c(SnmpConstants.version2c);

	private final int snmp4jVersion;

	SNMPVersion(int snmp4jVersion) {
		this.snmp4jVersion = snmp4jVersion;
	}

	int getSnmp4jVersion() {
		return snmp4jVersion;
	}
}
