/*
 * Runs one meal through its whole life: a searched apple is added and saved, and the upload is
 * checked both on the server and in the local entry. The test then checks the journal row's title
 * and the search screen's frequent list. Finally a long press with confirmation deletes the meal,
 * and the test waits until the server lists no meals. MealScreens.save returns only after the
 * entry and its foods have server ids, so the reads right after it need no waiting.
 */
package com.renmevex.renmevex.meal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.renmevex.renmevex.AppTest;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.TestAccount;
import com.renmevex.renmevex.Ui;
import com.renmevex.renmevex.forms.FormActivity;
import com.renmevex.renmevex.forms.meal.fooditem.search.SearchActivity;
import com.renmevex.renmevex.home.HomeActivity;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.util.FoodItem;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MealUploadTest extends AppTest {

    @Test
    public void aSavedMealIsUploadedShownWithItsCaloriesAndDeleted() throws Exception {
        TestAccount account = TestAccount.create("HEARTWELL");
        HomeActivity home = account.signIn();
        FormActivity form = MealScreens.openMealForm(home);
        // a medium apple: 182 g at 52 kcal per 100 g
        MealScreens.addFromSearch(form, "apple", "Apple, raw", "1 medium", "1.00");
        long id = MealScreens.save(form, home);

        JSONObject meal = MealScreens.serverMeals(account).getJSONObject(0).getJSONObject("details");
        assertEquals(1, meal.getInt("mealTypeId"));
        assertEquals("Apple, raw", meal.getJSONArray("foodItems").getJSONObject(0).getString("foodName"));
        // 182 g × 52 kcal / 100 g = 94.64 kcal for one serving of one medium apple.
        assertEquals(94.64, meal.getDouble("totalCalories"), 0.01);
        Form saved = MealScreens.entry(home, id);
        assertTrue(saved.getServerId() > 0);
        // The apple is the only food added, so it sits at index 0.
        FoodItem apple = MealScreens.foods(home, saved).get(0);
        assertTrue("the item has its server id", apple.getServerId() > 0);
        assertEquals("the item has its nutrients", 0.55, apple.getProtein(), 0.01);

        // The title shows the total rounded: 94.64 becomes 95.
        assertEquals("Breakfast, 95 cal", ((TextView) MealScreens.journalRow(home).findViewById(R.id.title)).getText().toString());

        // the food is now a frequent breakfast food, listed when searching for the next breakfast
        FormActivity next = MealScreens.openMealForm(home);
        next.findViewById(R.id.btn_search_image).performClick();
        SearchActivity search = Ui.next(next);
        ListView frequent = (ListView) search.findViewById(R.id.frequent_meal_options);
        // Row 0 of the frequent list is the only food logged so far.
        assertEquals("Apple, raw", MealScreens.name(frequent.getAdapter().getView(0, null, frequent)));

        MealScreens.journalRow(home).performLongClick();
        // The positive button of the latest alert dialog confirms the deletion that the long press
        // asks for.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The deletion reaches the server asynchronously, so the test polls until the newest-first
        // list is empty.
        Ui.waitFor("the meal deleted", () -> MealScreens.serverMeals(account).length() == 0);
    }
}
