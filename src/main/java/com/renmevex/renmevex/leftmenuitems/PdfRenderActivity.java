/*
 * Shows a local PDF whose path arrives in the "File_Path" extra, by hosting a PdfRendererFragment
 * in the container view. The action bar offers up navigation, which finishes the activity. A share
 * item sends the path as plain text through a chooser.
 */
package com.renmevex.renmevex.leftmenuitems;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.leftmenuitems.fragments.PdfRendererFragment;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.profile.Profile;

public class PdfRenderActivity extends SuperActionBarActivity{

    /**
     * Path of the PDF read from the intent. It is used both as the fragment argument and as the
     * text that gets shared.
     */
    String mFileUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdf_renderactivity_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The shared path comes from the intent on every creation. On recreation the fragment
        // manager restores the fragment, so adding it again would stack a second copy.
        mFileUrl=getIntent().getStringExtra("File_Path");
        if (savedInstanceState == null) {
            // When the activity was opened from the content panel, the waiting state is turned on
            // before the fragment is added.
            boolean isFromContentPanel=getIntent().getBooleanExtra("from_content_panel",false);
            if(isFromContentPanel){
                setWaiting(true);
            }
            Bundle args=new Bundle();
            args.putString("File_Path",mFileUrl);
            PdfRendererFragment pdfRendererFragment = new PdfRendererFragment();
            pdfRendererFragment.setArguments(args);
            getFragmentManager().beginTransaction().add(R.id.container, pdfRendererFragment,"PdfRendererFragment").commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Supplies the menu that contains the share item handled below.
        getMenuInflater().inflate(R.menu.explore_share_file, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                // Finishes the activity first, then still lets the superclass handle the home
                // item.
                return super.onOptionsItemSelected(item);

            case R.id.share:
                Profile profile = Profile.fromPreferences(PdfRenderActivity.this);
                String firstname = profile.getFirstName();

                // Shares only text, with the local file path in the message. No stream is
                // attached, so the PDF itself is not sent.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, firstname + " wants to share something from Renmevex");
                shareIntent.putExtra(Intent.EXTRA_TEXT, "Check this out: " + mFileUrl);
                startActivity(Intent.createChooser(shareIntent, "Share Content"));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }
}
