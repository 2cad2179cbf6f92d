/*
 * Lets the user enter or edit a custom food and returns it as a FoodItem to the activity that
 * started it. onCreate sets the layout, then initUI binds the fields and fills the serving
 * spinner, and only then does checkIntent prefill them from a Gson-encoded "food_item" extra;
 * checkIntent writes into those views, so it must run last. The form shows nutrients per serving
 * while the FoodItem stores totals, so checkIntent divides by the serving count and saveCustomFood
 * multiplies by the spinner choice. Save validates, builds or updates mFooditem, returns RESULT_OK
 * through EditFoodActivity.buildResultIntent and finishes; back and Up return RESULT_CANCELED.
 */
package com.renmevex.renmevex.forms.meal.fooditem.customfood;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.gson.Gson;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.forms.meal.fooditem.search.EditFoodActivity;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.util.DataSourceIds;
import com.renmevex.renmevex.vibrentservice.util.FoodItem;
import com.renmevex.renmevex.vibrentservice.util.GroupId;
import com.renmevex.renmevex.vibrentservice.util.InputTypeId;

public class CustomFoodActivity extends SuperActionBarActivity {

    private static final String TAG = "CustomFoodActivity";
    private EditText mFoodName;
    private EditText mCategory;
    private EditText mServingSize;
    private EditText mCalories;
    private EditText mProtein;
    private Spinner mServingQuantity;
    private EditText mCarbs;
    private EditText mFat;
    private EditText mSodium;
    private EditText mSugars;
    /**
     * Item being edited; it stays null unless checkIntent decodes one, and saveCustomFood creates
     * a new one only when it is still null, so an edit keeps the item's other fields.
     */
    private FoodItem mFooditem;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle("Add Custom Food");
        // The layout must be set before initUI, because findViewById finds nothing until then.
        setContentView(R.layout.custom_food_activity_);

        initUI();

        checkIntent();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void checkIntent() {
        // A missing or empty extra leaves mFooditem null, so the form keeps its blank defaults and
        // save creates a new item; a decode failure is only logged and has the same result.
        if (getIntent().getExtras() != null) {
            String foodString = getIntent().getStringExtra("food_item");
            if (foodString != null && foodString.length() > 0) {
                try {
                    mFooditem = new Gson().fromJson(foodString, FoodItem.class);
                } catch (Exception exp) {
                    LogManager.getLogManager(this).log(LogType.ERROR, exp);
                }
            }

            if (mFooditem != null) {

                mFoodName.setText(mFooditem.getFoodItemName());
                mCategory.setText(mFooditem.getCategory());
                mServingSize.setText(mFooditem.getPortionDescription());
                // Maps the serving count to a position in the array from initServingQuantity: 0.25
                // and 0.5 are positions 0 and 1, and the other values fit count/0.5 + 1 with
                // truncation, e.g. 0.75 gives (int)1.5 + 1 = 2 ("0.75") and 2.0 gives 4 + 1 = 5
                // ("2.00").
                if (mFooditem.getNoOfServings() == 0.25)
                    mServingQuantity.setSelection(0);
                else if (mFooditem.getNoOfServings() == 0.5)
                    mServingQuantity.setSelection(1);
                else {
                    int index = (int) (mFooditem.getNoOfServings() / 0.5) + 1;
                    mServingQuantity.setSelection(index);
                }
                // The item holds the nutrients of all its servings and the fields take one serving
                // (saving multiplies again), so 24.0 over 2 servings shows "12.0".
                double servings = mFooditem.getNoOfServings() > 0 ? mFooditem.getNoOfServings() : 1;
                mCalories.setText(mFooditem.getCalories() / servings + "");
                mProtein.setText(mFooditem.getProtein() / servings + "");
                mCarbs.setText(mFooditem.getCarbs() / servings + "");
                mFat.setText(mFooditem.getFat() / servings + "");
                mSugars.setText(mFooditem.getSugar() / servings + "");
                mSodium.setText(mFooditem.getSodium() / servings + "");

            }

        }
    }

    private void initUI() {

        // Binds the spinner and sets its adapter and default before checkIntent can select a
        // position in it.
        initServingQuantity();
        mFoodName = (EditText) findViewById(R.id.custom_food_name);
        mCategory = (EditText) findViewById(R.id.custom_category);
        mServingSize = (EditText) findViewById(R.id.custom_serving_size);
        mCalories = (EditText) findViewById(R.id.custom_calories);
        mProtein = (EditText) findViewById(R.id.custom_protein);
        mCarbs = (EditText) findViewById(R.id.custom_total_carbs);
        mFat = (EditText) findViewById(R.id.custom_total_fat);
        mSugars = (EditText) findViewById(R.id.custom_sugar);
        mSodium = (EditText) findViewById(R.id.custom_sodium);

    }

    private void initServingQuantity() {
        mServingQuantity = (Spinner) findViewById(R.id.custom_serving_quantity);
        // The order of this array is what the index formula in checkIntent relies on; position 3
        // ("1.00") is the default selected below.
        String[] servingSize = {"0.25", "0.50", "0.75", "1.00",
                "1.50", "2.00", "2.50", "3.00", "3.50", "4.00", "4.50",
                "5.00", "5.50", "6.00", "6.50", "7.00", "7.50", "8.00", "8.50", "9.00", "9.50", "10.00"};


        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_text, servingSize);
        mServingQuantity.setAdapter(adapter);
        mServingQuantity.setSelection(3);
    }

    /*
     * Validates that the required fields are not empty
     */
    public boolean foodValidation() {
        // Checks the name first, then the serving size, and shows a toast only for the first empty
        // one; text of only spaces counts as empty.
        boolean isFilled = false;

        if (mFoodName.getText().toString().trim().length() <= 0) {

            Toast.makeText(getApplicationContext(), "Enter Food Name", Toast.LENGTH_LONG).show();
            isFilled = false;
        } else if (mServingSize.getText().toString().trim().length() <= 0) {
            Toast.makeText(getApplicationContext(), "Enter Serving Size", Toast.LENGTH_LONG).show();
            isFilled = false;
        } else
            isFilled = true;
        return isFilled;
    }


    /**
     * Runs only when validation passes; on success it closes the screen, and on any unparsable
     * number it stays open.
     */
    private void saveCustomFood() {
        if (foodValidation()) {
            if (mFooditem == null) {
                // A new item gets an empty second argument, the custom-food data source and the
                // manual-search input type, and has its new-search flag set.
                mFooditem = new FoodItem(mFoodName.getText().toString().trim(),
                        "",
                        DataSourceIds.CUSTOM_FOOD,
                        InputTypeId.ManualSearch
                );
                mFooditem.setNewSearch(true);
            }
            try {
                // The serving count is read first because each nutrient below is per-serving input
                // multiplied by it, e.g. 12 protein at "2.00" stores 24.0. A blank nutrient field
                // leaves the stored value as it was, and category changes only when non-blank.
                mFooditem.setNoOfServings(Double.parseDouble(mServingQuantity.getSelectedItem().toString()));

                if (mProtein.getText().toString().trim().length() > 0) {
                    mFooditem.setProtein(Double.parseDouble(mProtein.getText().toString()) * mFooditem.getNoOfServings());
                }
                if (mCarbs.getText().toString().trim().length() > 0) {
                    mFooditem.setCarbs(Double.parseDouble(mCarbs.getText().toString()) * mFooditem.getNoOfServings());
                }
                if (mFat.getText().toString().trim().length() > 0) {
                    mFooditem.setFat(Double.parseDouble(mFat.getText().toString()) * mFooditem.getNoOfServings());
                }
                if (mSugars.getText().toString().trim().length() > 0) {
                    mFooditem.setSugar(Double.parseDouble(mSugars.getText().toString()) * mFooditem.getNoOfServings());
                }
                if (mSodium.getText().toString().trim().length() > 0) {
                    mFooditem.setSodium(Double.parseDouble(mSodium.getText().toString()) * mFooditem.getNoOfServings());
                }
                if (mCategory.getText().toString().trim().length() > 0) {
                    mFooditem.setCategory(mCategory.getText().toString().trim());
                }
                if (mCalories.getText().toString().trim().length() > 0) {
                    mFooditem.setCalories(Double.parseDouble(mCalories.getText().toString()) * mFooditem.getNoOfServings());
                }
                mFooditem.setPortionDescription(mServingSize.getText().toString().trim());
                // The group id is set on every save, new item or edited one.
                mFooditem.setGroupId(GroupId.MEAL_ITEM_LOG);


                // The second argument is null and the item itself is the payload, whereas
                // RestaurantListActivity passes a forwarded intent and null for the item.
                setResult(RESULT_OK, EditFoodActivity.buildResultIntent(getIntent(), null, mFooditem));
                finish();
            } catch (NumberFormatException nfe) {
                // Setters that ran before the bad field have already changed mFooditem; the screen
                // stays open so the user can correct the values.
                LogManager.getLogManager(this).log(LogType.ERROR, nfe);
                Toast.makeText(this, "Invalid Number Entered, please check the values!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.save_menu, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // A back press always reports RESULT_CANCELED to the caller.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnVal = true;
        int id = item.getItemId();
        switch (id) {
            case R.id.save:
                saveCustomFood();
                // After saving, the save item still goes to the superclass handler, whose value is
                // returned; when validation fails the screen simply stays open.
                returnVal = super.onOptionsItemSelected(item);
                break;
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                break;
            default:
                returnVal = super.onOptionsItemSelected(item);
                break;
        }

        return returnVal;

    }
}
