package com.obterix.imesenger.until;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Files of the sticker folder.
 */
public class FileController {
    // folder in assets holding the bundled sticker pages, one folder a page
    private static final String ASSET_EMOJI = "emoji";

    /**
     * Makes sure the sticker folder exists and holds every bundled page: a page missing there is
     * copied from assets (so on first use all of them are).
     */
    public static void hasNumberEmoji(Context mContext, String path) {
        // The root folder must exist before page folders are made under it.
        new File(path).mkdirs();
        AssetManager assets = mContext.getAssets();
        try {
            for (String page : assets.list(ASSET_EMOJI)) {
                // Robolectric lists the files of the pages too, as "page/name"
                page = page.split("/")[0];
                File folder = new File(path, page);
                // A page folder that already exists is skipped whole, even if files inside it are
                // missing or changed.
                if (folder.exists()) continue;
                folder.mkdirs();
                for (String name : assets.list(ASSET_EMOJI + "/" + page)) {
                    InputStream is = assets.open(ASSET_EMOJI + "/" + page + "/" + name);
                    FileOutputStream os = new FileOutputStream(new File(folder, name));
                    // readBytes holds each whole file in memory before it is written out.
                    os.write(UntilSaI.readBytes(is));
                    os.close();
                    is.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
