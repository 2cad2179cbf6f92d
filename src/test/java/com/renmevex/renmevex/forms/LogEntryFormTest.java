/*
 * Drives the log-entry form screen from a signed-in home. Each test opens a FormActivity by its
 * title through FormScreens, then types into or picks from the views that the form's Field objects
 * own. It then checks what the Form holds, which alert message a save raises, or what the finished
 * activity hands back. The shared message() helper reads only the newest alert dialog, so each
 * check of a save error has to come right after the save that raised it. Saved entries are read
 * back from the local journal under the LOG_ENTRY category, and the reminder path is checked
 * through its broadcast and the upload that follows.
 */
package com.renmevex.renmevex.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.renmevex.renmevex.AppTest;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.TestAccount;
import com.renmevex.renmevex.Ui;
import com.renmevex.renmevex.home.HomeActivity;
import com.renmevex.renmevex.vibrentservice.entitiy.Field;
import com.renmevex.renmevex.vibrentservice.entitiy.FieldType;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.FormCategory;
import com.renmevex.renmevex.vibrentservice.util.AudioUtils;
import com.renmevex.renmevex.vibrentservice.views.spinnerwheel.AbstractWheel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

public class LogEntryFormTest extends AppTest {

    @Test
    public void fillInEntriesOfSeveralForms() throws Exception {
        HomeActivity home = TestAccount.create("HEARTWELL").signIn();

        // blood pressure: the goals of its tracker show, numbers are typed in
        FormActivity bp = FormScreens.open(home, "Blood Pressure");
        assertTrue(Ui.visibleText(bp.findViewById(R.id.container)).contains("Systolic goal: Between 90 and 130 mmHg"));
        // Typing into the field's input view is enough to change the Field's value; the check
        // reads it back from the form, not from the view.
        FormScreens.input(bp.getForm().getReadings().get("SYSTOLIC")).setText("135");
        assertEquals("135", String.valueOf(bp.getForm().getReadings().get("SYSTOLIC").getValue()));

        // weight: the master data's partial form is fetched whole, with its spinner wheel in pounds
        FormActivity weight = FormScreens.open(home, "Weight");
        Field pounds = weight.getForm().getReadings().get("WEIGHT");
        assertEquals(FieldType.HORIZONTAL_SCROLL_WHEEL, pounds.getType());
        AbstractWheel wheel = pounds.getView().findViewById(R.id.scrollWheel);
        // Turns the wheel on by 25 items. At 0.1 lbs per item that adds 2.5 lbs, so the expected
        // 162.5 means the wheel starts at 160.0.
        wheel.setCurrentItem(wheel.getCurrentItem() + 25);
        assertEquals(162.5, Double.parseDouble(pounds.getValue().toString()), 0.01);
        // a weight typed into the number field is on the wheel's 0.1 lbs steps, so it stays as typed
        ((EditText) pounds.getView().findViewById(R.id.wheel_value_display)).setText("160.3");
        // The 0.01 tolerance only absorbs the parse of the value's text into a double.
        assertEquals(160.3, Double.parseDouble(pounds.getValue().toString()), 0.01);
        // The unit label is looked for inside the field's own view, not elsewhere on the screen.
        assertTrue(Ui.visibleText(pounds.getView()).contains("lbs"));

        // a program's own form: drop-down and number
        FormActivity mood = FormScreens.open(home, "Mood Check");
        // This form keeps its fields in getMeta() rather than getReadings(), under lower-case
        // keys.
        Field feeling = mood.getForm().getMeta().get("mood");
        FormScreens.select((Spinner) feeling.getView().findViewById(R.id.spinner), "Good");
        // The spinner choice is stored as the label it shows.
        assertEquals("Good", feeling.getValue());
        FormScreens.input(mood.getForm().getMeta().get("energy")).setText("7");
        assertEquals("7", String.valueOf(mood.getForm().getMeta().get("energy").getValue()));
    }

    @Test
    public void addNoteVoicePhotosCaloriesAndAProviderQuestion() throws Exception {
        TestAccount account = TestAccount.create("HEARTWELL");
        // Provider sharing is set on the account before sign-in, so the home that signIn builds
        // starts with it.
        FormScreens.shareWithProvider(account);
        HomeActivity home = account.signIn();
        FormActivity bp = FormScreens.open(home, "Blood Pressure");

        bp.findViewById(R.id.btn_add_text).performClick();
        ((EditText) bp.findViewById(R.id.textnote)).setText("After a walk");
        // The text typed into the note box lands in the meta field keyed TextNoteItem.
        assertEquals("After a walk", bp.getForm().getMeta().get("TextNoteItem").getValue());

        // a voice note, played back from the voice popup
        FormScreens.recordVoice(bp);
        // Registers the temporary recording path with the shadow media player, with a length of
        // 2000 ms and no preparation delay, so the popup's play button can start playback.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AudioUtils.getTmpAudioPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        bp.findViewById(R.id.btn_add_voice).performClick();
        // The voice popup is a PopupWindow, reached through the application shadow rather than the
        // activity's views.
        PopupWindow voice = shadowOf(app).getLatestPopupWindow();
        voice.getContentView().findViewById(R.id.flpr_play_pause).performClick();
        assertTrue(AudioUtils.isPlaying());
        // Closes the popup before the photo steps, which open popups of their own and read the
        // latest one.
        voice.dismiss();

        // a photo from the camera, then one from the gallery through the photo strip's add button
        FormScreens.takePhoto(bp);
        // Waits until the photo badge reads 1, so the camera photo is counted before the gallery
        // photo is added.
        Ui.waitFor("one photo", () -> "1".contentEquals(((TextView) bp.findViewById(R.id.photo_badge)).getText()));
        bp.findViewById(R.id.btn_add_image).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_add_more).performClick();
        // The add-more button raises a chooser dialog. The second item is chosen and confirmed
        // with the positive button, and that leads to the pick request checked below.
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(chooser).clickOnItem(1);
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.waitFor("the gallery", () -> true);
        // The gallery is started for a result from the form activity, and its intent is kept so
        // the answer goes to that same request.
        Intent gallery = shadowOf(bp).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // The file is written first, so the Uri handed back points at a file that exists.
        File picked = new File(app.getFilesDir(), "picked.png");
        FormScreens.write(picked);
        // Hands the picked file back as the gallery's RESULT_OK answer; the badge reaching 2 shows
        // that both photos were kept.
        shadowOf(bp).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Ui.waitFor("two photos", () -> "2".contentEquals(((TextView) bp.findViewById(R.id.photo_badge)).getText()));

        FormScreens.askProvider(bp, "Is this too high?");
        // The question is kept in the form's message content, apart from its readings and meta
        // fields.
        assertEquals("Is this too high?", String.valueOf(bp.getForm().getMessageContent().getValue()));

        // calories belong to meals: typed into the number popup
        FormActivity meal = FormScreens.open(home, "Meal");
        // The calorie button belongs to the meal form, so it is looked up on the meal activity.
        meal.findViewById(R.id.btn_add_cal).performClick();
        PopupWindow calories = shadowOf(app).getLatestPopupWindow();
        ((TextView) calories.getContentView().findViewById(R.id.et_instr_number)).setText("450");
        calories.dismiss();
        // The typed number ends up in the meta field manualCalories and makes the calorie badge
        // visible.
        assertEquals("450", String.valueOf(meal.getForm().getMeta().get("manualCalories").getValue()));
        assertTrue(meal.findViewById(R.id.cal_badge).isShown());
    }

    @Test
    public void saveRefusesAMissingValueThenHandsTheEntryBack() throws Exception {
        HomeActivity home = TestAccount.create("HEARTWELL").signIn();
        FormActivity glucose = FormScreens.open(home, "Blood Glucose");
        // Saving with the required reading empty keeps the activity open and names the field in
        // the alert.
        FormScreens.save(glucose);
        assertFalse(glucose.isFinishing());
        assertTrue(message().contains("GLUCOSE is a required field"));

        FormScreens.input(glucose.getForm().getReadings().get("GLUCOSE")).setText("105");
        FormScreens.save(glucose);
        // On a good save the activity sets RESULT_OK with the form's name and the id of the new
        // journal row.
        assertEquals(Activity.RESULT_OK, shadowOf(glucose).getResultCode());
        Intent result = shadowOf(glucose).getResultIntent();
        assertEquals("BLOOD_GLUCOSE", result.getStringExtra("FORM_NAME"));
        // -1 is what getLongExtra gives back when ENTRY_ID is absent.
        Form saved = Form.getJournalEntry(home, result.getLongExtra("ENTRY_ID", -1), LOG_ENTRY);
        // A tolerance of 0 means the stored value must equal exactly 105.
        assertEquals(105, Double.parseDouble(saved.getReadings().get("GLUCOSE").getValue().toString()), 0);

        // started without asking for a result (as a reminder does): the entry is broadcast, and home uploads it
        FormActivity bp = Robolectric.buildActivity(FormActivity.class, new Intent(home, FormActivity.class)
                .putExtra("form_name", "BLOOD_PRESSURE").putExtra("from_reminder", true)).setup().get();
        FormScreens.save(bp);
        // The journal id is read from the form after the save; it must match the ENTRY_ID of the
        // newest broadcast.
        long id = bp.getForm().getJournalId();
        // The newest broadcast is taken from the end of the application's list of sent broadcasts.
        Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.renmevex.renmevex.ADD_REMINDER_LOG_ENTRY", sent.getAction());
        assertEquals(id, sent.getLongExtra("ENTRY_ID", -1));
        // A positive server id marks the upload as done, so this wait shows that home acted on the
        // broadcast.
        Ui.waitFor("the upload", () -> Form.getJournalEntry(home, id, LOG_ENTRY).getServerId() > 0);
    }

    @Test
    public void bloodPressureSleepAndExerciseRulesRefuseImpossibleValues() throws Exception {
        HomeActivity home = TestAccount.create("HEARTWELL").signIn();
        FormActivity bp = FormScreens.open(home, "Blood Pressure");
        // A reading of 110 over 120 breaks the rule that the diastolic value must not exceed the
        // systolic value.
        FormScreens.input(bp.getForm().getReadings().get("SYSTOLIC")).setText("110");
        FormScreens.input(bp.getForm().getReadings().get("DIASTOLIC")).setText("120");
        FormScreens.save(bp);
        assertTrue(message().contains("Diastolic value must not be greater than the systolic value."));
        // Equal values, 110 over 110, pass, so the rule refuses only a diastolic value that is
        // strictly greater.
        FormScreens.input(bp.getForm().getReadings().get("DIASTOLIC")).setText("110");
        FormScreens.save(bp);
        assertTrue(bp.isFinishing());

        FormActivity sleep = FormScreens.open(home, "Sleep");
        // On this form the bed time is set on the SLEEP_DURATION field and the wake time on
        // dateTime, both in epoch milliseconds.
        Field bed = sleep.getForm().getReadings().get("SLEEP_DURATION"), woke = sleep.getForm().getReadings().get("dateTime");
        long now = System.currentTimeMillis(), hour = 3600000L;
        // Waking 9 hours ago after going to bed 8 hours ago puts the wake time an hour before bed.
        woke.setValue(now - 9 * hour);
        bed.setValue(now - 8 * hour);
        FormScreens.save(sleep);
        assertTrue(message().contains("Wake up time must be later than bed time."));
        // A wake time one hour ahead of now is refused as a future date.
        woke.setValue(now + hour);
        FormScreens.save(sleep);
        assertTrue(message().contains("Dates can not be set to the future"));
        // Bed 26 hours ago and waking 1 hour ago span 25 hours, which is over the 24 hour limit.
        bed.setValue(now - 26 * hour);
        woke.setValue(now - hour);
        FormScreens.save(sleep);
        assertTrue(message().contains("The time span must be less than 24 hours."));
        // Bed 9 hours ago and waking 1 hour ago make an 8 hour span in the past, which saves and
        // closes the form.
        bed.setValue(now - 9 * hour);
        FormScreens.save(sleep);
        assertTrue(sleep.isFinishing());

        // strength training: no gap between the sets of an exercise
        FormActivity strength = FormScreens.open(home, "Strength Training");
        // Sets 1 and 3 are filled while set 2 stays empty; that gap makes the missing middle set
        // be reported as required.
        FormScreens.input(strength.getForm().getMeta().get("SQUATS_1")).setText("10");
        FormScreens.input(strength.getForm().getMeta().get("SQUATS_3")).setText("8");
        FormScreens.save(strength);
        assertTrue(message().contains("This field is required."));
    }

    /**
     * Category used to read saved entries back from the local journal.
     */
    private static final FormCategory LOG_ENTRY = FormCategory.getCategoryFromName("LOG_ENTRY_FORM");

    /**
     * Returns the message of the newest alert dialog as a String. String.valueOf turns a null
     * message into "null", so a contains check fails instead of throwing.
     */
    private static String message() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
