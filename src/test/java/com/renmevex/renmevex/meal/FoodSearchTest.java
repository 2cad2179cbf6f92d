/*
 * Checks the food search screen. The search helper types a text, fires the keyboard's search
 * action and waits for a new FactualFoodSearchAdapter. It returns that adapter, and the other meal
 * tests use it too. The tests check paging, where more results are loaded in place of a last row.
 * They also check that searching again builds a fresh list without duplicates, and that a search
 * with no match answers with a dialog.
 */
package com.renmevex.renmevex.meal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import com.renmevex.renmevex.AppTest;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.TestAccount;
import com.renmevex.renmevex.Ui;
import com.renmevex.renmevex.forms.FormActivity;
import com.renmevex.renmevex.forms.meal.fooditem.search.FactualFoodSearchAdapter;
import com.renmevex.renmevex.forms.meal.fooditem.search.SearchActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class FoodSearchTest extends AppTest {

    static ListAdapter search(SearchActivity screen, String text) throws Exception {
        AutoCompleteTextView field = (AutoCompleteTextView) screen.findViewById(R.id.search);
        // The adapter from before the search is kept so that the wait below needs a new one, not
        // the old results.
        ListAdapter before = field.getAdapter();
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Ui.waitFor("results", () -> field.getAdapter() != before && field.getAdapter() instanceof FactualFoodSearchAdapter);
        return field.getAdapter();
    }

    @Test
    public void searchShowsPagesOfTwentyAndLoadsMore() throws Exception {
        FormActivity form = MealScreens.openMealForm(TestAccount.create("HEARTWELL").signIn());
        form.findViewById(R.id.btn_search_image).performClick();
        SearchActivity screen = Ui.next(form);
        ListAdapter results = search(screen, "raw");
        // 21 foods match: the first page and a "load more" row
        assertEquals(21, results.getCount());
        assertEquals("Apple, raw", MealScreens.name(results.getView(0, null, null)));
        results.getView(20, null, null).performClick();
        // Tapping the last row loads the next page. Item 20 stops being the "last_row" marker and
        // becomes a real food.
        Ui.waitFor("the second page", () -> !"last_row".equals(results.getItem(20)));
        // 21 rows after loading means all 21 foods are shown and no "load more" row is left.
        assertEquals(21, results.getCount());
    }

    @Test
    public void searchingAgainShowsEachFoodOnceAndNothingFoundIsSaid() throws Exception {
        FormActivity form = MealScreens.openMealForm(TestAccount.create("HEARTWELL").signIn());
        form.findViewById(R.id.btn_search_image).performClick();
        SearchActivity screen = Ui.next(form);
        ListAdapter first = search(screen, "apple");
        assertEquals(2, first.getCount());
        ListAdapter again = search(screen, "apple");
        // A repeated search gets a new adapter with the same two foods, so earlier results are not
        // appended.
        assertNotSame(first, again);
        assertEquals(2, again.getCount());

        ((AutoCompleteTextView) screen.findViewById(R.id.search)).setText("zucchini");
        ((AutoCompleteTextView) screen.findViewById(R.id.search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // the busy dialog shows first; the answer comes after it
        Ui.waitFor("the answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals("No Data found for \"zucchini\" !", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
