/*
 * Runs a loopback HTTP endpoint that records what an app sends when it registers for push, so a
 * test can check the request and the id it carried. start(), stop() and getPort() lock the server
 * object, while the request handler and the two getters lock mRequests. The handler therefore runs
 * on the server's own thread without blocking start or stop. Each request is parsed from its query
 * and, when it is form data, its body into one ordered map. An id is then chosen and the request
 * is stored, and the getters hand out copies made under the same lock.
 */
package com.elrevio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Test fixture: the app's push registration server. PushNotificationManager.registerOnServer()
 * sends the app's pushRegistrationUrl (app.xml attribute, template-expanded, e.g.
 * "http://127.0.0.1:PORT/register?deviceToken={push:deviceToken}") to it; this plain-Java HTTP
 * server (com.sun.net.httpserver) accepts any path and method on 127.0.0.1, keeps every request
 * with its query (and form body) parameters, takes the registered id from the first non-empty
 * parameter named in ID_PARAMETERS and answers 200 "OK". A test starts it with start() on a free
 * port and puts its address into the app's settings.
 */
public class PushRegistrationServer
{
    /** Parameter names a registration's id is read from, first match wins. */
    public static final String[] ID_PARAMETERS = { "deviceToken", "device_token", "registrationId", "registration_id",
            "regId", "token", "pushToken", "channelId", "deviceId", "device_id", "id" };

    /**
     * Null until start() and again after stop(); getPort() throws while it is null.
     */
    private HttpServer mServer;
    /**
     * Guarded by its own monitor, which also guards mRegisteredIds so both are updated together.
     */
    private final List<Registration> mRequests = new ArrayList<Registration>();
    private final Set<String> mRegisteredIds = new LinkedHashSet<String>();

    /** Starts listening on 127.0.0.1 on a free port; returns the port. */
    public synchronized int start() throws IOException
    {
        if (mServer == null)
        {
            // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
            mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            // The "/" context matches every path, so any registration URL path reaches
            // handleRequest.
            mServer.createContext("/", new HttpHandler()
            {
                @Override
                public void handle(HttpExchange exchange) throws IOException
                {
                    handleRequest(exchange);
                }
            });
            // No executor is set, so requests are handled by the server's default executor.
            mServer.start();
        }
        // A second start() while running reuses the same server and returns the same port.
        return getPort();
    }

    public synchronized void stop()
    {
        if (mServer != null)
        {
            // A delay of 0 stops at once without waiting for open exchanges.
            mServer.stop(0);
            // Clearing the field lets a later start() open a new server, normally on a different
            // port.
            mServer = null;
        }
    }

    public synchronized int getPort()
    {
        if (mServer == null)
        {
            throw new IllegalStateException("The server is not started");
        }
        return mServer.getAddress().getPort();
    }

    /** Every request received, oldest first. */
    public List<Registration> getRequests()
    {
        synchronized (mRequests)
        {
            // Copied under the lock, so callers get a snapshot that later requests do not change.
            return Collections.unmodifiableList(new ArrayList<Registration>(mRequests));
        }
    }

    /** The distinct ids registered, in the order first seen. */
    public List<String> getRegisteredIds()
    {
        synchronized (mRequests)
        {
            return Collections.unmodifiableList(new ArrayList<String>(mRegisteredIds));
        }
    }

    private void handleRequest(HttpExchange exchange) throws IOException
    {
        try
        {
            Map<String, String> params = new LinkedHashMap<String, String>();
            parseParameters(exchange.getRequestURI().getRawQuery(), params);
            String body = readBody(exchange.getRequestBody());
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            // Only form-encoded bodies, or bodies with no Content-Type, are parsed. Because they
            // are parsed after the query, a body parameter replaces a query parameter of the same
            // name.
            if (body.length() > 0 && (contentType == null || contentType.startsWith("application/x-www-form-urlencoded")))
            {
                parseParameters(body, params);
            }

            String registrationId = null;
            // The order of ID_PARAMETERS decides the id. For "token=b&deviceToken=a" the id is
            // "a", and an empty deviceToken is skipped in favour of token.
            for (String name : ID_PARAMETERS)
            {
                String value = params.get(name);
                if (value != null && value.length() > 0)
                {
                    registrationId = value;
                    break;
                }
            }

            Registration registration = new Registration(exchange.getRequestMethod(),
                    exchange.getRequestURI().getPath(), params, registrationId);
            // The request and its id are added under one lock, so getRequests() and
            // getRegisteredIds() never see one without the other.
            synchronized (mRequests)
            {
                mRequests.add(registration);
                if (registrationId != null)
                {
                    mRegisteredIds.add(registrationId);
                }
            }
            System.out.println("PushRegistrationServer: " + registration);

            byte[] answer = "OK".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            // The response length is the exact byte count of "OK", so the client reads a
            // fixed-length body.
            exchange.sendResponseHeaders(200, answer.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
            out.close();
        }
        finally
        {
            // The exchange is closed even when parsing or writing throws.
            exchange.close();
        }
    }

    private static String readBody(InputStream in) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1)
        {
            bytes.write(buffer, 0, read);
        }
        // The body is decoded as UTF-8 whatever charset the request declares.
        return bytes.toString("UTF-8");
    }

    private static void parseParameters(String encoded, Map<String, String> params) throws UnsupportedEncodingException
    {
        // A null or empty query or body adds nothing.
        if (encoded == null || encoded.length() == 0)
        {
            return;
        }
        for (String pair : encoded.split("&"))
        {
            // Empty pieces, as in "a=1&&b=2", are skipped.
            if (pair.length() == 0)
            {
                continue;
            }
            int equals = pair.indexOf('=');
            // A piece without "=" becomes a name with an empty value, which the id search then
            // passes over.
            String name = (equals < 0) ? pair : pair.substring(0, equals);
            String value = (equals < 0) ? "" : pair.substring(equals + 1);
            // URLDecoder also turns "+" into a space. A repeated name keeps its last value.
            params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    /** One request received: method, path, parameters and the id found (or null). */
    public static final class Registration
    {
        public final String method;
        public final String path;
        public final Map<String, String> parameters;
        public final String registrationId;

        Registration(String method, String path, Map<String, String> parameters, String registrationId)
        {
            this.method = method;
            this.path = path;
            // The map is copied so that later changes to the caller's map do not alter a stored
            // request.
            this.parameters = Collections.unmodifiableMap(new LinkedHashMap<String, String>(parameters));
            this.registrationId = registrationId;
        }

        @Override
        public String toString()
        {
            return method + " " + path + " " + parameters + " id=" + registrationId;
        }
    }
}
