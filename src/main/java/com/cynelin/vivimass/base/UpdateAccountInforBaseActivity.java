/*
 * Base for account-update screens that collect a gallery image, a camera photo, a cropped image or
 * a location from other activities. openGallery and takePicture launch those activities, and
 * onActivityResult sends each result by request code to a handle hook. The hooks are empty here,
 * so nothing happens to a result unless a subclass overrides them. Camera capture first asks for
 * the CAMERA permission and retries after a grant; the photo goes to a file whose path is kept in
 * currentPhotoPath until the result returns. After some results the scroll view is moved back to
 * the offset kept in nOffSetScrollView.
 */
package com.cynelin.vivimass.base;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.WindowManager;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.cynelin.vivimass.common.VMLog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UpdateAccountInforBaseActivity extends BaseActivity {

    private String TAG = "DemoBankUpdateAccountInforBaseActivity";
    /**
     * Request codes that onActivityResult uses to tell results apart.
     */
    public final int REQUEST_CODE_GALLERY = 1;
    public final int REQUEST_CODE_CROP = 2;
    public final int REQUEST_CODE_TAKE_PICTURE = 3;
    public final int REQUEST_LOCATION = 4;
    private final String FolderCynelin = "CYNELIN";

    /**
     * Sets a default VM policy, deletes the file at mCurrentPhotoPath if present, then returns a
     * temp_photo.jpg path: in the app's external files folder above Android Q, else in the
     * external storage root.
     */
    private File setUpPhotoFile() throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }
        if (mCurrentPhotoPath != null) {
            File f = new File(mCurrentPhotoPath);
            if (f.exists()) {
                f.delete();
            }
        }

        File photoFile;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            photoFile = new File(getApplicationContext().getExternalFilesDir(null), "temp_photo.jpg");
        } else {
            photoFile = new File(Environment.getExternalStorageDirectory(), "temp_photo.jpg");
        }

        return photoFile;
    }

    public void buttonDoneOnClicked(String token) {
        VMLog.e(TAG, "buttonDoneOnClicked : =============> START");

    }

    public String sTokenInput = "";

    /**
     * Keeps the soft keyboard hidden, then opens an image picker on the external media store.
     */
    public void openGallery() {

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Intent iGallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(iGallery, REQUEST_CODE_GALLERY);
    }

    public void takePicture() {

        dispatchTakePictureIntent();
    }

    /**
     * Separate from currentPhotoPath, which is the field the camera flow fills and reads.
     */
    public String mCurrentPhotoPath;

    /**
     * File.createTempFile adds a unique part between prefix and suffix, e.g.
     * JPEG_capture_123456.jpg, in the app's Pictures folder; the path is stored in
     * currentPhotoPath for onActivityResult.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + "capture_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        currentPhotoPath = image.getAbsolutePath();
        VMLog.d("devlog", "createImageFile currentPhotoPath: " + currentPhotoPath);
        return image;
    }

    String currentPhotoPath;

    /**
     * Shares the value 2 with REQUEST_CODE_CROP, but permission and activity results arrive
     * through different callbacks, so they don't clash.
     */
    int CAMERA_PERMISSION_REQUEST_CODE = 2;

    /**
     * A denied or empty result does nothing; on a grant the capture is retried.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Check if the CAMERA permission was granted.
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            dispatchTakePictureIntent();
        }
    }

    /**
     * Without CAMERA permission it only asks and returns, since the capture continues from
     * onRequestPermissionsResult.
     */
    private void dispatchTakePictureIntent() {

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission enabled get the permission
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    CAMERA_PERMISSION_REQUEST_CODE);
        } else {
            // We have permission proceed with callingCamera
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {
                    // Error occurred while creating the File

                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // The authority must equal the FileProvider authority declared for the app, or
                    // getUriForFile throws.
                    Uri photoURI = FileProvider.getUriForFile(this,
                            "com.cynelin.vivimass.fileprovider",
                            photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    // With EXTRA_OUTPUT the camera writes the picture to the given URI instead of
                    // returning it in the result intent, so the result is read back through
                    // currentPhotoPath.
                    takePictureIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 720000L);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(takePictureIntent, REQUEST_CODE_TAKE_PICTURE);
                }
            }
        }
    }

    /**
     * Does nothing unless both offset and clicked id are non-zero and a scroll view is set.
     */
    void scrollToCurrentPostion() {
        if (nOffSetScrollView == 0 || idButtonClicked == 0) {
            return;
        }

        if (scrollView == null) {
            return;
        }

        // The Handler binds to the calling thread's looper, so this runs on the UI thread; the 700
        // ms delay and a post on the scroll view let layout finish before scrolling.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, nOffSetScrollView);
                    }
                });

            }
        }, 700);


    }

    /**
     * Reads the file-path column of the first row the content URI returns.
     */
    public String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        cursor.moveToFirst();
        int column_index = cursor.getColumnIndex(projection[0]);
        String picturePath = cursor.getString(column_index);
        cursor.close();
        return picturePath;
    }

    /**
     * Deletes children before their folder because File.delete fails on a non-empty folder; only
     * the top file's result is returned.
     */
    public boolean delete(File file) {
        if (file.isDirectory()) {
            File[] f = file.listFiles();
            if (f != null) {
                for (File r : f) {
                    delete(r);
                }
            }
        }
        return file.delete();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results skip all hooks and only restore the scroll position.
        if (resultCode != RESULT_OK) {
            scrollToCurrentPostion();

            return;
        }

        switch (requestCode) {
            case REQUEST_CODE_GALLERY: {
                // Only the gallery and camera branches do not restore the scroll position.
                String path = getPath(data.getData());
                handleOpenGallery(path);
                break;

            }
            case REQUEST_CODE_CROP: {
                String urlFile;
                // The cropped image's location is read from the "data" string extra.
                urlFile = data.getStringExtra("data");
                VMLog.d("devlog", "onActivityResult REQUEST_CODE_CROP : " + urlFile);
                handleCropImage(urlFile);
                scrollToCurrentPostion();
                break;
            }
            case REQUEST_CODE_TAKE_PICTURE: {
                handleTakePicture(currentPhotoPath);

                break;
            }
            case REQUEST_LOCATION: {

                // Location results arrive as "lat" and "log" string extras and are ignored when
                // the intent is null.
                if (data != null) {
                    String lat = data.getStringExtra("lat");
                    String log = data.getStringExtra("log");
                    handleGetLocation(lat, log);
                    scrollToCurrentPostion();

                }

            }
        }
    }

    public void handleGetLocation(String lat, String log) {

    }

    public void handleTakePicture(String urlFile) {

    }

    public void handleCropImage(String urlFile) {

    }

    public void handleOpenGallery(String urlFile) {

    }

    /**
     * Set by subclasses before launching another activity; a zero offset or id means no scroll
     * restore.
     */
    public ScrollView scrollView;
    public int nOffSetScrollView;
    public int idButtonClicked;

    public int typeAutho = 0;
    public boolean bLayMaConfirm = false;
}
