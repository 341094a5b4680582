package io.dcloud.feature.uniapp.bridge;

/** Stand-in for the uni-app runtime's handle on a JS callback function. */
public interface UniJSCallback {

    /** Hands data to the JS function and keeps it usable for later calls. */
    void invokeAndKeepAlive(Object data);
}
