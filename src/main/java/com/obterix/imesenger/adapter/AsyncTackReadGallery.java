/*
 * Reads image file paths from MediaStore's external image table on a background thread and groups
 * them two per ItemGridViewGallery, filling uriTop first and then uriBottom. A null is inserted at
 * index 0, and the list is delivered on the UI thread through ReadGalleryComplete.loadComplete.
 * For example, five images a to e give [null, {a,b}, {c,d}, {e, no bottom}].
 */
package com.obterix.imesenger.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.obterix.imesenger.item.ItemGridViewGallery;

import java.util.ArrayList;

public class AsyncTackReadGallery extends AsyncTask<Void, Void, ArrayList<ItemGridViewGallery>> {

    private Context context;
    /**
     * Only the DATA column is queried, so getString(0) returns each image's file path.
     */
    private final String[] COLUMN = {MediaStore.Images.ImageColumns.DATA};
    private ReadGalleryComplete readGalleryComplete;


    public AsyncTackReadGallery(Context context, ReadGalleryComplete readGalleryComplete) {
        this.context = context;
        this.readGalleryComplete = readGalleryComplete;
    }

    @Override
    protected ArrayList<ItemGridViewGallery> doInBackground(Void... voids) {
        ArrayList<ItemGridViewGallery> arrUri = new ArrayList<>();

        // No selection or sort order is given, so the provider's default order decides how images
        // are paired.
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, COLUMN, null, null, null);
        // With a null cursor the result holds only the header entry.
        if (cursor != null) {
            cursor.moveToFirst();
            String uri;
            ItemGridViewGallery itemGridViewGallery;
            // Images are paired into columns: a top image, then a bottom one
            while (!cursor.isAfterLast()) {
                uri = cursor.getString(0);
                if (arrUri.size() > 0) {
                    // If the last column still has no bottom image, this image fills it; otherwise
                    // it starts a new column.
                    if (arrUri.get(arrUri.size() - 1).uriBottom == null) {
                        arrUri.get(arrUri.size() - 1).uriBottom = uri;
                    } else {
                        itemGridViewGallery = new ItemGridViewGallery();
                        itemGridViewGallery.uriTop = uri;
                        arrUri.add(itemGridViewGallery);
                    }
                } else {
                    itemGridViewGallery = new ItemGridViewGallery();
                    itemGridViewGallery.uriTop = uri;
                    arrUri.add(itemGridViewGallery);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        // A null first entry stands for the header
        arrUri.add(0,null);
        return arrUri;
    }

    @Override
    protected void onPostExecute(ArrayList<ItemGridViewGallery> itemGridViewGalleries) {
        super.onPostExecute(itemGridViewGalleries);
        // onPostExecute runs on the main thread, so the listener can update views directly.
        readGalleryComplete.loadComplete(itemGridViewGalleries);
    }

    public interface ReadGalleryComplete {
        void loadComplete(ArrayList<ItemGridViewGallery> arrUri);
    }
}
