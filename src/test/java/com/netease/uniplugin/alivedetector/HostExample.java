/*
 * Runs one check from start to end as a single Robolectric test. It follows the same order as
 * CameraPreviewTest: register a front camera, mount and lay out the view, init, start, feed
 * frames, drain the loopers, then stop and destroy.
 */
package com.netease.uniplugin.alivedetector;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.netease.nis.alivedetected.NISCameraPreview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import io.dcloud.feature.uniapp.UniSDKInstance;

/**
 * The start: does the uni-app host's part for one check under Robolectric. The system properties
 * "options" (the JSON given to init) and "frames" (how many preview frames the camera delivers)
 * are its inputs; it prints each JSON that reaches the JS callback.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() {
        // Sends log output to stdout, so debug logs appear alongside the JS events.
        ShadowLog.stream = System.out;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        // A front camera at id 0 with sensor 270 gives startDetect a camera to open.
        ShadowCamera.addCameraInfo(0, front);

        CameraPreview component = new CameraPreview(
                new UniSDKInstance(RuntimeEnvironment.getApplication()), null, null);
        NISCameraPreview view = component.createView();
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 640);

        // The default "{}" has no business id. Without the options property, init reports failure
        // and startDetect reports an error.
        component.init(JSON.parseObject(System.getProperty("options", "{}")),
                data -> System.out.println("JS <- " + JSON.toJSONString(data)));
        // Delivers the readiness report that init posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        component.startDetect();
        // The camera is checked before every frame, so the loop stops once no camera is open. This
        // is the case after a failed start. If the frames property is unset, it defaults to 0 and
        // no frames are sent.
        for (int frame = 0; view.camera != null && frame < Integer.getInteger("frames", 0); frame++) {
            shadowOf(view.camera).invokePreviewCallback(new byte[1]);
        }
        // The worker thread is null when startDetect did not start the preview, so it is idled
        // only if present.
        if (view.handlerThread != null) {
            shadowOf(view.handlerThread.getLooper()).idle();
        }
        // One minute is past the 30000 ms default timeout, so a check that did not pass ends with
        // over_time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        component.stopDetect();
        component.destroy();
    }
}
