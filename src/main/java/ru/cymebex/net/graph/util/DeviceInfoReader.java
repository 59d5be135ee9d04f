/*
 * Fills a NetworkDevice with SNMP data from one set of connection settings. It fetches the sysName
 * and sysDescr scalars one after the other, then sets the device's interfaces to the list built by
 * IfTableReader. Each scalar has its own try block, so a failure or empty answer is logged and
 * leaves only that field unset, without stopping the other fetch or the interface scan.
 */
package ru.cymebex.net.graph.util;

import java.io.IOException;

import org.snmp4j.smi.Null;
import org.snmp4j.smi.Variable;

import ru.cymebex.net.graph.NetworkDevice;
import ru.cymebex.snmp.tools.SNMPConnectionSettings;
import ru.cymebex.snmp.tools.SNMPService;
import ru.cymebex.utils.logging.SystemLogger;

/**
 * Данный класс заполняет поля класса устройства, используя протокол SNMP.
 */
public class DeviceInfoReader {
	private final static String LOG_CONTEXT = DeviceInfoReader.class.getSimpleName();
	public final static String sysNameOid = "1.3.6.1.2.1.1.5.0";
	public final static String sysDescrOid = "1.3.6.1.2.1.1.1.0";
	private final SNMPConnectionSettings settings;
	
	public DeviceInfoReader (SNMPConnectionSettings settings) {
		this.settings = settings;
	}
	
	public void configureDevice (NetworkDevice device) {
		SNMPService snmp = SNMPService.getInstance();
		
		try {
			Variable sysName = snmp.get(sysNameOid, settings);
			// An SNMP Null answer counts as missing; throwing here routes it to the same log path
			// as an IOException.
			if (sysName == null || sysName instanceof Null) throw new RuntimeException("null value");
			device.setSysName(sysName.toString());
		} catch (IOException | RuntimeException e) {
			SystemLogger.error("Unable to detect sysName for device " + device.getManagementAddress(), LOG_CONTEXT, e);
		}
		
		try {
			Variable sysDescr = snmp.get(sysDescrOid, settings);
			if (sysDescr == null || sysDescr instanceof Null) throw new RuntimeException("null value");
			device.setSysDescr(sysDescr.toString());
		} catch (IOException | RuntimeException e) {
			SystemLogger.error("Unable to detect sysDescr for device " + device.getManagementAddress(), LOG_CONTEXT, e);
		}
		
		discoverInterfaces(device, settings);
	}
	
	private void discoverInterfaces (NetworkDevice device, SNMPConnectionSettings settings) {
		IfTableReader ifTableReader = new IfTableReader(settings);
		// Creating IfTableReader performs its walks, so the interface scan hits the network here.
		device.setInterfaces(ifTableReader.getInterfaces());
	}
}
