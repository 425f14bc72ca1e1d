package com.obterix.imesenger.theme;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Environment;

import com.google.gson.Gson;
import com.obterix.imesenger.constant.Constant;
import com.obterix.imesenger.store.share.ShareController;
import com.obterix.imesenger.theme.json.ThemeMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds the current theme for every screen: its folder, its parsed theme file and the typefaces.
 * Themes live one folder each under the app's data directory on external storage, the same
 * folders ThemeManager lists and downloads fill.
 */
public class ThemeMaster {
    /**
     * The theme file inside each theme folder; image names in it are relative to PATH.
     */
    public static final String FILE_THEME = "theme.json";

    /**
     * Folder of the current theme, ending in "/".
     */
    public static String PATH;
    public static ThemeMessage themeMessage;
    public static Typeface typeNomal, typeBold;

    /**
     * Loads the theme saved in ShareController. The bundled default is copied out of the assets
     * the first time, and a theme without its file falls back to the default.
     */
    public static void initTheme(Context context) {
        // Theme root on external storage, one folder per theme under the package's own data
        // folder.
        String linkFile = Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName() + "/.theme/";
        // Checks for the theme file rather than the folder, so a default folder without theme.json
        // is filled from assets again.
        if (!new File(linkFile + Constant.THEME_DEFAULT + "/" + FILE_THEME).exists()) {
            copyThemeDefault(context, linkFile + Constant.THEME_DEFAULT + "/");
        }
        String nameTheme = ShareController.init(context).getNameTheme();
        // A saved theme whose folder lacks theme.json falls back to the default. PATH therefore
        // never names a folder already seen to lack its file.
        if (!new File(linkFile + nameTheme + "/" + FILE_THEME).exists()) {
            nameTheme = Constant.THEME_DEFAULT;
        }
        PATH = linkFile + nameTheme + "/";
        try {
            FileReader reader = new FileReader(PATH + FILE_THEME);
            // If reading fails, themeMessage keeps its earlier value, which is null on the first
            // call.
            themeMessage = new Gson().fromJson(reader, ThemeMessage.class);
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        typeNomal = Typeface.DEFAULT;
        typeBold = Typeface.DEFAULT_BOLD;
    }

    private static void copyThemeDefault(Context context, String folder) {
        new File(folder).mkdirs();
        try {
            // Only the entries listed directly in the asset folder are copied. An IOException
            // stops the copy, and files already written stay.
            for (String name : context.getAssets().list(Constant.THEME_DEFAULT)) {
                InputStream is = context.getAssets().open(Constant.THEME_DEFAULT + "/" + name);
                OutputStream os = new FileOutputStream(folder + name);
                byte[] buffer = new byte[4096];
                int length;
                while ((length = is.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }
                is.close();
                os.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
