/*
 * Adds a food from a restaurant menu to a new meal by going four screens deep: the restaurant
 * list, its categories, the menu, then the food's edit screen. The test enters each screen by
 * tapping a named row through tap. After Done, each result is handed back one level at a time,
 * innermost first. The meal form should then hold exactly one item, whose name and calories are
 * checked.
 */
package com.renmevex.renmevex.meal;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.renmevex.renmevex.AppTest;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.TestAccount;
import com.renmevex.renmevex.Ui;
import com.renmevex.renmevex.forms.FormActivity;
import com.renmevex.renmevex.forms.meal.fooditem.restaurant.RestaurantCategoryActivity;
import com.renmevex.renmevex.forms.meal.fooditem.restaurant.RestaurantListActivity;
import com.renmevex.renmevex.forms.meal.fooditem.restaurant.RestaurantMenuActivity;
import com.renmevex.renmevex.forms.meal.fooditem.search.EditFoodActivity;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class RestaurantTest extends AppTest {

    /** Waits for the list to fill, then taps the row with this name and opens the screen it starts. */
    private static <T extends Activity> T tap(Activity screen, int listId, String name) throws Exception {
        ListView list = (ListView) screen.findViewById(listId);
        // Lists fill asynchronously, and an adapter with no rows yet would leave the loop below
        // with nothing to match.
        Ui.waitFor("the list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // The adapter's item itself is compared with the name, so the items must be the row
            // names as strings.
            if (name.equals(rows.getItem(i))) {
                rows.getView(i, null, list).performClick();
                // Only the first matching row is tapped; if none matches, the loop ends and the
                // assertion below fails.
                return Ui.next(screen);
            }
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void aRestaurantMenuItemIsAddedToTheMeal() throws Exception {
        FormActivity form = MealScreens.openMealForm(TestAccount.create("HEARTWELL").signIn());
        form.findViewById(R.id.btn_restaurant).performClick();
        RestaurantListActivity restaurants = Ui.next(form);
        RestaurantCategoryActivity categories = tap(restaurants, R.id.restaurant_list, "Corner Deli");
        RestaurantMenuActivity menu = tap(categories, R.id.restaurant_category_list, "Sandwiches");
        EditFoodActivity edit = tap(menu, R.id.restaurant_menu_list, "Grilled chicken sandwich");
        Spinner portion = (Spinner) edit.findViewById(R.id.serving_size);
        // Done is pressed only after the portions have loaded, leaving the default portion and
        // servings in place.
        Ui.waitFor("the food's portions", () -> portion.getAdapter() != null);
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.done));
        // Each back asserts that the screen it leaves has finished, so this order follows the
        // order in which the screens close.
        MealScreens.back(edit, menu);
        MealScreens.back(menu, categories);
        MealScreens.back(categories, restaurants);
        MealScreens.back(restaurants, form);
        ViewGroup list = (ViewGroup) form.findViewById(R.id.container_optional_fields);
        // One row for the single sandwich added.
        assertEquals(1, list.getChildCount());
        assertEquals("Grilled chicken sandwich", MealScreens.name(list.getChildAt(0)));
        // one sandwich of 230 g at 220 kcal per 100 g
        assertEquals(506, MealScreens.foods(form, form.getForm()).get(0).getCalories(), 0.01);
    }
}
