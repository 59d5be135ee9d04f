/*
 * Carries the target class, reflected method, raw JSON params and call context of the rpc call
 * about to run, so a RequestHandler can inspect the call and refuse it before the method is
 * invoked.
 */
package ru.cymebex.json.rpc.Servlet;

import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * The method that an rpc call is about to run, as request handlers see it.
 */
public final class MethodCall {
    private final Class<?> targetClass;
    private final Method method;
    private final JSONObject params;
    private final CallContext context;

    public MethodCall(Class<?> targetClass, Method method, JSONObject params, CallContext context) {
        this.targetClass = targetClass;
        this.method = method;
        this.params = params;
        this.context = context;
    }

    public Class<?> getTargetClass() {
        return targetClass;
    }

    public Method getMethod() {
        return method;
    }

    /**
     * Returns the stored object itself, so any change made through it is seen by every holder of
     * this call.
     */
    public JSONObject getParams() {
        return params;
    }

    public CallContext getContext() {
        return context;
    }
}
