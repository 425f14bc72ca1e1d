/*
 * Pages emoji sets in a ViewPager with a tab strip, one page per folder path in arrEmoji. Each
 * page lists that folder's files in a grid, and a tap hands the tapped file's path to the
 * ResultEmoji callback. Each tab shows the folder's 1.png as its icon.
 */
package com.obterix.imesenger.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.astuetz.PagerSlidingTabStrip;
import com.obterix.imesenger.R;
import com.obterix.imesenger.fragment.FragmentSticker;

import java.io.File;
import java.util.ArrayList;

public class AdapterEmoji extends PagerAdapter implements PagerSlidingTabStrip.CustomTabProvider {
    private Context context;
    /**
     * Tab icon paths, one per folder, built once in the constructor. Their count fixes the page
     * count, so later changes to arrEmoji do not change it.
     */
    private String[] imThumbs;
    private ArrayList<String> arrEmoji;
    private FragmentSticker.ResultEmoji resultEmoji;

    public AdapterEmoji(Context context, ArrayList<String> arrEmoji, FragmentSticker.ResultEmoji resultEmoji) {
        this.context = context;
        this.arrEmoji = arrEmoji;
        this.resultEmoji = resultEmoji;
        imThumbs = new String[arrEmoji.size()];
        for (int i=0; i<arrEmoji.size(); i++){
            // For example, the folder /x/smile gives the tab icon /x/smile/1.png.
            imThumbs[i]=arrEmoji.get(i)+"/1.png";
        }
    }

    @Override
    public int getCount() {
        return imThumbs.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view  = LayoutInflater.from(context).inflate(R.layout.fragment_viewpager_emoji,container,false);
        GridView gridViewEmoji = view.findViewById(R.id.gv_emoji);
        final ArrayList<String> arrUriEmoji = new ArrayList<>();
        File file = new File(arrEmoji.get(position));
        // Each folder entry becomes folder + "/" + name, in the order File.list returns them,
        // which is not specified.
        for (String fileName : file.list()) {
            arrUriEmoji.add(arrEmoji.get(position)+"/"+fileName);
        }
        final AdapterGridViewEmoji adapterGridViewEmoji = new AdapterGridViewEmoji(context, R.layout.item_gv_theme_emoji, arrUriEmoji);
        gridViewEmoji.setAdapter(adapterGridViewEmoji);
        gridViewEmoji.setOnItemClickListener(new GridView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                resultEmoji.clickEmoji(adapterGridViewEmoji.getItem(position));
            }
        });
        // The grid itself is the page object: isViewFromObject compares by identity, and
        // destroyItem removes the same view.
        container.addView(gridViewEmoji);
        return gridViewEmoji;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view==object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        container.removeView((View) view);
    }

    @Override
    public View getCustomTabView(ViewGroup parent, int position) {
        View tab = LayoutInflater.from(context).inflate(R.layout.custom_tab_pager_emoji, parent, false);
        ImageView imageView = tab.findViewById(R.id.im_custom_tab);
        // Tabs are fixed 30dp squares, and FIT_XY stretches the icon to fill them whatever its
        // aspect ratio.
        final int w = (int) context.getResources().getDimension(R.dimen._30dp);
        RelativeLayout.LayoutParams params =  new RelativeLayout.LayoutParams(w,w);
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageURI(Uri.parse(imThumbs[position]));
        return tab;
    }

    /**
     * Selecting or unselecting a tab leaves its look unchanged.
     */
    @Override
    public void tabSelected(View tab) {
    }

    @Override
    public void tabUnselected(View tab) {
    }
}
