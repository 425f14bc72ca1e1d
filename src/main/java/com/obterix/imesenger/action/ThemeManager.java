/*
 * Shows a grid of themes and applies the one the user picks. The grid holds the built-in default
 * first, then theme folders found on external storage, then themes from the Firebase "theme" node
 * whose names are not already listed. Tapping an owned theme stores its name, clears the wallpaper
 * uri and recreates the activity. Tapping one that is neither owned nor bought starts a download.
 * When the download reports a link, the list is rebuilt, the theme is found again by name and a
 * confirmation dialog applies it the same way. arrTheme is shared by the grid adapter, the click
 * handler and the dialog, and posTheme passes the chosen index from the download callback to the
 * dialog.
 */
package com.obterix.imesenger.action;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.download.dowloadcomple.DownloadManager;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.obterix.imesenger.MainActivity;
import com.obterix.imesenger.R;
import com.obterix.imesenger.constant.Constant;
import com.obterix.imesenger.adapter.AdapterGridTheme;
import com.obterix.imesenger.custom.dialog.DialogDelMessage;
import com.obterix.imesenger.item.ItemTheme;
import com.obterix.imesenger.item.ItemThemeFirebase;
import com.obterix.imesenger.store.share.ShareController;

import java.io.File;
import java.util.ArrayList;

public class ThemeManager {
    private Context context;
    private MainActivity activity;
    private ShareController shareController;
    private ArrayList<ItemTheme> arrTheme;
    private AdapterGridTheme adapterGridTheme;
    private GridView gvTheme;
    private DatabaseReference mData;
    private DialogDelMessage dialogDelMessage;
    /**
     * Index into the rebuilt arrTheme, set in the download callback just before the dialog opens
     * and read when it is confirmed.
     */
    private int posTheme;

    public ThemeManager(Context context) {
        this.context = context;
        activity = (MainActivity) context;
        shareController = ShareController.init(activity);
        gvTheme = activity.findViewById(R.id.gvTheme);
        mData = FirebaseDatabase.getInstance().getReference();
        initData();
        initView();
        // The dialog is built last but is only shown from the download callback, which fires after
        // construction.
        initDialog();
    }

    private void initDialog() {
        dialogDelMessage = new DialogDelMessage(activity, R.style.Theme_Dialog, activity.getResources().getString(R.string.confirm_theme), activity.getResources().getString(R.string.confirm_theme_content), new DialogDelMessage.ClickDialog() {
            @Override
            public void dialogClick(boolean back) {
                // Only a false value applies the theme; for true this callback does nothing.
                if (!back) {
                    shareController.putNameTheme(arrTheme.get(posTheme).name);
                    shareController.putUriWallpaper("");
                    // The theme name and cleared wallpaper are stored before the restart, matching
                    // the direct apply path below.
                    activity.recreate();
                    dialogDelMessage.cancel();
                }
            }
        });
    }

    private void initView() {

        gvTheme.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                // In this class hasPay is set true for the default entry and for every theme
                // folder found on disk.
                if (arrTheme.get(position).hasPay) {
                    // Tapping the theme already in use does nothing, which avoids a needless
                    // recreate.
                    if (!shareController.getNameTheme().equals(arrTheme.get(position).name)) {
                        //apply
                        shareController.putNameTheme(arrTheme.get(position).name);
                        shareController.putUriWallpaper("");
                        activity.recreate();
                    }
                } else {
                    // An entry with isBuy true and hasPay false does nothing on tap.
                    if (!arrTheme.get(position).isBuy) {
                        new DownloadManager(context, arrTheme.get(position).name, new DownloadManager.CheckDataDownload() {
                            @Override
                            public void checkData(String link) {
                                // A null link leaves the list untouched and shows no dialog.
                                if (link != null) {
                                    // The name is captured before initData clears and refills
                                    // arrTheme, because position may then point at a different
                                    // entry.
                                    String nameTheme = arrTheme.get(position).name;
                                    // The search below sees only the default and on-disk entries,
                                    // since the Firebase listener adds its items later; if no name
                                    // matches, posTheme keeps its previous value.
                                    initData();
                                    for (int i = 0; i < arrTheme.size(); i++) {
                                        if (arrTheme.get(i).name.equals(nameTheme)) {
                                            posTheme = i;
                                            break;
                                        }
                                    }
                                    dialogDelMessage.show();
                                }
                            }
                        }).downloadFileid(arrTheme.get(position).linkFileData, "theme");
                    }
                }
            }
        });
    }

    private boolean checkNetword(Context mContext) {
        ConnectivityManager cManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo nInfo = cManager.getActiveNetworkInfo();

        // No active network gives null here, so the result is false.
        return nInfo != null && nInfo.isConnected();
    }

    private void initData() {

        // Both branches put the default theme first and then the disk themes; the else clears
        // first so repeated calls do not duplicate entries.
        if (arrTheme == null) {
            arrTheme = new ArrayList<>();
            ItemTheme themeData = new ItemTheme();
            themeData.name = Constant.THEME_DEFAULT;
            themeData.idImageDefault = R.drawable.theme_default;
            themeData.hasPay = true;
            arrTheme.add(themeData);
            getThemeHasDownload();
        } else {
            arrTheme.clear();
            ItemTheme themeData = new ItemTheme();
            themeData.name = Constant.THEME_DEFAULT;
            themeData.idImageDefault = R.drawable.theme_default;
            themeData.hasPay = true;
            arrTheme.add(themeData);
            getThemeHasDownload();
        }

        // The adapter is created once over this same list; later calls only refresh it.
        if (adapterGridTheme == null) {
            adapterGridTheme = new AdapterGridTheme(context, R.layout.item_gv_theme_buy, arrTheme);
            gvTheme.setAdapter(adapterGridTheme);
        } else
            adapterGridTheme.notifyDataSetChanged();
        // Offline, the grid keeps only the default and on-disk themes.
        if (checkNetword(context)) {

            mData.child("theme").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                        ItemThemeFirebase itemThemeFirebase = postSnapshot.getValue(ItemThemeFirebase.class);
                        // Deduplication by name: a theme already on disk, e.g. one just
                        // downloaded, is not listed a second time as a store item.
                        boolean add = true;
                        for (ItemTheme i : arrTheme) {
                            if (i.name.equals(itemThemeFirebase.getName())) {
                                add = false;
                                break;
                            }
                        }
                        if (add) {
                            ItemTheme itemTheme = new ItemTheme(itemThemeFirebase.getName(), itemThemeFirebase.getKeyInApp(), itemThemeFirebase.getImageThumbTheme(), itemThemeFirebase.getLinkFileData(), itemThemeFirebase.isBuy());

                            arrTheme.add(itemTheme);

                        }
                    }
                    // A single refresh after the whole snapshot is merged.
                    adapterGridTheme.notifyDataSetChanged();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    private void getThemeHasDownload() {
        // Resolves to <external storage>/Android/data/<package>/.theme/, where each subfolder is
        // one theme.
        String linkFile = Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName() + "/.theme/";
        File f = new File(linkFile);
        // list() is null while the theme folder does not exist yet
        String[] fNames = f.list();
        if (fNames != null) {
            for (String fName : fNames) {
                // A folder named like the default is skipped because the default entry was already
                // added first.
                if (!fName.equals(Constant.THEME_DEFAULT)) {
                    ItemTheme themeData = new ItemTheme();
                    themeData.name = fName;
                    // Each theme folder is expected to hold thumb.png, used as the grid thumbnail.
                    themeData.imageThumbTheme = linkFile + fName + "/thumb.png";
                    themeData.hasPay = true;
                    arrTheme.add(themeData);
                }
            }
        }

        // Marks the stored theme; runs before the Firebase items arrive, so only default or
        // on-disk entries can be marked, and break limits it to the first match.
        for (int j = 0; j < arrTheme.size(); j++) {
            if (shareController.getNameTheme().equals(arrTheme.get(j).name)) {
                arrTheme.get(j).choose = true;
                break;
            }
        }

    }
}
