package io.flutter.plugin.common;

import java.util.Map;

import org.json.JSONObject;

/** Stand-in for Flutter's MethodCall: a method name and its decoded arguments. */
public class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The value under key when the arguments are a Map or a JSONObject, else null. */
    public Object argument(String key) {
        if (arguments instanceof Map)
            return ((Map<?, ?>) arguments).get(key);
        if (arguments instanceof JSONObject)
            return ((JSONObject) arguments).opt(key);
        // Flutter's MethodCall throws ClassCastException here for other non-null arguments.
        return null;
    }
}
