/*
 * Holds one link between two network devices, together with the interface used at each end.
 */
package ru.cymebex.net.graph;

public class Connection {
	private NetworkDevice local;
	private NetworkDevice remote;

	public NetworkDevice getLocal() {
		return local;
	}

	public void setLocal(NetworkDevice local) {
		this.local = local;
	}

	public NetworkDevice getRemote() {
		return remote;
	}

	public void setRemote(NetworkDevice remote) {
		this.remote = remote;
	}

	public Interface getLocalPort() {
		return localPort;
	}

	public void setLocalPort(Interface localPort) {
		this.localPort = localPort;
	}

	public Interface getRemotePort() {
		return remotePort;
	}

	public void setRemotePort(Interface remotePort) {
		this.remotePort = remotePort;
	}

	private Interface localPort;
	private Interface remotePort;


	/**
	 * Only the devices are set here; localPort and remotePort stay null until their setters are
	 * called.
	 */
	public Connection(NetworkDevice local, NetworkDevice remote) {
		this.local = local;
		this.remote = remote;
	}
	/**
	 * Treats a link as undirected: it matches when devices and ports agree as stored, or with
	 * local and remote swapped, so A:p1→B:p2 matches B:p2→A:p1.
	 */
	public boolean isSame(Connection connection){
		return (connection.getLocal().equals(this.getLocal()) &&
				        connection.getLocalPort().equals(this.getLocalPort()) &&
				        connection.getRemote().equals(this.getRemote()) &&
				        connection.getRemotePort().equals(this.getRemotePort()))||
				       (connection.getRemote().equals(this.getLocal()) &&
				        connection.getRemotePort().equals(this.getLocalPort()) &&
				        connection.getLocal().equals(this.getRemote()) &&
				        connection.getLocalPort().equals(this.getRemotePort()));
	}
}
