/*
 * Shows a food's name, serving size and a fixed set of nutrient amounts taken from intent extras.
 * The "nutrientDetails" extra is parsed as JSON, and the object under its own "nutrientDetails"
 * key is kept. Each nutrient is then looked up by key, its nutrientValue text is parsed and
 * rounded to a whole number, and the result is written with its nutrientUnit into its TextView.
 * Every nutrient sits in its own try block, so a missing or bad one leaves its view as laid out
 * while the rest are still filled. The home button closes the activity.
 */
package com.renmevex.renmevex.forms.meal.fooditem.search;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;

import org.json.JSONObject;

public class NutritionDetailActivity extends SuperActionBarActivity {

    private static final String TAG = "NutritionDetailActivity";
    private JSONObject mNutritionDetailsJson;
    /**
     * Scratch value reused by every nutrient block; only the current block's parse matters.
     */
    private Double mDouble;

    public static final String EXTRA_SUCCESS = "success";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nutrition_detail);
        // The up arrow shown here is handled as android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        initUI();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        switch (item.getItemId()) {

            // Handle Menu Item Selected.
            case android.R.id.home:
                // Closing returns to whatever activity started this one.
                finish();
                result = true;
                break;

            default:
                // Any other menu item goes to the superclass handling.
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Must run after setContentView, since every lookup here assumes the detail layout's views
     * exist.
     */
    void initUI() {
        TextView textView = (TextView) findViewById(R.id.name);
        textView.setText(getIntent().getStringExtra("food_name"));
        textView = (TextView) findViewById(R.id.nutrient_serving_size);
        // Appends to the layout's label text rather than replacing it; a missing extra is appended
        // as "null" by string concatenation.
        textView.append(" " + getIntent().getStringExtra("servingSize"));
        try {

            // Parse, then narrow to the nested object. If either step fails, the field keeps its
            // prior value (null on first run); every nutrient block below then throws and is
            // caught, and all values stay as laid out.
            mNutritionDetailsJson = new JSONObject(getIntent().getStringExtra("nutrientDetails"));
            mNutritionDetailsJson = mNutritionDetailsJson.getJSONObject("nutrientDetails");
        } catch (Exception e) {
            LogManager.getLogManager(this).log(LogType.ERROR, e);
        }
        try {
            textView = (TextView) findViewById(R.id.totalFat_value);
            // optString gives an empty string for a missing nutrientValue, which parseDouble
            // rejects, sending control to the catch. Example: value "12.5" with unit "g" shows "13
            // g", since Math.round returns the nearest long with halves rounded up.
            mDouble = Double.parseDouble(mNutritionDetailsJson.getJSONObject("totalFat").optString(
                    "nutrientValue"));
            textView.setText(Math.round(mDouble) + " "
                    + mNutritionDetailsJson.getJSONObject("totalFat").optString(
                            "nutrientUnit"));
        } catch (Exception exp) {
            Log.w(TAG, "totalFat is not present");
        }
        try {
            textView = (TextView) findViewById(R.id.saturated_value);
            // The three fatty-acid blocks follow the same read, round and unit pattern, each with
            // its own key and view.
            mDouble = Double.parseDouble(mNutritionDetailsJson.getJSONObject("fattyAcidsTotalSaturated").optString("nutrientValue"));
            textView.setText(Math.round(mDouble) + " "
                    + mNutritionDetailsJson.getJSONObject("fattyAcidsTotalSaturated").optString("nutrientUnit"));
        } catch (Exception exp) {
            Log.w(TAG, "Saturated is not present");
        }
        try {
            textView = (TextView) findViewById(R.id.polyunsaturated_value);
            mDouble = Double.parseDouble(mNutritionDetailsJson.getJSONObject("fattyAcidsTotalPolyunsaturated").optString("nutrientValue"));
            textView.setText(Math.round(mDouble) + " "
                    + mNutritionDetailsJson.getJSONObject("fattyAcidsTotalPolyunsaturated").optString("nutrientUnit"));
        } catch (Exception exp) {
            Log.w(TAG, "Polysaturated is not present");
        }
        try {
            textView = (TextView) findViewById(R.id.monounsaturated_value);
            mDouble = Double.parseDouble(mNutritionDetailsJson.getJSONObject("fattyAcidsTotalMonounsaturated").optString("nutrientValue"));
            textView.setText(Math.round(mDouble) + " "
                    + mNutritionDetailsJson.getJSONObject("fattyAcidsTotalMonounsaturated").optString("nutrientUnit"));
        } catch (Exception exp) {
            Log.w(TAG, "Monounsaturated is not present");
        }
        try {
            // Cholesterol, sodium and potassium use the same pattern, and a failure only logs a
            // warning.
            textView = (TextView) findViewById(R.id.cholesterol_value);
            mDouble = Double.parseDouble(mNutritionDetailsJson.getJSONObject("cholesterol").optString(
                    "nutrientValue"));
            textView.setText(Math.round(mDouble) + " "
                    + mNutritionDetailsJson.getJSONObject("cholesterol").optString("nutrientUnit"));
        } catch (Exception exp) {
            Log.w(TAG, "cholesterol is not present");
        }
        try {
            textView = (TextView) findViewById(R.id.sodium_value);
            mDouble = Double.parseDouble(mNutritionDetailsJson.getJSONObject("sodium").optString("nutrientValue"));
            textView.setText(Math.round(mDouble) + " "
                    + mNutritionDetailsJson.getJSONObject("sodium").optString("nutrientUnit"));
        } catch (Exception exp) {
            Log.w(TAG, "sodium is not present");
        }
        try {
            textView = (TextView) findViewById(R.id.potassium_value);
            mDouble = Double.parseDouble(mNutritionDetailsJson.getJSONObject("potassium").optString(
                    "nutrientValue"));
            textView.setText(Math.round(mDouble) + " "
                    + mNutritionDetailsJson.getJSONObject("potassium").optString("nutrientUnit"));
        } catch (Exception exp) {
            Log.w(TAG, "potassium is not present");
        }
        try {
            // Carbohydrate, fiber and sugar follow; the sugar value comes from the key suarsTotal.
            textView = (TextView) findViewById(R.id.total_carbs);
            mDouble = Double.parseDouble(mNutritionDetailsJson.getJSONObject("carbohydrate").optString(
                    "nutrientValue"));
            textView.setText(Math.round(mDouble) + " "
                    + mNutritionDetailsJson.getJSONObject("carbohydrate").optString(
                            "nutrientUnit"));
        } catch (Exception exp) {
            Log.w(TAG, "total_carbs is not present");
        }

        try {
            textView = (TextView) findViewById(R.id.dietry_fiber);
            mDouble = Double.parseDouble(mNutritionDetailsJson.getJSONObject("fiberTotalDietary")
                    .optString("nutrientValue"));
            textView.setText(Math.round(mDouble) + " "
                    + mNutritionDetailsJson.getJSONObject("fiberTotalDietary").optString("nutrientUnit"));
        } catch (Exception exp) {
            Log.w(TAG, "fiberTotalDietary is not present");
        }
        try {
            textView = (TextView) findViewById(R.id.sugar_value);
            mDouble = Double.parseDouble(mNutritionDetailsJson.getJSONObject("suarsTotal").optString(
                    "nutrientValue"));
            textView.setText(Math.round(mDouble) + " "
                    + mNutritionDetailsJson.getJSONObject("suarsTotal").optString("nutrientUnit"));
        } catch (Exception exp) {
            Log.w(TAG, "suarsTotal is not present");
        }

        try {
            // Protein uses the same pattern; as in the blocks above, a failure only produces a
            // warning.
            textView = (TextView) findViewById(R.id.protein_value);
            mDouble = Double.parseDouble(mNutritionDetailsJson.getJSONObject("protein").optString(
                    "nutrientValue"));
            textView.setText(Math.round(mDouble) + " "
                    + mNutritionDetailsJson.getJSONObject("protein").optString("nutrientUnit"));
        } catch (Exception exp) {
            Log.w(TAG, "protein is not present");
        }
        try {
            textView = (TextView) findViewById(R.id.vitaminA);
            mDouble = Double.parseDouble(mNutritionDetailsJson.getJSONObject("vitaminARae").optString("nutrientValue"));
            textView.setText(Math.round(mDouble) + " "
                    + mNutritionDetailsJson.getJSONObject("vitaminARae").optString("nutrientUnit"));
        } catch (Exception exp) {
            // Unlike most blocks, a vitamin A failure is also logged as an error, and the view is
            // given a zero value.
            Log.w(TAG, "vitaminARae is not present");
            LogManager.getLogManager(this).log(LogType.ERROR, exp);
            // If vitaminARae exists but its value cannot be parsed, "0 " plus its unit is shown,
            // with an empty unit when nutrientUnit is missing; if the object itself is missing,
            // getJSONObject throws again and that error is logged instead.
            try {
                // Fall back to a zero value with the unit, if the unit is known
                textView.setText("0 " + mNutritionDetailsJson.getJSONObject("vitaminARae").optString("nutrientUnit"));
            } catch (Exception e) {
                LogManager.getLogManager(this).log(LogType.ERROR, e);
            }
        }

        try {
            textView = (TextView) findViewById(R.id.vitaminC);
            mDouble = Double.parseDouble(mNutritionDetailsJson.getJSONObject("vitaminC").optString("nutrientValue"));
            textView.setText(Math.round(mDouble) + " "
                    + mNutritionDetailsJson.getJSONObject("vitaminC").optString("nutrientUnit"));
        } catch (Exception exp) {
            // Vitamin C failures are logged as an error before the warning, with no zero fallback.
            LogManager.getLogManager(this).log(LogType.ERROR, exp);
            Log.w(TAG, "vitaminC is not present");
        }
        try {
            // Calcium and iron close the list with the plain warning-only pattern.
            textView = (TextView) findViewById(R.id.calcium_value);
            mDouble = Double.parseDouble(mNutritionDetailsJson.getJSONObject("calcium").optString("nutrientValue"));
            textView.setText(Math.round(mDouble) + " "
                    + mNutritionDetailsJson.getJSONObject("calcium").optString("nutrientUnit"));
        } catch (Exception exp) {
            Log.w(TAG, "Calcium is not present");
        }
        try {
            textView = (TextView) findViewById(R.id.iron_value);
            mDouble = Double.parseDouble(mNutritionDetailsJson.getJSONObject("iron").optString(
                    "nutrientValue"));
            textView.setText(Math.round(mDouble) + " "
                    + mNutritionDetailsJson.getJSONObject("iron").optString("nutrientUnit"));
        } catch (Exception exp) {
            Log.w(TAG, "iron is not present");
        }

    }
}
