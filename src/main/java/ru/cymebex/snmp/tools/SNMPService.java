package ru.cymebex.snmp.tools;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.TreeMap;

import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TreeEvent;
import org.snmp4j.util.TreeUtils;

/**
 * One SNMP session shared by the whole program, for reading single values and subtrees.
 */
public class SNMPService {
	private static SNMPService instance = null;

	private final Snmp snmp;

	private SNMPService() throws IOException {
		snmp = new Snmp(new DefaultUdpTransportMapping());
		snmp.listen();
	}

	public static synchronized SNMPService getInstance() {
		if (instance == null) {
			try {
				instance = new SNMPService();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return instance;
	}

	/**
	 * Returns Null when the agent has no such object.
	 * @throws IOException when the agent does not answer
	 */
	public Variable get(String oid, SNMPConnectionSettings settings) throws IOException {
		PDU request = new PDU();
		request.setType(PDU.GET);
		request.add(new VariableBinding(new OID(oid)));
		ResponseEvent<UdpAddress> event = snmp.send(request, settings.toTarget());
		PDU response = event.getResponse();
		if (response == null) {
			throw new IOException("No answer from " + settings + " for " + oid);
		}
		if (response.getErrorStatus() != PDU.noError || response.size() == 0) {
			return new Null();
		}
		return response.get(0).getVariable();
	}

	/**
	 * Returns the subtree in OID order; what was read before an error or a timeout, so an agent
	 * that does not answer gives an empty map.
	 */
	public Map<OID, Variable> walk(String oid, SNMPConnectionSettings settings) {
		Map<OID, Variable> result = new TreeMap<>();
		TreeUtils treeUtils = new TreeUtils(snmp, new DefaultPDUFactory());
		for (TreeEvent event : treeUtils.getSubtree(settings.toTarget(), new OID(oid))) {
			if (event.getVariableBindings() == null) {
				continue;
			}
			for (VariableBinding binding : event.getVariableBindings()) {
				result.put(binding.getOid(), binding.getVariable());
			}
		}
		return result;
	}
}
