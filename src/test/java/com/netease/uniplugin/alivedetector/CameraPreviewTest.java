/*
 * Runs the CameraPreview component under Robolectric through the steps its host would take: mount,
 * init with JSON options, then startDetect, stopDetect and destroy. Every JSON the component sends
 * to the JS callback is collected in events, and the tests assert on that list and on the view's
 * public camera, handlerThread, holder and command fields. Preview frames go in through
 * ShadowCamera's preview callback and are processed only when the worker looper is idled. Timeouts
 * are driven by advancing the main looper's clock. The detector counts each frame as one action
 * done, so a known number of frames leads to a known sequence of events.
 */
package com.netease.uniplugin.alivedetector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.netease.nis.alivedetected.AliveDetector;
import com.netease.nis.alivedetected.NISCameraPreview;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.dcloud.feature.uniapp.UniSDKInstance;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewTest {

    /**
     * The business id lets init report success. The 3000 ms timeout sets the limit that
     * errorAndOverTimeReachJs checks: there is no over_time at 2900 ms and there is one by 3100
     * ms.
     */
    private static final String DEMO = "{\"business_id\":\"demo\",\"timeout\":3000}";

    /**
     * Events arrive in order. Index 0 is always init's readiness report, and later entries come
     * from startDetect and from the frames.
     */
    private final List<JSONObject> events = new ArrayList<>();
    private CameraPreview component;
    private NISCameraPreview view;

    @Before
    public void mount() {
        // Registers one front camera with a sensor orientation of 270 before the component exists,
        // so startDetect has a camera to open.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        component = new CameraPreview(new UniSDKInstance(RuntimeEnvironment.getApplication()), null, null);
        // Builds the view in the application context, as the host's mount would. The view field
        // gives the tests access to the view's public camera, worker and command state.
        view = component.createView();
        // Gives the view a 480x640 size, which previewSizeFor's first case also uses.
        layOut(480, 640);
    }

    @After
    public void destroy() {
        // Runs after every test, including startPreviewPreparesTheCommands, which has already
        // destroyed the component itself. A second destroy must therefore not fail.
        component.destroy();
    }

    @Test
    public void mountBuildsThePreviewFromItsLayout() {
        assertSame(RuntimeEnvironment.getApplication(), view.getContext());
        // The view registers itself as a callback of its own surface holder. This is how the
        // surfaceChanged and surfaceDestroyed events used later reach it.
        assertTrue(shadowOf(view).getFakeSurfaceHolder().getCallbacks().contains(view));
    }

    @Test
    public void initReportsReadiness() {
        init(DEMO);
        // init alone produces exactly one event. The readiness report is posted to the main
        // looper, which the init helper idles.
        assertEquals("[{\"init_success\":true}]", JSON.toJSONString(events));
    }

    @Test
    public void checkReportsCommandsTipsAndPass() {
        init(DEMO);
        component.startDetect();
        String commands = events.get(1).getString("action_commands");
        // The detector picks three different actions other than "0". An example is "314".
        assertEquals(3, commands.chars().filter(c -> c != '0').distinct().count());
        assertTrue(shadowOf(view.camera).isPreviewing());

        // Four frames cover "0" plus the three commands, and the last one passes the check. That
        // gives 7 events: init, commands, four tips and the pass. The onCheck call therefore adds
        // no event.
        frames(4);
        assertEquals(7, events.size());
        for (int i = 0; i < 4; i++) {
            // The expected type for frame i is character i of "0" + commands. With "314" that is
            // "0", "3", "1" and "4" for events 2 to 5.
            assertEquals(("0" + commands).substring(i, i + 1), events.get(i + 2).getString("action_type"));
            assertFalse(events.get(i + 2).getString("state_tip").isEmpty());
        }
        assertEquals(true, events.get(6).get("is_passed"));
        assertFalse(events.get(6).getString("token").isEmpty());
    }

    @Test
    public void errorAndOverTimeReachJs() {
        // With no business id, init reports false. startDetect then reports error 1 with an empty
        // token and opens no camera.
        init("{}");
        component.startDetect();
        assertEquals(false, events.get(0).get("init_success"));
        assertEquals(Integer.valueOf(1), events.get(1).getInteger("error_code"));
        assertEquals("", events.get(1).getString("token"));
        assertNotNull(events.get(1).getString("msg"));
        assertNull(view.camera);

        events.clear();
        // Running init again on the same component after a failed one must still work.
        init(DEMO);
        component.startDetect();
        Camera camera = view.camera;
        // Only one frame is sent, so the check does not pass. Passing would cancel the over-time
        // timer.
        frames(1);
        // With DEMO's 3000 ms timeout, 2900 ms is still too early. Another 200 ms (3100 ms in all)
        // brings over_time, and by then the camera has been released.
        idleFor(2900);
        assertNull(last().get("over_time"));
        idleFor(200);
        assertEquals(true, last().get("over_time"));
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void stopReleasesCameraAndWorkerAndStartReopens() throws InterruptedException {
        init(DEMO);
        component.startDetect();
        Camera camera = view.camera;
        // The worker is captured before stopDetect, so the test can still check on it afterwards.
        HandlerThread worker = view.handlerThread;
        component.stopDetect();
        // The join is limited to 5 s, so a worker that keeps running fails the test instead of
        // hanging it.
        worker.join(5000);
        assertFalse(worker.isAlive());
        assertTrue(shadowOf(camera).isReleased());

        component.startDetect();
        // Starting again after a stop must open a new Camera and not reuse the released one.
        assertNotSame(camera, view.camera);
        assertTrue(shadowOf(view.camera).isPreviewing());
    }

    @Test
    public void laterSurfaceChangeRestartsPreviewAndDestroyedSurfaceReleases() {
        init(DEMO);
        component.startDetect();
        ShadowSurfaceView.FakeSurfaceHolder surface = shadowOf(view).getFakeSurfaceHolder();
        // This is a second holder whose getSurface returns a Surface object. It is swapped into
        // view.holder to see which holder the preview is attached to after each surface change.
        SurfaceHolder next = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return new Surface();
            }
        };
        view.holder = next;
        // The first surfaceChanged after start is expected to keep the original holder as the
        // preview display.
        surface.emitSurfaceChanged(0, 480, 640);
        assertSame(surface, shadowOf(view.camera).getPreviewDisplay());
        // A later surfaceChanged is expected to restart the preview on whatever view.holder now
        // is, which is next.
        surface.emitSurfaceChanged(0, 480, 640);
        assertSame(next, shadowOf(view.camera).getPreviewDisplay());

        Camera camera = view.camera;
        // surfaceDestroyed is sent to every registered callback, as the surface would do, and must
        // release the camera.
        for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
            callback.surfaceDestroyed(surface);
        }
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void destroyTearsTheDetectorDown() {
        init(DEMO);
        component.startDetect();
        Camera camera = view.camera;
        component.destroy();
        // The clock moves 60 s, far past the 3000 ms timeout. Still only init and commands are
        // reported, so no over_time reaches JS after destroy.
        idleFor(60000);
        assertEquals(2, events.size());
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void previewSizeIsTheClosestOfTheViewsShape() {
        init(DEMO);
        // Each case lays the view out again before a fresh start. The expected sizes are landscape
        // camera sizes: the 480x640 portrait view gets 640x480.
        assertEquals("640x480", previewSizeFor(480, 640));
        assertEquals("320x240", previewSizeFor(360, 480));
        assertEquals("320x240", previewSizeFor(200, 1000));
    }

    @Test
    public void firstFrontCameraIsTurnedWithTheDisplay() {
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        // The back camera is at id 0 and the first front camera is at id 1. The test expects id 1,
        // not the other front camera at id 2.
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        addCamera(2, Camera.CameraInfo.CAMERA_FACING_FRONT, 90);
        init(DEMO);
        component.startDetect();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // This matches the front-camera rule (360 - (sensor + display rotation) % 360) % 360. With
        // sensor 270 and rotation 0, that is (360 - 270) % 360 = 90.
        assertEquals(90, shadowOf(view.camera).getDisplayOrientation());

        component.stopDetect();
        // Robolectric's setDisplayOrientation overwrites the camera's sensor orientation.
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        component.startDetect();
        // With rotation 270, the same rule gives (360 - (270 + 270) % 360) % 360 = 180.
        assertEquals(180, shadowOf(view.camera).getDisplayOrientation());
    }

    @Test
    public void startPreviewPreparesTheCommands() {
        init(DEMO);
        component.startDetect();
        frames(2);
        component.startDetect();
        AliveDetector detector = AliveDetector.getInstance();
        assertEquals("0" + detector.d, view.l);
        assertArrayEquals(view.l.split(""), view.n);
        assertEquals(4, view.h);
        assertEquals(0, view.i.get());
        List<String> hdActions = view.m;
        assertEquals(List.of(detector.getHdActions()), hdActions);

        component.destroy();
        view.startPreview();
        assertSame(hdActions, view.m);
        view.stopPreview();
    }

    @Test
    public void openCameraIsOnlyRestartedAndStoppedFramesAreDropped() {
        init(DEMO);
        component.startDetect();
        Camera camera = view.camera;
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        component.startDetect();
        // A start while the camera is open keeps the same Camera.
        assertSame(camera, view.camera);
        // The orientation stays at the 90 set when the camera was first opened with rotation 0.
        // The new rotation of 90 is not applied.
        assertEquals(90, shadowOf(camera).getDisplayOrientation());

        component.stopDetect();
        int reported = events.size();
        // A frame that arrives after stopDetect, on the old camera, must not add an event.
        view.onPreviewFrame(new byte[1], camera);
        assertEquals(reported, events.size());
    }

    @Test
    public void framesQueuedBeforeTheWorkerRunsKeepTheirOwnData() {
        init(DEMO);
        component.startDetect();
        List<byte[]> handed = new ArrayList<>();
        // This replaces the worker's handler with one on the main looper. Messages then queue
        // until the test idles that looper, and the byte array each one carries under "data" can
        // be captured.
        view.previewHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handed.add(msg.getData().getByteArray("data"));
            }
        };
        byte[] first = new byte[1];
        byte[] second = new byte[1];
        // Both frames are queued before either is handled. Each message must keep the exact array
        // it was given, not a buffer shared between frames.
        view.onPreviewFrame(first, view.camera);
        view.onPreviewFrame(second, view.camera);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, handed.size());
        assertSame(first, handed.get(0));
        assertSame(second, handed.get(1));
    }

    @Test
    public void timeoutZeroKeepsTheDefaultAndDebugGatesTheLog() {
        // A timeout of 0 is expected to leave the 30000 ms default in place. There is no over_time
        // at 1000 ms, but there is one by 31000 ms.
        init("{\"business_id\":\"demo\",\"timeout\":0,\"is_debug\":true}");
        component.startDetect();
        idleFor(1000);
        assertNull(last().get("over_time"));
        idleFor(30000);
        assertEquals(true, last().get("over_time"));
        // Because is_debug is true, the component's log lines under this tag are written.
        assertFalse(ShadowLog.getLogsForTag("NISCameraPreview").isEmpty());

        ShadowLog.clear();
        // Logs are cleared first, so the following check sees only what this start writes with
        // is_debug false.
        init("{\"business_id\":\"demo\",\"is_debug\":false}");
        component.startDetect();
        assertTrue(ShadowLog.getLogsForTag("NISCameraPreview").isEmpty());
    }

    @Test
    public void startAndStopBeforeInitDoNothing() {
        component.startDetect();
        component.stopDetect();
        // Without init, neither call may open a camera.
        assertNull(view.camera);
    }

    /**
     * Lays the view out, starts, and reads the chosen preview size. It then stops, so the next
     * call opens the camera again with the new layout. init must have run first.
     */
    private String previewSizeFor(int width, int height) {
        layOut(width, height);
        component.startDetect();
        Camera.Size size = view.camera.getParameters().getPreviewSize();
        component.stopDetect();
        return size.width + "x" + size.height;
    }

    /**
     * Registers camera info under an id with ShadowCamera. Calling it again with the same id
     * replaces the earlier info.
     */
    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    private void layOut(int width, int height) {
        // Exact measure specs followed by a layout at the origin give the view exactly width by
        // height.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    private void init(String options) {
        // Every JSON sent to JS is recorded, and each one is expected to be a JSONObject. Idling
        // the main looper then delivers the readiness report that init posted.
        component.init(JSON.parseObject(options), data -> events.add((JSONObject) data));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void frames(int count) {
        for (int i = 0; i < count; i++) {
            // Each one-byte frame goes to the camera's preview callback.
            shadowOf(view.camera).invokePreviewCallback(new byte[1]);
        }
        // Frames are processed on the worker's looper, so their events appear only after it is
        // idled.
        shadowOf(view.handlerThread.getLooper()).idle();
    }

    private void idleFor(long millis) {
        // Advances the main looper's clock and runs delayed posts such as the over-time timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private JSONObject last() {
        // Throws if no event has been reported yet.
        return events.get(events.size() - 1);
    }
}
