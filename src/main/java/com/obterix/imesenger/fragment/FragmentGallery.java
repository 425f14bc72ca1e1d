package com.obterix.imesenger.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obterix.imesenger.R;
import com.obterix.imesenger.constant.Constant;
import com.obterix.imesenger.adapter.AsyncTackReadGallery;
import com.obterix.imesenger.adapter.RecycleViewAdapter;
import com.obterix.imesenger.item.ItemGridViewGallery;

import java.io.File;
import java.util.ArrayList;

/**
 * Horizontal strip of gallery images. Item 0 is the camera/picker tile, and every item carries a
 * top and a bottom image path.
 */
public class FragmentGallery extends Fragment implements RecycleViewAdapter.ClickItem {

    private ArrayList<ItemGridViewGallery> arrUri;

    //hiển thị
    private RecyclerView gvGallery;

    //gửi uri lên cho nó.
    public ResultUri resultUri;

    //Uri dùng cho máy ảnh
    private Uri uriCamera;


    public FragmentGallery() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        arrUri = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_gallery, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        gvGallery = view.findViewById(R.id.gv_gallery);
        gvGallery.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        //đọc hình ảnh từ đến lên trên cái gridview đó.
        AsyncTackReadGallery asyncTackReadGallery = new AsyncTackReadGallery(getActivity(), new AsyncTackReadGallery.ReadGalleryComplete() {
            @Override
            public void loadComplete(ArrayList<ItemGridViewGallery> arrItem) {
                // The adapter is built on arrUri itself after the list is filled, so its positions
                // match what clickImage indexes. A view made again starts from an empty list.
                arrUri.clear();
                arrUri.addAll(arrItem);
                RecycleViewAdapter recycleViewAdapter = new RecycleViewAdapter(getActivity(), arrUri, FragmentGallery.this);
                gvGallery.setAdapter(recycleViewAdapter);
            }
        });
        asyncTackReadGallery.execute();
    }

    @Override
    public void clickImage(int pos, boolean isTop) {
        //là máy ảnh
        if (pos == 0) {
            // On tile 0 the top half opens the camera and the bottom half opens the document
            // picker. Request codes TAKE_PICTURE and SELECT_IMAGE are matched in onActivityResult.
            if (isTop) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                String file = Environment.getExternalStorageDirectory().toString() + "/message";
                File folder = new File(file);
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                // The timestamp in the name makes each capture a new file under "/message" on
                // external storage.
                File photo = new File(file, "Message" + System.currentTimeMillis() + ".jpg");
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
                // Kept because, with EXTRA_OUTPUT set, the camera writes to that file and the
                // result intent need not carry the Uri.
                uriCamera = Uri.fromFile(photo);
                startActivityForResult(intent, Constant.TAKE_PICTURE);
            } else {
                Intent intentImage = new Intent();
                intentImage.setType("image/*");
                intentImage.addCategory(Intent.CATEGORY_OPENABLE);
                intentImage.setAction(Intent.ACTION_OPEN_DOCUMENT);
                startActivityForResult(Intent.createChooser(intentImage, "Select image"), Constant.SELECT_IMAGE);
            }
        } else {
            if (isTop) {
                resultUri.resultUri(Uri.fromFile(new File(arrUri.get(pos).uriTop)), true);
            } else {
                resultUri.resultUri(Uri.fromFile(new File(arrUri.get(pos).uriBottom)), true);
            }
        }
    }

    public interface ResultUri {
        void resultUri(Uri uri, boolean isImage);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The host must set resultUri before any pick, since it is called without a null check.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Constant.TAKE_PICTURE) {
                resultUri.resultUri(uriCamera, true);
            }
            if (requestCode == Constant.SELECT_IMAGE && data != null) {
                resultUri.resultUri(data.getData(), true);
            }
        }
    }
}
