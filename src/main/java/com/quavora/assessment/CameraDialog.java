/*
 * Shows a camera preview in a dialog, lets the user flip between two facings and take a picture,
 * then saves it as a JPEG and reports the saved path, or null, through PictureCallback. onStart
 * resets the retry count through switchCamera and onStop calls stopCamera. A take click clears
 * pictureTaken and orientation; the camera listener then sets them, saves on a
 * BackgroundTaskRunner task and dismisses the dialog a second later. The dismiss listener reports
 * null only when no picture arrived, and raises retryCount so that a retry already posted does
 * nothing.
 */
package com.quavora.assessment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;

import com.quavora.assessment.activation.LoggingFunctions;
import com.quavora.assessment.activation.UtilityFunctions;
import com.quavora.utility.LegendDialog;
import com.google.android.cameraview.CameraView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.Callable;

public class CameraDialog extends LegendDialog {
    /**
     * Called with the saved path from the save result, or with null from that result or from the
     * dismiss listener when saving failed or no picture was taken.
     */
    interface PictureCallback {
        void onPictureSaved(String absoluteFileName);
    }

    protected CameraView cameraView;

    private PictureCallback pictureCallback;
    /**
     * Holds the latest picture bytes between the camera listener and the background save, which
     * clears it once the file is written.
     */
    private byte[] pictureData;
    /**
     * Camera orientation read when the picture arrives; 0 makes saveJpeg skip the rotation.
     */
    private int orientation = 0;
    /**
     * True once a picture has arrived since the last take click; decides whether save results are
     * forwarded and whether the dismiss listener reports null.
     */
    private boolean pictureTaken;
    /**
     * Facing last chosen by flipping, used by onStart to reopen the same facing; starts at 1,
     * matching onCreate.
     */
    private int facing = 1;
    /**
     * Failed open attempts since the last switchCamera; 3 or more stops retries, and the dismiss
     * listener sets 4 to cancel a pending one.
     */
    private int retryCount = 3;

    public CameraDialog(Context context, PictureCallback pictureCallback){
        super(context);
        this.pictureCallback = pictureCallback;
    }

    /**
     * Decodes the bytes, rotates the bitmap when orientation is nonzero and writes it at JPEG
     * quality 60 into a QuavoRa folder on external storage, named by the current time in
     * milliseconds. Returns null when there is no owner activity, the bytes are null or empty, or
     * writing throws IOException.
     */
    private String saveJpeg(byte[] jpeg){
        Activity activity;
        String fileName = null;

        if ((activity = getOwnerActivity()) != null && jpeg!=null && jpeg.length>0) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            if(orientation!=0)
                bitmap = UtilityFunctions.rotateBitmap(bitmap, orientation);

            File folder = new File(Environment.getExternalStorageDirectory() + "/QuavoRa");
            if(!folder.exists())
                folder.mkdir();

            String path = folder.getAbsolutePath() + "/" + new Date().getTime() + ".jpg";
            try {
                try (FileOutputStream fos = new FileOutputStream(path)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fos);
                }
                // only report the file once it was written and closed
                fileName = path;
            } catch (IOException ignored) {}
        }
        return fileName;
    }

    // Opens the camera, retrying while the retry count stays below 3
    private void openCameraWithRetry() {
        // Any exception counts as one failed attempt: after switchCamera resets the count to 0,
        // failures raise it to 1 and 2 with a retry posted 2 seconds later each time, and the
        // third failure reaches 3 and dismisses the dialog.
        try{
            cameraView.a();
        } catch (Exception ignored) {
            ++ retryCount;
            if(retryCount < 3) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again when the retry runs, because dismissal during the delay
                        // sets retryCount to 4.
                        if (retryCount < 3)
                            openCameraWithRetry();
                    }
                }, 2000); // 1 every 2 seconds
            } else
                dismiss();
        }
    }

    public void stopCamera() {
        cameraView.b();
    }

    /**
     * Resets retries so every call gets a fresh three attempts, and applies the facing before the
     * first attempt.
     */
    public void switchCamera(int facing) {
        retryCount = 0;
        cameraView.setFacing(facing);
        openCameraWithRetry();
    }

    /**
     * Only the callback receiving the picture bytes does work; the other two are left empty.
     */
    protected final CameraView.a cameraListener = new CameraView.a() {
        @Override
        public void a(CameraView c) {}

        @Override
        public void b(CameraView c) {}

        @Override
        public void a(final CameraView cameraView, byte[] jpeg) {
            // State is recorded before the save starts, so onResult and the dismiss listener both
            // see pictureTaken as true.
            pictureData = jpeg;
            pictureTaken = true;
            orientation = cameraView.getCameraOrientation();
            BackgroundTaskRunner.getInstance().execute(new Callable<Message>() {
                @Override
                public Message call() {
                    String fileName = saveJpeg(pictureData);
                    Message msg = Message.obtain();
                    msg.obj = fileName;
                    // Releases the bytes once they are written.
                    pictureData = null;
                    return msg;
                }
            }, new BackgroundTaskRunner.MessageCallback() {
                @Override
                public void onResult(Message msg) {
                    String fileName = msg != null ? (String)msg.obj : null;
                    if(fileName!=null){
                        // Checking pictureTaken skips the report when a new take click cleared it
                        // before this result arrived.
                        if(pictureCallback !=null && pictureTaken)
                            pictureCallback.onPictureSaved(fileName);
                    } else {
                        LoggingFunctions.logError(getContext(), "fileName is null", "onPictureTaken", "CameraDialog", -1);
                        // The picture counts as taken, so dismiss reports nothing: the failure is
                        // reported here.
                        if(pictureCallback !=null && pictureTaken)
                            pictureCallback.onPictureSaved(null);
                    }
                }
            });
            // Dismisses one second after the picture arrives, whether or not the save has
            // finished; because pictureTaken is already true, the dismissal reports nothing
            // itself.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, 1000);
        }
    };


    public void onFlipCameraClick(View view) {
        // Toggles between facing 1 and 0; any facing other than 1 leads to 1.
        int nextCamera = (cameraView.getFacing()==1) ? 0 : 1;
        facing = nextCamera;
        cameraView.setFacing(nextCamera);
    }

    public void onTakePictureClick(View view) {
        // Cleared before the capture so that a dismissal before the picture arrives reports null.
        pictureTaken = false;
        orientation = 0;
        cameraView.d();
    }

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_camera);
        cameraView = (CameraView) findViewById(R.id.camera_view);
        // Registers the listener before any camera use, which first happens in onStart.
        cameraView.a(cameraListener);
        cameraView.setFacing(1);

        findViewById(R.id.ib_take_picture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTakePictureClick(view);
            }
        });

        findViewById(R.id.ib_flip_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFlipCameraClick(view);
            }
        });

        // Closing without a picture sends null to the callback; setting retryCount to 4 makes a
        // posted retry's check fail.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(pictureCallback !=null && !pictureTaken)
                    pictureCallback.onPictureSaved(null);
                retryCount = 4;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        switchCamera(facing);
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopCamera();
    }
}
