/*
 * Configures the picture picker and supplies the image loader used by the picker and by the
 * screens' grids. ENGINE decodes pictures itself, on the calling thread, at a reduced size, and
 * every loading path of the picker goes through its one loadImage.
 */
package com.scrb.baselib.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import com.luck.picture.lib.PictureSelectionModel;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.listener.OnImageCompleteCallback;
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView;

import java.io.IOException;
import java.io.InputStream;

/** The picture picker: the gallery (and camera) for images, compressed, so results carry compressPath. */
public final class CameraUtil {
    /** Shows a picture by its path or content URI, scaled down for the screen's thumbnails. */
    public static final ImageEngine ENGINE = new ImageEngine() {
        @Override
        public void loadImage(Context context, String url, ImageView imageView) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at a quarter of each side, a sixteenth of the pixels: a 4000 × 3000 photo
            // becomes 1000 × 750.
            options.inSampleSize = 4;
            Bitmap bitmap = null;
            // Content URIs from the picker need the ContentResolver; anything else is taken as a
            // file path.
            if (url.startsWith("content:")) {
                try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(url))) {
                    bitmap = BitmapFactory.decodeStream(in, null, options);
                } catch (IOException ignored) {
                    // an unreadable picture stays blank
                }
            } else {
                bitmap = BitmapFactory.decodeFile(url, options);
            }
            // A failed decode leaves bitmap null, which clears the view so a reused view shows no
            // old picture.
            imageView.setImageBitmap(bitmap);
        }

        @Override
        public void loadImage(Context context, String url, ImageView imageView,
                              SubsamplingScaleImageView longImageView, OnImageCompleteCallback callback) {
            // The long-image view and callback are not used; the picture goes to imageView like
            // any other.
            loadImage(context, url, imageView);
        }

        @Override
        public void loadFolderImage(Context context, String url, ImageView imageView) {
            loadImage(context, url, imageView);
        }

        @Override
        public void loadGridImage(Context context, String url, ImageView imageView) {
            loadImage(context, url, imageView);
        }
    };

    private CameraUtil() {
    }

    /** House pictures. */
    public static PictureSelectionModel getPictureSelector(Activity activity) {
        return PictureSelector.create(activity).openGallery(PictureMimeType.ofImage())
                .imageEngine(ENGINE).isCamera(true).isCompress(true);
    }

    /** The tenant's ID-card photos, picked the same way. */
    public static PictureSelectionModel getIdCardPicture(Activity activity) {
        // Returns the same settings as getPictureSelector, so a change there applies to ID-card
        // photos too.
        return getPictureSelector(activity);
    }
}
