/*
 * Checks that changing an uploaded meal reaches both the server and the device. A meal with two
 * searched foods and one custom food is saved and uploaded through MealScreens, then reopened from
 * its journal row. Its first item is doubled in servings and its second is swiped away before it
 * is saved again. The test polls the server's newest meal until it holds two items and checks
 * their names, portions and calories. It then polls the local entry until its food names match the
 * server's.
 */
package com.renmevex.renmevex.meal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.Spinner;

import com.renmevex.renmevex.AppTest;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.TestAccount;
import com.renmevex.renmevex.Ui;
import com.renmevex.renmevex.forms.FormActivity;
import com.renmevex.renmevex.forms.meal.fooditem.search.EditFoodActivity;
import com.renmevex.renmevex.home.HomeActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

public class MealUpdateTest extends AppTest {

    /**
     * Returns the food items of element 0 of the server's getLogs answer, which serverMeals gives
     * newest first, so with one meal logged this is that meal's list. It logs in anew on each
     * call, so inside waitFor each poll makes a fresh request.
     */
    private static JSONArray foods(TestAccount account) throws Exception {
        return MealScreens.serverMeals(account).getJSONObject(0).getJSONObject("details").getJSONArray("foodItems");
    }

    @Test
    public void editingAnUploadedMealSendsTheChangedAndRemovedItems() throws Exception {
        TestAccount account = TestAccount.create("HEARTWELL");
        HomeActivity home = account.signIn();
        FormActivity form = MealScreens.openMealForm(home);
        MealScreens.addFromSearch(form, "apple", "Apple, raw", "1 medium", "1.00");
        MealScreens.addFromSearch(form, "banana", "Banana, raw", "1 medium", "1.00");
        MealScreens.addCustom(form, "Lentil soup", "180");
        MealScreens.save(form, home);

        MealScreens.journalRow(home).performClick();
        FormActivity change = Ui.next(home);
        // Reopening from the journal needs the same calling activity that openMealForm sets, so
        // that back can hand the saved result to the home screen.
        shadowOf(change).setCallingActivity(home.getComponentName());
        ViewGroup list = (ViewGroup) change.findViewById(R.id.container_optional_fields);
        // One row per food added above, in the order they were added: apple, banana, then the
        // custom soup.
        assertEquals(3, list.getChildCount());
        list.getChildAt(0).performClick();
        EditFoodActivity edit = Ui.next(change);
        Spinner servings = (Spinner) edit.findViewById(R.id.serving_spinner);
        // The servings selection is only read once the food's portions have loaded, so the test
        // first waits on the portion spinner's adapter.
        Ui.waitFor("the food's portions", () -> ((Spinner) edit.findViewById(R.id.serving_size)).getAdapter() != null);
        assertEquals("1.00", servings.getSelectedItem());
        MealScreens.select(servings, "2.00");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.done));
        MealScreens.back(edit, change);
        // the list is built anew with the changed item
        MealFormTest.swipe(((ViewGroup) change.findViewById(R.id.container_optional_fields)).getChildAt(1));
        change.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        MealScreens.back(change, home);
        // The id comes from the result intent the form set on finishing, and is used at the end to
        // reread the local entry.
        long id = shadowOf(change).getResultIntent().getLongExtra("ENTRY_ID", -1);

        // Polling for two items waits until the server has taken the removal, since an early read
        // may still show all three.
        Ui.waitFor("the change on the server", () -> foods(account).length() == 2);
        JSONObject apple = foods(account).getJSONObject(0);
        assertEquals("Apple, raw", apple.getString("foodName"));
        assertEquals(2, apple.getDouble("numOfPortion"), 0.001);
        // 2 servings of one medium apple give 2 × 94.64 kcal (182 g at 52 kcal per 100 g) =
        // 189.28, checked to within 0.01.
        assertEquals(189.28, apple.getDouble("calories"), 0.01);
        // The custom food follows the apple, and the removed banana is gone.
        assertEquals("Lentil soup", foods(account).getJSONObject(1).getString("foodName"));
        // the device keeps the same foods: the removed one gone, the custom food still there
        Ui.waitFor("the entry as on the server", () -> {
            List<String> names = new ArrayList<>();
            MealScreens.foods(home, MealScreens.entry(home, id)).forEach(food -> names.add(food.getFoodItemName()));
            // List.equals also compares order, so the local children must come in the same
            // apple-then-soup order as on the server.
            return names.equals(List.of("Apple, raw", "Lentil soup"));
        });
    }
}
