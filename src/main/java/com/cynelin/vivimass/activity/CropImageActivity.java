/*
 * Lets the user crop an image file named in the launching intent and returns the saved file's
 * path. initUI reads the path and a crop-type index from the extras, sets the crop frame's aspect
 * ratio and loads the image into the crop view. The Done button starts a chain of asynchronous
 * callbacks: the crop callback saves the bitmap to a MediaStore URI built by createNewUri, and the
 * save callback turns that URI back into a file path, returns it as the "data" extra with
 * RESULT_OK and finishes. A loading screen covers the crop and the save, and each error callback
 * hides it and leaves the activity open.
 */
package com.cynelin.vivimass.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import com.isseiaoki.simplecropview.CropImageView;
import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.LoadCallback;
import com.isseiaoki.simplecropview.callback.SaveCallback;
import com.isseiaoki.simplecropview.util.Logger;
import com.cynelin.vivimass.R;
import com.cynelin.vivimass.base.BaseActivity;
import com.cynelin.vivimass.common.ImageUtils;
import com.cynelin.vivimass.common.VMLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;

public class CropImageActivity extends BaseActivity {
    private static final String PROGRESS_DIALOG = "ProgressDialog";
    /**
     * Folder name that getDirPath appends to the chosen storage root.
     */
    private final String FolderCynelin = "CYNELIN";
    private static final int REQUEST_PICK_IMAGE = 10011;
    private static final int REQUEST_SAF_PICK_IMAGE = 10012;

    // Instance variables ----------------------------------------------------------------------------------------------
    private CropImageView mCropView;
    /**
     * Passed to the save request, while createNewUri is given JPEG directly, so the file extension
     * and MIME type come from that argument and not from this field.
     */
    private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.JPEG;
    private static final String KEY_FRAME_RECT = "FrameRect";
    private static final String KEY_SOURCE_URI = "SourceUri";
    /**
     * Read from the view in initUI before loading starts, and handed to the loader as the initial
     * frame.
     */
    private RectF mFrameRect = null;
    /**
     * File URI of the input image, used both to load the view and as the source for cropping.
     */
    private Uri mSourceUri = null;
    /**
     * Set by createNewUri to the target file path; the save callback only logs it.
     */
    private String imagePath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);
        initUI();
    }

    private void initUI() {
        mCropView =  findViewById(R.id.cropImageView);
        String path = getIntent().getExtras().getString("data");
        int crType = getIntent().getExtras().getInt("data1");
        // The "data1" extra is an ordinal of ImageUtils.CropType, so 0 selects the first constant;
        // an index outside the enum's range throws ArrayIndexOutOfBoundsException.
        ImageUtils.CropType cr = ImageUtils.CropType.values()[crType];
        // Custom ratios are width to height, so crPassport's 25:18 gives a frame wider than tall.
        // crParanoma and crA4 share 21:30, and crSig, cr3x4 and crPerson share the 3:4 mode.
        switch (cr) {
            case crAvatar:
                mCropView.setCropMode(CropImageView.CropMode.SQUARE);
                break;
            case crBgr:
                mCropView.setCustomRatio(9, 17);
                break;
            case crParanoma:
                mCropView.setCustomRatio(21, 30);
                break;
            case crA4:
                mCropView.setCustomRatio(21, 30);
                break;
            case crSig:
                mCropView.setCropMode(CropImageView.CropMode.RATIO_3_4);
                break;
            case crPassport:
                mCropView.setCustomRatio(25, 18);
                break;
            case crCMND:
                mCropView.setCustomRatio(17, 11);
                break;
            case cr6x4:
                mCropView.setCustomRatio(6, 4);
               break;
            case cr4x6:
                mCropView.setCustomRatio(4, 6);
                break;
            case cr4x3:
                mCropView.setCropMode(CropImageView.CropMode.RATIO_4_3);
                break;
            case cr3x4:
                mCropView.setCropMode(CropImageView.CropMode.RATIO_3_4);
                break;
            case cr9x16:
                mCropView.setCropMode(CropImageView.CropMode.RATIO_9_16);
                break;
            case cr16x9:
                mCropView.setCropMode(CropImageView.CropMode.RATIO_16_9);
                break;
            case crPerson:
                mCropView.setCropMode(CropImageView.CropMode.RATIO_3_4);
                break;
            default:
                mCropView.setCropMode(CropImageView.CropMode.SQUARE);
                break;
        }

        VMLog.d("devlog", "intent path: " + path);
        // The "data" extra must be a local file path, because Uri.fromFile builds a file URI from
        // it.
        mSourceUri = Uri.fromFile(new File(path));
        mFrameRect = mCropView.getActualCropRect();

        // Loading is asynchronous, and mLoadCallback ignores both outcomes, so a failed load shows
        // no message.
        mCropView.load(mSourceUri)
                .initialFrameRect(mFrameRect)
                .useThumbnail(true)
                .execute(mLoadCallback);

        findViewById(R.id.buttonRotateLeft).setOnClickListener(btnListener);
        findViewById(R.id.buttonRotateRight).setOnClickListener(btnListener);

        findViewById(R.id.buttonDone).setOnClickListener(btnListener);
    }

    // Handle button events --------------------------------------------------------------------------------------------
    private final View.OnClickListener btnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.buttonDone:
                    // The loading screen is hidden again when the crop fails, or in mSaveCallback.
                    showLoadingScreen();
                    // The cropped bitmap arrives in mCropCallback, which starts the save.
                    mCropView.crop(mSourceUri).execute(mCropCallback);
                    break;
                case R.id.buttonRotateLeft:
                    mCropView.rotateImage(CropImageView.RotateDegrees.ROTATE_M90D);
                    break;
                case R.id.buttonRotateRight:
                    mCropView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D);
                    break;
            }
        }
    };

    // Callbacks -------------------------------------------------------------------------------------------------------
    private final LoadCallback mLoadCallback = new LoadCallback() {
        @Override
        public void onSuccess() {

        }

        @Override
        public void onError(Throwable e) {
        }
    };

    private final CropCallback mCropCallback = new CropCallback() {
        @Override
        public void onSuccess(Bitmap cropped) {
            // The target URI is created only at this point, so each successful crop inserts a new
            // MediaStore row.
            mCropView.save(cropped)
                    .compressFormat(mCompressFormat)
                    .execute(createNewUri(CropImageActivity.this, Bitmap.CompressFormat.JPEG, cropped), mSaveCallback);
        }

        @Override
        public void onError(Throwable e) {
            // The activity stays open after a failed crop, so the user can press Done again.
            hideLoadingScreen();
        }
    };

    private final SaveCallback mSaveCallback = new SaveCallback() {
        @Override
        public void onSuccess(Uri outputUri) {
            // Logs the path that createNewUri stored, not outputUri.
            VMLog.d("devlog", "outputUri path " + imagePath);
            hideLoadingScreen();
            Intent iResult = new Intent();
            // The caller gets a filesystem path string, taken from the DATA column by getPath, not
            // a content URI.
            iResult.putExtra("data", getPath(outputUri));
            setResult(Activity.RESULT_OK, iResult);
            finish();
        }

        @Override
        public void onError(Throwable e) {
            // Save failures only hide the loading screen; no result is set and the activity stays
            // open.
            hideLoadingScreen();
        }
    };

    // Utility methods -------------------------------------------------------------------------------------------------
    public Uri createNewUri(Context context, Bitmap.CompressFormat format, Bitmap mBitmap) {
        // The file name is always "cropimage." plus the extension, so every crop targets the same
        // path, e.g. ".../CYNELIN/cropimage.jpeg".
        long currentTimeMillis = System.currentTimeMillis();
        Date today = new Date(currentTimeMillis);
        // getDirPath returns "" when no writable folder is found, and the path below is then built
        // on that empty string.
        String storage = getDirPath();
        String dateFormat = "crop" + "image";
        String fileName = dateFormat + "." + getMimeType(format);

        // For JPEG this gives "image/jpeg"; every other format gives "image/png".
        String mimeType = "image/" + getMimeType(format);
        String path = storage + "/" + fileName;
        this.imagePath = path;
        File file = new File(path);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.TITLE, "crop" + "image");
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, mimeType);
        // The DATA column records the absolute file path, which getPath later reads back.
        values.put(MediaStore.Images.ImageColumns.DATA, path);
        // MediaStore date columns take seconds, so for example 5,999 ms becomes 5 s through
        // integer division.
        long dateSeconds = currentTimeMillis / 1000;
        values.put(MediaStore.Images.ImageColumns.DATE_ADDED, dateSeconds);
        values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, dateSeconds);
        // SIZE is filled in only when a file from an earlier crop already exists at the same path.
        if (file.exists()) {
            values.put(MediaStore.Images.ImageColumns.SIZE, file.length());
        }
        ContentResolver resolver = context.getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Logger.i("SaveUri = " + uri);
        if(uri == null){
            // When the insert returns null, the fallback writes the bitmap through insertImage and
            // returns that entry's URI, and the save then writes to it.
            uri = getImageUri(this, mBitmap, dateSeconds);
        }
        return uri;
    }

    /**
     * insertImage stores the bitmap under the title "Title_" plus the seconds value and returns
     * the new entry's URI as a string, which Uri.parse converts.
     */
    private Uri getImageUri(Context inContext, Bitmap inImage, long dateSeconds) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title_" + dateSeconds, null);
        return Uri.parse(path);
    }
    /**
     * Returns the writable CYNELIN folder, creating it if needed. Above Android Q, which means API
     * 30 and later, the root is the app-specific external files directory; on older versions it is
     * the shared external storage root.
     */
    public String getDirPath() {
        File appDir = null;
        String path = "";
        File storage = null;
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.Q) {
            storage = CropImageActivity.this.getApplicationContext().getExternalFilesDir(null);
        }
        else{
            storage = Environment.getExternalStorageDirectory();
        }
        // The CYNELIN folder is used only if its parent is writable; otherwise the method returns
        // "".
        if (storage.canWrite()){
            String dirPath = storage.getPath();
            appDir = new File(dirPath + "/" + FolderCynelin);

        }
        if (appDir != null) {
            if (!appDir.exists()) {
                // The mkdirs result is not checked; the canWrite test below decides whether the
                // folder is used.
                appDir.mkdirs();
            }
            if (appDir.canWrite()){
                path = appDir.getPath();
                return path;
            }
        }
        return "";
    }
    /**
     * Maps only JPEG to "jpeg"; PNG, WEBP and any other format fall through to "png".
     */
    public static String getMimeType(Bitmap.CompressFormat format) {
        Logger.i("getMimeType CompressFormat = " + format);
        switch (format) {
            case JPEG:
                return "jpeg";
        }
        return "png";
    }

    /**
     * Queries the single DATA column for the URI, reads it from the first row and closes the
     * cursor before returning.
     */
    public String getPath(Uri uri) {
        String result;
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        result = cursor.getString(column_index);
        cursor.close();
        return result;
    }
}
