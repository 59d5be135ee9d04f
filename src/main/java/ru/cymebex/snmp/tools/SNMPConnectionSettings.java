/*
 * Holds an agent's address, community and SNMP version, and builds a new snmp4j CommunityTarget
 * from them on every call, always for UDP port 161 with a one-second timeout and one retry.
 */
package ru.cymebex.snmp.tools;

import org.snmp4j.CommunityTarget;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;

/**
 * How to reach one SNMP agent: its address, community and version.
 */
public class SNMPConnectionSettings {
	private static final int PORT = 161;
	private static final long TIMEOUT_MS = 1000;
	private static final int RETRIES = 1;

	private final String address;
	private final String community;
	private final SNMPVersion version;

	public SNMPConnectionSettings(String address, String community, SNMPVersion version) {
		this.address = address;
		this.community = community;
		this.version = version;
	}

	public CommunityTarget<UdpAddress> toTarget() {
		CommunityTarget<UdpAddress> target = new CommunityTarget<>((UdpAddress) GenericAddress.parse("udp:" + address + "/" + PORT), new OctetString(community));
		target.setVersion(version.getSnmp4jVersion());
		target.setTimeout(TIMEOUT_MS);
		target.setRetries(RETRIES);
		return target;
	}

	@Override
	public String toString() {
		return address + " (" + version + ")";
	}
}
