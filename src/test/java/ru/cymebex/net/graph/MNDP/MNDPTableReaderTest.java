package ru.cymebex.net.graph.MNDP;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import ru.cymebex.net.graph.MacAddress;
import ru.cymebex.snmp.tools.SNMPConnectionSettings;
import ru.cymebex.snmp.tools.SNMPVersion;

/**
 * Reads mt1 of the stand-in network (stubs/network.sh): one MikroTik neighbour and one of another
 * platform.
 */
class MNDPTableReaderTest {
	@Test
	void keepsMikroTikNeighboursOnly() {
		List<MNDPTableEntry> entries = new MNDPTableReader(new SNMPConnectionSettings("127.0.0.4", "public", SNMPVersion.v1)).readNeighborsTable();
		assertEquals(1, entries.size());
		MNDPTableEntry entry = entries.get(0);
		// Four fields are joined into one string so that a single assertion checks them all.
		assertEquals("127.0.0.5 1 mt2 ether1", entry.getRemoteIpAddress() + " " + entry.getLocalInterfaceIndex() + " " + entry.getRemoteSysName() + " " + entry.getRemoteIfName());
		assertEquals(new MacAddress("00:1b:00:00:05:01"), entry.getRemoteMac());
	}
}
