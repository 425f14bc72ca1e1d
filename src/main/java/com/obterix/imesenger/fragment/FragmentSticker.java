/*
 * Emoji panel. On creation it lists the files in the app's .emoji folder on external storage as
 * full paths. On view creation it hands that list and the host's ResultEmoji callback to an
 * AdapterEmoji shown in a ViewPager, with a tab strip coloured from the current theme. The
 * download button only shows a toast.
 */
package com.obterix.imesenger.fragment;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.obterix.imesenger.R;
import com.obterix.imesenger.adapter.AdapterEmoji;
import com.obterix.imesenger.theme.ThemeMaster;
import com.obterix.imesenger.until.FileController;

import java.io.File;
import java.util.ArrayList;

public class FragmentSticker extends Fragment implements View.OnClickListener {

    //để thể hiện emoji
    private ArrayList<String> arrEmoji;

    public ResultEmoji resultEmoji;


    public FragmentSticker() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The folder path ends with a slash, so each stored entry is this path plus the file name.
        // FileController.hasNumberEmoji runs on this folder before it is listed.
        String PATH_EMOJI = Environment.getExternalStorageDirectory() + "/Android/data/" + getActivity().getPackageName() + "/.emoji/";
        FileController.hasNumberEmoji(getActivity(), PATH_EMOJI);
        arrEmoji = new ArrayList<>();
        File file = new File(PATH_EMOJI);
        // File.list returns null when the path is not a readable directory, so this loop needs the
        // folder to exist at this point.
        for (String f : file.list()) {
            arrEmoji.add(PATH_EMOJI + f);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_emoji, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        PagerSlidingTabStrip tab = view.findViewById(R.id.tab_emoji);
        final ViewPager viewPager = view.findViewById(R.id.vp_emoji);

        // resultEmoji is read only here, so the host must set it before the view is created;
        // assigning it later does not reach the adapter.
        AdapterEmoji adapterEmoji = new AdapterEmoji(getActivity(), arrEmoji, resultEmoji);
        viewPager.setAdapter(adapterEmoji);
        tab.setViewPager(viewPager);
        // Color.parseColor throws if the theme's colour string is not in a format it accepts.
        tab.setIndicatorColor(Color.parseColor(ThemeMaster.themeMessage.detailScreen.boxSend.color_icon_choose));

        ImageView imDownload = view.findViewById(R.id.im_download_emoji);
        imDownload.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.im_download_emoji:
                Toast.makeText(getActivity(), "Update next version.", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Host callback passed to AdapterEmoji along with the list of emoji file paths.
     */
    public interface ResultEmoji {
        void clickEmoji(String uriEmoji);
    }
}
