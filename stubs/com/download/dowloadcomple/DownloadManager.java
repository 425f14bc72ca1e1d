/*
 * Stand-in for the com.download.dowloadcomple download library: fetches a zip with java.net.URL
 * (so file: and http://127.0.0.1 links work) on a background thread and unpacks its entries, as they
 * are named in the zip, into <external storage>/Android/data/<package>/.<type>/<name>/.
 * checkData gets that folder (ending in "/") on the main thread, or null when anything fails.
 */
package com.download.dowloadcomple;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DownloadManager {
    private Context context;
    private String name;
    private CheckDataDownload checkDataDownload;

    public DownloadManager(Context context, String name, CheckDataDownload checkDataDownload) {
        this.context = context;
        this.name = name;
        this.checkDataDownload = checkDataDownload;
    }

    public void downloadFileid(final String link, final String type) {
        final String folder = Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName() + "/." + type + "/" + name + "/";
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = null;
                try {
                    unzip(new URL(link).openStream(), new File(folder));
                    result = folder;
                } catch (Exception e) {
                    e.printStackTrace();
                    deleteFile(new File(folder));
                }
                final String path = result;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        checkDataDownload.checkData(path);
                    }
                });
            }
        }).start();
    }

    private void unzip(InputStream in, File folder) throws IOException {
        ZipInputStream zis = new ZipInputStream(in);
        try {
            ZipEntry entry = zis.getNextEntry();
            // Anything that is not a zip has no entries.
            if (entry == null) {
                throw new IOException("not a zip file");
            }
            byte[] buffer = new byte[8192];
            for (; entry != null; entry = zis.getNextEntry()) {
                File file = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    int n;
                    while ((n = zis.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            }
        } finally {
            zis.close();
        }
    }

    /**
     * Removes a half-unpacked folder, so that it is not listed as a theme.
     */
    private void deleteFile(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                deleteFile(f);
            }
        }
        file.delete();
    }

    public interface CheckDataDownload {
        void checkData(String link);
    }
}
