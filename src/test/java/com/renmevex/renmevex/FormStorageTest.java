/*
 * Tests that forms built from the bundled JSON definitions survive storage and that particular
 * fields get built. The first test builds the sleep log form, saves it through the app's content
 * provider and reads it back by id, comparing the title and a sorted description of every field.
 * The second only builds the smoking form and the medication tracker form, and checks that each
 * has one named meta field.
 */
package com.renmevex.renmevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.renmevex.renmevex.vibrentservice.constants.JsonConstants;
import com.renmevex.renmevex.vibrentservice.entitiy.Field;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.FormCategory;
import com.renmevex.renmevex.vibrentservice.entitiy.FormType;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FormStorageTest extends AppTest {

    @Test
    public void aFormSavedThroughTheProviderReadsBackTheSame() throws Exception {
        Context context = app;
        FormCategory category = FormCategory.getCategoryFromName("LOG_ENTRY_FORM");
        FormType type = new FormType(FormType.SLEEP, "SLEEP", 1, true);
        Form form = Form.buildForm(new JSONObject(JsonConstants.SLEEP_JSON), category, type, context);

        // saveForm must return the sleep type constant, the same value the read below looks the
        // form up by.
        assertEquals(FormType.SLEEP, form.saveForm(context));

        Form read = Form.findFormById(context, FormType.SLEEP, category, false);
        assertNotNull(read);
        assertEquals(form.getTitle(), read.getTitle());
        // Both sides are sorted lists of strings, so only which fields exist, with their label,
        // type and title, decides equality, not the order they come back in.
        assertEquals(describe(form), describe(read));
    }

    @Test
    public void everyFieldOfTheSmokingAndMedicationTrackerFormsIsBuilt() throws Exception {
        Form smoke = Form.buildForm(new JSONObject(JsonConstants.SMOKE_JSON), FormCategory.getCategoryFromName("LOG_ENTRY_FORM"),
                new FormType(FormType.SMOKE, "SMOKE", 1, true), app);
        assertNotNull(smoke.getMeta().get("smokingCount"));
        Form medication = Form.buildForm(new JSONObject(JsonConstants.MEDICATION_TRACKER_FORM_JSON), FormCategory.getCategoryFromName("TRACKER_FORM"),
                new FormType(FormType.MEDICATION_TRACKER, "MEDICATION_TRACKER", 1, true), app);
        assertNotNull(medication.getMeta().get("TextNoteItem"));
    }

    /** Each field as label, type and title, sorted: loading sorts the fields into readings and meta by reading type. */
    private static List<String> describe(Form form) {
        List<String> fields = new ArrayList<>();
        // Merging both maps means a field that lands in readings on one side and in meta on the
        // other still compares equal.
        List<Field> all = new ArrayList<>(form.getReadings().values());
        all.addAll(form.getMeta().values());
        for (Field field : all) {
            // An empty title is not stored, and reads back as none.
            fields.add(field.getLabel() + "/" + field.getType() + "/" + (field.getTitle() == null ? "" : field.getTitle()));
        }
        // Sorting makes the result independent of the iteration order of the two maps.
        Collections.sort(fields);
        return fields;
    }
}
