package com.obterix.imesenger;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

/**
 * Host fix, not app code: Robolectric's own shadow answers MediaStore.Images.Media.getBitmap with
 * a blank 100 x 100 bitmap; this one decodes the resolver's stream, as the phone does. Registered
 * in src/test/resources/robolectric.properties.
 */
@Implements(MediaStore.Images.Media.class)
public class ShadowImagesMedia {

    @Implementation
    protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
        InputStream in = resolver.openInputStream(uri);
        try {
            // decodeStream gives null for data it cannot decode, and that null is returned as is.
            // The stream is closed either way.
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }
}
