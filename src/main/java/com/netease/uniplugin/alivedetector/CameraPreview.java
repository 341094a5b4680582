/*
 * Exposes face liveness detection to uni-app JavaScript as a component whose host view is an
 * NISCameraPreview inflated from a layout. The native libraries are loaded when the class
 * initialises. JavaScript must call init first; it builds the listener, stores the callback,
 * configures the AliveDetector singleton and binds it to the preview, and only then do startDetect
 * and stopDetect act. Each detector event is turned into a JSON object and sent through the stored
 * callback, which is kept alive so it can fire many times.
 */
package com.netease.uniplugin.alivedetector;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;

import com.alibaba.fastjson.JSONObject;
import com.netease.nis.alivedetected.ActionType;
import com.netease.nis.alivedetected.AliveDetector;
import com.netease.nis.alivedetected.DetectedListener;
import com.netease.nis.alivedetected.NISCameraPreview;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

public class CameraPreview extends UniComponent<NISCameraPreview> {

    private static final String TAG = "Alive";
    private AliveDetector aliveDetector;
    private NISCameraPreview cameraPreview;
    private DetectedListener detectedListener;
    private UniJSCallback jsCallback;

    static {
        // c++_shared is loaded first, ahead of the two detection libraries.
        System.loadLibrary("c++_shared");
        System.loadLibrary("nenn");
        System.loadLibrary("alive_detected");
    }

    public CameraPreview(UniSDKInstance instance, AbsVContainer parent, int ref, AbsComponentData basicComponentData) {
        super(instance, parent, ref, basicComponentData);
    }

    public CameraPreview(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }


    @Override
    protected NISCameraPreview initComponentHostView(Context context) {
        cameraPreview = (NISCameraPreview) LayoutInflater.from(context).inflate(R.layout.preview_layout, null);
        return cameraPreview;
    }

    @UniJSMethod
    public void init(JSONObject jsonObject, UniJSCallback jsCallback) {
        // The listener is built before setDetectedListener below and reads jsCallback when events
        // arrive, so each init call replaces both.
        initListener();
        this.jsCallback = jsCallback;
        String businessId = jsonObject.getString("business_id");
        // With fastjson's getIntValue and getBooleanValue, a missing key reads as 0 or false;
        // timeout 0 leaves the detector's own timeout as it was.
        int timeout = jsonObject.getIntValue("timeout");
        boolean isDebug = jsonObject.getBooleanValue("is_debug");
        int sensitivity = jsonObject.getIntValue("sensitType");

        aliveDetector = AliveDetector.getInstance();
        aliveDetector.setDebugMode(isDebug);

        if (timeout != 0) {
            aliveDetector.setTimeOut(timeout);
        }

        // Only the value 1 skips the call, so a missing sensitType reads as 0 and is still passed
        // to setSensitivity.
        if (sensitivity != 1) {
            aliveDetector.setSensitivity(sensitivity);
        }

        aliveDetector.init(getContext(), cameraPreview, businessId);
        aliveDetector.setDetectedListener(detectedListener);
        Log.d(TAG, "component init");
    }

    @UniJSMethod
    public void startDetect() {
        // Before init, aliveDetector is null and this only logs.
        if (aliveDetector != null) {
            aliveDetector.startDetect();
        }
        Log.d(TAG, "component startDetect");
    }

    @UniJSMethod
    public void stopDetect() {
        Log.d(TAG, "enter component stopDetect");
        if (aliveDetector != null) {
            aliveDetector.stopDetect();
        }
        Log.d(TAG, "component stopDetect");
    }

    @Override
    public void destroy() {
        // Releases the detector before the framework tears down the component and its view.
        if (aliveDetector != null) {
            aliveDetector.destroy();
        }
        super.destroy();
    }

    private void initListener() {
        detectedListener = new DetectedListener() {
            @Override
            public void onReady(boolean isInitSuccess) {
                Log.d(TAG, "onReady callback");
                JSONObject data = new JSONObject();
                data.put("init_success", isInitSuccess);

                jsCallback.invokeAndKeepAlive(data);
            }

            @Override
            public void onActionCommands(ActionType[] actionTypes) {
                Log.d(TAG, "onActionCommands callback");
                JSONObject data = new JSONObject();
                data.put("action_commands", buildActionCommand(actionTypes));
                jsCallback.invokeAndKeepAlive(data);
            }

            @Override
            public void onStateTipChanged(ActionType actionType, String stateTip) {
                Log.d(TAG, "onStateTipChanged callback");
                JSONObject data = new JSONObject();
                data.put("action_type", actionType.getActionID());
                data.put("state_tip", stateTip);
                jsCallback.invokeAndKeepAlive(data);
            }

            @Override
            public void onPassed(boolean isPassed, String token) {
                Log.d(TAG, "onPassed callback");
                JSONObject data = new JSONObject();
                data.put("is_passed", isPassed);
                data.put("token", token);
                jsCallback.invokeAndKeepAlive(data);
            }

            // This event sends nothing to JavaScript.
            @Override
            public void onCheck() {
                Log.d(TAG, "onCheck callback");
            }

            @Override
            public void onError(int errorCode, String msg, String token) {
                Log.d(TAG, "onError callback");
                JSONObject data = new JSONObject();
                data.put("error_code", errorCode);
                data.put("msg", msg);
                data.put("token", token);

                jsCallback.invokeAndKeepAlive(data);
            }

            @Override
            public void onOverTime() {
                Log.d(TAG, "onOverTime callback");
                JSONObject data = new JSONObject();
                data.put("over_time", true);
                jsCallback.invokeAndKeepAlive(data);
            }
        };
    }

    /**
     * Joins each action ID in order, for example IDs 0 and 2 give "02"; an empty array gives "".
     */
    private String buildActionCommand(ActionType[] actionTypes) {
        StringBuilder actionCommand = new StringBuilder();
        for (ActionType action: actionTypes) {
            actionCommand.append(action.getActionID());
        }
        return TextUtils.isEmpty(actionCommand) ? "" : actionCommand.toString();
    }
}
