/*
 * Base for SNMP table readers. Subclasses call readTable in their constructors to walk one or more
 * OID subtrees into the shared table map, then read that cache without further network calls.
 * Lookups compare dotted OID strings in a linear scan over all keys, and a missing cell yields
 * null.
 */
package ru.cymebex.net.graph.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

import ru.cymebex.snmp.tools.SNMPConnectionSettings;
import ru.cymebex.snmp.tools.SNMPService;

public class SNMPTableReader {
	
	protected final SNMPConnectionSettings connectionSettings;
	protected final Map<OID, Variable> table = new HashMap<>();
	
	public SNMPTableReader (SNMPConnectionSettings connectionSettings) {
		this.connectionSettings = connectionSettings;
	}
	
	protected void readTable (String oid) {
		// Repeated walks merge into one map, and an OID returned by two walks keeps the later
		// value.
		table.putAll(SNMPService.getInstance().walk(oid, connectionSettings));
	}
	
	protected List<String> getSuffixesOfBranch (String branchOid) {
		ArrayList<String> suffixes = new ArrayList<>();
		String prefix = branchOid + ".";
		Map<OID, Variable> branch = getRowsStartingWith(branchOid);
		
		for (OID oid : branch.keySet()) {
			String suffix = oid.toDottedString().substring(prefix.length());
			if (suffix.isEmpty()) continue;
			suffixes.add(suffix);
		}
		
		return suffixes;
	}
	
	protected Map<OID, Variable> getRowsStartingWith (String prefixOid) {
		HashMap<OID, Variable> rows = new HashMap<>();
		
		for (OID oid : table.keySet()) {
			// The trailing dot keeps prefix 1.2.1 from matching 1.2.10.
			if (oid.toDottedString().startsWith(prefixOid + "."))
				rows.put(oid, table.get(oid));
		}
		
		return rows;
	}
	
	protected Variable get (String oid) {
		for (OID key : table.keySet()) {
			if (key.toDottedString().equals(oid)) return table.get(key);
		}
		return null;
	}
	
	/**
	 * Joins the parts with dots, so get(column, suffix) looks up "column.suffix".
	 */
	protected Variable get (String... oids) {
		StringJoiner joiner = new StringJoiner(".");
		for (String oid : oids) joiner.add(oid);
		
		return get(joiner.toString());
		
	}
	
	protected boolean isNull (Variable variable) {
		return variable == null || variable instanceof Null;
	}
	
	protected boolean isNullOrEmpty (Variable variable) {
		// An empty string value counts as missing, as does null or SNMP Null.
		return isNull(variable) || variable.toString().isEmpty();
	}
	
	
}
