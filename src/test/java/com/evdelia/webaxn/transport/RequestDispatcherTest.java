/*
 * Runs a request dispatcher against a local test server started for each test, and checks both
 * what reaches the server and what comes back to each request. Every request reports to one
 * listener that appends strings to events, and waitUntil idles the main looper so those callbacks
 * run before the assertions. Before each test the settings are reset to key version 0, cipher mode
 * 0 and no compression; tests that need more switch them on.
 */
package com.evdelia.webaxn.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.evdelia.webaxn.server.WebAxnServer;
import com.evdelia.webaxn.utils.AppSettings;
import com.evdelia.webaxn.utils.DrawableUtils;
import com.evdelia.webaxn.utils.RequestInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.Encoder;

@RunWith(RobolectricTestRunner.class)
public class RequestDispatcherTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final AppSettings settings = AppSettings.getInstance(context);
    /**
     * Filled from the listener and from the server's responder, which runs apart from the test
     * thread: the last test blocks it on a latch while the test goes on submitting.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<WebAxnServer.Request> seen = new CopyOnWriteArrayList<>();
    private WebAxnServer server;
    private RequestDispatcher dispatcher;

    private final RequestInfo.Listener listener = new RequestInfo.Listener() {
        @Override public void onRequestCompleted(RequestInfo request) { events.add("done " + request.getUrl()); }
        @Override public void onRequestCancelled(RequestInfo request) { events.add("cancelled " + request.getUrl()); }
        @Override public void onAllRequestsCompleted(Object owner) { events.add("all " + owner); }
    };

    @Before
    public void start() throws Exception {
        server = new WebAxnServer(context).start();
        // Set before the dispatcher is built, so its requests go to the local server.
        settings.setProperty("serverimageurl", server.getUrl());
        settings.setKeyVersion(0);
        settings.setCipherMode(0);
        settings.setCompressionEnabled(false);
        dispatcher = new RequestDispatcher(context);
    }

    @After
    public void stop() {
        server.stop();
    }

    private RequestInfo request(String url, int method, byte[] payload) {
        RequestInfo request = new RequestInfo(url, method, payload);
        request.listener = listener;
        request.owner = "home";
        return request;
    }

    private void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 20 seconds and runs pending main-looper work each round; the final
        // assert fails with the event list as its message if the condition never held.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(events.toString(), done.getAsBoolean());
    }

    private static byte[] page(String title) throws Exception {
        Encoder encoder = new Encoder();
        // Nests the title three groups deep as field 0. echoTitle reads it back through three
        // getGroup(0) calls, so the reply text shows the payload arrived intact.
        encoder.field(encoder.child(encoder.child(encoder.child(null, 8, 0), 7, 0), 15, 0), 0).setValue(title);
        return encoder.toBytes();
    }

    private WebAxnServer.Reply echoTitle(WebAxnServer.Request request) throws Exception {
        seen.add(request);
        return new WebAxnServer.Reply(200, ("page for " + request.tree.getGroup(0).getGroup(0).getGroup(0).getValue()).getBytes("UTF-8"));
    }

    @Test
    public void postsAnEncryptedGzippedPageRequestAndDeliversTheReply() throws Exception {
        settings.setKeyVersion(1);
        settings.setCompressionEnabled(true);
        DrawableUtils.extraParams = "&from=link";
        DrawableUtils.hasExtraParams = true;
        server.setResponder(this::echoTitle);
        RequestInfo request = request("webaxn?group=g", 2, page("Demo"));
        // submit returns 1 for a request started at once, unlike the 2 returned in the last test
        // for requests held back.
        assertEquals(1, dispatcher.submit(request));
        waitUntil(() -> events.size() == 2);

        assertEquals("[done webaxn?group=g, all home]", events.toString());
        assertEquals(200, request.getResponseCode());
        assertEquals("page for Demo", new String(request.getResponseData(), "UTF-8"));
        WebAxnServer.Request received = seen.get(0);
        assertEquals("/webaxn", received.path);
        assertEquals("group=g&from=link", received.query);
        // The extra parameters are appended to the query once and then cleared.
        assertNull(DrawableUtils.extraParams);
        assertTrue(received.headers.getFirst("User-Agent").startsWith("1.0.0.10910/"));
    }

    @Test
    public void loadsAnImageOutsideTheQueueWithPerRequestKeysInAnyCipherMode() throws Exception {
        settings.setKeyVersion(1);
        settings.setCipherMode(1);
        server.setResponder(this::echoTitle);
        RequestInfo request = request("image", 2, page("Logo"));
        request.actionType = 13;
        dispatcher.startImageLoad(request);
        waitUntil(() -> events.size() == 1);

        assertEquals("page for Logo", new String(request.getResponseData(), "UTF-8"));
        assertTrue(seen.get(0).headers.getFirst("X-Cookie").endsWith(".4"));
    }

    @Test
    public void mapsReplyCodesToStatuses() throws Exception {
        // The code comes from the path, e.g. "/s302".substring(2) gives "302"; every reply carries
        // a redirect target and a gzip header but no body.
        server.setResponder(request -> new WebAxnServer.Reply(Integer.parseInt(request.path.substring(2)), null)
                .header("Location", "/elsewhere").header("Content-Encoding", "gzip"));
        String[] paths = { "s204", "s302", "s301", "s401", "s500", "s200" };
        RequestInfo[] requests = new RequestInfo[paths.length];
        for (int i = 0; i < paths.length; i++) {
            dispatcher.submit(requests[i] = request(paths[i], 1, null));
        }
        waitUntil(() -> events.stream().filter(e -> e.startsWith("done")).count() == paths.length);

        // 204, 302, 301 and 401 each get their own status, while 500 and 200 both end as 2 and
        // differ only in the response code checked next.
        int[] statuses = { 5, 6, 7, 9, 2, 2 };
        for (int i = 0; i < paths.length; i++) {
            assertEquals(paths[i], statuses[i], requests[i].getStatus());
        }
        assertEquals(500, requests[4].getResponseCode());
    }

    @Test
    public void queuedRequestsShareAReplyAndRunOnTheirOwnWhenTheirParentIsCancelled() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // Holds every request at the server until release is counted down, so the first five stay
        // in flight; the reply body is the query, and query "2" gets a 302.
        server.setResponder(request -> {
            seen.add(request);
            release.await();
            return new WebAxnServer.Reply(request.query.equals("2") ? 302 : 200, request.query.getBytes("UTF-8"));
        });
        String[] keys = { "K", "L", "M", null, null };
        RequestInfo[] running = new RequestInfo[5];
        for (int i = 0; i < 5; i++) {
            running[i] = request("slow?" + i, 1, null);
            running[i].requestType = 1;
            running[i].requestKey = keys[i];
            assertEquals(1, dispatcher.submit(running[i]));
        }
        // All five are now in flight, so the next submits are held back and return 2.
        waitUntil(() -> seen.size() == 5);
        RequestInfo plain = request("slow?plain", 1, null);
        RequestInfo sharer = request("slow?sharer", 1, null);
        RequestInfo orphan = request("slow?orphan", 1, null);
        RequestInfo moved = request("slow?moved", 1, null);
        plain.requestType = sharer.requestType = orphan.requestType = moved.requestType = 1;
        sharer.requestKey = "K";
        orphan.requestKey = "L";
        moved.requestKey = "M";
        assertEquals(2, dispatcher.submit(plain));
        assertEquals(2, dispatcher.submit(moved));
        assertEquals(2, dispatcher.submit(sharer));
        assertEquals(2, dispatcher.submit(orphan));
        // Cancels the running request with key L, so orphan has no request left to share.
        assertEquals(1, dispatcher.cancel(running[1]));
        release.countDown();
        waitUntil(() -> events.contains("done slow?orphan") && events.contains("done slow?sharer") && events.contains("done slow?moved"));

        // sharer has the same key K as slow?0 and gets its body "0" without ever reaching the
        // server, as the last assert shows.
        assertEquals("0", new String(sharer.getResponseData(), "UTF-8"));
        // orphan's parent was cancelled, so it ran by itself and got its own query back.
        assertEquals("orphan", new String(orphan.getResponseData(), "UTF-8"));
        assertTrue(events.contains("cancelled slow?1"));
        assertEquals(3, running[1].getStatus());
        // moved took the 302 reply and the status of slow?2, the running request with its key M.
        assertEquals(6, moved.getStatus());
        assertEquals(302, moved.getResponseCode());
        assertFalse(seen.stream().anyMatch(request -> request.query.equals("sharer")));
    }
}
