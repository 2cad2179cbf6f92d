/*
 * Fills a whole meal form and checks what reaches the server. The test picks the "Snack" type,
 * adds two custom foods and removes the second with a swipe. It then fills the optional details
 * and saves. It then asserts the meal type, the single remaining food, its calories and the
 * details, which arrive as a JSON string inside the meal. Finally, it checks that the saved food
 * appears among the frequent foods and reopens with its calories.
 */
package com.renmevex.renmevex.meal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renmevex.renmevex.AppTest;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.TestAccount;
import com.renmevex.renmevex.Ui;
import com.renmevex.renmevex.forms.FormActivity;
import com.renmevex.renmevex.forms.meal.fooditem.search.EditFoodActivity;
import com.renmevex.renmevex.forms.meal.fooditem.search.SearchActivity;
import com.renmevex.renmevex.home.HomeActivity;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;

public class MealFormTest extends AppTest {

    /** The spinner among the views that offers this entry. */
    private static Spinner spinnerWith(View view, String entry) {
        // A spinner matches when any of its items, turned into a string, equals the entry.
        if (view instanceof Spinner) {
            for (int i = 0; i < ((Spinner) view).getCount(); i++) {
                if (entry.equals(String.valueOf(((Spinner) view).getItemAtPosition(i)))) {
                    return (Spinner) view;
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Spinner found = spinnerWith(((ViewGroup) view).getChildAt(i), entry);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger drags the row most of the way across to the right and lets go. */
    static void swipe(View row) {
        // The main looper is run for 100 ms first, so the row has been laid out and has a width to
        // swipe across.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        float width = row.getWidth();
        long down = SystemClock.uptimeMillis();
        // The touch starts at (10, 10), moves to 40% and then 80% of the row's width, and lifts at
        // 80%. The events are 100 ms apart, all at the same height.
        row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, width * 0.4f, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_MOVE, width * 0.8f, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(down, down + 300, MotionEvent.ACTION_UP, width * 0.8f, 10, 0));
        // One second of looper time lets the swipe's follow-up run, so the row is gone when the
        // child count is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void theMealsTypeItemsAndDetailsAreSaved() throws Exception {
        TestAccount account = TestAccount.create("HEARTWELL");
        HomeActivity home = account.signIn();
        FormActivity form = MealScreens.openMealForm(home);
        // The meal-type spinner is found by the "Snack" entry it offers, not by id.
        MealScreens.select(spinnerWith(form.getWindow().getDecorView(), "Snack"), "Snack");
        MealScreens.addCustom(form, "Trail mix", "200");
        MealScreens.addCustom(form, "Granola bar", "150");
        ViewGroup list = (ViewGroup) form.findViewById(R.id.container_optional_fields);
        assertEquals(2, list.getChildCount());
        // The second row, Granola bar, is swiped away, leaving only Trail mix.
        swipe(list.getChildAt(1));
        assertEquals(1, list.getChildCount());
        assertEquals("Trail mix", MealScreens.name(list.getChildAt(0)));

        form.findViewById(R.id.add_option).performClick();
        ((EditText) form.findViewById(R.id.where)).setText("Kitchen");
        ((EditText) form.findViewById(R.id.with_whom)).setText("Family");
        ((EditText) form.findViewById(R.id.reason_to_eat)).setText("Hungry");
        ((EditText) form.findViewById(R.id.what_i_was_doing)).setText("Reading");
        // The details fields are reached through add_option before they are filled. The meal is
        // then saved back to the home screen.
        MealScreens.save(form, home);

        JSONObject meal = MealScreens.serverMeals(account).getJSONObject(0).getJSONObject("details");
        // The Snack choice is stored as meal type id 3.
        assertEquals(3, meal.getInt("mealTypeId"));
        assertEquals(1, meal.getJSONArray("foodItems").length());
        assertEquals("Trail mix", meal.getJSONArray("foodItems").getJSONObject(0).getString("foodName"));
        // Only the remaining food counts, so the total is 200 and not 350.
        assertEquals(200, meal.getDouble("totalCalories"), 0.01);
        // The details are a JSON string inside the meal and are parsed on their own.
        JSONObject details = new JSONObject(meal.getString("mealMetaInfo"));
        assertEquals("Kitchen", details.getString("location"));
        assertEquals("Family", details.getString("withWhom"));
        assertEquals("Hungry", details.getString("reason"));
        assertEquals("Reading", details.getString("activity"));

        // the custom food is now a frequent food, and it opens again with its calories
        FormActivity next = MealScreens.openMealForm(home);
        next.findViewById(R.id.btn_search_image).performClick();
        SearchActivity search = Ui.next(next);
        // The frequent foods from all meals are listed after this tap, and the first of them is
        // the saved custom food.
        search.findViewById(R.id.frequent_from_all_meal_text).performClick();
        ListView frequent = (ListView) search.findViewById(R.id.frequent_meal_options);
        frequent.getAdapter().getView(0, null, frequent).performClick();
        EditFoodActivity edit = Ui.next(search);
        Ui.waitFor("the food's portions", () -> ((Spinner) edit.findViewById(R.id.serving_size)).getAdapter() != null);
        // With the food's own single serving, the edit screen shows the 200 calories it was saved
        // with.
        assertEquals("200 cal", ((TextView) edit.findViewById(R.id.cal)).getText().toString());
    }
}
