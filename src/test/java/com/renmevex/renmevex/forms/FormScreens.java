package com.renmevex.renmevex.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.TestAccount;
import com.renmevex.renmevex.Ui;
import com.renmevex.renmevex.home.HomeActivity;
import com.renmevex.renmevex.leftmenuitems.ProviderMsgActivity;
import com.renmevex.renmevex.vibrentservice.entitiy.Field;
import com.renmevex.renmevex.vibrentservice.util.AudioUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The steps the log entry tests share: opening a form from the home screen and filling its fields. */
final class FormScreens {
    private FormScreens() {
    }

    /** Taps "add a log entry" on the home screen, then the form with this title, and waits until it shows. */
    static FormActivity open(HomeActivity home, String title) throws Exception {
        home.findViewById(R.id.add_log).performClick();
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.log_entry_option_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (title.contentEquals(((TextView) row.findViewById(R.id.log_entry_title)).getText())) {
                row.performClick();
                FormActivity form = Ui.next(home);
                // home started it for a result (HomeActivity.ADD_FORM), which Android tells the form
                shadowOf(form).setCallingActivity(home.getComponentName());
                Ui.waitFor(title + " fields", () -> form.findViewById(R.id.container_required_fields) != null);
                return form;
            }
        }
        throw new AssertionError("no " + title + " entry to add");
    }

    /** The field's own input view (its text box), as the form shows it. */
    static EditText input(Field field) {
        return (EditText) field.getView().findViewById(android.R.id.text1);
    }

    /** Picks the spinner entry with this text, as a tap on it would. */
    static void select(Spinner spinner, String text) throws Exception {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (text.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                spinner.setSelection(i);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return;
            }
        }
        throw new AssertionError("no " + text + " to pick");
    }

    /** Taps a multiple drop-down field and picks this entry in its dialog's (first) list. */
    static void pick(Field field, String text) throws Exception {
        input(field).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Ui.waitFor("the choices", () -> true);
        select((Spinner) dialog.findViewById(R.id.spinner), text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.waitFor("the choice", () -> true);
    }

    /** Saves through the action bar's Save item. */
    static void save(FormActivity form) throws Exception {
        form.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        Ui.waitFor("the save", () -> true);
    }

    /** The patient shares the program with provider 201 of its care team (as the providers screen does). */
    static void shareWithProvider(TestAccount account) throws Exception {
        JSONObject login = TestAccount.post("login", new JSONObject().put("userName", account.userName)
                .put("password", TestAccount.PASSWORD), null).getJSONObject("userAccountDetails");
        TestAccount.post("usermgmt/addOrRemovePatientProviderMapping", new JSONObject().put("programCode", "HEARTWELL")
                .put("providersIdList", new JSONArray().put(201)).put("loggedInUserId", account.userId), login.getString("authToken"));
    }

    /** Photo button, "take photo", and the camera leaves its picture where it was asked to. */
    static void takePhoto(FormActivity form) throws Exception {
        form.findViewById(R.id.btn_add_image).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.waitFor("the camera", () -> true);
        Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        write(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /** Voice button, record, stop; the host's microphone leaves the recording's file. */
    static void recordVoice(FormActivity form) throws Exception {
        form.findViewById(R.id.btn_add_voice).performClick();
        Ui.waitFor("the recorder", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_record) != null);
        View record = ShadowDialog.getLatestDialog().findViewById(R.id.btn_record);
        record.performClick();
        write(new File(AudioUtils.getTmpAudioPath()));
        record.performClick();
        Ui.waitFor("the voice note", () -> form.findViewById(R.id.voice_badge).isShown());
    }

    /** Provider button, then the question to the first provider on the provider screen, whose result comes back. */
    static void askProvider(FormActivity form, String question) throws Exception {
        form.findViewById(R.id.btn_provider).performClick();
        ProviderMsgActivity ask = Ui.next(form);
        Ui.waitFor("the providers", () -> ask.findViewById(R.id.chk_allow) != null);
        ((CheckBox) ask.findViewById(R.id.chk_allow)).setChecked(true);
        ((EditText) ask.findViewById(R.id.provider_msg)).setText(question);
        ask.onOptionsItemSelected(new RoboMenuItem(R.id.done));
        shadowOf(form).receiveResult(ask.getIntent(), shadowOf(ask).getResultCode(), shadowOf(ask).getResultIntent());
    }

    /** A small picture file, as the camera, the gallery or the microphone would leave one. */
    static void write(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Saves, and the finished form's result goes back to home, as Android does; returns the entry's journal id. */
    static long saveTo(HomeActivity home, FormActivity form) throws Exception {
        save(form);
        assertTrue("the entry was refused", form.isFinishing());
        shadowOf(home).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        return shadowOf(form).getResultIntent().getLongExtra("ENTRY_ID", -1);
    }
}
