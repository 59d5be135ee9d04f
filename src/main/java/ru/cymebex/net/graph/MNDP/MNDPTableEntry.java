/*
 * Holds one neighbour row from the MNDP table: the remote system name, IP, MAC and interface name,
 * plus the local interface index it was seen on. Fields start as empty strings, index 0 and
 * MacAddress.NullMac, so no getter returns null unless a setter was given null.
 */
package ru.cymebex.net.graph.MNDP;

import ru.cymebex.net.graph.MacAddress;

public class MNDPTableEntry {
	private String remoteSysName = "";
	private String remoteIpAddress = "";
	private int localInterfaceIndex = 0;
	private MacAddress remoteMac = MacAddress.NullMac;
	private String remoteIfName = "";
	
	public String getRemoteIfName () {
		return remoteIfName;
	}
	
	public void setRemoteIfName (String remoteIfName) {
		this.remoteIfName = remoteIfName;
	}
	
	public String getRemoteSysName () {
		return remoteSysName;
	}
	
	public void setRemoteSysName (String remoteSysName) {
		this.remoteSysName = remoteSysName;
	}
	
	public String getRemoteIpAddress () {
		return remoteIpAddress;
	}
	
	public void setRemoteIpAddress (String remoteIpAddress) {
		this.remoteIpAddress = remoteIpAddress;
	}
	
	public MacAddress getRemoteMac () {
		return remoteMac;
	}
	
	public void setRemoteMac (MacAddress remoteMac) {
		this.remoteMac = remoteMac;
	}
	
	public int getLocalInterfaceIndex () {
		return localInterfaceIndex;
	}
	
	public void setLocalInterfaceIndex (int localInterfaceIndex) {
		this.localInterfaceIndex = localInterfaceIndex;
	}
}
