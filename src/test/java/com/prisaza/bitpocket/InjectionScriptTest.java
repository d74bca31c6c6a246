package com.prisaza.bitpocket;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The script that DiscoverActivity injects into DApp pages, run with node against a recorded
 * bridge (src/test/js/injection-check.js).
 */
public class InjectionScriptTest {

    @Test
    public void callsReachBridgeAndCallbacksSettlePromises() throws Exception {
        Process node = new ProcessBuilder("node", "src/test/js/injection-check.js").redirectErrorStream(true).start();
        String output = new String(node.getInputStream().readAllBytes());
        assertEquals(output, 0, node.waitFor());
    }
}
