/*
 * Runs the API generator into a temporary file while a class whose static initializer always
 * throws sits among the compiled classes, then checks that the script still declares four service
 * objects and the SNMPVersion type table.
 */
package ru.cymebex.json.rpc.CodeGeneration;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutoGenerationUtilityTest {
    @Test
    void writesApiOfEveryAnnotatedClassSkippingOnesThatFailToLoad(@TempDir Path dir) throws Exception {
        // Files.copy without options throws if the target already exists; the finally block
        // deletes the copy so a later run can copy it again.
        Path broken = Path.of("target/classes/ru/cymebex/json/rpc/CodeGeneration/FailingInitializer.class");
        Files.copy(Path.of(FailingInitializer.class.getResource("FailingInitializer.class").toURI()), broken);
        Path output = dir.resolve("rpc-api.js");
        try {
            AutoGenerationUtility.main(new String[]{output.toString()});
        } finally {
            Files.delete(broken);
        }
        String source = Files.readString(output);
        for (String service : new String[]{"DiscoverService", "PrefsService", "PluginsService", "SNMP"}) {
            assertTrue(source.contains("JSONRPC." + service + " = {};"), service);
        }
        assertTrue(source.contains("TYPES.SNMPVersion={\"v1\":\"v1\""));
    }
}

/**
 * Its static block throws whenever the class is initialized; wrapping the throw in an if lets the
 * block complete normally, as Java requires of a static initializer.
 */
class FailingInitializer {
    static {
        if (Boolean.TRUE) {
            throw new IllegalStateException("fails while loading");
        }
    }
}
