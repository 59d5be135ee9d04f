/*
 * Builds the links of one device from its MNDP neighbour table. discover reads the table over SNMP
 * with the device's connection settings and matches each row's local interface index to one of the
 * device's own interfaces. It resolves the neighbour by MAC, then by IP, and creates a new device
 * when neither lookup finds one. The neighbour's port is found by name or created and appended to
 * that device's interface list. Each row yields one Connection; a failing row is logged and
 * skipped, and the returned tuple holds the connections plus only the newly created devices.
 */
package ru.cymebex.net.graph.MNDP;

import java.util.ArrayList;
import java.util.Collection;

import ru.cymebex.net.graph.AbstractNeighborshipProvider;
import ru.cymebex.net.graph.Connection;
import ru.cymebex.net.graph.DiscoverProtocol;
import ru.cymebex.net.graph.Interface;
import ru.cymebex.net.graph.MacAddress;
import ru.cymebex.net.graph.NetworkDevice;
import ru.cymebex.net.graph.ProtocolBinding;
import ru.cymebex.net.graph.util.Tuple;
import ru.cymebex.utils.logging.SystemLogger;

/**
 * Данный класс определяет связи сетевого оборудования на основе анализа таблицы MNDP. Этот протокол используется в оборудовании mikrotik.
 */
@ProtocolBinding(DiscoverProtocol.MNDP)
public class MNDPConnectionProvider extends AbstractNeighborshipProvider {
	
	public static final String LOG_CONTEXT = MNDPConnectionProvider.class.getSimpleName();
	
	public MNDPConnectionProvider (NetworkDevice device, Collection<NetworkDevice> knownDevices) {
		super(device, knownDevices);
	}
	
	
	@Override
	public void configure () {
		
	}
	
	@Override
	public Tuple<Collection<Connection>, Collection<NetworkDevice>> discover () {
		// The reader walks the SNMP tables inside its constructor, so all network queries for this
		// call happen here, once.
		MNDPTableReader mndpTableReader = new MNDPTableReader(device.getContext().getConnectionSettings());
		
		ArrayList<Connection> foundConnections = new ArrayList<>();
		ArrayList<NetworkDevice> foundDevices = new ArrayList<>();
		
		for (MNDPTableEntry entry : mndpTableReader.readNeighborsTable()) {
			
			try {
				
				Interface localPort = device.getInterfaces()
						.stream()
						.filter(anInterface -> anInterface.getIndex() == entry.getLocalInterfaceIndex())
						.findFirst()
						.orElse(null);
				
				// A row whose index matches none of this device's interfaces cannot be attached to
				// a local port, so throwing sends it to the catch below and only that row is
				// dropped.
				if (localPort == null) throw new RuntimeException("Unable to find local port with index " +
						entry.getLocalInterfaceIndex());
				
				// обнаружение удаленного устройства
				
				MacAddress remoteMac = entry.getRemoteMac();
				NetworkDevice remoteDevice = findDeviceByMacAddress(remoteMac);
				// The IP lookup is only a fallback and is not consulted when the MAC already
				// matched a device.
				if (remoteDevice == null) remoteDevice = findDeviceByIpAddress(entry.getRemoteIpAddress());
				if (remoteDevice == null) {
					remoteDevice = createDeviceFromEntry(entry);
					// Only devices created here are reported back; devices found by MAC or IP are
					// not added again.
					foundDevices.add(remoteDevice);
				}
				
				// обнаружение удаленного порта
				
				Interface remotePort = findInterfaceByName(entry.getRemoteIfName(), remoteDevice);
				if (remotePort == null) {
					// The new port is added to the remote device's own interface list, so a device
					// found by lookup is modified in place.
					remotePort = createInterfaceFromEntry(entry);
					remoteDevice.getInterfaces().add(remotePort);
				}
				
				Connection connection = new Connection(device, remoteDevice);
				connection.setRemotePort(remotePort);
				connection.setLocalPort(localPort);
				
				foundConnections.add(connection);
				
			} catch (Throwable t) {
				SystemLogger.error("Unable to detect connection from MNDP table entry", LOG_CONTEXT, t);
			}
		}
		
		return new Tuple<>(foundConnections, foundDevices);
	}
	
	private Interface createInterfaceFromEntry (MNDPTableEntry entry) {
		// The remote port's index is not in the entry, so 0 is used.
		Interface iface = new Interface(0);
		iface.setName(entry.getRemoteIfName());
		iface.setMac(entry.getRemoteMac());
		return iface;
	}
	
	private NetworkDevice createDeviceFromEntry (MNDPTableEntry entry) {
		NetworkDevice device = new NetworkDevice(entry.getRemoteIpAddress());
		device.setSystemMacAddress(entry.getRemoteMac());
		return device;
	}
}
