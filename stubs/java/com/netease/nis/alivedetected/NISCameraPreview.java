package com.netease.nis.alivedetected;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;

import com.netease.nis.alivedetected.camera.AbstractCameraPreview;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the detector SDK's camera view. No face model runs here, so each preview frame
 * counts as the current action done; after the last one the check passes.
 */
public class NISCameraPreview extends AbstractCameraPreview {

    /** Index of the current action in n. */
    public AtomicInteger i;
    /** The action ids of this check, "0" first. */
    public String l;
    /** l split into one id an entry. */
    public String[] n;
    /** How many actions there are. */
    public int h;
    /** The HD action ids. */
    public List<String> m;
    /** Whether the check has passed. */
    public boolean t;

    public NISCameraPreview(Context context) {
        super(context);
    }

    public NISCameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onPreviewFrame(Camera camera, byte[] data, int width, int height) {
        AliveDetector detector = AliveDetector.getInstance();
        DetectedListener listener = detector.listener;
        if (t || listener == null) {
            return;
        }
        ActionType action = ActionType.of(n[i.getAndIncrement()]);
        listener.onStateTipChanged(action, action.getTip());
        if (i.get() == h) {
            t = true;
            detector.cancelOverTime();
            listener.onCheck();
            listener.onPassed(true, UUID.randomUUID().toString());
        }
    }
}
