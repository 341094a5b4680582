package com.netease.nis.alivedetected;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.netease.nis.basesdk.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Stand-in for the detector SDK's entry point. Its face model and its server can't be had: the
 * server part here issues random action commands, and NISCameraPreview counts each preview frame
 * as the current action done.
 */
public class AliveDetector {

    /** Reported by startDetect when init was given no business id. */
    public static final int ERROR_NO_BUSINESS_ID = 1;

    private static final long DEFAULT_TIME_OUT = 30000;
    private static final int COMMAND_LENGTH = 3;
    private static final AliveDetector INSTANCE = new AliveDetector();

    /** The action ids that the server issued for the current check, one character each. */
    public String d;

    DetectedListener listener;
    private NISCameraPreview preview;
    private String businessId;
    private String hdActions;
    private long timeOut = DEFAULT_TIME_OUT;
    private int sensitivity;
    private Handler handler;
    private final Random random = new Random();
    private final Runnable overTime = () -> {
        listener.onOverTime();
        preview.stopPreview();
    };

    private AliveDetector() {
    }

    public static AliveDetector getInstance() {
        return INSTANCE;
    }

    public void setDebugMode(boolean debug) {
        Logger.setEnabled(debug);
    }

    public void setTimeOut(long timeOut) {
        this.timeOut = timeOut;
    }

    public void setSensitivity(int sensitivity) {
        this.sensitivity = sensitivity;
    }

    public void setDetectedListener(DetectedListener listener) {
        this.listener = listener;
    }

    public void init(Context context, NISCameraPreview preview, String businessId) {
        this.preview = preview;
        this.businessId = businessId;
        handler = new Handler(Looper.getMainLooper());
        boolean ready = !TextUtils.isEmpty(businessId);
        // Posted, so that a listener set right after init still hears it.
        handler.post(() -> {
            if (listener != null) {
                listener.onReady(ready);
            }
        });
    }

    public void startDetect() {
        if (TextUtils.isEmpty(businessId)) {
            listener.onError(ERROR_NO_BUSINESS_ID, "business id is empty", "");
            return;
        }
        List<ActionType> actions = new ArrayList<>(Arrays.asList(ActionType.values()));
        actions.remove(ActionType.STRAIGHT_AHEAD);
        Collections.shuffle(actions, random);
        ActionType[] commands = actions.subList(0, COMMAND_LENGTH).toArray(new ActionType[0]);
        StringBuilder ids = new StringBuilder();
        for (ActionType action : commands) {
            ids.append(action.getActionID());
        }
        d = ids.toString();
        hdActions = String.valueOf(d.charAt(random.nextInt(d.length())));
        listener.onActionCommands(commands);
        preview.startPreview();
        cancelOverTime();
        handler.postDelayed(overTime, timeOut);
    }

    public String getHdActions() {
        return hdActions;
    }

    void cancelOverTime() {
        handler.removeCallbacks(overTime);
    }

    public void stopDetect() {
        cancelOverTime();
        if (preview != null) {
            preview.stopPreview();
        }
    }

    public void destroy() {
        stopDetect();
        listener = null;
        preview = null;
        d = null;
        hdActions = null;
    }
}
