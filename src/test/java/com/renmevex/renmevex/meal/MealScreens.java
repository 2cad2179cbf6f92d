package com.renmevex.renmevex.meal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.TestAccount;
import com.renmevex.renmevex.Ui;
import com.renmevex.renmevex.forms.FormActivity;
import com.renmevex.renmevex.forms.meal.fooditem.customfood.CustomFoodActivity;
import com.renmevex.renmevex.forms.meal.fooditem.search.EditFoodActivity;
import com.renmevex.renmevex.forms.meal.fooditem.search.FactualFoodSearchAdapter;
import com.renmevex.renmevex.forms.meal.fooditem.search.SearchActivity;
import com.renmevex.renmevex.home.HomeActivity;
import com.renmevex.renmevex.home.journal.JournalRowItem;
import com.renmevex.renmevex.vibrentservice.entitiy.Field;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.FormCategory;
import com.renmevex.renmevex.vibrentservice.util.FoodItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What the meal tests do on the screens: open a Meal entry, add foods, go back with a result, save; and what they look at. */
final class MealScreens {
    private MealScreens() {
    }

    /** Taps "add a log entry" on the home screen, then "Meal" in the list it shows. */
    static FormActivity openMealForm(HomeActivity home) throws Exception {
        home.findViewById(R.id.add_log).performClick();
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.log_entry_option_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if ("Meal".contentEquals(((TextView) row.findViewById(R.id.log_entry_title)).getText())) {
                row.performClick();
                FormActivity form = Ui.next(home);
                // started for a result, as the home screen does
                shadowOf(form).setCallingActivity(home.getComponentName());
                return form;
            }
        }
        throw new AssertionError("no Meal entry to add");
    }

    /** The finished screen's result goes back to the screen that started it, as Android does. */
    static void back(Activity finished, Activity caller) throws Exception {
        assertTrue(finished.getClass().getSimpleName() + " is still open", finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        Ui.waitFor("the result", () -> true);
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

    /** Searches the foods from the meal entry, picks one with its portion and servings, and adds it with Done. */
    static void addFromSearch(FormActivity form, String query, String food, String portion, String servings) throws Exception {
        form.findViewById(R.id.btn_search_image).performClick();
        SearchActivity search = Ui.next(form);
        AutoCompleteTextView field = (AutoCompleteTextView) search.findViewById(R.id.search);
        field.setText(query);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Ui.waitFor("results", () -> field.getAdapter() instanceof FactualFoodSearchAdapter);
        for (int i = 0; i < field.getAdapter().getCount(); i++) {
            if (food.equals(field.getAdapter().getItem(i))) {
                field.getAdapter().getView(i, null, null).performClick();
            }
        }
        EditFoodActivity edit = Ui.next(search);
        Spinner portions = (Spinner) edit.findViewById(R.id.serving_size);
        Ui.waitFor("the food's portions", () -> portions.getAdapter() != null);
        select(portions, portion);
        select((Spinner) edit.findViewById(R.id.serving_spinner), servings);
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.done));
        back(edit, search);
        back(search, form);
    }

    /** Saves the entry and returns its journal id once the home screen has uploaded it. */
    static long save(FormActivity form, HomeActivity home) throws Exception {
        form.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        back(form, home);
        long id = shadowOf(form).getResultIntent().getLongExtra("ENTRY_ID", -1);
        // the upload saves the entry anew before the food ids come back, and that save writes its children
        // one by one: an entry read in between may have none yet
        Ui.waitFor("the upload", () -> {
            Form entry = entry(home, id);
            List<FoodItem> foods = foods(home, entry);
            for (FoodItem food : foods) {
                if (!food.isDeleted() && food.getServerId() <= 0) {
                    return false;
                }
            }
            return entry.getServerId() > 0 && !foods.isEmpty();
        });
        return id;
    }

    /** The food items a meal entry holds, as its child forms keep them (the object or its JSON text). */
    static List<FoodItem> foods(Context context, Form meal) {
        List<FoodItem> foods = new ArrayList<FoodItem>();
        for (Form child : meal.getChildren()) {
            Field field = child.getMeta().get(context.getString(R.string.food_item_object_label));
            if (field != null && field.getValue() != null) {
                foods.add(field.getValue() instanceof FoodItem ? (FoodItem) field.getValue()
                        : new Gson().fromJson(field.getValue().toString(), FoodItem.class));
            }
        }
        return foods;
    }

    static Form entry(Activity screen, long id) {
        return Form.getJournalEntry(screen, id, FormCategory.getCategoryFromName("LOG_ENTRY_FORM"));
    }

    /** The user's meals as the server keeps them (its getLogs answer), newest first. */
    static JSONArray serverMeals(TestAccount account) throws Exception {
        String token = TestAccount.post("login", new JSONObject().put("userName", account.userName)
                .put("password", TestAccount.PASSWORD), null).getJSONObject("userAccountDetails").getString("authToken");
        return TestAccount.post("getLogs", new JSONObject().put("loggedInUserId", account.userId)
                .put("logTypes", new JSONArray().put(9)), token).getJSONArray("logs");
    }

    /** Adds a custom food of one serving from the meal entry. */
    static void addCustom(FormActivity form, String name, String calories) throws Exception {
        form.findViewById(R.id.btn_custom_food).performClick();
        CustomFoodActivity custom = Ui.next(form);
        ((EditText) custom.findViewById(R.id.custom_food_name)).setText(name);
        ((EditText) custom.findViewById(R.id.custom_serving_size)).setText("1 serving");
        ((EditText) custom.findViewById(R.id.custom_calories)).setText(calories);
        custom.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        back(custom, form);
    }

    /** The first entry's row in the home screen's journal, as shown there. */
    static View journalRow(HomeActivity home) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ViewGroup journal = (ViewGroup) home.findViewById(R.id.journal);
        for (int i = 0; i < journal.getChildCount(); i++) {
            if (journal.getChildAt(i).getTag() instanceof JournalRowItem) {
                return journal.getChildAt(i);
            }
        }
        throw new AssertionError("no entry in the journal");
    }

    /** The row's shown name (list rows show it in R.id.name). */
    static String name(View row) {
        return ((TextView) row.findViewById(R.id.name)).getText().toString();
    }
}
