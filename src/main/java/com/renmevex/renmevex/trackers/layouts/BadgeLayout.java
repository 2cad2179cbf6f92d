/*
 * A tappable tile that shows a tracker's icon, a title and an info line whose background reflects
 * the entry's status. A tap opens either FormActivity, to record an entry, or TrendsActivity for
 * that tracker. Every constructor inflates the child views once through initializeViews. setBadge
 * must be called before setStatus or any click, because both read mBadge. setStatus(null) marks
 * the tile unrecorded, and from then on every tap goes to the form screen.
 */
package com.renmevex.renmevex.trackers.layouts;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.forms.FormActivity;
import com.renmevex.renmevex.trends.TrendsActivity;
import com.renmevex.renmevex.vibrentservice.entitiy.Badge;
import com.renmevex.renmevex.vibrentservice.entitiy.FormType;
import com.renmevex.renmevex.vibrentservice.entitiy.Tracker;
import com.renmevex.renmevex.vibrentservice.util.ImageUtils;

public class BadgeLayout extends FrameLayout implements View.OnClickListener {
    /**
     * Passed to TextView.setTextSize(float), which reads the value as scaled pixels (sp).
     */
    private static final int BADGE_LONG_TITLE_FONT_SIZE = 10;

    private static final int BADGE_TITLE_MAX_LENGTH = 15;
    /**
     * Width and height are in dp. They are converted to pixels with the view's context when the
     * inflated child is sized.
     */
    private static final int BADGE_LAYOUT_MAX_WIDTH = 100;
    private static final int BADGE_LAYOUT_MAX_HEIGHT = 135;

    Context mContext;
    ImageView mIcon;
    TextView mTitle;
    TextView mInfo;
    Badge mBadge;

    /**
     * Only setStatus(null) sets this to true, and nothing here sets it back. Once set, it keeps
     * sending clicks to the record form for the life of this view.
     */
    boolean isUnrecorded = false;
    public BadgeLayout(Context context) {
        super(context);
        mContext = context;
        initializeViews();
    }

    public BadgeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initializeViews();
    }

    public BadgeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initializeViews();
    }

    private void initializeViews() {
        setOnClickListener(this);
        // Inflating with a null parent drops the layout params of the XML root. The explicit 100
        // by 135 dp params set next give the child its fixed size.
        View view = LayoutInflater.from(mContext).inflate(R.layout.badge_layout, null);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ImageUtils.dpToPixels(mContext, BADGE_LAYOUT_MAX_WIDTH),
                ImageUtils.dpToPixels(mContext, BADGE_LAYOUT_MAX_HEIGHT));
        view.setLayoutParams(layoutParams);
        addView(view);
        // These lookups search the child added just above, so they must come after addView or they
        // would return null.
        mIcon = (ImageView) findViewById(R.id.badge_icon);
        mTitle = (TextView) findViewById(R.id.badge_title);
        mInfo = (TextView) findViewById(R.id.badge_info);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
        int length = mTitle.getText().length();
        // The length check uses the raw argument. For example, a 16-character title exceeds 15 and
        // is drawn at 10 sp, while a 15-character title keeps the layout's size.
        if (title.length() > BADGE_TITLE_MAX_LENGTH) {
            mTitle.setTextSize(BADGE_LONG_TITLE_FONT_SIZE);
        }
    }

    public void setInfo(String info) {
        if (info != null) {
            // Text such as "Due today" shrinks the info line to 10 sp. A null info skips the check
            // and still reaches setText.
            if (!info.isEmpty() && info.contains("today")) {
                mInfo.setTextSize(10);
            }
        }
        mInfo.setText(info);
    }

    public void setSpanedInfo(Spanned spannedInfo) {
        mInfo.setText(spannedInfo, TextView.BufferType.SPANNABLE);
    }

    public void setStatus(Boolean status) {
        // An ATTEMPTED badge wins over the argument. Otherwise null means unrecorded and uses its
        // own colour, true uses the badge_green resource, and false shares the attempted colour.
        if (mBadge.getStatus() == Badge.Status.ATTEMPTED) {
            mInfo.setBackgroundColor(Color.parseColor("#b3b5b6"));
        } else if (status == null) {
            mInfo.setBackgroundColor(Color.parseColor("#00adee"));
            isUnrecorded = true;
        } else if (status){
            mInfo.setBackgroundColor(getResources().getColor(R.color.badge_green));
        } else {
            mInfo.setBackgroundColor(Color.parseColor("#b3b5b6"));
        }
    }

    public void setIcon(Drawable icon) {
        mIcon.setImageDrawable(icon);
    }

    public Badge getBadge() {
        return mBadge;
    }

    public void setBadge(Badge badge) {
        mBadge = badge;
    }

    @Override
    public void onClick(View view) {
        Tracker tracker = mBadge.getTracker();
        // The record screen opens if the shown info text or the badge's own text equals the
        // lbl_record string, or if the tile was marked unrecorded. Any other state opens trends.
        if ((mInfo.getText() != null && mInfo.getText().toString().equals(mContext.getString(R.string.lbl_record))) ||
                (mBadge.getText() != null && mBadge.getText().equals(mContext.getString(R.string.lbl_record))) || isUnrecorded) {
            String logName = tracker.getType().getLogName();
            // Medication trackers use the fixed form name "MEDICATION" instead of the type's log
            // name, in both branches.
            if (tracker.getType().getDataSource() == FormType.DataSource.MEDICATION) {
                logName = "MEDICATION";
            }
            Intent intent = new Intent(mContext, FormActivity.class);
            intent.putExtra("form_name", logName);
            intent.putExtra("tracker_id", tracker.getId());
            // The form screen gets the tracker's own id, while the trends branch below passes the
            // tracker type's id under the same "tracker_id" key.
            intent.putExtra("from_reminder", true);
            mContext.startActivity(intent);
        } else {
            String logName = tracker.getType().getLogName();
            if (tracker.getType().getDataSource() == FormType.DataSource.MEDICATION) {
                logName = "MEDICATION";
            }
            Intent intent = new Intent(BadgeLayout.this.getContext(), TrendsActivity.class);
            // TrendsActivity reads from_badge and log_type to add the tracker's logType, formId
            // and trackerId to the portal URL.
            intent.putExtra("from_badge", true);
            intent.putExtra("tracker_id", tracker.getType().getId());
            intent.putExtra("log_type", logName);
            BadgeLayout.this.getContext().startActivity(intent);

        }
    }

    public String getInfo() {
        // Returns the current text as a plain String, so any spans set through setSpanedInfo are
        // dropped.
        return mInfo.getText().toString();
    }
}
