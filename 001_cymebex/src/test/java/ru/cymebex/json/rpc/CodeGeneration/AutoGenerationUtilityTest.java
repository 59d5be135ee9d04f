package ru.cymebex.json.rpc.CodeGeneration;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutoGenerationUtilityTest {
    @Test
    void writesApiOfEveryAnnotatedClass(@TempDir Path dir) throws Exception {
        Path output = dir.resolve("rpc-api.js");
        AutoGenerationUtility.main(new String[]{output.toString()});
        String source = Files.readString(output);
        for (String service : new String[]{"DiscoverService", "PrefsService", "PluginsService", "SNMP"}) {
            assertTrue(source.contains("JSONRPC." + service + " = {};"), service);
        }
        assertTrue(source.contains("TYPES.SNMPVersion={\"v1\":\"v1\""));
    }
}
