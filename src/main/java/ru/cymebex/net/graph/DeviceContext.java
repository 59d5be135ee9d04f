package ru.cymebex.net.graph;

import ru.cymebex.snmp.tools.SNMPConnectionSettings;

/**
 * Хранит в себе различную информацию о подключении SNMP,
 * по связанному с этим контекстом устройству сети
 */
public class DeviceContext {
	/**
	 * Null until the device discovery task stores the settings used to read the device.
	 */
	private SNMPConnectionSettings connectionSettings;

	public SNMPConnectionSettings getConnectionSettings() {
		return connectionSettings;
	}

	public void setConnectionSettings(SNMPConnectionSettings connectionSettings) {
		this.connectionSettings = connectionSettings;
	}
}
