/*
 * Checks JSONfunction_celeb.getJsonFromUrl against a CelebApiServer on a free port. The named
 * field and value are posted, and the reply body comes back as text. A refused connection gives
 * null.
 */
package com.talrotor.parsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;

import celebapi.CelebApiServer;
import org.junit.Test;

public class JSONfunction_celebTest {
    @Test
    public void returnsTheBodyAnsweredForThePostedField() throws Exception {
        HttpServer server = CelebApiServer.start(0);
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + CelebApiServer.GET_CELEB;
            // The server picks a random row of the posted gender, so only the prefix is fixed. It
            // reads only the gender field, so posting sex gives an empty result.
            String body = JSONfunction_celeb.getJsonFromUrl(url, "gender", "female");
            assertTrue(body, body.startsWith("{\"result\":{\"celeb\":{\"celeb_name\":\"Actress "));
            assertEquals("{\"result\":{}}", JSONfunction_celeb.getJsonFromUrl(url, "sex", "female"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void returnsNullWhenTheConnectionIsRefused() throws Exception {
        int port;
        // Binding port 0 and then closing the socket leaves a free port that nothing listens on.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        assertNull(JSONfunction_celeb.getJsonFromUrl("http://localhost:" + port + "/", "gender", "male"));
    }
}
