package ru.cymebex.net.graph.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.snmp4j.smi.Variable;

import ru.cymebex.net.graph.Interface;
import ru.cymebex.net.graph.InterfaceType;
import ru.cymebex.net.graph.MacAddress;
import ru.cymebex.snmp.tools.SNMPConnectionSettings;

/**
 * Класс для чтения снмп таблиц с информацией о сетевых интерфейсах устройств.
 */
public class IfTableReader extends SNMPTableReader {
	
	/**
	 * Объект для чтения информации о адресах интерфейсов.
	 */
	private final IpAdIfTableReader ipAdIfTableReader;
	
	/**
	 * All tables, including the IP address table, are walked here, and getInterfaces works only on
	 * this cache.
	 */
	public IfTableReader (SNMPConnectionSettings connectionSettings) {
		super(connectionSettings);
		// перечень интерфейсов устройства
		// 1.3.6.1.2.1.2.2.1.1.1 = INTEGER: 1
		// 1.3.6.1.2.1.2.2.1.1.2 = INTEGER: 2
		// 1.3.6.1.2.1.2.2.1.1.3 = INTEGER: 3
		readTable("1.3.6.1.2.1.2.2.1.1");
		// mac адреса интерфейсов
		readTable("1.3.6.1.2.1.2.2.1.6");
		// дополнительная информация об интерфейсах
		// 1.3.6.1.2.1.31.1.1.1.1.1 = STRING: "GigabitEthernet0/0"
		// 1.3.6.1.2.1.31.1.1.1.1.2 = STRING: "GigabitEthernet0/1"
		// 1.3.6.1.2.1.31.1.1.1.1.3 = STRING: "GigabitEthernet0/2"
		readTable("1.3.6.1.2.1.31");
		// типы интерфейсов
		// 1.3.6.1.2.1.2.2.1.3.1 = INTEGER: ethernetCsmacd(6)
		// 1.3.6.1.2.1.2.2.1.3.2 = INTEGER: softwareLoopback(24)
		readTable("1.3.6.1.2.1.2.2.1.3");
		
		ipAdIfTableReader = new IpAdIfTableReader(connectionSettings);
	}
	
	public List<Interface> getInterfaces () {
		ArrayList<Interface> list = new ArrayList<>();
		// найти все ip адреса с соответствием ipAddress -> ifIndex
		Map<Integer, List<String>> addresses = ipAdIfTableReader.getAddresses();
		
		// для каждого найденного интерфейса соберем данные и добавим в результирующий список
		for (Integer index : getSuffixesOfBranch("1.3.6.1.2.1.2.2.1.1")
				.stream()
				.map(Integer::parseInt)
				.collect(Collectors.toList())) {
			
			Interface iface = new Interface(index);
			
			Variable ifType = get("1.3.6.1.2.1.2.2.1.3", index.toString());
			// An interface with no type row is marked unsupported.
			iface.setType(isNull(ifType) ? InterfaceType.unsupported : InterfaceType.getByType(ifType.toInt()));
			
			Variable ifName = get("1.3.6.1.2.1.31.1.1.1.1", index.toString());
			iface.setName(isNull(ifName) ? "" : ifName.toString());
			
			Variable ifMac = get("1.3.6.1.2.1.2.2.1.6", index.toString());
			// An absent or empty MAC, as loopbacks often report, becomes NullMac.
			iface.setMac(isNullOrEmpty(ifMac) ? MacAddress.NullMac : new MacAddress(ifMac.toString()));
			
			// Interfaces without an address get an empty list instead of null.
			iface.setAddresses(addresses.getOrDefault(index, Collections.emptyList()));
			
			list.add(iface);
		}
		
		return list;
	}
}
