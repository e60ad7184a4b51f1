package com.evdelia.webaxn.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.evdelia.webaxn.utils.CipherHelper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.Encoder;

@RunWith(RobolectricTestRunner.class)
public class WebAxnServerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private WebAxnServer server;

    @After
    public void stop() {
        server.stop();
    }

    private HttpURLConnection post(String cookie, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl() + "page").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Encoding", "gzip");
        connection.setRequestProperty("Accept-Encoding", "gzip");
        connection.setRequestProperty("X-Cookie", cookie);
        OutputStream out = new GZIPOutputStream(connection.getOutputStream());
        out.write(body);
        out.close();
        return connection;
    }

    /** A body encrypted with per-request keys (Mode A), then gzipped, as RequestDispatcher sends it. */
    @Test
    public void readsAnEncryptedGzippedTagTreeAndAnswers() throws Exception {
        Encoder encoder = new Encoder();
        encoder.field(encoder.child(encoder.child(null, 8, 0), 15, 0), 0).setValue("Demo");
        byte[] plain = encoder.toBytes();
        CipherHelper cipher = new CipherHelper(context);
        byte[] sealed = cipher.encrypt(plain, true);
        assertFalse(Arrays.equals(plain, sealed));

        server = new WebAxnServer(context).start();
        server.setResponder(request -> new WebAxnServer.Reply(200,
                ("page for " + request.tree.getGroup(0).getGroup(0).getValue()).getBytes("UTF-8")));
        HttpURLConnection connection = post(cipher.describeStore(), sealed);
        assertEquals(200, connection.getResponseCode());
        assertEquals("page for Demo", new String(new GZIPInputStream(connection.getInputStream()).readAllBytes(), "UTF-8"));

        // A body that does not match the hash in X-Cookie is refused.
        String cookie = cipher.describeStore();
        HttpURLConnection tampered = post(cookie.substring(0, cookie.lastIndexOf('.') + 1) + "0", sealed);
        assertEquals(401, tampered.getResponseCode());
    }
}
