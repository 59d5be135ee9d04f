/*
 * Discovery protocols a NetworkGraphBuilder caller can select.
 */
package ru.cymebex.net.graph;

public enum DiscoverProtocol {
	LLDP,
	MNDP,
	CDP
}
