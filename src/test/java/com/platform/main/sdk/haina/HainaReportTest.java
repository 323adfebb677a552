package com.platform.main.sdk.haina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import loopback.LoopbackServer;
import newsdk.base.GameConfigObject;
import newsdk.base.PlatformUtil;
import testsupport.Loop;

/**
 * HainaReport is a single shared instance, so its send and store loops keep running across every
 * case of this class.
 */
@RunWith(RobolectricTestRunner.class)
public class HainaReportTest {
    /** The store that HainaReport's loops read: opened with the first init here, and again where a case runs init again. */
    private static DBCipherManager store;
    private LoopbackServer server;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GameConfigObject.getInstance().getProperties(activity);
        server = LoopbackServer.start();
        server.clear();
        // Init runs once per class run; later cases reuse the loops it started, and the store
        // opened over the same activity.
        if (store == null) {
            HainaReport.getInstance().init(activity);
            store = new DBCipherManager(activity);
        }
    }

    /** Events are stored within 5 s and uploaded every 10 s: two rounds of Loop.until. */
    private static void await(BooleanSupplier done) {
        // Loop.until signals a timeout with an AssertionError; the first one is caught and the
        // wait is tried once more, and a second one fails the case.
        try {
            Loop.until(done);
        } catch (AssertionError late) {
            Loop.until(done);
        }
    }

    @Test
    public void eventsGoThroughTheStoreInOneSignedPost() {
        // right after a post the sender sleeps 10 s: both events are stored by then and go in the next post
        HainaReport.getInstance().addRetention("[\"first\"]");
        // Waiting for the first post lines the next events up behind the sender's 10 s sleep, so
        // both land in one post.
        await(() -> posted("first") != null);
        HainaReport.getInstance().addRetention("[\"TakeSample|1|u\"]");
        HainaReport.getInstance().addRetention("[\"OnEventSDK||1|test\"]");
        // dropped: an empty game id, data shorter than "[]"
        HainaReport.getInstance().addRetention(LoopbackServer.url(), "", "testkey", "[\"no gn\"]");
        HainaReport.getInstance().addRetention("x");

        // other tests' SDKs share the queue: find the post that holds these events
        await(() -> posted("TakeSample|1|u") != null);
        Map<String, String> params = posted("TakeSample|1|u");
        String data = params.get("data");
        assertTrue(data.contains("\"TakeSample|1|u\",\"OnEventSDK||1|test\""));
        assertEquals("testgame", params.get("appId"));
        // c is the MD5 of the fields joined as name=value with nothing between them, then r=1 and
        // the key, e.g. "appId=testgamedata=[...]r=1testkey".
        assertEquals(PlatformUtil.getMD5("appId=testgamedata=" + data + "r=1testkey"), params.get("c"));
        assertNull(posted("no gn"));
        // Once the post is answered, the rows it carried are deleted from the store.
        Loop.until(() -> store.queryAllData().stream().noneMatch(row -> row.getContent().contains("TakeSample|1|u")));
    }

    private Map<String, String> posted(String event) {
        for (LoopbackServer.Received r : server.received("/c.gif")) {
            if (r.params.get("data").contains(event)) {
                return r.params;
            }
        }
        return null;
    }

    @Test
    public void failedUploadKeepsTheRows() throws Exception {
        int port;
        // The socket is closed before use, so nothing listens on this port and every upload to it
        // fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Auto-flush makes each printed line reach the buffer at once, where the waits below can
        // see it.
        System.setOut(new PrintStream(out, true));
        try {
            HainaReport.getInstance().addRetention("http://127.0.0.1:" + port, "testgame", "testkey", "[\"kept\"]");
            // the upload's transport error is printed; the next pass reads the kept row and fails again
            String failed = ":" + port;
            await(() -> out.toString().contains(failed));
            // A second occurrence of the port shows the row was read again after the first
            // failure.
            await(() -> out.toString().indexOf(failed) != out.toString().lastIndexOf(failed));
        } finally {
            System.setOut(stdout);
        }
        Vector<HainaBean> rows = store.queryAllData();
        assertTrue(rows.stream().anyMatch(row -> "[\"kept\"]".equals(row.getContent())));
        // Deleting the kept rows stops later passes from posting them to the dead port during
        // other cases.
        for (HainaBean row : rows) {
            store.deleteData(String.valueOf(row.getId()));
        }
    }

    @Test
    public void anUploadStillWaitingForItsAnswerIsNotSentAgain() throws Exception {
        // a new start of the game's Activity runs init again: it starts no second send loop to read the same rows
        long loops = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("haina_send_thread")).count();
        Activity restarted = Robolectric.buildActivity(Activity.class).setup().get();
        HainaReport.getInstance().init(restarted);
        // Later store reads in this case use the restarted activity.
        store = new DBCipherManager(restarted);
        assertEquals(loops, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("haina_send_thread")).count());
        try (ServerSocket host = new ServerSocket(0)) {
            HainaReport.getInstance().addRetention("http://127.0.0.1:" + host.getLocalPort(), "testgame", "testkey", "[\"slow\"]");
            // 30 s covers the up-to-5 s store delay plus a 10 s send pass.
            host.setSoTimeout(30000);
            try (Socket upload = host.accept()) {
                // the answer's body comes a byte every 4 s: the upload lasts past the sender's next 10 s pass
                OutputStream out = upload.getOutputStream();
                out.write("HTTP/1.1 200 OK\r\nContent-Length: 4\r\n\r\n".getBytes());
                // Each accept below waits 4 s, so four rounds hold the answer open for 16 s, past
                // the next 10 s pass; any second connection in that time fails the case.
                host.setSoTimeout(4000);
                for (int i = 0; i < 4; i++) {
                    out.write('0');
                    out.flush();
                    try (Socket again = host.accept()) {
                        throw new AssertionError("sent again while the first upload waits");
                    } catch (SocketTimeoutException expected) {
                    }
                }
            }
        }
        // The row goes only once the 4-byte body has arrived.
        Loop.until(() -> store.queryAllData().stream().noneMatch(row -> row.getContent().contains("slow")));
    }
}
