/*
 * Lets the app get a photo either by picking an image from the media store or by taking one with
 * the camera, then writes it as a JPEG to a path the caller chooses and reports that path to the
 * JNIApp. takePhoto records the target path, size and edit flag and posts a message to mHandler,
 * which checks runtime permissions and starts a pick or capture activity;
 * onRequestPermissionsResult resumes that step once permission is granted. The host must forward
 * activity results to onActivityResult, which either scales the image directly or sends it through
 * a crop activity whose output is then saved. The fields carry state between these asynchronous
 * steps, so a second takePhoto before the first finishes overwrites them.
 */
package com.norterel.android.jgxcore;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Photo {
    private static final String TAG = "Photo";

    private JNIApp mMainApp;
    private File mTakenPhoto;
    private int mTakenPhotoW;
    private int mTakenPhotoH;
    /**
     * Zero means scale the image to fit the requested size; any other value sends it through the
     * crop activity.
     */
    private int mTakenPhotoEdit;
    /**
     * Temporary file that a capture or crop writes into; when non-null, savePhoto deletes it
     * afterwards and cropImageUri treats it as a fresh camera capture.
     */
    private File mTakenPhotoOutput;

    /**
     * URI of the picked image, or the URI a capture or crop writes into; on N and later it is a
     * MediaStore row registered for mTakenPhotoOutput.
     */
    private Uri mPhotoUri;

    /** handler messages */
    private final int DIALOG_OPENFILE = 5;
    private final int DIALOG_CAMERA = 6;

    public Photo(JNIApp app) {
        mMainApp = app;
    }

    /**
     * isCamera equal to 1 selects the camera and any other value the picker. It always returns 0
     * because the real work runs later on the thread whose looper mHandler is bound to.
     */
    public int takePhoto(String filepath, int isCamera, int width, int height, int edit) {
        mTakenPhoto = new File(filepath);
        mTakenPhotoW = width;
        mTakenPhotoH = height;
        mTakenPhotoEdit = edit;
        // Cleared so a temporary file from an earlier request is neither reused as crop input nor
        // deleted again.
        mTakenPhotoOutput = null;
        if (isCamera == 1) {
            mHandler.sendEmptyMessage(DIALOG_CAMERA);
        }
        else {
            mHandler.sendEmptyMessage(DIALOG_OPENFILE);
        }
        return 0;
    }

    /** activity request codes */
    private final int ACTION_OPENFILE = 1;
    /**
     * These codes only work if the host activity passes its results to onActivityResult unchanged.
     */
    private final int ACTION_TAKEPHOTO = 2;
    private final int ACTION_CROP = 3;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        //file selected
        case ACTION_OPENFILE:
            if (data != null && resultCode == Activity.RESULT_OK) {
                // mTakenPhotoOutput is null on this path, so cropImageUri creates a new output and
                // replaces mPhotoUri only after the picked URI has been passed to it as crop
                // input.
                mPhotoUri = data.getData();
                if (mTakenPhotoEdit == 0) {
                    adjustFile(mPhotoUri);
                }
                else {
                    cropImageUri(mPhotoUri, mTakenPhotoW, mTakenPhotoH, ACTION_CROP);
                }
            }
            break;
        //photo taken
        case ACTION_TAKEPHOTO:
            // The capture writes into the EXTRA_OUTPUT URI, so the returned intent may be null;
            // mPhotoUri, set before launch, is checked instead.
            if (mPhotoUri != null && resultCode == Activity.RESULT_OK) {
                if (mTakenPhotoEdit == 0) {
                    adjustFile(mPhotoUri);
                }
                else {
                    cropImageUri(mPhotoUri, mTakenPhotoW, mTakenPhotoH, ACTION_CROP);
                }
            }
            break;
        //photo cropped
        case ACTION_CROP:
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // mPhotoUri now names the crop output; a failed decode yields null, which
                    // savePhoto ignores.
                    savePhoto(getBitmapFromUri(mPhotoUri, mMainApp.mMainActivity));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
        }
    }

    /**
     * Repeats the step the handler skipped while permission was missing. The camera case needs
     * both grants, in the order CAMERA then READ_EXTERNAL_STORAGE. On denial nothing starts and
     * the app is never called back.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case CAMERA_PERMISSION:
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                try {
                    mTakenPhotoOutput = getOutputMediaFile(MEDIA_TYPE_IMAGE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        ContentValues values = new ContentValues(1);
                        values.put(MediaStore.Images.Media.DATA, mTakenPhotoOutput.getAbsolutePath());
                        mPhotoUri = mMainApp.mMainActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                    else
                        mPhotoUri = Uri.fromFile(mTakenPhotoOutput);
                    Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    it.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
                    mMainApp.mMainActivity.startActivityForResult(it, ACTION_TAKEPHOTO);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
        case OPENFILE_PERMISSION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    mMainApp.mMainActivity.startActivityForResult(i, ACTION_OPENFILE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
        }
    }

    /**
     * Request codes for ActivityCompat.requestPermissions, matched in onRequestPermissionsResult.
     */
    private final int CAMERA_PERMISSION = 1;
    private final int OPENFILE_PERMISSION = 2;

    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case DIALOG_OPENFILE:
                // On M and later, a missing grant triggers a request and returns; the flow
                // continues in onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(mMainApp.mMainActivity,
                            Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(mMainApp.mMainActivity,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                OPENFILE_PERMISSION);
                        return;
                    }
                }
                try {
                    Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    mMainApp.mMainActivity.startActivityForResult(i, ACTION_OPENFILE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case DIALOG_CAMERA:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(mMainApp.mMainActivity,
                            Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(mMainApp.mMainActivity,
                            Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(mMainApp.mMainActivity,
                                new String[]{Manifest.permission.CAMERA,
                                        Manifest.permission.READ_EXTERNAL_STORAGE},
                                CAMERA_PERMISSION);
                        return;
                    }
                }
                try {
                    mTakenPhotoOutput = getOutputMediaFile(MEDIA_TYPE_IMAGE);
                    // From N onward a file URI passed to another app throws
                    // FileUriExposedException, so a MediaStore row for the file supplies a content
                    // URI instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        ContentValues values = new ContentValues(1);
                        values.put(MediaStore.Images.Media.DATA, mTakenPhotoOutput.getAbsolutePath());
                        mPhotoUri = mMainApp.mMainActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                    else
                        mPhotoUri = Uri.fromFile(mTakenPhotoOutput);
                    Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    it.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
                    mMainApp.mMainActivity.startActivityForResult(it, ACTION_TAKEPHOTO);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        };
    };

    // adjust photo file by size
    private void adjustFile(Uri photouri) {
        try {
            ContentResolver resolver = mMainApp.mMainActivity.getContentResolver();

            InputStream input = resolver.openInputStream(photouri);
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // A first decode at one eighth of each dimension only measures the image cheaply
            // before the real decode.
            opt.inSampleSize = 8;
            Bitmap bmp = BitmapFactory.decodeStream(input, null, opt);
            input.close();

            int bw = bmp.getWidth();
            int bh = bmp.getHeight();

            // lower the sample size while the decoded image stays below 1024 on both sides
            int sc = 8;
            // Halves the sample size while both sides stay under 1024. For a 4000x3000 photo:
            // 500x375 at 8, 1000x750 at 4, 2000x1500 at 2, then stop. A tiny image can drive sc to
            // 0, which BitmapFactory treats as 1.
            while (bw < 1024 && bh < 1024 && sc > 0) {
                sc /= 2;
                bw *= 2;
                bh *= 2;
            }
            bmp.recycle();
            input = resolver.openInputStream(photouri);
            BitmapFactory.Options opt1 = new BitmapFactory.Options();
            opt1.inSampleSize = sc;
            bmp = BitmapFactory.decodeStream(input, null, opt1);
            input.close();

            // Picks the scale that fits the image inside the target box while keeping its aspect.
            // For 2000x1500 and a 400x600 target, nr 0.67 is below 1.33, so the width scale 0.2
            // gives 400x300; an 800x600 target gives 0.4 and exactly 800x600.
            float ratio = (float)bmp.getWidth() / bmp.getHeight();
            float nr = (float)mTakenPhotoW / mTakenPhotoH;
            if (nr >= ratio)
                ratio = (float)mTakenPhotoH / bmp.getHeight();
            else
                ratio = (float)mTakenPhotoW / bmp.getWidth();

            Matrix m = new Matrix();
            m.postScale(ratio, ratio);

            Bitmap resize = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
            savePhoto(resize);
        } catch (Exception e) {
        }
    }

    /**
     * A null bitmap returns without writing or calling back.
     */
    private void savePhoto(Bitmap bitmap) {
        if (bitmap == null) return;

        // mkdir creates only the last directory level, so a missing grandparent makes the write
        // below fail with an IOException.
        File dir = new File(mTakenPhoto.getParent());
        if (!dir.exists()) {
            dir.mkdir();
        }

        try {
            // createNewFile leaves an existing file alone; the stream then truncates it and
            // overwrites it.
            mTakenPhoto.createNewFile();
            FileOutputStream outputStream = new FileOutputStream(mTakenPhoto);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
            outputStream.flush();
            outputStream.close();

            // The path is reported only after the JPEG is fully written and closed.
            mMainApp.onOpenOrTakeDone(mTakenPhoto.getAbsolutePath());

            // The temporary capture or crop file is removed once copied, and on N and later its
            // MediaStore row too.
            if (mTakenPhotoOutput != null) {
                mTakenPhotoOutput.delete();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    mMainApp.mMainActivity.getContentResolver().delete(mPhotoUri, null, null);
                }
                mTakenPhotoOutput = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * For a camera capture, mTakenPhotoOutput is both the crop input and output, and is first
     * rotated on disk according to its EXIF tag. For a picked image, a new output file is created
     * so the picked file is never overwritten.
     */
    private void cropImageUri(Uri uri, int outputX, int outputY, int requestCode){
        if (mTakenPhotoOutput != null) {
            int degree = getBitmapDegree(mTakenPhotoOutput.getAbsolutePath());
            if (degree != 0) {
                rotatingImage(degree, mTakenPhotoOutput.getAbsolutePath());
            }
        }
        else {
            mTakenPhotoOutput = getOutputMediaFile(MEDIA_TYPE_IMAGE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ContentValues values = new ContentValues(1);
                values.put(MediaStore.Images.Media.DATA, mTakenPhotoOutput.getAbsolutePath());
                mPhotoUri = mMainApp.mMainActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
            else
                mPhotoUri = Uri.fromFile(mTakenPhotoOutput);
        }

        // With return-data false, the crop result is written to mPhotoUri rather than returned in
        // the intent.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        mMainApp.mMainActivity.startActivityForResult(intent, requestCode);
    }

    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    /**
     * The name uses second resolution, so two calls in the same second return the same file. It
     * returns null if the directory cannot be created or the type is unknown.
     */
    private static File getOutputMediaFile(int type){
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Camera");
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        // The pattern uses the device's default locale.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile;
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp +".jpg");
        } else if(type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp +".mp4");
        } else {
            return null;
        }
        return mediaFile;
    }

    /**
     * Decodes the full image at its stored size; any failure is printed and gives null.
     */
    static Bitmap getBitmapFromUri(Uri uri, Context ctx) {
        Bitmap bmp;
        try {
            bmp = MediaStore.Images.Media.getBitmap(ctx.getContentResolver(), uri);
        } catch (Exception e) {
            e.printStackTrace();
            bmp = null;
        }
        return bmp;
    }

    /**
     * Only the three plain rotations map to degrees; mirrored, missing or unreadable orientation
     * all give 0.
     */
    static int getBitmapDegree(String filepath) {
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(filepath);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degree = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degree = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degree = 270;
                break;
            }
        } catch (Exception e) {
        }
        return degree;
    }

    /**
     * Rewrites the file in place with the pixels turned by angle. The decode uses inSampleSize 2,
     * so a 4000x3000 image rotated 90 degrees is saved as 1500x2000.
     */
    private void rotatingImage(int angle, String filepath) {
        Bitmap srcbmp = null, dstbmp = null;
        Matrix m = new Matrix();
        m.postRotate(angle);
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = false;
            opt.inSampleSize = 2;
            srcbmp = BitmapFactory.decodeFile(filepath, opt);
            dstbmp = Bitmap.createBitmap(srcbmp, 0, 0, srcbmp.getWidth(), srcbmp.getHeight(), m, true);
            srcbmp.recycle();
            // Nulling srcbmp keeps the finally block from recycling it a second time.
            srcbmp = null;
            try {
                (new File(filepath)).delete();
            } catch (Exception e) {
            }
            FileOutputStream outputStream = new FileOutputStream(filepath);
            dstbmp.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (srcbmp != null) {
                srcbmp.recycle();
            }
            if (dstbmp != null) {
                dstbmp.recycle();
            }
        }
    }
}
