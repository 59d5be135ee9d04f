/*
 * Shared base for neighbour discovery providers, each bound to one polled device and to the
 * collection of all polled devices. Its helpers resolve what a neighbour reports (a MAC, an IP
 * address or a port id) to a device in that collection or to an interface of a given device,
 * returning null when nothing matches.
 */
package ru.cymebex.net.graph;

import java.util.Collection;

import ru.cymebex.net.graph.LLDP.PortType;

/**
 * Базовый класс для реализации методов дискавери устройств
 */
public abstract class AbstractNeighborshipProvider implements NeighborshipProvider {
	public AbstractNeighborshipProvider(NetworkDevice device, Collection<NetworkDevice> devices) {
		this.device = device;
		this.devices = devices;
	}

	/**
	 * The polled device, and the collection of all polled devices that the device lookups search.
	 */
	protected final NetworkDevice device;
	protected final Collection<NetworkDevice> devices;

	/**
	 * Ищет уже обнаруженное устройство по его мак-адресу
	 */
	protected NetworkDevice findDeviceByMacAddress(MacAddress address) {
		// NullMac is the default system MAC of a NetworkDevice, so it is rejected first; otherwise
		// every device whose system MAC was never set would match.
		if (address.equals(MacAddress.NullMac))
			return null;
		for (NetworkDevice device : devices) {
			if (device.getSystemMacAddress().equals(address))
				return device;
			for (Interface anInterface : device.getInterfaces())
				if (anInterface.getMac().equals(address))
					return device;
		}
		return null;
	}

	/**
	 * Находит интерфейс по идентификатору
	*/
	protected Interface findInterfaceByPortType(PortType type, String id, NetworkDevice device) {
		switch (type) {
			// Matches the full id or the text after its last '/', so id "ge-0/0/3" matches an
			// interface named "ge-0/0/3" or one named "3".
			case interfaceName: {
				String name = id;
				int offset = name.lastIndexOf('/');
				if (offset > -1) {
					name = name.substring(offset + 1);
				}
				String match = name;
				return device.getInterfaces().stream()
						         .filter((networkDeviceInterface -> networkDeviceInterface.getName().equals(match) || networkDeviceInterface.getName().equals(id)))
						         .findFirst()
						         .orElse(null);
			}
			// Among interfaces carrying this MAC, an ethernetCsmacd one is preferred over
			// interfaces of other types.
			case macAddress: {
				MacAddress matchMac = new MacAddress(id);
				if (matchMac.equals(MacAddress.NullMac))
					return null;
				return device.getInterfaces().stream()
						         .filter((iface -> iface.getMac().equals(matchMac)))
						         .min((a, b) -> {
							                      boolean ea = a.getType().equals(InterfaceType.ethernetCsmacd);
							                      boolean eb = b.getType().equals(InterfaceType.ethernetCsmacd);
							                      return ea == eb ? 0 : ea ? -1 : 1;
						         })
						         .orElse(null);
			}
			// Exact string match against any address listed on an interface.
			case networkAddress:
				return device.getInterfaces().stream()
						         .filter(networkDeviceInterface -> networkDeviceInterface.getAddresses().contains(id))
						         .findFirst()
						         .orElse(null);
			default:
				return null;
		}
	}

	/**
	 * Same name matching as the interfaceName case of findInterfaceByPortType.
	 */
	protected Interface findInterfaceByName(String id, NetworkDevice device) {
		String name = id;
		int offset = name.lastIndexOf('/');
		if (offset > -1) {
			name = name.substring(offset + 1);
		}
		String filteredName = name;
		return device.getInterfaces().stream()
				       .filter(anInterface -> anInterface.getName().equals(id) || anInterface.getName().equals(filteredName))
				       .findFirst()
				       .orElse(null);

	}
	/**
	 * A device matches on its management address first, then on any interface address; the first
	 * matching device in collection order wins.
	 */
	protected NetworkDevice findDeviceByIpAddress(String address) {
		for (NetworkDevice device : devices) {
			if (device.getManagementAddress().equals(address))
				return device;
			for (Interface anInterface : device.getInterfaces())
				for (String interfaceAddress : anInterface.getAddresses())
					if (interfaceAddress.equals(address))
						return device;
		}
		return null;
	}

}
