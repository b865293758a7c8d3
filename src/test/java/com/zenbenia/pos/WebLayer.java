/*
 * Stands in for the web view's end of Capacitor's messaging. send builds a PluginCall whose
 * message handler is this object, hands it to the bridge, and blocks until the plugin thread has
 * run it. Plugins answer through sendResponseMessage, which stores the reply under the call's
 * callback id for reply to read. A call resolved later, such as a pending scan, reads null until
 * its answer comes.
 */
package com.zenbenia.pos;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * Plays the app's web layer: each call goes through Capacitor's own dispatch
 * (Bridge.callPluginMethod, on the plugin thread), and each reply is kept as the web view would
 * receive it: {"success":true,"data":{...}} or {"success":false,"error":{"message":...}}.
 */
public class WebLayer extends MessageHandler {

    private final Bridge bridge;
    /**
     * Concurrent because replies are written on whichever thread resolves the call and read on the
     * test thread.
     */
    private final Map<String, JSObject> replies = new ConcurrentHashMap<>();
    /**
     * Pre-incremented from 0, so ids run "1", "2", …, unique within this web layer only.
     */
    private int lastCallbackId = 0;

    public WebLayer(Bridge bridge) {
        super(bridge, bridge.getWebView(), null);
        this.bridge = bridge;
    }

    /** Sends the call and waits until the plugin thread has run it; returns its callback id. */
    public String send(String pluginId, String methodName) throws InterruptedException {
        String callbackId = String.valueOf(++lastCallbackId);
        bridge.callPluginMethod(
            pluginId, methodName, new PluginCall(this, pluginId, callbackId, methodName, new JSObject()));
        // The latch task is queued after the call on the same plugin thread, so once it counts
        // down the plugin method has returned and any synchronous reply is stored.
        CountDownLatch ran = new CountDownLatch(1);
        bridge.execute(ran::countDown);
        // Ten seconds bounds a stuck plugin thread, and the exception names the call that never
        // ran.
        if (!ran.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException(pluginId + "." + methodName + " did not run");
        }
        return callbackId;
    }

    /** The reply that the call has received, or null while it is pending. */
    public JSObject reply(String callbackId) {
        return replies.get(callbackId);
    }

    /**
     * Returns null for a call that stays pending.
     */
    public JSObject call(String pluginId, String methodName) throws InterruptedException {
        return reply(send(pluginId, methodName));
    }

    @Override
    public void sendResponseMessage(PluginCall call, PluginResult successResult, PluginResult errorResult) {
        try {
            JSObject reply = new JSObject();
            // success is true whenever there is no error result, even if there is no success
            // result either.
            reply.put("success", errorResult == null);
            if (errorResult != null) {
                // Both bodies are parsed from the results' JSON text, so each stored reply is a
                // JSObject of its own.
                reply.put("error", new JSObject(errorResult.toString()));
            } else if (successResult != null) {
                reply.put("data", new JSObject(successResult.toString()));
            }
            replies.put(call.getCallbackId(), reply);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
