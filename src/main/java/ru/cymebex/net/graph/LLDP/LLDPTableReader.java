/*
 * Reads the LLDP-MIB remote table and two local port columns over SNMP, and converts each remote
 * row into an LLDPTableEntry. The constructor calls readTable on those branches. readRemoteTable
 * then looks values up with get by column OID and index suffix. Rows without a chassis subtype or
 * chassis id are skipped, and missing port and text columns get defaults.
 */
package ru.cymebex.net.graph.LLDP;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

import ru.cymebex.net.graph.util.SNMPTableReader;
import ru.cymebex.snmp.tools.SNMPConnectionSettings;
import ru.cymebex.utils.logging.SystemLogger;

public class LLDPTableReader extends SNMPTableReader {
    private static final String LOG_CONTEXT = LLDPTableReader.class.getSimpleName();

    private static final String lldpObjects = "1.0.8802.1.1.2.1";
    /**
     * Remote table entry OID. The column constants below append a column number to it.
     */
    private static final String lldpRemTable = lldpObjects + ".4.1.1";

    private static final String lldpLocPortId = "1.0.8802.1.1.2.1.3.7.1.3";
    private static final String lldpLocChassisId = "1.0.8802.1.1.2.1.3.2";

    private static final String lldpRemChassisIdSubtype = lldpRemTable + ".4";
    private static final String lldpRemChassisId = lldpRemTable + ".5";
    private static final String lldpRemPortIdSubtype = lldpRemTable + ".6";
    private static final String lldpRemPortId = lldpRemTable + ".7";
    private static final String lldpRemPortDesc = lldpRemTable + ".8";
    private static final String lldpRemSysName = lldpRemTable + ".9";
    private static final String lldpRemSysDesc = lldpRemTable + ".10";

    private static final String lldpLocTablePortId = "1.0.8802.1.1.2.1.3.7.1.3";
    private static final String lldpLocTablePortSubtype = "1.0.8802.1.1.2.1.3.7.1.2";

    public LLDPTableReader(SNMPConnectionSettings connectionSettings) {
        super(connectionSettings);
        // The whole remote table is read. Only the port id and port subtype columns of the local
        // table are read, because entries use just those.
        readTable(lldpRemTable);
        readTable(lldpLocTablePortId);
        readTable(lldpLocTablePortSubtype);
    }

    public List<LLDPTableEntry> readRemoteTable() {
        ArrayList<LLDPTableEntry> neighbors = new ArrayList<>();
        // The chassis subtype column supplies the row indexes, so a row lacking that column is
        // never visited.
        List<String> entries = getSuffixesOfBranch(lldpRemChassisIdSubtype);

        for (String entryId : entries) {
            String[] split = entryId.split(Pattern.quote("."));
            // LLDP-MIB indexes a remote row by time mark, local port number and remote index. For
            // example, suffix 0.3.1 has local port number 3. Other shapes are logged and skipped.
            if (split.length != 3) {
                SystemLogger.error("Invalid LLDP entry id: " + lldpRemChassisIdSubtype + "." + entryId, LOG_CONTEXT);
                continue;
            }

            LLDPTableEntry entry = new LLDPTableEntry();

            String localIfEntryNumber = split[1];
            // The local port number indexes the local port table and gives this neighbour's local
            // port id and subtype.
            entry.setLocalPortId(get(lldpLocTablePortId, localIfEntryNumber).toString());
            entry.setLocalPortType(PortType.getByType(get(lldpLocTablePortSubtype, localIfEntryNumber).toInt()));

            Variable chassisIdSubtype = get(lldpRemChassisIdSubtype, entryId);
            if (isNull(chassisIdSubtype)) {
                SystemLogger.message("LLDP: Skipping device without chassisId", LOG_CONTEXT);
                continue;
            }

            entry.setRemoteChassisIdSubtype(ChassisIdSubtype.getByType(chassisIdSubtype.toInt()));
            Variable remoteChassisId = get(lldpRemChassisId, entryId);
            if (isNull(remoteChassisId)) {
                SystemLogger.message("LLDP: ChassisId is empty for device ", LOG_CONTEXT);
                continue;
            }

            entry.setRemoteChassisId(remoteChassisId.toString());
            // A network address is an IANA address family octet (1 for IPv4) and then the address.
            if (entry.getRemoteChassisIdSubtype() == ChassisIdSubtype.networkAddress && remoteChassisId instanceof OctetString address
                    && address.length() == 5 && address.get(0) == 1) {
                // Example: octets 01 0A 00 00 01 pass the check, and bytes 1 to 4 give 10.0.0.1.
                // Other families or lengths keep the plain toString text.
                entry.setRemoteChassisId(new IpAddress(address.substring(1, 5).getValue()).toString());
            }

            Variable portType = get(lldpRemPortIdSubtype, entryId);
            // Without a port subtype the port id is not read, and the entry gets subtype
            // unsupported with an empty id.
            if (!isNull(portType)) {
                entry.setRemotePortType(PortType.getByType(portType.toInt()));
                Variable portId = get(lldpRemPortId, entryId);
                if (!isNull(portId)) {
                    entry.setRemotePortId(portId.toString());
                } else {
                    entry.setRemotePortId("");
                }
            } else {
                entry.setRemotePortType(PortType.unsupported);
                entry.setRemotePortId("");
            }

            Variable portDesc = get(lldpRemPortDesc, entryId);
            entry.setRemotePortDesc(!isNull(portDesc) ? portDesc.toString() : "");

            Variable sysName = get(lldpRemSysName, entryId);
            entry.setRemoteSysName(!isNull(sysName) ? sysName.toString() : "");

            Variable sysDesc = get(lldpRemSysDesc, entryId);
            entry.setRemoteSysDesc(!isNull(sysDesc) ? sysDesc.toString() : "");

            // Text columns fall back to empty strings, so only the rows skipped above are left out
            // of the result.
            neighbors.add(entry);
        }

        return neighbors;
    }
}
