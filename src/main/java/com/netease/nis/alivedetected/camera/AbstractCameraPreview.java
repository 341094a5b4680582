/*
 * Runs the front camera as a live preview on this surface and hands each preview frame to a
 * subclass on a background thread. startPreview opens the front camera, sets the display rotation
 * and a preview size fitted to the measured view, and registers this view as the frame callback.
 * onPreviewFrame wraps each frame in a Message for a HandlerThread, whose handler calls the
 * abstract onPreviewFrame with the size taken from the shared parameters field. startPreview also
 * casts this view to NISCameraPreview and resets its action-command fields. stopPreview, called by
 * surfaceDestroyed, ends the worker thread and releases the camera.
 */
package com.netease.nis.alivedetected.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.netease.nis.alivedetected.AliveDetector;
import com.netease.nis.alivedetected.NISCameraPreview;
import com.netease.nis.basesdk.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractCameraPreview extends SurfaceView
        implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public SurfaceHolder holder;

    // 是否第一次加载
    public boolean firstSurface = true;

    // 相机对象
    public Camera camera;

    public HandlerThread handlerThread;

    public Handler previewHandler;

    public Camera.Parameters parameters;

    // 预览数据
    public Bundle frameData = new Bundle();

    public AbstractCameraPreview(Context context) {
        super(context);
        configureHolder();
    }

    public AbstractCameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureHolder();
    }

    public AbstractCameraPreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configureHolder();
    }

    /**
     * Final because every constructor calls it, so a subclass override would run before the
     * subclass itself is initialised.
     */
    public final void configureHolder() {
        // 添加surfaceView生命周期监听
        holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames arriving before startPreview has built the handler are dropped.
        if (frameData != null && previewHandler != null) {
            // Each message gets its own Bundle: the worker reads it after later frames arrive.
            Bundle frame = new Bundle(frameData);
            frame.putByteArray("data", data);
            Message message = Message.obtain();
            message.setData(frame);

            // After stopPreview quits and interrupts the thread, this check drops late frames; the
            // obtained Message is then just discarded.
            if (handlerThread != null && handlerThread.isAlive() && !handlerThread.isInterrupted()) {
                previewHandler.sendMessage(message);
            }
        }
    }

    /**
     * 开启预览
     */
    public void startPreview()
    {
        Log.d("CameraPreview","==============startPreview==============");

        // 开启前置摄像头
        if (camera == null) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            int frontCameraId = -1;
            // If no camera faces front, frontCameraId stays -1 and is still passed to Camera.open.
            for (int i = 0; i < Camera.getNumberOfCameras();i++)
            {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                {
                    frontCameraId = i;
                    break;
                }
            }
            try {
                camera = Camera.open(frontCameraId);
                Log.d("CameraPreview","frontCameraId:" + frontCameraId);
            } catch (RuntimeException e) {
                e.printStackTrace();
                Log.e("CameraPreview","open camera failed:" + e.getMessage());
                camera = null;
            }

            if (camera != null)
            {
                Camera.getCameraInfo(frontCameraId, info);

                int degrees = 0;
                WindowManager wm = (WindowManager) getContext().getSystemService(
                        Context.WINDOW_SERVICE);
                switch (wm.getDefaultDisplay().getRotation()) {
                    case Surface.ROTATION_0:
                        degrees = 0;
                        break;
                    case Surface.ROTATION_90:
                        degrees = 90;
                        break;
                    case Surface.ROTATION_180:
                        degrees = 180;
                        break;
                    case Surface.ROTATION_270:
                        degrees = 270;
                        break;
                }
                int result;

                // Front cameras are mirrored, so the angle is inverted. For example, with sensor
                // orientation 270 and rotation 0, (270+0)%360 = 270 and (360-270)%360 = 90; a back
                // camera at orientation 90 gives (90-0+360)%360 = 90.
                if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
                    //前置
                    result = (info.orientation + degrees) % 360;
                    result = (360 - result) % 360;   //计算出要将预览画面旋转的角度
                } else {
                    //后置
                    result = (info.orientation - degrees + 360) % 360;

                }
                Log.e("preview","result is" + result);
                camera.setDisplayOrientation(result);

                parameters = camera.getParameters();

                List<Camera.Size> previewSizeList = parameters.getSupportedPreviewSizes();
                // Uses the measured size, so a useful result needs the view to have been measured
                // before this call.
                int appScreenWidth = getMeasuredWidth();
                int appScreenHeight = getMeasuredHeight();


                Camera.Size choosePreviewSize = null;
                if (null != previewSizeList) {
                    for(Camera.Size size:previewSizeList)
                    {
                        Log.d("CameraPreview","camera support size width:" + size.width + " height:"
                                + size.height);
                    }
                    double minHeightGap = Double.MAX_VALUE;
                    // Screen height over width is compared with camera width over height because
                    // sizes are reported for the landscape sensor and the view is upright. For a
                    // 1080x1920 view (ratio 1.78), 1920x1080 passes with gap |1080-1080| = 0,
                    // while 640x480 (ratio 1.33, off by 0.44) is skipped.
                    double appScreenRatio = (double) appScreenHeight
                            / appScreenWidth;
                    boolean foundBest = false;
                    for (Camera.Size preview: previewSizeList) {
                        double currentRatio = (double)preview.width/preview.height;
                        if (Math.abs(currentRatio - appScreenRatio) > 0.2)
                        {
                            continue;
                        }
                        // Among sizes within 0.2 of the ratio, keeps the one whose height is
                        // closest to the view width; on ties the earlier size in the list wins
                        // because the test is strict.
                        if ((Math.abs(preview.height - appScreenWidth) < minHeightGap)) {
                            choosePreviewSize = preview;
                            minHeightGap = Math.abs(preview.height - appScreenWidth);
                            foundBest = true;
                        }
                    }

                    // 如果没有找到宽高比接近的，随便找一个差距最小的
                    if (!foundBest)
                    {
                        // Fallback ignores the ratio and picks only by closeness of height to view
                        // width.
                        minHeightGap = Double.MAX_VALUE;
                        for(Camera.Size preview : previewSizeList)
                        {
                            if ((Math.abs(preview.height - appScreenWidth) < minHeightGap)) {
                                choosePreviewSize = preview;
                                minHeightGap = Math.abs(preview.height - appScreenWidth);
                            }
                        }
                    }

                }

                Log.d("CameraPreview","surfaceview width:" + this.getWidth() + " surfaceview height:" + this.getHeight() +
                        " choose width:" + choosePreviewSize.width + " choose height:" +
                        choosePreviewSize.height);

                parameters.setPreviewSize(choosePreviewSize.width,
                        choosePreviewSize.height);
                camera.setParameters(parameters);

                camera.setPreviewCallback(this);

                try
                {
                    camera.setPreviewDisplay(holder);
                } catch (IOException e)
                {
                    e.printStackTrace();
                    Log.e("CameraPreview","setPreviewDisplay failed:" + e.getMessage());
                }

                camera.startPreview();
            }

        } else {
            // When a camera is already open it is only restarted, so the earlier parameters and
            // preview size stay in use.
            camera.stopPreview();
            camera.startPreview();
        }
        // Each call creates a new worker thread and quits the previous one; stopPreview quits it.
        if (handlerThread != null)
        {
            handlerThread.quit();
        }
        handlerThread = new HandlerThread("work");
        handlerThread.start();

        // The handler runs on the worker looper, so the subclass callback never runs on the UI
        // thread; width and height are read from parameters on each message.
        previewHandler = new Handler(handlerThread.getLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                byte[] imageData = msg.getData().getByteArray("data");
                if (imageData != null)
                {
                    onPreviewFrame(camera, imageData, parameters.getPreviewSize().width,
                            parameters.getPreviewSize().height);
                }
            }
        };

        // 初始化检测所需的动作指令信息
        NISCameraPreview preview = (NISCameraPreview) this;
        // Counter i restarts from zero on each call.
        preview.i = new AtomicInteger(0);
        preview.l = AliveDetector.getInstance().d;
        // A "0" is put in front of the detector's command string. For example, "123" becomes
        // "0123", so n = {"0","1","2","3"} and h = 4.
        String actionCommands = "0" + preview.l;
        preview.l = actionCommands;
        int length = actionCommands.length();
        String[] actionArray = new String[length];
        for (int i = 0; i < length; i++) {
            actionArray[i] = String.valueOf(actionCommands.charAt(i));
        }
        preview.n = actionArray;
        preview.h = preview.l.length();
        String hdActions = AliveDetector.getInstance().getHdActions();
        // When there are no HD actions, m keeps whatever it held before.
        if (hdActions != null) {
            ArrayList<String> hdActionList = new ArrayList<>();
            for (char c : hdActions.toCharArray()) {
                hdActionList.add(String.valueOf(c));
            }
            preview.m = hdActionList;
        }
        Logger.d("NISCameraPreview",
                "\u4ece\u670d\u52a1\u7aef\u83b7\u53d6\u5230\u7684\u547d\u4ee4\u4fe1\u606f\u4e3a:" + preview.l
                + " \u9ad8\u6e05\u7167\u4fe1\u606f\u4e3a:" + preview.m);
        preview.t = false;
    }

    public abstract void onPreviewFrame(Camera camera, byte[] data, int width, int height);

    /**
     * 停止预览
     */
    public void stopPreview() {
        Log.d("CameraPreview","==============stopPreview==============");
        if (handlerThread != null)
        {
            handlerThread.quit();
            handlerThread.interrupt();
        }

        if (camera != null)
        {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }

    }

    /**
     * The first surfaceChanged call only clears firstSurface; later calls re-attach the existing
     * camera to the holder surface and restart its preview.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        Log.d("CameraPreview","==============surfaceChanged==============");
        if (!firstSurface && this.holder.getSurface() != null) {
            try {
                // Exceptions from stopping are ignored so re-attaching is still attempted.
                camera.stopPreview();
            } catch (Exception ex) {
            }

            try {
                if (camera != null) {
                    camera.setPreviewDisplay(this.holder);
                    camera.setPreviewCallback(this);
                    camera.startPreview();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        firstSurface = false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("CameraPreview","==============surfaceCreated==============");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("CameraPreview","==============surfaceDestroyed==============");
        // Releasing the camera here ensures it is freed whenever the surface goes away.
        stopPreview();
    }

}
