/*
 * Scans QR codes from the camera preview. The loop runs like this: requestPreviewFrame asks for
 * one frame, onPreviewFrame posts it to decodeHandler on a background thread, and decode posts
 * success or failure to captureHandler on the main thread. Failure asks for the next frame, and
 * success returns the text and finishes. So only one frame is ever being handled at a time. The
 * camera opens once the activity is resumed and the surface exists, whichever comes last, and
 * closes in onPause.
 */
package com.android.app.zxing.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.android.app.ui.activity.MyBaseActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.jalravel.umsapp.aphone.appid1.R;

import java.util.List;

/**
 * 扫一扫：从相机预览帧中识别二维码，识别出的文字以extra "result"返回。
 * 返回键或无法打开相机时不返回数据。
 */
public class CaptureActivity extends MyBaseActivity implements SurfaceHolder.Callback {
    private SurfaceHolder surfaceHolder;
    /**
     * Set by the surface callbacks, so onResume knows whether a preview display exists yet.
     */
    private boolean hasSurface = false;
    private Camera camera;
    private HandlerThread decodeThread;
    private Handler decodeHandler;// 在解码线程中解码
    /**
     * Used only on the decode thread, and reset after every frame.
     */
    private final MultiFormatReader multiFormatReader = new MultiFormatReader();

    @Override
    public int getRootViewId() {
        return R.layout.p_capture_activity;
    }

    @Override
    public void initView(View rootView, Bundle savedInstanceState) {
        SurfaceView surfaceView = (SurfaceView) rootView.findViewById(R.id.preview_view);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        // 取景框
        GradientDrawable frame = new GradientDrawable();
        frame.setColor(Color.TRANSPARENT);
        // The 2 dp stroke is turned into pixels; at density 3 that is 6 px.
        frame.setStroke((int) (2 * displayMetrics.density), Color.GREEN);
        // The transparent fill lets the preview show through the frame.
        rootView.findViewById(R.id.viewfinder_view).setBackgroundDrawable(frame);
        rootView.findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        decodeThread = new HandlerThread("decode");
        decodeThread.start();
        // previewCallback posts frames to this handler, so it must exist before the first frame
        // arrives.
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == R.id.decode) {
                    decode((byte[]) msg.obj, msg.arg1, msg.arg2);
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On first launch the surface is not ready yet, so surfaceCreated opens the camera
        // instead.
        if (hasSurface) {
            initCamera();
        }
    }

    @Override
    protected void onPause() {
        // The camera is released before the activity pauses, so other apps can open it.
        closeCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Quitting drops pending frames. Clearing captureHandler stops late results from finishing
        // the activity or asking for more frames.
        decodeThread.quit();
        captureHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!hasSurface) {
            hasSurface = true;
            initCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    private void initCamera() {
        // Both onResume and surfaceCreated can call this; the check prevents a second open.
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
            Camera.Parameters parameters = camera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null
                    && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                // The focus mode is only changed when continuous picture focus is listed as
                // supported.
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            // Rotating by 90 only changes the on-screen preview; the frame bytes stay in sensor
            // orientation.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception e) {
            // 没有相机或相机被占用
            e.printStackTrace();
            // A partly opened camera is released, and finishing here returns no result data.
            closeCamera();
            finish();
            return;
        }
        // The decode loop starts only after the preview started without error.
        requestPreviewFrame();
    }

    private void closeCamera() {
        if (camera != null) {
            // The callback is cleared before stopping, so no frame arrives after release.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void requestPreviewFrame() {
        if (camera != null) {
            // A one-shot callback delivers a single frame, so the next one is only requested after
            // a failed decode.
            camera.setOneShotPreviewCallback(previewCallback);
        }
    }

    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            Camera.Size size = camera.getParameters().getPreviewSize();
            // The width and height travel in arg1 and arg2, and the frame bytes travel in obj.
            decodeHandler.obtainMessage(R.id.decode, size.width, size.height, data).sendToTarget();
        }
    };

    /**
     * 解码一帧NV21预览数据，结果交给主线程
     */
    private void decode(byte[] data, int width, int height) {
        Result rawResult = null;
        // The whole frame is the crop area, unflipped; only the luminance plane of the data is
        // read.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
                width, height, false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        try {
            rawResult = multiFormatReader.decodeWithState(bitmap);
        } catch (ReaderException re) {
            // 本帧没有可识别的码
        } finally {
            // Reset in finally, so reader state is cleared even when no code was found.
            multiFormatReader.reset();
        }
        if (rawResult != null) {
            captureHandler.obtainMessage(R.id.decode_succeeded, rawResult.getText()).sendToTarget();
        } else {
            captureHandler.sendEmptyMessage(R.id.decode_failed);
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler captureHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == R.id.decode_succeeded) {
                Intent resultIntent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("result", (String) msg.obj);
                resultIntent.putExtras(bundle);
                // The decoded text is returned under the key "result".
                setResult(RESULT_OK, resultIntent);
                finish();
            } else if (msg.what == R.id.decode_failed) {
                // 继续识别下一帧
                requestPreviewFrame();
            }
        }
    };
}
