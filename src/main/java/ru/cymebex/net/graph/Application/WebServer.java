/*
 * Runs a Jetty server on the given port that routes a JSON-RPC servlet at its context path and
 * serves assets on every other path. The constructor starts the server, then finds the live
 * JSON-RPC servlet to register service classes, write its API file and log failed requests.
 */
package ru.cymebex.net.graph.Application;

import jakarta.servlet.Servlet;

import java.util.Arrays;
import java.util.Optional;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import ru.cymebex.json.rpc.Servlet.JSONRPCServlet;
import ru.cymebex.utils.logging.SystemLogger;

public class WebServer extends Server {

    private static final String CONTEXT = WebServer.class.getSimpleName();
    private final ServletContextHandler servletContext;
    private final App appContext;

    /**
     * Searches the context's servlet handlers in order and returns the servlet of the first holder
     * matching the type, or null if none matches.
     */
    private <T extends Servlet> T getServlet(Class<T> type) throws jakarta.servlet.ServletException {
        Optional<ServletHolder> servletHolder = Arrays.stream(servletContext.getChildHandlers())
                .filter(handler -> handler instanceof ServletHandler)
                .map(handler -> ((ServletHandler) handler).getServlets(type))
                .filter(servletHolders -> !servletHolders.isEmpty())
                .findFirst()
                .map(servletHolders -> servletHolders.get(0));
        if (servletHolder.isEmpty())
            return null;
        return (T) servletHolder.get().getServlet();

    }

    public WebServer(App appContext, int port) throws Exception {
        super(port);
        this.appContext = appContext;
        servletContext = new ServletContextHandler(this, "/", ServletContextHandler.SESSIONS);
        servletContext.addServlet(JSONRPCServlet.class, JSONRPCServlet.CONTEXT_PATH);
        // This catch-all mapping only takes requests that no more specific mapping, such as the
        // JSON-RPC path, claims.
        servletContext.addServlet(AssetsServlet.class, "/*");
        setHandler(servletContext);
        // The server is started before the lookup below because a holder registered by class
        // creates its servlet instance when the handler starts.
        start();
        JSONRPCServlet JSONRPC = getServlet(JSONRPCServlet.class);
        assert JSONRPC != null;
        JSONRPC.addAnnotatedClass(DiscoverService.class);
        JSONRPC.addAnnotatedClass(PrefsService.class);
        JSONRPC.addTargetInstance(DiscoverService.class, DiscoverService.getInstance());
        JSONRPC.addAnnotatedClass(PluginsService.class);
        JSONRPC.addAnnotatedClass(SNMP.class);
        JSONRPC.generateJRPCApiFile();
        // The log message uses an empty string when the request data is null.
        JSONRPC.getErrorHandler()
                .add(errorInfo -> SystemLogger.error("JRPC Request " +
                        (errorInfo.getRequestData() == null ? "" : errorInfo.getRequestData().toString()) +
                        " has failed with error", CONTEXT, errorInfo.getError()));

    }

}
