package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app host's handle on a JavaScript function passed to a module method.
 */
public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
