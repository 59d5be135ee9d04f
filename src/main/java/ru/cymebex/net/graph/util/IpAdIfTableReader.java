package ru.cymebex.net.graph.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.snmp4j.smi.OID;

import ru.cymebex.snmp.tools.SNMPConnectionSettings;

/**
 * Объект для считывания ip адресов интерфейсов устройства.
 */
public class IpAdIfTableReader extends SNMPTableReader {
	private static final String LOG_CONTEXT = IpAdIfTableReader.class.getSimpleName();
	
	/**
	 * Идентификатор объекта SNMP, содержащего информацию об IP адресах интерфейсов.
	 */
	private static final String ipAdIfTable = "1.3.6.1.2.1.4.20.1.2";
	
	/**
	 * Конструктор читателя таблицы.
	 *
	 * @param connectionSettings параметры подключения SNMP
	 */
	public IpAdIfTableReader (SNMPConnectionSettings connectionSettings) {
		super(connectionSettings);
		readTable(ipAdIfTable);
	}
	
	/**
	 * Получить таблицу сопоставления индекса интерфейса IP адресу.
	 */
	public Map<Integer, List<String>> getAddresses () {
		HashMap<Integer, List<String>> map = new HashMap<>();
		
		for (OID key : table.keySet()) {
			String ip = key.toDottedString().substring(ipAdIfTable.length() + 1);
			int ifIndex = table.get(key).toInt();
			// One interface may own several addresses, listed in hash iteration order.
			if (!map.containsKey(ifIndex)) map.put(ifIndex, new ArrayList<>());
			map.get(ifIndex).add(ip);
		}
		
		return map;
	}
	
}
