package com.evdazo.android.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evdazo.MclEngineProxy;
import com.evdazo.MclEnvironment;
import com.evdazo.android.comm.client.CommClientHttp;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;

/**
 * CommPlugin as the program registers it when the background engine starts a project.
 */
@RunWith(RobolectricTestRunner.class)
public class CommPluginTest {

    @Before
    public void setUp() {
        // Each test starts from a freshly reset engine with the plugins registered as a project
        // start registers them.
        CommTestHost.start();
    }

    @Test
    public void registersItsInstructionsAndTheMessagingTrigger() {
        // Every listed name must resolve to a registered function whose first element is a
        // CommPlugin.
        for (String name : new String[]{"CNX", "CND", "CNC", "CNH", "CNA", "VCR", "PCD", "CDA", "CDO", "CDI", "CDF", "CDP",
                "CDC", "CDD", "SXA", "SRB", "CPD", "ZBL", "ZBI", "CMQ", "CNJ", "CSM", "CBP", "CHP"}) {
            Object[] function = MclEngineProxy.GetRegisteredFunction(name);
            assertNotNull(name, function);
            assertTrue(name, function[0] instanceof CommPlugin);
        }
        assertNotNull(MclEngineProxy.GetIoTriggerProvider("EMPMSG"));
    }

    @Test
    public void aFailedInstructionDropsTheSharedHttpClient() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends the 200 status with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            assertEquals(0, MclEngineProxy.RunInstruction("CNC", base).GetErrorCode());
            // The state is read through a new instance, so wasConnected reflects the client shared
            // between instances.
            assertTrue(new CommClientHttp(null, null).wasConnected());

            // This call is expected to fail with code 1, and that failure must discard the shared
            // client.
            MclEnvironment env = MclEngineProxy.RunInstruction("CNX", base, "MAIL", "GET", "inbox");

            assertEquals(1, env.GetErrorCode());
            assertFalse(new CommClientHttp(null, null).wasConnected());
        } finally {
            server.stop(0);
        }
    }
}
