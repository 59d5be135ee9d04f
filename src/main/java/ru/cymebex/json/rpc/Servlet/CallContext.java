/*
 * Holds the HTTP session and request of one rpc call, for method parameters marked with
 * JRPCContext.
 */
package ru.cymebex.json.rpc.Servlet;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

/**
 * The session and request of one rpc call.
 */
public final class CallContext {
    /**
     * Both references are stored exactly as passed to the constructor, with no null checks.
     */
    private final HttpSession session;
    private final HttpServletRequest request;

    public CallContext(HttpSession session, HttpServletRequest request) {
        this.session = session;
        this.request = request;
    }

    public HttpSession getSession() {
        return session;
    }

    public HttpServletRequest getRequest() {
        return request;
    }
}
