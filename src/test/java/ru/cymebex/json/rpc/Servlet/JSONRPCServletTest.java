/*
 * Starts a JSONRPCServlet in an embedded Jetty server on a free port and calls it over HTTP with
 * java.net.http. Calc exposes static and instance methods that cover named parameters, a context
 * parameter, custom types, a method that throws and one that the request handler refuses. Each
 * error the servlet reports is queued through its error handler, so a test can match a reply's
 * error code with the exception behind it. The server starts once for all tests, and state is
 * shared between them, such as converters or annotated classes added in one test.
 */
package ru.cymebex.json.rpc.Servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.cymebex.json.convert.JSONCustomTypeConverter;
import ru.cymebex.json.rpc.Annotations.JRPCContext;
import ru.cymebex.json.rpc.Annotations.JRPCMethod;

class JSONRPCServletTest {
    /**
     * Has no built-in JSON conversion, so calls that use it work only after a converter for Point
     * is registered.
     */
    public record Point(int x, int y) {
    }

    public static class PointConverter implements JSONCustomTypeConverter<Point> {
        @Override
        public Point fromJSON(Object json) {
            // Assumes the parameter arrived as a JSON object; any other JSON value throws
            // ClassCastException. For example, {"x":1,"y":2} becomes Point(1, 2).
            JSONObject object = (JSONObject) json;
            return new Point(object.getInt("x"), object.getInt("y"));
        }

        @Override
        public Object toJSON(Point value) {
            return new JSONObject().put("x", value.x()).put("y", value.y());
        }
    }

    /**
     * The instance registered in start has base 40, and plusBase needs it because that method is
     * not static.
     */
    public static class Calc {
        private final int base;

        public Calc(int base) {
            this.base = base;
        }

        /**
         * The description entries give the parameter names, matching the keys a and b sent in
         * params and the generated function(a, b).
         */
        @JRPCMethod(description = {"a", "b"})
        public static int add(int a, long b) {
            // a + b is computed as a long and cast back to int, so a=2 and b=3 return 5.
            return (int) (a + b);
        }

        @JRPCMethod(description = {"value"})
        public int plusBase(int value) {
            // With base 40, a value of 2 returns 42.
            return base + value;
        }

        @JRPCMethod
        public static void fail() {
            // The servlet reports this as InvocationTargetException and answers with status 500.
            throw new IllegalStateException("boom");
        }

        /**
         * The request handler added in start refuses this method with SecurityException, so it
         * never runs and the call is answered with 403.
         */
        @JRPCMethod
        public static boolean secret() {
            return true;
        }

        /**
         * Only name is sent, and the context comes from the call; for name "me" the result is "me
         * /jsonrpc/rpc true".
         */
        @JRPCMethod(description = {"context", "name"})
        public static String where(@JRPCContext CallContext context, String name) {
            return name + " " + context.getRequest().getRequestURI() + " " + (context.getSession() != null);
        }

        /**
         * Works only after the LocalDate converter is registered; the tested value crosses into
         * the next year.
         */
        @JRPCMethod(description = {"day"})
        public static LocalDate next(LocalDate day) {
            return day.plusDays(1);
        }

        @JRPCMethod(description = {"point"})
        public static Point mirror(Point point) {
            return new Point(point.y(), point.x());
        }
    }

    private static Server server;
    private static JSONRPCServlet servlet;
    private static String base;
    /**
     * Filled by the error handler; assertError takes one entry for each failed call.
     */
    private static final BlockingQueue<JSONRPCServlet.RequestErrorInfo> errors = new LinkedBlockingQueue<>();
    private static final HttpClient client = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        // Port 0 makes Jetty pick a free port, which is read back below from the first connector.
        server = new Server(0);
        // SESSIONS turns on session support, which is why where sees a non-null session.
        ServletContextHandler context = new ServletContextHandler(server, "/", ServletContextHandler.SESSIONS);
        ServletHolder holder = context.addServlet(JSONRPCServlet.class, JSONRPCServlet.CONTEXT_PATH);
        server.start();
        servlet = (JSONRPCServlet) holder.getServlet();
        // The /jsonrpc/ prefix is written out here, so it has to match the path CONTEXT_PATH maps
        // to.
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/jsonrpc/";
        // BeforeAll finishes before any test runs, so the target, error listener and request
        // handler are in place before the first call.
        servlet.addTargetInstance(Calc.class, new Calc(40));
        servlet.getErrorHandler().add(errors::add);
        // Refuses only the method named secret and lets every other call through.
        servlet.addRequestHandler((request, response, call) -> {
            if (call.getMethod().getName().equals("secret")) {
                throw new SecurityException("secret is refused");
            }
        });
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    private static HttpResponse<String> post(String body) throws Exception {
        // Sends the body exactly as given, so tests can post requests that call would not build,
        // such as one without an id.
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + "rpc")).POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return client.send(request, HttpResponse.BodyHandlers.ofString());
    }

    private static JSONObject call(String method, JSONObject params, int status) throws Exception {
        // Builds a JSON-RPC 2.0 request with id 7 and a method name made of the class's full name,
        // two colons and the method name.
        HttpResponse<String> response = post(new JSONObject().put("jsonrpc", "2.0").put("id", 7)
                .put("method", Calc.class.getName() + "::" + method).put("params", params).toString());
        // Passing the body as the message shows the servlet's reply whenever the status differs.
        assertEquals(status, response.statusCode(), response.body());
        return new JSONObject(response.body());
    }

    private static void assertError(JSONObject reply, int code, Class<? extends Throwable> error) throws Exception {
        assertEquals(code, reply.getJSONObject("error").getInt("code"));
        // Waits up to five seconds; if no error arrives, info is null and the next line throws
        // NullPointerException.
        JSONRPCServlet.RequestErrorInfo info = errors.poll(5, TimeUnit.SECONDS);
        assertInstanceOf(error, info.getError());
    }

    @Test
    void callsStaticAndInstanceMethodsWithNamedParams() throws Exception {
        assertEquals(5, call("add", new JSONObject().put("a", 2).put("b", 3), 200).getInt("result"));
        JSONObject reply = call("plusBase", new JSONObject().put("value", 2), 200);
        assertEquals(42, reply.getInt("result"));
        // The reply echoes the request id, 7.
        assertEquals(7, reply.getInt("id"));
    }

    @Test
    void servesGeneratedApiOnlyAfterGeneration() throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + "rpc-api.js")).build();
        // Before an API file has been generated, the script is answered with 425.
        assertEquals(425, client.send(request, HttpResponse.BodyHandlers.ofString()).statusCode());
        servlet.addAnnotatedClass(Calc.class);
        servlet.generateJRPCApiFile();
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode());
        assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith("text/javascript"));
        assertTrue(response.body().contains("JSONRPC.__invoke = async function"));
        assertTrue(response.body().contains("JSONRPC.Calc = {};"));
        assertTrue(response.body().contains("JSONRPC.Calc.add=async function(a, b){"));
    }

    @Test
    void answersFailuresWithTheirStatusAndRaisesTheErrorHandler() throws Exception {
        // A request without an id gets 400; Exception.class in the next check accepts any error
        // type.
        HttpResponse<String> noId = post("{\"method\":\"" + Calc.class.getName() + "::add\",\"params\":{}}");
        assertEquals(400, noId.statusCode());
        assertError(new JSONObject(noId.body()), 400, Exception.class);
        assertError(call("secret", new JSONObject(), 403), 403, SecurityException.class);
        // An unknown method gives 404 with NoSuchMethodException, and an unknown class gives 404
        // with ClassNotFoundException.
        assertError(call("missing", new JSONObject(), 404), 404, NoSuchMethodException.class);
        HttpResponse<String> noClass = post("{\"id\":1,\"method\":\"no.such.Cls::add\",\"params\":{}}");
        assertEquals(404, noClass.statusCode());
        assertError(new JSONObject(noClass.body()), 404, ClassNotFoundException.class);
        assertError(call("fail", new JSONObject(), 500), 500, InvocationTargetException.class);
    }

    @Test
    void passesCallContextToContextParameter() throws Exception {
        assertEquals("me /jsonrpc/rpc true", call("where", new JSONObject().put("name", "me"), 200).getString("result"));
    }

    @Test
    void convertsCustomTypesByBothRegistrations() throws Exception {
        // Uses both overloads: one takes only the converter class, the other the type plus a
        // converter instance.
        servlet.addCustomTypeConverter(PointConverter.class);
        servlet.addCustomTypeConverter(LocalDate.class, new JSONCustomTypeConverter<>() {
            @Override
            public LocalDate fromJSON(Object json) {
                return LocalDate.parse((String) json);
            }

            @Override
            public Object toJSON(LocalDate value) {
                return value.toString();
            }
        });
        JSONObject point = new JSONObject().put("x", 1).put("y", 2);
        JSONObject mirrored = call("mirror", new JSONObject().put("point", point), 200).getJSONObject("result");
        assertEquals(2, mirrored.getInt("x"));
        assertEquals(1, mirrored.getInt("y"));
        // The date goes in and comes back as ISO text through the anonymous converter.
        assertEquals("2027-01-01", call("next", new JSONObject().put("day", "2026-12-31"), 200).getString("result"));
    }
}
