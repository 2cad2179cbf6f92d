/*
 * Popup that lays out image assets as tiles inside a horizontal scroll view, each with a delete
 * button, plus an "add more" button. setContentView fills the tiles and counts them in
 * imageCounter, hiding add more once four or more are present. A click on a delete button hands
 * the tile's Asset to the OnImageDeleteListener, removes the tile and re-enables add more. A touch
 * interceptor dismisses the popup when a touch lands outside its content.
 */
package com.renmevex.renmevex.vibrentservice.media;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.android.volley.toolbox.NetworkImageView;
import com.renmevex.renmevex.vibrentservice.R;
import com.renmevex.renmevex.vibrentservice.media.MediaManager.AssetType;
import com.renmevex.renmevex.vibrentservice.util.ImageUtils;
import com.renmevex.renmevex.vibrentservice.util.NetworkImageUtils;

import java.util.List;

public class ImagePopupWindow extends PopupWindow implements OnClickListener {

    public interface OnImageDeleteListener {
        public void onImageDeleted(Asset asset);
    }

    private static final LinearLayout.LayoutParams PARAMS = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    private List<Asset> mAssets;
    private Activity mActivity;
    private View covertView;
    private int imageCounter;
    private OnImageDeleteListener mListener;

    public ImagePopupWindow(Activity activity, List<Asset> assets) {
        super(activity);

        mActivity = activity;
        int margin = ImageUtils.dpToPixels(activity, 4);

        // PARAMS is static, so every instance overwrites the same 144 dp square with 4 dp margins.
        ImagePopupWindow.PARAMS.width = ImageUtils.dpToPixels(activity, 144);
        ImagePopupWindow.PARAMS.height = ImagePopupWindow.PARAMS.width;
        ImagePopupWindow.PARAMS.setMargins(margin, margin, margin, margin);

        mAssets = assets;
        setTouchInterceptor(mTouchListener);
    }

    /**
     * Only with this constructor is there a listener; without it delete buttons do nothing.
     */
    public ImagePopupWindow(Activity activity, List<Asset> assets, OnImageDeleteListener listener) {
        super(activity);

        mActivity = activity;
        int margin = ImageUtils.dpToPixels(activity, 4);

        ImagePopupWindow.PARAMS.width = ImageUtils.dpToPixels(activity, 144);
        ImagePopupWindow.PARAMS.height = ImagePopupWindow.PARAMS.width;
        ImagePopupWindow.PARAMS.setMargins(margin, margin, margin, margin);

        mAssets = assets;
        setTouchInterceptor(mTouchListener);
        mListener = listener;
    }

    /**
     * contentView must be a HorizontalScrollView whose first child is a LinearLayout, and must
     * contain btn_add_more. Calling it more than once adds tiles again and keeps counting.
     */
    @Override
    public void setContentView(View contentView) {
        super.setContentView(contentView);
        covertView = contentView;
        // Set the actual Content.
        if (mAssets != null) {
            for (Asset asset : mAssets) {
                if (asset.getAssetType() == AssetType.IMAGE) {
                    // Add a photo item for each image asset.
                    imageCounter++;
                    RelativeLayout photoItem = (RelativeLayout) LayoutInflater.from(mActivity)
                            .inflate(R.layout.photo_item, null);
                    // The Asset is stored as the tile's tag so a delete click can find it from the
                    // button's parent.
                    photoItem.setTag(asset);
                    photoItem.findViewById(R.id.network_image).setVisibility(View.VISIBLE);
                    NetworkImageUtils.setImageToNetworkImageView((NetworkImageView) photoItem
                            .findViewById(R.id.network_image), asset.getFilename(),
                            R.drawable.ic_launcher);
                    photoItem.findViewById(R.id.btn_delete).setOnClickListener(this);
                    LinearLayout linearLayout = (LinearLayout) ((HorizontalScrollView) contentView)
                            .getChildAt(0);
                    // Inserting at index 0 puts tiles in reverse list order before any existing
                    // children: assets A, B display as B, A.
                    linearLayout.addView(photoItem, 0);
                }
            }
        }

        // With 0 to 3 images add more stays clickable; with 4 or more it is hidden.
        if (imageCounter < 4)
            contentView.findViewById(R.id.btn_add_more).setOnClickListener(this);
        else
            contentView.findViewById(R.id.btn_add_more).setVisibility(View.GONE);
    }

    private OnTouchListener mTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // A touched view whose id is not found in the content, and is not the content itself,
            // counts as outside and closes the popup. Returning false still lets the touch go on
            // to its normal handler.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (getContentView().findViewById(v.getId()) == null
                        && getContentView().getId() != v.getId()) {
                    dismiss();
                }
            }
            return false;
        }
    };

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_add_more) {
            ImageUtils.showImageChooser(mActivity);
            dismiss();
        } else {
            if (mListener != null) {
                // Any click other than add more comes from a delete button, whose parent is the
                // tagged tile.
                Asset asset = (Asset) ((View) v.getParent()).getTag();
                mListener.onImageDeleted(asset);
                ((ViewGroup) ((View) v.getParent()).getParent()).removeView((View) v.getParent());
                // Decrementing and re-showing add more here keeps the count in step with the tiles
                // after a delete.
                imageCounter--;
                covertView.findViewById(R.id.btn_add_more).setVisibility(View.VISIBLE);
                covertView.findViewById(R.id.btn_add_more).setOnClickListener(this);
            }
        }
    }

}
