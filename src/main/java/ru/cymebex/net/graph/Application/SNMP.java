/*
 * Gives JSON-RPC callers single SNMP GET and WALK requests. Each call builds connection settings
 * from the address, community and version name it receives, delegates to the shared SNMPService
 * and returns the results as text.
 */
package ru.cymebex.net.graph.Application;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

import ru.cymebex.json.rpc.Annotations.JRPCMethod;
import ru.cymebex.snmp.tools.SNMPConnectionSettings;
import ru.cymebex.snmp.tools.SNMPService;
import ru.cymebex.snmp.tools.SNMPVersion;

public class SNMP {
    @JRPCMethod(description = { "ip", "community", "version", "oid" })
    public static String get(String ip, String community, String version, String oid) throws IOException {
        // The version must match an SNMPVersion constant name exactly, or valueOf throws
        // IllegalArgumentException before any request is sent.
        SNMPConnectionSettings settings = new SNMPConnectionSettings(ip, community, SNMPVersion.valueOf(version));
        SNMPService service = SNMPService.getInstance();
        Variable query = service.get(oid, settings);
        // The returned Variable is passed back in its toString form.
        return query.toString();
    }

    @JRPCMethod(description = { "ip", "community", "version", "oid" })
    public static JSONObject walk(String ip, String community, String version, String oid) throws IOException {
        SNMPConnectionSettings settings = new SNMPConnectionSettings(ip, community, SNMPVersion.valueOf(version));
        SNMPService service = SNMPService.getInstance();
        Map<OID, Variable> query = service.walk(oid, settings);
        JSONObject json = new JSONObject();
        // Each walked OID becomes a key in dotted form, such as "1.3.6.1.2.1.1.5.0", mapped to its
        // value as text; the keys of the JSON object carry no order.
        for (OID key : query.keySet()) {
            json.put(key.toDottedString(), query.get(key).toString());
        }
        return json;
    }
}
