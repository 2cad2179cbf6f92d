/*
 * Picks the first "apple" result, sets its portion and number of servings, and checks the calories
 * the edit screen shows. The test then opens the nutrition details for the same choice and finally
 * adds the food to the meal form. The screens are reached in order: form, then search, then edit,
 * then details. They are closed back down the same way.
 */
package com.renmevex.renmevex.meal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.renmevex.renmevex.AppTest;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.TestAccount;
import com.renmevex.renmevex.Ui;
import com.renmevex.renmevex.forms.FormActivity;
import com.renmevex.renmevex.forms.meal.fooditem.search.EditFoodActivity;
import com.renmevex.renmevex.forms.meal.fooditem.search.NutritionDetailActivity;
import com.renmevex.renmevex.forms.meal.fooditem.search.SearchActivity;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class EditFoodTest extends AppTest {

    @Test
    public void portionAndServingsSetTheCaloriesAndDoneAddsTheFood() throws Exception {
        FormActivity form = MealScreens.openMealForm(TestAccount.create("HEARTWELL").signIn());
        form.findViewById(R.id.btn_search_image).performClick();
        SearchActivity search = Ui.next(form);
        // The first row of the "apple" results is tapped to open it for editing.
        FoodSearchTest.search(search, "apple").getView(0, null, null).performClick();
        EditFoodActivity edit = Ui.next(search);
        Spinner portion = (Spinner) edit.findViewById(R.id.serving_size);
        // The portion spinner gets its adapter only after the food's portions have loaded.
        Ui.waitFor("the food's portions", () -> portion.getAdapter() != null);
        TextView calories = (TextView) edit.findViewById(R.id.cal);

        // an apple: 52 kcal per 100 g; a medium one is 182 g, a cup of slices 109 g
        MealScreens.select(portion, "1 medium");
        // With two medium apples, 2 times 182 g is 364 g, and 364 times 52 divided by 100 is about
        // 189.3, shown as "189 cal".
        MealScreens.select((Spinner) edit.findViewById(R.id.serving_spinner), "2.00");
        assertEquals("189 cal", calories.getText().toString());
        // The two servings stay selected, so 2 times 109 g is 218 g, and 218 times 52 divided by
        // 100 is about 113.4, shown as "113 cal".
        MealScreens.select(portion, "1 cup slices");
        assertEquals("113 cal", calories.getText().toString());

        edit.findViewById(R.id.info_blue).performClick();
        // The details screen starts only after the nutrients are fetched, so the code waits for a
        // started activity before taking it.
        Ui.waitFor("the nutrients", () -> shadowOf(edit).peekNextStartedActivity() != null);
        NutritionDetailActivity nutrients = Ui.next(edit);
        assertEquals("Apple, raw", ((TextView) nutrients.findViewById(R.id.name)).getText().toString());
        assertEquals("30 g", ((TextView) nutrients.findViewById(R.id.total_carbs)).getText().toString());

        // Done adds the food with the current choice, and the form then lists it first.
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.done));
        MealScreens.back(edit, search);
        MealScreens.back(search, form);
        assertEquals("Apple, raw", MealScreens.name(((ViewGroup) form.findViewById(R.id.container_optional_fields)).getChildAt(0)));
    }
}
