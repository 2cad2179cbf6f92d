/*
 * Shows a fixed list of five support options and opens SupportOptionsActivity for the one tapped.
 * supportOptions rebuilds the list from mSupportOptionsArray and tags each row with its index.
 * That index travels as the TEXT_TAG extra, which SupportOptionsActivity maps to a page or an
 * email.
 */
package com.renmevex.renmevex.leftmenuitems;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;

public class SupportActivity extends SuperActionBarActivity {
	/**
	 * Order matters here: each entry's index is the tag that SupportOptionsActivity acts on, so 0
	 * is help (the FAQ page), 1 about, 2 policies, 3 bug report and 4 feedback.
	 */
	private int[] mSupportOptionsArray = {
            R.string.renmevex_help,  R.string.about_renmevex, R.string.policies, R.string.report_a_bug, R.string.provide_feedback
    };
    private LinearLayout mSupportContainer;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle("Support");
        setContentView(R.layout.support_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        supportOptions();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle("Support");
    }

    public void supportOptions(){

        mSupportContainer = (LinearLayout) findViewById(R.id.container_support_fields);
        // Clearing first keeps a second call from adding the rows twice.
        mSupportContainer.removeAllViews();

        // The bound of 5 must match the length of mSupportOptionsArray; with a longer array the
        // extra entries would not be shown, and with a shorter one the lookup would throw.
        for(int i=0;i<5;i++)
        {
                LinearLayout listRow = (LinearLayout) getLayoutInflater().inflate(R.layout.support_list_view_layout, null);
                listRow.setTag(i);

                TextView titleView = (TextView) listRow.findViewById(R.id.name);
                titleView.setText(mSupportOptionsArray[i]);

                ImageView forwardArray = (ImageView) listRow.findViewById(R.id.forward_arrow);
                forwardArray.setVisibility(View.VISIBLE);

                final LinearLayout finalListRow = listRow;
            listRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is read from the row when it is clicked; for example, the third row
                    // sends TEXT_TAG 2 and opens the policies page.
                    Integer textTag = (Integer) finalListRow.getTag();
                    Intent in = new Intent(SupportActivity.this, SupportOptionsActivity.class);
                    in.putExtra("TEXT_TAG", textTag);
                    startActivity(in);
                }
            });
            LinearLayout horizontalLine = (LinearLayout) getLayoutInflater().inflate(R.layout.horizontal_line, null);
            // Each row gets a divider inserted at position 0, above its content; the extra divider
            // after the loop closes off the last row.
            listRow.addView(horizontalLine, 0);
            mSupportContainer.addView(listRow);

        }
        mSupportContainer.addView(getLayoutInflater().inflate(R.layout.horizontal_line, null));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;
    	switch (item.getItemId()) {
    	case android.R.id.home:
            finish();
            break;

    	default:
    		result = super.onOptionsItemSelected(item);
    		break;
    	}

    	return result;
    }
}
