/*
 * Serves fixed answers to the tests' plain http requests through a local server that the JVM's
 * proxy settings point at. The constructor starts the server on a free loopback port and sets
 * those properties. serve then registers an answer under "host/path", and each request records a
 * hit and replies with the matching Answer, or with 404 if there is none. The answers and hits
 * maps are shared between the test thread and the server's handler. close stops the server and
 * removes the proxy settings.
 */
package com.mivorio.beyoncesonghitsmp3.ilyasmusik;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A local HTTP server that stands in for the remote hosts the sample playlists name: the JDK's
 * http.proxyHost/http.proxyPort settings send every plain http request to it. Answers are looked up
 * by host and path ("example.org/podcast/feed.xml"); anything else gets 404.
 */
final class Web implements AutoCloseable
{
    /**
     * One registered reply. delayMillis holds the reply back so that a client can give up while
     * waiting.
     */
    static final class Answer
    {
        final int code;
        final String type;
        final byte[] body;
        final long delayMillis;

        Answer(int code, String type, byte[] body, long delayMillis)
        {
            this.code = code;
            this.type = type;
            this.body = body;
            this.delayMillis = delayMillis;
        }
    }

    static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Sample podcast</title>"
            + "<item><title>Episode one</title><description>The first episode</description>"
            + "<enclosure url=\"http://example.org/podcast/one.mp3\" type=\"audio/mpeg\" length=\"4\"/></item>"
            + "<item><title>Episode two</title><description>The second episode</description>"
            + "<enclosure url=\"http://example.org/podcast/two.mp3\" type=\"audio/mpeg\" length=\"4\"/></item>"
            + "</channel></rss>";

    /**
     * These are concurrent maps because the handler reads answers and writes hits on the server's
     * threads while the test thread writes and reads them.
     */
    final Map<String, Answer> answers = new ConcurrentHashMap<>();
    /**
     * Hits are counted before the lookup, so requests that get a 404 are counted too.
     */
    final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private final HttpServer server;

    Web() throws Exception
    {
        // Port 0 lets the system choose a free port, which is then read back into http.proxyPort.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Proxied requests carry the full URL, so the URI has a host. That is what makes
            // "example.org/7.html" a usable key.
            String key = exchange.getRequestURI().getHost() + exchange.getRequestURI().getPath();
            hits.merge(key, 1, Integer::sum);
            Answer answer = answers.get(key);
            try
            {
                if (answer == null)
                {
                    // A length of -1 means the response has no body.
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                // The delay comes before the headers, so a client that cancels sees no response at
                // all.
                Thread.sleep(answer.delayMillis);
                exchange.getResponseHeaders().set("Content-Type", answer.type);
                exchange.sendResponseHeaders(answer.code, answer.body.length);
                try (OutputStream out = exchange.getResponseBody())
                {
                    out.write(answer.body);
                }
            }
            catch (Exception e)
            {
                // The client went away, as a cancelled download does.
            }
            finally
            {
                exchange.close();
            }
        });
        server.start();
        // The proxy is set only after start, because the port is not known until then.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // An empty exclusion list means no host bypasses the proxy.
        System.setProperty("http.nonProxyHosts", "");
    }

    Web serve(String hostAndPath, String type, byte[] body)
    {
        return serve(hostAndPath, 200, type, body, 0);
    }

    Web serve(String hostAndPath, int code, String type, byte[] body, long delayMillis)
    {
        answers.put(hostAndPath, new Answer(code, type, body, delayMillis));
        return this;
    }

    @Override
    public void close()
    {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
