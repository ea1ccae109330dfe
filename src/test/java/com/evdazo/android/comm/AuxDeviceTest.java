package com.evdazo.android.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.evdazo.MclEngineProxy;
import com.evdazo.MclEnvironment;
import com.evdazo.android.comm.auxdevice.AbstractAux;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The aux devices (CDO, CDI, CDP, CDA, CDF, CDD, CDC): a printer played by a TCP socket on
 * 127.0.0.1, and a Bluetooth serial link played by Robolectric's Bluetooth socket.
 */
@RunWith(RobolectricTestRunner.class)
public class AuxDeviceTest {

    private ServerSocket printer;
    private final LinkedBlockingQueue<Socket> accepted = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws IOException {
        CommTestHost.start();
        printer = listen();
    }

    @After
    public void tearDown() throws IOException {
        CommPlugin.getInstance().getAuxRepository().terminate();
        printer.close();
    }

    private ServerSocket listen() throws IOException {
        final ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    accepted.add(server.accept());
                }
            } catch (IOException closed) {
                // the test is over
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    private static String address(ServerSocket server) {
        return "127.0.0.1:" + server.getLocalPort();
    }

    private Socket nextConnection() throws InterruptedException {
        Socket socket = accepted.poll(5, TimeUnit.SECONDS);
        if (socket == null) {
            throw new AssertionError("the device did not connect");
        }
        return socket;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] data = new byte[256];
        for (int n; (n = in.read(data)) > 0; ) {
            out.write(data, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static MclEnvironment run(String name, Object... params) {
        return MclEngineProxy.RunInstruction(new MclEnvironment(3000), name, params);
    }

    private static void send(Socket socket, String data) throws IOException {
        socket.getOutputStream().write(data.getBytes(StandardCharsets.ISO_8859_1));
        socket.getOutputStream().flush();
    }

    private static String record() {
        return new MclEnvironment().GetVariableValue("R1");
    }

    private static MclEnvironment read(String start, String end, String maxLength) {
        return run("CDI", "PRN", "&R1", start, end, maxLength);
    }

    @Test
    public void cdpPrintsTheTemplateWithItsPlaceholdersVariablesAndHexCodes() throws Exception {
        File template = new File(RuntimeEnvironment.getApplication().getCacheDir(), "label.prn");
        Files.write(template.toPath(), "Name: <NAME>\\41&A1\r\nCity: <CITY>\r\n".getBytes(StandardCharsets.ISO_8859_1));
        MclEnvironment.SetVariableValue("A1", "42");

        assertEquals(0, run("CDO", "PRN", "SOCKET", address(printer)).GetErrorCode());
        Socket connection = nextConnection();
        MclEnvironment env = run("CDP", "PRN", template.getAbsolutePath(), "Y", "Y", "N", "Y", "Y", "<", ">", "NAME", "Bob", "CITY", "");
        assertEquals(env.GetErrorMessage(), 0, env.GetErrorCode());
        // a tag right after a byte equal to its first one is still replaced
        Files.write(template.toPath(), "<<NAME>".getBytes(StandardCharsets.ISO_8859_1));
        run("CDP", "PRN", template.getAbsolutePath(), "N", "N", "N", "N", "Y", "<", ">", "NAME", "Bob");
        // a missing template is an engine error
        MclEnvironment missing = run("CDP", "PRN", new File(template.getParent(), "none.prn").getAbsolutePath(), "N", "N", "N", "N");
        assertEquals(1, missing.GetErrorCode());
        assertTrue(missing.GetErrorMessage(), missing.GetErrorMessage().startsWith("Fail to read template:"));
        assertEquals(0, run("CDC", "PRN").GetErrorCode());

        assertEquals("Name: BobA42\nCity: \n<Bob", readAll(connection.getInputStream()));
    }

    @Test
    public void cdiReadsFramedRecordsUntilCdcClosesTheDevice() throws Exception {
        run("CDO", "PRN", "SOCKET", address(printer));
        Socket connection = nextConnection();
        send(connection, "noise<first\r\n<second\r\n");

        assertEquals(0, read("<", "\r\n", "80").GetErrorCode());
        assertEquals("first", record());
        read("<", "\r\n", "80");
        assertEquals("second", record());

        assertEquals(0, run("CDC", "PRN").GetErrorCode());
        assertEquals(-1, connection.getInputStream().read());
        assertEquals("Unknown device", read("<", "\r\n", "80").GetErrorMessage());
    }

    @Test
    public void anUnknownAliasOrTypeOrAddressGivesTheEngineError() {
        assertEquals("Unknown device", run("CDP", "NONE", "<SYS>label.prn", "N", "N", "N", "N").GetErrorMessage());
        assertEquals("Unknown device", run("CDF", "NONE").GetErrorMessage());
        assertEquals("Unknown device type PIPE", run("CDO", "PRN", "PIPE", "x").GetErrorMessage());
        assertEquals("Device type FILE is not available in this build", run("CDO", "PRN", "FILE", "x").GetErrorMessage());
        assertEquals("Invalid device address printer", run("CDO", "PRN", "SOCKET", "printer").GetErrorMessage());
    }

    @Test
    public void aReadEndsAfterAPartialMatchOfItsSequences() throws Exception {
        run("CDO", "PRN", "SOCKET", address(printer));
        send(nextConnection(), "xaab:one\r\r\n");

        assertEquals(0, read("ab:", "\r\n", "80").GetErrorCode());
        assertEquals("one\r", record());
    }

    @Test
    public void theBytesAfterTheMaximumLengthStayForTheNextRead() throws Exception {
        run("CDO", "PRN", "SOCKET", address(printer));
        Socket connection = nextConnection();
        send(connection, "abcdef");
        read("", "", "3");
        assertEquals("abc", record());
        read("", "", "3");
        assertEquals("def", record());

        send(connection, "ghijk\r\n");
        read("", "\r\n", "3");
        assertEquals("ghi", record());
        read("", "\r\n", "3");
        assertEquals("jk", record());
    }

    @Test
    public void noReplyGivesNoDataAtThePinTimeoutAndTheAbortKeyEndsTheWait() throws Exception {
        run("CDO", "PRN", "SOCKET", address(printer));
        nextConnection();
        MclEnvironment timedOut = MclEngineProxy.RunInstruction(new MclEnvironment(200), "CDI", "PRN", "&R1", "", "\r\n", "10");
        assertEquals("No data", timedOut.GetErrorMessage());

        final MclEnvironment waiting = new MclEnvironment(0);
        Thread interpreter = new Thread(() -> MclEngineProxy.RunInstruction(waiting, "CDI", "PRN", "&R1", "", "\r\n", "10"));
        interpreter.start();
        long end = System.currentTimeMillis() + 5000;
        while (!waiting.Abort() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        interpreter.join(5000);
        assertEquals("No data", waiting.GetErrorMessage());
    }

    @Test
    public void cdfDropsWhatAReadKeptAndCdaMovesTheDeviceAfterCddDisconnectedIt() throws Exception {
        run("CDO", "PRN", "SOCKET", address(printer));
        send(nextConnection(), "one\r\ntwo\r\n");
        read("", "\r\n", "10");
        assertEquals(0, run("CDF", "PRN").GetErrorCode());
        assertEquals("No data", MclEngineProxy.RunInstruction(new MclEnvironment(200), "CDI", "PRN", "&R1", "", "\r\n", "10").GetErrorMessage());

        ServerSocket second = listen();
        try {
            assertEquals(0, run("CDD", "PRN").GetErrorCode());
            assertEquals("Invalid device address 127.0.0.1", run("CDA", "PRN", "127.0.0.1").GetErrorMessage());
            assertEquals(0, run("CDA", "PRN", address(second)).GetErrorCode());
            File template = new File(RuntimeEnvironment.getApplication().getCacheDir(), "two.prn");
            Files.write(template.toPath(), "moved".getBytes(StandardCharsets.ISO_8859_1));
            run("CDP", "PRN", template.getAbsolutePath(), "N", "N", "N", "N");
            run("CDC", "PRN");

            Socket connection = nextConnection();
            assertEquals(second.getLocalPort(), connection.getLocalPort());
            assertEquals("moved", readAll(connection.getInputStream()));
        } finally {
            second.close();
        }
    }

    @Test
    public void aBluetoothSerialDeviceIsReadAndPrintedTo() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertEquals(0, run("CDO", "SCALE", "BTVCOMM", "0011223344AA").GetErrorCode());
        AbstractAux aux = CommPlugin.getInstance().getAuxRepository().getAux("SCALE");
        assertEquals("00:11:22:33:44:AA", aux.getAddress());
        BluetoothSocket socket = ReflectionHelpers.getField(aux, "socket");

        OutputStream device = shadowOf(socket).getInputStreamFeeder();
        device.write("W: 12.5kg\r\n".getBytes(StandardCharsets.ISO_8859_1));
        device.flush();
        assertEquals(0, run("CDI", "SCALE", "&R1", "W: ", "\r\n", "20").GetErrorCode());
        assertEquals("12.5kg", record());

        File template = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tare.prn");
        Files.write(template.toPath(), "\\54ARE".getBytes(StandardCharsets.ISO_8859_1));
        assertEquals(0, run("CDP", "SCALE", template.getAbsolutePath(), "N", "Y", "N", "N").GetErrorCode());
        byte[] received = new byte[4];
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        for (int n = 0; n < received.length; ) {
            n += sink.read(received, n, received.length - n);
        }
        assertEquals("TARE", new String(received, StandardCharsets.ISO_8859_1));
        assertTrue(run("CDC", "SCALE").GetErrorCode() == 0 && !aux.isConnected());
    }
}
