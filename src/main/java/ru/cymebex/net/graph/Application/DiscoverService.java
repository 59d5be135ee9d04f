/*
 * Exposes network discovery to JSON-RPC callers through one shared instance. discover starts a
 * background thread that builds a NetworkGraph from SNMP settings and stores it, while the busy
 * flag marks a run in progress so overlapping calls are refused. Clients poll isBusy and then call
 * getGraph, which serializes the last finished graph as devices with numeric ids and connections
 * that refer to those ids and to interface positions.
 */
package ru.cymebex.net.graph.Application;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.cymebex.json.rpc.Annotations.JRPCMethod;
import ru.cymebex.net.graph.Connection;
import ru.cymebex.net.graph.DiscoverProtocol;
import ru.cymebex.net.graph.Interface;
import ru.cymebex.net.graph.NetworkDevice;
import ru.cymebex.net.graph.NetworkGraph;
import ru.cymebex.net.graph.NetworkGraphBuilder;
import ru.cymebex.snmp.tools.SNMPConnectionSettings;
import ru.cymebex.snmp.tools.SNMPVersion;

public class DiscoverService {
    /**
     * State lives in instance fields, so callers share it through getInstance.
     */
    private final static DiscoverService instance = new DiscoverService();

    public static DiscoverService getInstance(){
        return instance;
    }

    /**
     * Set by discover before its worker starts and cleared in the worker's finally block, so it
     * resets even when the build throws.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    /**
     * Holds the latest completed graph; it is null until the first run finishes and keeps its old
     * value if a run throws. It is volatile so request threads see the graph the worker stores.
     */
    private volatile NetworkGraph graph = null;

    @JRPCMethod
    public boolean isBusy(){
        return busy.get();
    }

    /**
     * Interface ids start at 1 in iteration order and are local to each device, so every device
     * that has interfaces has one with id 1.
     */
    private JSONObject convertDeviceToJson(NetworkDevice device){
        JSONObject json = new JSONObject();
        json.put("managementAddress", device.getManagementAddress());
        json.put("systemMac", device.getSystemMacAddress().toString());
        json.put("sysName", device.getSysName());
        json.put("sysDescr", device.getSysDescr());

        JSONArray ifaces = new JSONArray();
        long ifId = 1;
        for (Interface iface : device.getInterfaces()) {
            JSONObject ifjson = new JSONObject();
            ifjson.put("name", iface.getName());
            ifjson.put("index", iface.getIndex());
            ifjson.put("type", iface.getType());
            ifjson.put("mac", iface.getMac());
            JSONArray addresses = new JSONArray();
            for (String ip : iface.getAddresses()) {
                addresses.put(ip);
            }
            ifjson.put("ip", addresses);
            ifjson.put("id", ifId++);
            ifaces.put(ifjson);
        }
        json.put("interfaces", ifaces);
        return json;
    }

    @JRPCMethod()
    public JSONObject getGraph(){
        // Read once: a discovery that ends meanwhile replaces the field with another graph.
        NetworkGraph graph = this.graph;
        if (graph == null) return null;
        JSONObject json = new JSONObject();
        JSONArray devices = new JSONArray();

        // Device ids are 1-based in getDevices order, because the map is empty for the first
        // device (id 1) and holds one entry for the second (id 2). Connections use this map to
        // refer to devices by these ids.
        HashMap<NetworkDevice, Long> idMap = new HashMap<>();
        for (NetworkDevice device : graph.getDevices()) {
            long id = idMap.size() + 1;
            JSONObject deviceJson = convertDeviceToJson(device);
            deviceJson.put("id", id);
            idMap.put(device, id);
            devices.put(deviceJson);
        }
        json.put("devices", devices);
        JSONArray connections = new JSONArray();
        for (Connection connection : graph.getConnections()) {
            JSONObject connectionJson = new JSONObject();
            // An endpoint that is absent from getDevices has no entry in idMap, so get returns
            // null for it.
            connectionJson.put("from", idMap.get(connection.getLocal()));
            connectionJson.put("to", idMap.get(connection.getRemote()));
            // fromIf and toIf are 0-based positions in the device's interface collection, while
            // convertDeviceToJson gives 1-based ids in the same iteration order, so position 0
            // matches interface id 1.
            connectionJson.put("fromIf", getInterfaceNumber(connection.getLocal().getInterfaces(), connection.getLocalPort()));
            connectionJson.put("toIf", getInterfaceNumber(connection.getRemote().getInterfaces(), connection.getRemotePort()));
            connections.put(connectionJson);
        }
        json.put("connections", connections);
        return json;
    }

    /**
     * Linear search by equals that returns -1 when no element matches the port.
     */
    private int getInterfaceNumber(Collection<Interface> interfaces, Interface iface){
        int index = 0;
        for (Interface item : interfaces) {
            if (item.equals(iface)) return index;
            index++;
        }
        return -1;
    }

    @JRPCMethod(description = { "addresses", "community", "version", "protocols", "filterNewDevices" })
    public synchronized boolean discover(JSONArray addresses, String community, String version, JSONArray protocols, boolean filterNew){
        // Because the method is synchronized, the check and set of busy happen as one step, so two
        // concurrent calls cannot both start a worker; a call made during a run returns false.
        if (isBusy()) return false;
        busy.set(true);
        new Thread(() -> {
            try {
                ArrayList<SNMPConnectionSettings> settings = new ArrayList<>();
                // Entries in addresses that are not strings are skipped without notice, and every
                // address uses the same community and version.
                for (Object address : addresses) {
                    if (address instanceof String) {
                        // An unknown version name makes valueOf throw inside the worker after
                        // discover has already returned true, so the caller sees only busy go
                        // false and the graph stay the same.
                        settings.add(new SNMPConnectionSettings(address.toString(), community, SNMPVersion.valueOf(version)));
                    }
                }
                ArrayList<DiscoverProtocol> protos = new ArrayList<>();
                for (Object protocol : protocols) {
                    // Any JSON value is turned into text, and an unknown protocol name fails
                    // inside the worker in the same way.
                    protos.add(DiscoverProtocol.valueOf(protocol.toString()));
                }
                NetworkGraphBuilder builder = new NetworkGraphBuilder(10, protos, !filterNew);
                // The field is replaced only after the build completes, so getGraph keeps
                // returning the previous graph while a run is in progress.
                graph = builder.buildForDevices(settings);
            } finally {
                busy.set(false);
            }
        }).start();
        // True means only that a worker was started, not that discovery succeeded.
        return true;
    }

}
