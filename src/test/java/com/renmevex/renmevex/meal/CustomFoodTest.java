/*
 * Adds a custom food with per-serving nutrients and two servings, then opens it again from the
 * meal list. The meal stores the totals: 200 calories times 2 servings is 400, and 6 g of protein
 * times 2 is 12. Reopening shows one serving's values and the chosen quantity. Saving without
 * changes must replace the item, not add a second one, and must not multiply the values again.
 */
package com.renmevex.renmevex.meal;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.renmevex.renmevex.AppTest;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.TestAccount;
import com.renmevex.renmevex.Ui;
import com.renmevex.renmevex.forms.FormActivity;
import com.renmevex.renmevex.forms.meal.fooditem.customfood.CustomFoodActivity;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class CustomFoodTest extends AppTest {

    /**
     * Fills one text field of the custom food screen by its view id.
     */
    private static void type(CustomFoodActivity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void aCustomFoodIsAddedAndKeepsItsNutrientsWhenEditedAgain() throws Exception {
        FormActivity form = MealScreens.openMealForm(TestAccount.create("HEARTWELL").signIn());
        form.findViewById(R.id.btn_custom_food).performClick();
        CustomFoodActivity custom = Ui.next(form);
        type(custom, R.id.custom_food_name, "Trail mix");
        type(custom, R.id.custom_serving_size, "1 bag");
        type(custom, R.id.custom_calories, "200");
        type(custom, R.id.custom_protein, "6");
        MealScreens.select((Spinner) custom.findViewById(R.id.custom_serving_quantity), "2.00");
        custom.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        MealScreens.back(custom, form);
        ViewGroup list = (ViewGroup) form.findViewById(R.id.container_optional_fields);
        assertEquals("Trail mix", MealScreens.name(list.getChildAt(0)));
        // 200 calories per serving with 2.00 servings gives 400 for the item.
        assertEquals(400, MealScreens.foods(form, form.getForm()).get(0).getCalories(), 0.001);

        // tapping the item opens it again with one serving's values; saving it unchanged keeps them
        list.getChildAt(0).performClick();
        CustomFoodActivity again = Ui.next(form);
        // The field shows one serving's calories again, 400 divided by 2, and formatted as a
        // double.
        assertEquals("200.0", ((EditText) again.findViewById(R.id.custom_calories)).getText().toString());
        assertEquals("2.00", ((Spinner) again.findViewById(R.id.custom_serving_quantity)).getSelectedItem());
        again.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        MealScreens.back(again, form);
        // One item after the second save shows the item was replaced, not appended.
        assertEquals(1, MealScreens.foods(form, form.getForm()).size());
        // Still 400 and not 800, so the values were not doubled on top of the stored totals.
        assertEquals(400, MealScreens.foods(form, form.getForm()).get(0).getCalories(), 0.001);
        assertEquals(12, MealScreens.foods(form, form.getForm()).get(0).getProtein(), 0.001);
    }
}
