/*
 * Discovers LLDP neighbours of one polled device over SNMP and turns them into graph connections.
 * configure reads the device's own chassis identity and, when it is a MAC address, records it as
 * the system MAC. Failures there are only logged. discover walks the remote-table entries from an
 * LLDPTableReader. For each entry it matches the neighbour to a known device and port by chassis
 * and port identity, creating them when absent, and pairs that port with the local port the entry
 * names. The returned tuple holds the connections built plus only the devices created during this
 * call.
 */
package ru.cymebex.net.graph.LLDP;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.snmp4j.smi.Null;
import org.snmp4j.smi.Variable;

import ru.cymebex.net.graph.AbstractNeighborshipProvider;
import ru.cymebex.net.graph.Connection;
import ru.cymebex.net.graph.DiscoverProtocol;
import ru.cymebex.net.graph.Interface;
import ru.cymebex.net.graph.InterfaceType;
import ru.cymebex.net.graph.MacAddress;
import ru.cymebex.net.graph.NetworkDevice;
import ru.cymebex.net.graph.ProtocolBinding;
import ru.cymebex.net.graph.util.Tuple;
import ru.cymebex.snmp.tools.SNMPConnectionSettings;
import ru.cymebex.snmp.tools.SNMPService;
import ru.cymebex.utils.logging.SystemLogger;

@ProtocolBinding(DiscoverProtocol.LLDP)
public class LLDPConnectionProvider extends AbstractNeighborshipProvider {
    private static final String LOG_CONTEXT = LLDPConnectionProvider.class.getSimpleName();

    /**
     * Scalar instances (trailing .0) of the local chassis subtype and chassis id, each read with
     * one SNMP get in configure.
     */
    public static final String lldpLocChassisSubtype = "1.0.8802.1.1.2.1.3.1.0";
    public static final String lldpLocChassisId = "1.0.8802.1.1.2.1.3.2.0";

    public LLDPConnectionProvider(NetworkDevice device, Collection<NetworkDevice> devices) {
        super(device, devices);
    }

    @Override
    public void configure() {
        //Get system mac from lldp
        SNMPService snmp = SNMPService.getInstance();
        SNMPConnectionSettings settings = device.getContext().getConnectionSettings();

        try {
            Variable chassisIdSubtype = snmp.get(lldpLocChassisSubtype, settings);
            // A missing value can come back as null or as an SNMP Null variable. Both end in the
            // catch below, and the device's system MAC is not set.
            if (chassisIdSubtype == null || chassisIdSubtype instanceof Null) {
                throw new RuntimeException("ChassisIdSubtype is null");
            }

            ChassisIdSubtype type = ChassisIdSubtype.getByType(chassisIdSubtype.toInt());

            switch (type) {
                case macAddress:
                    Variable locChassisId = snmp.get(lldpLocChassisId, settings);
                    if (locChassisId == null || locChassisId instanceof Null) {
                        throw new RuntimeException("chassisId is null");
                    }

                    device.setSystemMacAddress(new MacAddress(locChassisId.toString()));
                    break;
                // Only the MAC subtype is handled. Any other subtype is logged through the catch
                // and leaves the device unchanged.
                default:
                    throw new RuntimeException("Unsupported chassisId type " + type);
            }
        } catch (IOException | RuntimeException e) {
            SystemLogger.error("Unable to detect chassisIdSubtype for device " + device.getManagementAddress(), LOG_CONTEXT, e);
        }
    }

    @Override
    public Tuple<Collection<Connection>, Collection<NetworkDevice>> discover() {
        ArrayList<Connection> connections = new ArrayList<>();
        ArrayList<NetworkDevice> foundDevices = new ArrayList<>();

        LLDPTableReader lldpTableReader = new LLDPTableReader(device.getContext().getConnectionSettings());
        List<LLDPTableEntry> entries = lldpTableReader.readRemoteTable();
        for (LLDPTableEntry entry : entries) {
            try {
                // A known device matched by MAC or IP is reused, so entries from the same
                // neighbour share one NetworkDevice. A device created here is added to
                // foundDevices at once, so it stays in the result even if a later step throws for
                // this entry.
                NetworkDevice remoteDevice = findDevice(entry.getRemoteChassisIdSubtype(), entry.getRemoteChassisId());
                if (remoteDevice == null) {
                    remoteDevice = createNetworkDeviceFromEntryInfo(entry);

                    foundDevices.add(remoteDevice);
                }

                Interface remotePort = this.findInterfaceByPortType(entry.getRemotePortType(), entry.getRemotePortId(), remoteDevice);
                if (remotePort == null) {
                    remotePort = createInterfaceFromEntryInfo(entry);
                    // Attaching the new interface lets later entries for the same neighbour match
                    // it through findInterfaceByPortType.
                    remoteDevice.getInterfaces().add(remotePort);
                }

                Interface localPort = this.findInterfaceByPortType(entry.getLocalPortType(), entry.getLocalPortId(), device);
                // Local ports are never created. An unmatched one throws, and the entry yields no
                // connection.
                if (localPort == null) {
                    throw new RuntimeException("Unable to find local port with id " + entry.getLocalPortId());
                }

                Connection connection = new Connection(device, remoteDevice);
                connection.setLocalPort(localPort);
                connection.setRemotePort(remotePort);

                connections.add(connection);
            } catch (Throwable t) {
                SystemLogger.error("Unable to detect connection from lldp table entry", LOG_CONTEXT, t);
            }
        }

        return new Tuple<>(connections, foundDevices);
    }

    private Interface createInterfaceFromEntryInfo(LLDPTableEntry entry) {
        Interface iface = new Interface(0);
        iface.setType(InterfaceType.other);

        String id = entry.getRemotePortId();
        iface.setName(entry.getRemotePortType().name() + "(" + id + ")");
        switch (entry.getRemotePortType()) {
            case macAddress:
                iface.setMac(new MacAddress(id));
                break;
            case networkAddress:
                iface.getAddresses().add(id);
                break;
            case interfaceName:
                iface.setName(id);
                break;
        }
        return iface;
    }

    private NetworkDevice createNetworkDeviceFromEntryInfo(LLDPTableEntry entry) {
        NetworkDevice device = new NetworkDevice("0.0.0.0");

        //Set names
        device.setSysName(entry.getRemoteSysName());
        device.setSysDescr(entry.getRemoteSysDesc());

        String id = entry.getRemoteChassisId();
        switch (entry.getRemoteChassisIdSubtype()) {
            case macAddress:
                device.setSystemMacAddress(new MacAddress(id));
                break;
            case networkAddress:
                device.setManagementAddress(id);
                break;
        }

        return device;
    }

    private NetworkDevice findDevice(ChassisIdSubtype type, String chassisId) {
        switch (type) {
            case macAddress:
                return findDeviceByMacAddress(new MacAddress(chassisId));
            case networkAddress:
                return findDeviceByIpAddress(chassisId);
            // Any other subtype returns null, so discover creates a new device for such an entry
            // every time.
            default:
                SystemLogger.message("LLDP chassisId subtype" + type + " is unsupported now", LOG_CONTEXT);
                return null;
        }
    }
}
