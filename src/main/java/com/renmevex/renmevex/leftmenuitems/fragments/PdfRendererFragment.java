package com.renmevex.renmevex.leftmenuitems.fragments;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;

import java.io.File;

/**
 * Shows the PDF file named by the "File_Path" argument as a scrolling list of pages, each rendered
 * with PdfRenderer (API 21+, which the callers check) at the list's width when it scrolls into
 * view. It covers its container on an opaque background, and it clears the host's waiting state.
 */
@TargetApi(21)
public class PdfRendererFragment extends Fragment {

    private ParcelFileDescriptor mFileDescriptor;
    private PdfRenderer mRenderer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        listView.setBackgroundColor(Color.LTGRAY);
        listView.setDividerHeight(8);
        // Taps must not reach the web view the fragment may be laid over.
        listView.setClickable(true);
        try {
            String path = getArguments() != null ? getArguments().getString("File_Path") : null;
            mFileDescriptor = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
            mRenderer = new PdfRenderer(mFileDescriptor);
            listView.setAdapter(new PageAdapter());
        } catch (Exception e) {
            LogManager.getLogManager(getActivity()).log(LogType.ERROR, e);
            Toast.makeText(getActivity(), "Unable to open the document", Toast.LENGTH_LONG).show();
        }
        return listView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The document is on screen (or failed), so the host stops waiting.
        if (getActivity() instanceof SuperActionBarActivity) {
            ((SuperActionBarActivity) getActivity()).setWaiting(false);
        }
        View spinner = getActivity().findViewById(R.id.support_loading_spinner);
        if (spinner != null) {
            spinner.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            if (mRenderer != null) {
                mRenderer.close();
            }
            if (mFileDescriptor != null) {
                mFileDescriptor.close();
            }
        } catch (Exception e) {
            LogManager.getLogManager(getActivity()).log(LogType.ERROR, e);
        }
        mRenderer = null;
        mFileDescriptor = null;
    }

    private class PageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mRenderer == null ? 0 : mRenderer.getPageCount();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView pageView = (ImageView) convertView;
            if (pageView == null) {
                pageView = new ImageView(parent.getContext());
                pageView.setAdjustViewBounds(true);
                pageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                pageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            int width = parent.getWidth() > 0 ? parent.getWidth() : getResources().getDisplayMetrics().widthPixels;
            PdfRenderer.Page page = mRenderer.openPage(position);
            // Page sizes are in points; the page is scaled to the list's width.
            int height = Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth()));
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            page.close();
            pageView.setImageBitmap(bitmap);
            return pageView;
        }
    }
}
