package com.renmevex.renmevex.payment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.home.HomeActivity;
import com.renmevex.renmevex.network.FitNinjaResponseHandler;
import com.renmevex.renmevex.registration.InitializeProgramTask;
import com.renmevex.renmevex.registration.SubscribeToProgramTask;
import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.FormCategory;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;

/**
 * Last registration step for a paid program. It shows the program and its price (extras
 * "program_name", "price", "currencyName", "days"), takes a promo code and subscribes to
 * "program_code" with the saved profile form (journal id "profile_form"). After subscribing, the
 * program is initialised and the home screen opens, as at the end of registration.
 */
public class PromoCodeActivity extends SuperActionBarActivity {

    private String mProgramCode;
    private String mProgramName;
    private EditText mPromoCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promo_code);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle("Subscribe");

        Intent intent = getIntent();
        mProgramCode = intent.getStringExtra("program_code");
        mProgramName = intent.getStringExtra("program_name");
        ((TextView) findViewById(R.id.promo_program)).setText(mProgramName != null ? mProgramName : mProgramCode);
        ((TextView) findViewById(R.id.promo_price)).setText(intent.getStringExtra("price") + " "
                + intent.getStringExtra("currencyName") + " for " + intent.getStringExtra("days") + " days");
        mPromoCode = (EditText) findViewById(R.id.promo_code);
        findViewById(R.id.promo_subscribe).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subscribe();
            }
        });
    }

    private void subscribe() {
        String promoCode = mPromoCode.getText().toString().trim();
        if (promoCode.isEmpty()) {
            ApplicationData.showAlert(this, "Please enter a promo code.");
            return;
        }
        Form profileForm = Form.getJournalEntry(this, getIntent().getLongExtra("profile_form", -1),
                FormCategory.getCategoryFromName("USER_PROFILE_FORM"));
        if (profileForm == null) {
            ApplicationData.showAlert(this, "Your profile could not be found. Please register again.");
            return;
        }
        new SubscribeToProgramTask(this, profileForm, mProgramCode, mProgramName, promoCode, true)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onNotifyChange(String taskTag, Object... args) {
        super.onNotifyChange(taskTag, args);
        if (!isRunning()) {
            return;
        }
        switch (taskTag) {
            case SubscribeToProgramTask.TASK_TAG:
                FitNinjaResponseHandler.getInstance(this).parseMastersJSON(null);
                new InitializeProgramTask(this, mProgramCode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case InitializeProgramTask.TASK_TAG:
                AppPrefs.getInstance(this).set("recent_registered_program", mProgramCode);
                Intent home = new Intent(this, HomeActivity.class);
                home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(home);
                finish();
                break;
            default:
                break;
        }
    }
}
