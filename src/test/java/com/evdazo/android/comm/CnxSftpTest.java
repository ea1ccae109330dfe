package com.evdazo.android.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evdazo.MclEngineProxy;
import com.evdazo.MclEnvironment;
import com.evdazo.android.common.util.PluginLoader;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.SessionListener;
import org.apache.sshd.common.util.buffer.Buffer;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * CNX file methods, CNC and CND over SFTP against an SSH server on 127.0.0.1, with the
 * credentials in the engine key chain.
 */
@RunWith(RobolectricTestRunner.class)
public class CnxSftpTest {

    private SshServer sshd;
    private Path root;
    private File local;
    private String target;
    /**
     * Sessions open and close on SSH server threads, hence an atomic counter.
     */
    private final AtomicInteger openSessions = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        CommTestHost.start();
        // This directory is the SFTP root, so "/up/scan.txt" maps to root/up/scan.txt.
        root = Files.createTempDirectory("sftp");
        local = RuntimeEnvironment.getApplication().getCacheDir();
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        // The host key is generated while the test runs.
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((user, password, session) -> "scan".equals(user) && "s3cret".equals(password));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(root));
        sshd.addSessionListener(new SessionListener() {
            @Override
            public void sessionCreated(Session session) {
                openSessions.incrementAndGet();
            }

            @Override
            public void sessionClosed(Session session) {
                openSessions.decrementAndGet();
            }
        });
        sshd.start();
        target = "sftp://127.0.0.1:" + sshd.getPort();
        // The key chain entry is keyed by "host:port" and holds "normal:user:password", matching
        // the authenticator above.
        MclEngineProxy.GetKeyChainService().SetKey("SFTP", "127.0.0.1:" + sshd.getPort(), "normal:scan:s3cret");
    }

    @After
    public void tearDown() throws Exception {
        // Closes any session a test left connected before the server stops.
        MclEngineProxy.RunInstruction("CND", target);
        sshd.stop(true);
    }

    private MclEnvironment cnx(String method, String resource, Object... params) {
        Object[] all = new Object[4 + params.length];
        all[0] = target;
        all[1] = "FILE";
        all[2] = method;
        all[3] = resource;
        System.arraycopy(params, 0, all, 4, params.length);
        return MclEngineProxy.RunInstruction(new MclEnvironment(5000), "CNX", all);
    }

    private static void assertNoError(MclEnvironment env) {
        assertEquals(env.GetErrorMessage(), 0, env.GetErrorCode());
    }

    @Test
    public void sendReceiveRenameAndDelete() throws Exception {
        File source = new File(local, "scan.txt");
        Files.write(source.toPath(), "0042;ok".getBytes(StandardCharsets.UTF_8));

        // /up does not exist yet, so SEND has to create it.
        assertNoError(cnx("SEND", "/up/scan.txt", source.getAbsolutePath()));
        // RAPPEND appends to the remote file, so the content appears twice.
        assertNoError(cnx("RAPPEND", "/up/scan.txt", source.getAbsolutePath()));
        assertEquals("0042;ok0042;ok", new String(Files.readAllBytes(root.resolve("up/scan.txt")), StandardCharsets.UTF_8));

        // The new name comes first, then the old one.
        assertNoError(cnx("RENAME", "/up/done.txt", "/up/scan.txt"));
        assertFalse(Files.exists(root.resolve("up/scan.txt")));

        File back = new File(local, "done.txt");
        assertNoError(cnx("RECEIVE", "/up/done.txt", back.getAbsolutePath()));
        assertEquals("0042;ok0042;ok", new String(Files.readAllBytes(back.toPath()), StandardCharsets.UTF_8));

        assertNoError(cnx("DELETE", "/up/done.txt"));
        assertFalse(Files.exists(root.resolve("up/done.txt")));
        // A missing remote file gives error 1 over SFTP.
        assertEquals(1, cnx("DELETE", "/up/done.txt").GetErrorCode());
    }

    @Test
    public void dirListsMatchingFilesInTheDefaultFormat() throws Exception {
        Files.createDirectories(root.resolve("out"));
        Files.write(root.resolve("out/a.txt"), "12345".getBytes(StandardCharsets.US_ASCII));
        Files.write(root.resolve("out/b.csv"), "1".getBytes(StandardCharsets.US_ASCII));
        // Cut to whole seconds because the listing shows seconds only.
        long mtime = Files.getLastModifiedTime(root.resolve("out/a.txt")).toMillis() / 1000 * 1000;

        MclEnvironment env = cnx("DIR", "/out/", "*.txt", "&LIST");

        assertNoError(env);
        // One line per match, "F;name;size;yyyyMMddHHmmss\r\n"; b.csv does not match *.txt.
        assertEquals("F;a.txt;5;" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(mtime)) + "\r\n", env.GetVariableValue("LIST"));
    }

    @Test
    public void connectKeepsOneSessionUntilDisconnect() throws Exception {
        assertNoError(MclEngineProxy.RunInstruction(new MclEnvironment(5000), "CNC", target));
        assertEquals(1, openSessions.get());

        assertNoError(cnx("DIR", "/", "*.none", "&LIST"));
        assertEquals("instructions reuse the connected session", 1, openSessions.get());

        assertNoError(MclEngineProxy.RunInstruction("CND", target));
        // The server reports the closed session asynchronously, so this polls for up to 50 × 20 ms
        // = 1 s.
        for (int i = 0; i < 50 && openSessions.get() > 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(0, openSessions.get());

        assertNoError(MclEngineProxy.RunInstruction(new MclEnvironment(5000), "CNC", target));
        assertEquals("connecting again opens a new session", 1, openSessions.get());
    }

    private void writeMauth(String name, String auth) throws Exception {
        File prf = new File(MclEngineProxy.GetFileLocation("<SYS>prf"));
        prf.mkdirs();
        Files.write(new File(prf, name + ".mauth").toPath(), ("[auth]\nauth_type=ssh\nhost=127.0.0.1\nport=" + sshd.getPort() + "\n" + auth)
                .getBytes(StandardCharsets.UTF_8));
        // The .mauth file only takes effect once the plugin loader has run.
        PluginLoader.onBeforeLaunchProject(Robolectric.buildActivity(Activity.class).get());
    }

    @Test
    public void sshSettingsOfAMauthFileLogIn() throws Exception {
        // With the key chain entry removed, only the .mauth settings can log in.
        MclEngineProxy.GetKeyChainService().DeleteKey("SFTP", "127.0.0.1:" + sshd.getPort());
        writeMauth("depot", "user=scan\npassword=s3cret\n");

        assertNoError(MclEngineProxy.RunInstruction(new MclEnvironment(5000), "CNC", target));
        assertEquals(1, openSessions.get());
    }

    @Test
    public void privateKeyOfTheKeyChainLogsIn() throws Exception {
        KeyPair pair = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
        File key = new File(local, "id_rsa");
        pair.writePrivateKey(key.getAbsolutePath());
        byte[] blob = pair.getPublicKeyBlob();
        // Accepts only the generated key, comparing its public key blob byte for byte.
        sshd.setPublickeyAuthenticator((user, publicKey, session) -> {
            Buffer buffer = new ByteArrayBuffer();
            buffer.putRawPublicKey(publicKey);
            return "scan".equals(user) && Arrays.equals(blob, buffer.getCompactData());
        });
        // "keyfile:user:path" makes the client log in with the private key file.
        MclEngineProxy.GetKeyChainService().SetKey("SFTP", "127.0.0.1:" + sshd.getPort(), "keyfile:scan:" + key.getAbsolutePath());

        assertNoError(MclEngineProxy.RunInstruction(new MclEnvironment(5000), "CNC", target));
        assertEquals(1, openSessions.get());
    }

    @Test
    public void keyChainPasswordWithAColonLogsIn() {
        sshd.setPasswordAuthenticator((user, password, session) -> "scan".equals(user) && "s3:cret".equals(password));
        // Only the first two colons separate fields; the rest belongs to the password.
        MclEngineProxy.GetKeyChainService().SetKey("SFTP", "127.0.0.1:" + sshd.getPort(), "normal:scan:s3:cret");

        assertNoError(MclEngineProxy.RunInstruction(new MclEnvironment(5000), "CNC", target));
        assertEquals(1, openSessions.get());
    }

    @Test
    public void wrongPasswordGivesAnEngineError() {
        MclEngineProxy.GetKeyChainService().SetKey("SFTP", "127.0.0.1:" + sshd.getPort(), "normal:scan:wrong");

        MclEnvironment env = MclEngineProxy.RunInstruction(new MclEnvironment(5000), "CNC", target);

        assertEquals(1, env.GetErrorCode());
        assertTrue(env.GetErrorMessage(), env.GetErrorMessage().contains("Auth"));
    }
}
