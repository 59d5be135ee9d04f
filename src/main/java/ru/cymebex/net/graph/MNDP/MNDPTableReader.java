/*
 * Reads MNDP neighbour rows over SNMP and turns them into MNDPTableEntry objects. The constructor
 * walks the MNDP subtree and the LLDP remote port-id column into the inherited cache.
 * readNeighborsTable then works only on that cached data. It keys each neighbour by its OID suffix
 * under the remote-IP column and reads the other columns with that same suffix.
 */
package ru.cymebex.net.graph.MNDP;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

import ru.cymebex.net.graph.MacAddress;
import ru.cymebex.net.graph.util.SNMPTableReader;
import ru.cymebex.snmp.tools.SNMPConnectionSettings;

/**
 * Данный класс читает таблицу на основе протокола MNDP.
 */
public class MNDPTableReader extends SNMPTableReader {
	
	// mndp base oid
	private static final String MNDP_ROOT = "1.3.6.1.4.1.14988.1.1.11";
	// lldp details
	private static final String LLDP_REMPORTID = "1.0.8802.1.1.2.1.4.1.1.7";
	// Remote endpoint IP address:	.1.3.6.1.4.1.14988.1.1.11.1.1.2
	private static final String MNDP_REMOTE_IP = MNDP_ROOT + ".1.1.2";
	// remote mac:	.1.3.6.1.4.1.14988.1.1.11.1.1.3
	private static final String MNDP_REMOTE_MAC = MNDP_ROOT + ".1.1.3";
	// remote sysname, interface-description:	.1.3.6.1.4.1.14988.1.1.11.1.1.6
	private static final String MNDP_SYSNAME = MNDP_ROOT + ".1.1.6";
	// remote platform name:	.1.3.6.1.4.1.14988.1.1.11.1.1.5
	private static final String MNDP_PLATFORM = MNDP_ROOT + ".1.1.5";
	// local eth ifindex:	.1.3.6.1.4.1.14988.1.1.11.1.1.8
	private static final String MNDP_LOCAL_IF = MNDP_ROOT + ".1.1.8";
	
	public static final String MIKROTIK_PLATFORM = "MikroTik";
	
	public MNDPTableReader (SNMPConnectionSettings connectionSettings) {
		super(connectionSettings);
		// Both walks must finish before readNeighborsTable runs, since that method never queries
		// the device itself.
		readTable(MNDP_ROOT);
		readTable(LLDP_REMPORTID);
	}
	
	public List<MNDPTableEntry> readNeighborsTable () {
		ArrayList<MNDPTableEntry> list = new ArrayList<>();
		
		for (String entryId : getSuffixesOfBranch(MNDP_REMOTE_IP)) {
			
			MNDPTableEntry entry = new MNDPTableEntry();
			
			String platform = get(MNDP_PLATFORM, entryId).toString();
			// Rows whose platform column differs from MIKROTIK_PLATFORM are skipped entirely, so
			// the returned list holds only such neighbours.
			if (!platform.equals(MIKROTIK_PLATFORM)) continue;
			
			entry.setRemoteIpAddress(get(MNDP_REMOTE_IP, entryId).toString());
			entry.setLocalInterfaceIndex(get(MNDP_LOCAL_IF, entryId).toInt());
			entry.setRemoteSysName(get(MNDP_SYSNAME, entryId).toString());
			entry.setRemoteMac(new MacAddress(get(MNDP_REMOTE_MAC, entryId).toString()));
			// The interface name comes from the LLDP column, not from MNDP, and is an empty string
			// when no LLDP row matches.
			entry.setRemoteIfName(searchRemoteIfName(entryId));
			
			list.add(entry);
		}
		
		return list;
	}
	
	/**
	 * Scans every cached LLDP port-id row and returns the value of the first key ending in "."
	 * plus the entry suffix. For example, suffix 7 matches a key ending .2.7 but not one ending
	 * .17. Iteration follows HashMap order, so when several keys match, which value wins is not
	 * fixed.
	 */
	private String searchRemoteIfName (String entryid) {
		Map<OID, Variable> portIds = getRowsStartingWith(LLDP_REMPORTID);
		
		for (OID key : portIds.keySet()) {
			if (key.toDottedString().endsWith("." + entryid)) return portIds.get(key).toString();
		}
		
		return "";
	}
}
