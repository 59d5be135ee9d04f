package ru.cymebex.json.rpc.Servlet;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Runs before every rpc method. Throwing SecurityException refuses the call with 403.
 */
public interface RequestHandler {
    void handleRequest(HttpServletRequest request, HttpServletResponse response, MethodCall call);
}
