/*
 * Exercises a running WebServer end to end over HTTP: one server is started on a free port before
 * all tests and stopped after them, and every test talks to it through one shared HttpClient.
 * Plain GETs check static serving, while JSON-RPC 2.0 POSTs to /jsonrpc/rpc drive the discovery,
 * SNMP, preference and plugin services. The discover helper starts a discovery, polls isBusy until
 * it reports false, waits until no thread named "pool-" remains, then flattens the returned graph
 * into direction-independent link strings. The preference and plugin tests restore or remove the
 * files they write, so the machine is left as found.
 */
package ru.cymebex.net.graph.Application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jetty.server.ServerConnector;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs against the stand-in network of stubs/network.sh.
 */
class WebServerTest {
    /**
     * DEVICES are the addresses handed to discovery. SILENT is an address from which the tests
     * expect no SNMP answer: a get on it must fail quickly, and discovery must list it with no
     * interfaces.
     */
    private static final List<String> DEVICES = List.of("127.0.0.2", "127.0.0.3", "127.0.0.4", "127.0.0.5");
    private static final String SILENT = "127.0.0.99";
    private static final HttpClient client = HttpClient.newHttpClient();
    private static WebServer server;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the connector bind any free port, so the port actually bound is read back
        // from the first connector to build the base URL.
        server = new WebServer(null, 0);
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    private static HttpResponse<String> get(String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * The method name is the fully qualified service class, then "::", then the method. The id is
     * always 1, and the whole response object is returned so callers can read either "result" or
     * "error".
     */
    private static JSONObject call(String service, String method, JSONObject params) throws Exception {
        String body = new JSONObject().put("jsonrpc", "2.0").put("id", 1).put("params", params)
                .put("method", "ru.cymebex.net.graph.Application." + service + "::" + method).toString();
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/jsonrpc/rpc")).POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return new JSONObject(client.send(request, HttpResponse.BodyHandlers.ofString()).body());
    }

    private static JSONObject snmp(String method, String ip, String oid) throws Exception {
        // Every SNMP call here uses community "public" and version v2c; only the method, address
        // and OID vary.
        return call("SNMP", method, new JSONObject().put("ip", ip).put("community", "public").put("version", "v2c").put("oid", oid));
    }

    /**
     * Discovers, waits for the end and for the discovery's threads to end, and returns the graph's links as "name interface - name interface".
     */
    private static Set<String> discover(List<String> addresses, List<String> protocols, boolean filter, Map<String, JSONObject> devices) throws Exception {
        JSONObject params = new JSONObject().put("addresses", new JSONArray(addresses)).put("community", "public")
                .put("version", "v2c").put("protocols", new JSONArray(protocols)).put("filterNewDevices", filter);
        assertTrue(call("DiscoverService", "discover", params).getBoolean("result"));
        // One 60-second deadline covers both waits below, so together they can take no more than a
        // minute.
        long deadline = System.currentTimeMillis() + 60000;
        while (call("DiscoverService", "isBusy", new JSONObject()).getBoolean("result")) {
            assertTrue(System.currentTimeMillis() < deadline, "discovery did not end");
            Thread.sleep(200);
        }
        // Any live JVM thread whose name starts with "pool-" counts as still running. Waiting for
        // all of them keeps one test's discovery work from overlapping the next test.
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().startsWith("pool-"))) {
            assertTrue(System.currentTimeMillis() < deadline, "discovery left its threads running");
            Thread.sleep(200);
        }
        JSONObject graph = call("DiscoverService", "getGraph", new JSONObject()).getJSONObject("result");
        Map<Long, JSONObject> byId = new HashMap<>();
        for (Object device : graph.getJSONArray("devices")) {
            JSONObject json = (JSONObject) device;
            byId.put(json.getLong("id"), json);
            // Devices are keyed by sysName, or by management address when sysName is empty. This
            // is how the silent address ends up as its own key.
            devices.put(json.getString("sysName").isEmpty() ? json.getString("managementAddress") : json.getString("sysName"), json);
        }
        Set<String> links = new TreeSet<>();
        for (Object item : graph.getJSONArray("connections")) {
            JSONObject connection = (JSONObject) item;
            List<String> ends = new ArrayList<>();
            for (String end : new String[]{"from", "to"}) {
                // "from" and "to" hold device ids. "fromIf" and "toIf" are positions in that
                // device's interfaces array, not interface indexes. The pieces join into strings
                // such as "sw1 ge-0/0/1".
                JSONObject device = byId.get(connection.getLong(end));
                ends.add(device.getString("sysName") + " " + device.getJSONArray("interfaces").getJSONObject(connection.getInt(end + "If")).getString("name"));
            }
            // Sorting the two ends makes the string the same whichever side reported the link, so
            // both reports of one link produce one string.
            ends.sort(null);
            links.add(String.join(" - ", ends));
        }
        // A connection reported in both directions collapses into one TreeSet entry, which leaves
        // the set smaller than the connections array and fails here.
        assertEquals(graph.getJSONArray("connections").length(), links.size(), "a link is listed twice");
        return links;
    }

    @Test
    void servesPageApiAndNotFound() throws Exception {
        HttpResponse<String> page = get("/");
        assertEquals(200, page.statusCode());
        assertEquals("text/html", page.headers().firstValue("Content-Type").orElse(""));
        assertTrue(page.body().contains("/jsonrpc/rpc-api.js"));
        HttpResponse<String> api = get("/jsonrpc/rpc-api.js");
        assertTrue(api.headers().firstValue("Content-Type").orElse("").startsWith("text/javascript"));
        for (String service : new String[]{"DiscoverService", "PrefsService", "PluginsService", "SNMP"}) {
            // The generated API script must declare a JSONRPC object for each of the four
            // services.
            assertTrue(api.body().contains("JSONRPC." + service + " = {};"), service);
        }
        assertEquals(404, get("/no-such-page.html").statusCode());
    }

    @Test
    void discoversDevicesInterfacesAndLinksOnce() throws Exception {
        Map<String, JSONObject> devices = new HashMap<>();
        // ap1 is not among the polled addresses; it is expected only as a neighbour learned from a
        // polled switch.
        Set<String> links = discover(DEVICES, List.of("LLDP", "MNDP"), false, devices);
        assertEquals(Set.of("sw1", "sw2", "mt1", "mt2", "ap1"), devices.keySet());
        // ap1's end is named in the macAddress(...) form rather than by an interface name.
        assertEquals(Set.of("sw1 ge-0/0/1 - sw2 ge-0/0/2", "ap1 macAddress(00:1a:00:00:0a:01) - sw1 ge-0/0/2", "mt1 ether1 - mt2 ether1"), links);
        JSONObject sw1 = devices.get("sw1");
        assertEquals("127.0.0.2", sw1.getString("managementAddress"));
        assertEquals("00:1a:00:00:01:00", sw1.getString("systemMac"));
        assertEquals("Stand-in switch sw1", sw1.getString("sysDescr"));
        // The interface at array position 3 has index 4, so array position and interface index
        // differ.
        JSONObject vlan = sw1.getJSONArray("interfaces").getJSONObject(3);
        assertEquals("vlan1 4 00:1a:00:00:01:00 [\"127.0.0.2\"]", vlan.getString("name") + " " + vlan.getInt("index") + " " + vlan.getString("mac") + " " + vlan.getJSONArray("ip"));
        assertEquals("ethernetCsmacd", sw1.getJSONArray("interfaces").getJSONObject(0).getString("type"));
        assertEquals("00:1a:00:00:0a:00", devices.get("ap1").getString("systemMac"));
    }

    @Test
    void filterNewDevicesKeepsPolledDevicesOnly() throws Exception {
        Map<String, JSONObject> devices = new HashMap<>();
        // With filterNewDevices set, ap1 is missing, and so is its link to sw1.
        Set<String> links = discover(DEVICES, List.of("LLDP", "MNDP"), true, devices);
        assertEquals(Set.of("sw1", "sw2", "mt1", "mt2"), devices.keySet());
        assertEquals(Set.of("sw1 ge-0/0/1 - sw2 ge-0/0/2", "mt1 ether1 - mt2 ether1"), links);
    }

    @Test
    void lldpAloneFindsSwitchLinksAndSilentAddressEndsEmpty() throws Exception {
        List<String> addresses = new ArrayList<>(DEVICES);
        addresses.add(SILENT);
        Map<String, JSONObject> devices = new HashMap<>();
        Set<String> links = discover(addresses, List.of("LLDP"), false, devices);
        // With LLDP alone, the mt1–mt2 link is not expected; only the two switch-side links
        // appear.
        assertEquals(Set.of("sw1 ge-0/0/1 - sw2 ge-0/0/2", "ap1 macAddress(00:1a:00:00:0a:01) - sw1 ge-0/0/2"), links);
        assertTrue(devices.get(SILENT).getJSONArray("interfaces").isEmpty());
    }

    @Test
    void snmpToolGetsAndWalks() throws Exception {
        assertEquals("sw1", snmp("get", "127.0.0.2", "1.3.6.1.2.1.1.5.0").getString("result"));
        JSONObject names = snmp("walk", "127.0.0.2", "1.3.6.1.2.1.31.1.1.1.1").getJSONObject("result");
        assertEquals(Map.of("1.3.6.1.2.1.31.1.1.1.1.1", "ge-0/0/1", "1.3.6.1.2.1.31.1.1.1.1.2", "ge-0/0/2",
                "1.3.6.1.2.1.31.1.1.1.1.3", "ge-0/0/3", "1.3.6.1.2.1.31.1.1.1.1.4", "vlan1"), names.toMap());
        long start = System.currentTimeMillis();
        // An unanswered address must produce a JSON-RPC error with code 500, and the check below
        // requires it within 10 seconds.
        assertEquals(500, snmp("get", SILENT, "1.3.6.1.2.1.1.5.0").getJSONObject("error").getInt("code"));
        assertTrue(System.currentTimeMillis() - start < 10000);
    }

    @Test
    void savesAndLoadsPreferences() throws Exception {
        Path file = Path.of(PrefsService.PrefsPath);
        // The existing preferences file is kept byte for byte so it can be restored. If there was
        // none, the file the test creates is deleted instead.
        byte[] kept = Files.exists(file) ? Files.readAllBytes(file) : null;
        try {
            JSONObject prefs = new JSONObject().put("community", "private").put("addresses", new JSONArray(DEVICES));
            assertTrue(call("PrefsService", "savePrefs", new JSONObject().put("prefs", prefs)).getBoolean("result"));
            // similar compares the JSON content regardless of key order, so the loaded preferences
            // must equal those saved.
            assertTrue(prefs.similar(call("PrefsService", "loadPrefs", new JSONObject()).getJSONObject("result")));
        } finally {
            if (kept == null) {
                Files.delete(file);
            } else {
                Files.write(file, kept);
            }
        }
    }

    @Test
    void listsAndReadsPluginsInsideTheirFolderOnly() throws Exception {
        Path folder = Files.createDirectories(Path.of(PluginsService.PluginsPath));
        Path plugin = Files.writeString(folder.resolve("zz-test-plugin.js"), "console.log('plugin');");
        try {
            List<Object> names = call("PluginsService", "listPlugins", new JSONObject()).getJSONArray("result").toList();
            // The plugin is listed by its file name without the ".js" extension.
            assertTrue(names.contains("zz-test-plugin"));
            assertEquals("console.log('plugin');", call("PluginsService", "getPluginData", new JSONObject().put("name", "zz-test-plugin")).getString("result"));
            // A name containing ".." must give a response without "result", so nothing outside the
            // plugins folder is read.
            assertFalse(call("PluginsService", "getPluginData", new JSONObject().put("name", "../plugins/../zz")).has("result"));
        } finally {
            // Only the test plugin file is removed; the plugins folder is left in place.
            Files.delete(plugin);
        }
    }
}
