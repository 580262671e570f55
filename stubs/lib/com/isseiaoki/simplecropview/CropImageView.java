// Stand-in for the image crop view library (com.isseiaoki:simplecropview, not served by Maven Central):
// an image view that loads a picture, turns it, crops the largest centred frame of the chosen ratio and
// saves the result, with the members the app calls. Requests run at once on the calling thread.
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.LoadCallback;
import com.isseiaoki.simplecropview.callback.SaveCallback;

import java.io.InputStream;
import java.io.OutputStream;

public class CropImageView extends ImageView {
    public enum CropMode {
        SQUARE(1, 1), RATIO_3_4(3, 4), RATIO_4_3(4, 3), RATIO_9_16(9, 16), RATIO_16_9(16, 9);
        final int w, h;

        CropMode(int w, int h) {
            this.w = w;
            this.h = h;
        }
    }

    public enum RotateDegrees {
        ROTATE_90D(90), ROTATE_M90D(-90);
        final int degrees;

        RotateDegrees(int degrees) {
            this.degrees = degrees;
        }
    }

    private Bitmap bitmap;
    private int ratioW = 1, ratioH = 1;

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCropMode(CropMode mode) {
        setCustomRatio(mode.w, mode.h);
    }

    public void setCustomRatio(int w, int h) {
        ratioW = w;
        ratioH = h;
    }

    /** The crop frame on the picture: the largest centred rectangle of the ratio. */
    public RectF getActualCropRect() {
        if (bitmap == null) return null;
        float w = bitmap.getWidth(), h = bitmap.getHeight();
        float cw = Math.min(w, h * ratioW / ratioH), ch = cw * ratioH / ratioW;
        return new RectF((w - cw) / 2, (h - ch) / 2, (w + cw) / 2, (h + ch) / 2);
    }

    public void rotateImage(RotateDegrees degrees) {
        if (bitmap == null) return;
        Matrix m = new Matrix();
        m.postRotate(degrees.degrees);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        setImageBitmap(bitmap);
    }

    public LoadRequest load(Uri uri) {
        return new LoadRequest(uri);
    }

    /**
     * The uri is ignored and the crop is cut from the bitmap the view holds, whereas the library
     * reads the source uri to crop at full size.
     */
    public CropRequest crop(Uri uri) {
        return new CropRequest();
    }

    public SaveRequest save(Bitmap cropped) {
        return new SaveRequest(cropped);
    }

    public class LoadRequest {
        private final Uri uri;

        LoadRequest(Uri uri) {
            this.uri = uri;
        }

        /**
         * The frame is ignored here, as is useThumbnail below: the crop frame is always the fixed
         * centred one, unlike the library, whose frame can be set and moved.
         */
        public LoadRequest initialFrameRect(RectF frame) {
            return this;
        }

        public LoadRequest useThumbnail(boolean useThumbnail) {
            return this;
        }

        public void execute(LoadCallback callback) {
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                Bitmap b = BitmapFactory.decodeStream(in);
                if (b == null) throw new IllegalArgumentException("not an image: " + uri);
                bitmap = b;
                setImageBitmap(bitmap);
                if (callback != null) callback.onSuccess();
            } catch (Exception e) {
                if (callback != null) callback.onError(e);
            }
        }
    }

    public class CropRequest {
        public void execute(CropCallback callback) {
            RectF r = getActualCropRect();
            if (r == null) {
                if (callback != null) callback.onError(new IllegalStateException("no image"));
                return;
            }
            Bitmap cropped = Bitmap.createBitmap(bitmap, Math.round(r.left), Math.round(r.top),
                    Math.max(1, Math.round(r.width())), Math.max(1, Math.round(r.height())));
            if (callback != null) callback.onSuccess(cropped);
        }
    }

    public class SaveRequest {
        private final Bitmap image;
        private Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;

        SaveRequest(Bitmap image) {
            this.image = image;
        }

        public SaveRequest compressFormat(Bitmap.CompressFormat format) {
            this.format = format;
            return this;
        }

        public void execute(Uri uri, SaveCallback callback) {
            try (OutputStream out = getContext().getContentResolver().openOutputStream(uri)) {
                image.compress(format, 100, out);
                if (callback != null) callback.onSuccess(uri);
            } catch (Exception e) {
                if (callback != null) callback.onError(e);
            }
        }
    }
}
