/*
 * Collects the devices and links of a built network graph; the builder fills it, and callers read
 * copies or filtered views.
 */
package ru.cymebex.net.graph;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Описывает граф сети, который состоит из связей (рёбер) с типом интерфейса.
 */
public class NetworkGraph {
	/**
	 * Both getters return copies, so callers can change them without touching the graph.
	 */
	public List<NetworkDevice> getDevices(){
		return new ArrayList<>(devices);
	}
	public List<Connection> getConnections(){
		return new ArrayList<>(connections);
	}

	/**
	 * A set, so adding the same NetworkDevice instance twice keeps one entry.
	 */
	private final Set<NetworkDevice> devices = new HashSet<>();
	private final List<Connection> connections = new ArrayList<>();

	public void addDevice(NetworkDevice device) {
		devices.add(device);
	}

	/**
	 * Among links already joining the same two devices, a new one is dropped when its ports match
	 * an existing link's ports, either as stored or swapped.
	 */
	public void addConnection(Connection connection){
		boolean exist = getConnectionsBetween(connection.getLocal(), connection.getRemote()).stream().anyMatch(existing -> ((existing.getLocal().equals(connection.getLocal()) && existing.getLocalPort().equals(connection.getLocalPort()) && existing.getRemotePort().equals(connection.getRemotePort()))) || (existing.getRemote().equals(connection.getLocal()) && existing.getRemotePort().equals(connection.getLocalPort()) && existing.getLocalPort().equals(connection.getRemotePort())));
		if(!exist)
			connections.add(connection);
	}

	public List<Connection> getConnectionsForDevice(NetworkDevice device) {
		return this.connections.stream().filter((connection) -> connection.getLocal().equals(device) || connection.getRemote().equals(device)).collect(Collectors.toUnmodifiableList());
	}

	/**
	 * Compares device references in either direction; the returned list is unmodifiable.
	 */
	public List<Connection> getConnectionsBetween(NetworkDevice a, NetworkDevice b) {
		return this.connections.stream().filter((connection) -> (connection.getLocal() == a && connection.getRemote() == b) || (connection.getLocal() == b && connection.getRemote() == a)).collect(Collectors.toUnmodifiableList());
	}
}
