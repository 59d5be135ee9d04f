/*
 * Offline tests that build Interface and NetworkDevice objects by hand to check the rules for
 * LLDPConnectionProvider port matching and for deduplicating links with Connection.isSame and
 * NetworkGraph.addConnection.
 */
package ru.cymebex.net.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import ru.cymebex.net.graph.LLDP.LLDPConnectionProvider;
import ru.cymebex.net.graph.LLDP.PortType;

class NeighborshipRulesTest {
	/**
	 * Builds an interface with an index, name, type and MAC. Tests where the MAC does not matter
	 * pass an empty string.
	 */
	private static Interface iface(int index, String name, InterfaceType type, String mac) {
		Interface iface = new Interface(index);
		iface.setName(name);
		iface.setType(type);
		iface.setMac(new MacAddress(mac));
		return iface;
	}

	private static NetworkDevice device(Interface... interfaces) {
		// Every device built here gets the same management address, so the tests tell devices
		// apart only by object and interfaces.
		NetworkDevice device = new NetworkDevice("127.0.0.2");
		device.setInterfaces(List.of(interfaces));
		return device;
	}

	@Test
	void lldpPortMatchesByNameAndByMac() {
		Interface vlan = iface(4, "vlan1", InterfaceType.unsupported, "00:1a:00:00:01:00");
		Interface port = iface(1, "ge-0/0/1", InterfaceType.ethernetCsmacd, "00:1A:00:00:01:00");
		Interface shortName = iface(2, "2", InterfaceType.ethernetCsmacd, "00:1a:00:00:01:02");
		NetworkDevice device = device(vlan, port, shortName);
		// The device is both the provider's local device and the only device it knows.
		LLDPConnectionProvider provider = new LLDPConnectionProvider(device, List.of(device));

		assertSame(port, provider.findInterfaceByPortType(PortType.interfaceName, "ge-0/0/1", device));
		// A port name of "ge-0/0/2" must resolve to the interface named "2" at index 2. "ge-0/0/9"
		// must match nothing, since no interface has 9.
		assertSame(shortName, provider.findInterfaceByPortType(PortType.interfaceName, "ge-0/0/2", device));
		assertNull(provider.findInterfaceByPortType(PortType.interfaceName, "ge-0/0/9", device));
		// vlan1's MAC text matches the lookup exactly, yet the expected match is the Ethernet
		// port, whose MAC differs only in letter case. The lookup therefore ignores case and
		// prefers the ethernetCsmacd interface here.
		assertSame(port, provider.findInterfaceByPortType(PortType.macAddress, "00:1a:00:00:01:00", device));
		// A value that is not a MAC yields null instead of an exception.
		assertNull(provider.findInterfaceByPortType(PortType.macAddress, "not a mac", device));
		// The unsupported port type matches nothing, even for a name that would match by interface
		// name.
		assertNull(provider.findInterfaceByPortType(PortType.unsupported, "ge-0/0/1", device));
	}

	@Test
	void linkSeenFromBothEndsIsKeptOnce() {
		Interface a1 = iface(1, "a1", InterfaceType.ethernetCsmacd, "");
		Interface a2 = iface(2, "a2", InterfaceType.ethernetCsmacd, "");
		Interface b1 = iface(1, "b1", InterfaceType.ethernetCsmacd, "");
		NetworkDevice a = device(a1, a2);
		NetworkDevice b = device(b1);
		Connection seenFromA = new Connection(a, b);
		seenFromA.setLocalPort(a1);
		seenFromA.setRemotePort(b1);
		Connection seenFromB = new Connection(b, a);
		seenFromB.setLocalPort(b1);
		seenFromB.setRemotePort(a1);
		Connection otherPort = new Connection(a, b);
		otherPort.setLocalPort(a2);
		otherPort.setRemotePort(b1);

		// The same link seen from a to b and from b to a counts as the same. A different local
		// port on a makes it a different link.
		assertTrue(seenFromA.isSame(seenFromB));
		assertFalse(seenFromA.isSame(otherPort));
		NetworkGraph graph = new NetworkGraph();
		graph.addConnection(seenFromA);
		graph.addConnection(seenFromB);
		graph.addConnection(otherPort);
		// addConnection drops the reversed duplicate and keeps the other connections in the order
		// they were added.
		assertEquals(List.of(seenFromA, otherPort), graph.getConnections());
	}
}
