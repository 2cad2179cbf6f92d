package com.renmevex.renmevex.forms.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.swipedismiss.SwipeDismissTouchListener;
import com.google.gson.Gson;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.barcode_reader.BarCodeActivity;
import com.renmevex.renmevex.forms.FormActivity;
import com.renmevex.renmevex.forms.meal.fooditem.customfood.CustomFoodActivity;
import com.renmevex.renmevex.forms.meal.fooditem.restaurant.RestaurantListActivity;
import com.renmevex.renmevex.forms.meal.fooditem.search.EditFoodActivity;
import com.renmevex.renmevex.forms.meal.fooditem.search.SearchActivity;
import com.renmevex.renmevex.util.FetchImage;
import com.renmevex.renmevex.vibrentservice.entitiy.Field;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.meal.MealMoreDetails;
import com.renmevex.renmevex.vibrentservice.util.DataSourceIds;
import com.renmevex.renmevex.vibrentservice.util.FoodItem;
import com.renmevex.renmevex.vibrentservice.util.ImageUtils;

import java.net.URL;
import java.util.HashMap;
import java.util.List;

public class OptionalMealFieldFragment extends Fragment implements View.OnClickListener {

  private static final String TAG = "OptionalMealFieldFragment";
  private ImageView mSearch;
  private ImageView mRestaurant;
  private ImageView mCustomFood;
  private ImageView mScanBarcode;
  private LinearLayout mView;
  /**
   * Assigned by createAddedFoodList and used by addFoodItemRow and the swipe callback, so no row
   * can be added before onStart has run once.
   */
  private LinearLayout mFoodNameContainer;
  /**
   * Hidden, and mDetailOption shown, once it is tapped or once buildFields finds a saved detail
   * value.
   */
  private TextView mAddOption;
  private LinearLayout mDetailOption;

  public OptionalMealFieldFragment() {

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    this.mView = (LinearLayout) inflater.inflate(R.layout.fragment_meal_optional_fields, null);
    mAddOption = (TextView) mView.findViewById(R.id.add_option);
    mDetailOption = (LinearLayout) mView.findViewById(R.id.detail_options);
    mSearch = (ImageView) mView.findViewById(R.id.btn_search_image);
    mCustomFood = (ImageView) mView.findViewById(R.id.btn_custom_food);
    mRestaurant = (ImageView) mView.findViewById(R.id.btn_restaurant);
    mScanBarcode = (ImageView) mView.findViewById(R.id.btn_barcode);
    mSearch.setOnClickListener(this);
    mAddOption.setOnClickListener(this);
    mCustomFood.setOnClickListener(this);
    mRestaurant.setOnClickListener(this);
    mScanBarcode.setOnClickListener(this);
    return this.mView;
  }

  @Override
  public void onStart() {
    super.onStart();
    // Rows are rebuilt before the detail fields are restored; both read the host's current form,
    // so changes made while another screen was open show up here.
    createAddedFoodList();
    buildFields();
  }

  /**
   * Does nothing if the view has not been created yet or if the layout has no food_items_optional
   * section.
   */
  public void showOFoodItemOptionalFields(boolean show) {
    if (mView != null) {
      View foodItemsOptionalView = mView.findViewById(R.id.food_items_optional);
      if (foodItemsOptionalView != null) {
        if (show)
          foodItemsOptionalView.setVisibility(View.VISIBLE);
        else
          foodItemsOptionalView.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Populate the list of text with the food item name retrieved
   */
  private void createAddedFoodList() {
    this.mFoodNameContainer = (LinearLayout) this.mView.findViewById(R.id.container_optional_fields);
    // onStart runs each time the fragment becomes visible, so old rows are cleared first to avoid
    // duplicates.
    this.mFoodNameContainer.removeAllViews();
    Form form = ((FormActivity) getActivity()).getForm();
    if (form.getChildren() != null && form.getChildren().size() > 0) {
      for (Form childForm : form.getChildren()) {
        // Each child form keeps its food item under a meta key taken from a string resource.
        Field foodField = childForm.getMeta().get(getResources().getString(R.string.food_item_object_label));
        if (foodField != null && foodField.getValue() != null) {
          FoodItem foodItem;
          // The value may be a FoodItem object or something whose toString is FoodItem JSON, for
          // example after the form was reloaded; both are handled.
          if (foodField.getValue() instanceof FoodItem)
            foodItem = (FoodItem) foodField.getValue();
          else {
            try {
              foodItem = new Gson().fromJson(foodField.getValue().toString(), FoodItem.class);
            } catch (Exception exp) {
              //if we incounter exception while converting to food item then log it and continue
              LogManager.getLogManager(getActivity()).log(LogType.ERROR, exp);
              //try next child
              continue;
            }
          }
          // Deleted items remain among the form's children but get no row.
          if (!foodItem.isDeleted())
            addFoodItemRow(foodItem);
        }
      }
    }
  }

  /**
   * Builds one row with a thumbnail, name, forward arrow, swipe-to-dismiss and click-to-edit
   * behaviour, plus a divider, and appends it to the container.
   */
  public void addFoodItemRow(final FoodItem foodItem) {

    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    LinearLayout horizontalLine = (LinearLayout) inflater.inflate(R.layout.horizontal_line, null);
    final LinearLayout list_row = (LinearLayout) inflater.inflate(R.layout.list_view, null);
    // Tags the row with the item's food code.
    list_row.setTag(foodItem.getVignetFoodCode());

    TextView titleView;
    ImageView forward_arrow;
    URL[] imageUrls = foodItem.getImageUrls();
    if (imageUrls != null && imageUrls.length > 0) {
      for (int i = 0; i < imageUrls.length; i++) {
        // Each URL only gates the lookup: the cache name and the download URL both come from the
        // item's code and getUrl, so several matching entries repeat the same lookup.
        if (imageUrls[i] != null && imageUrls[i].toString().contains("/images/") && foodItem.getUrl() != null) {
          String foodCode = foodItem.getVignetFoodCode();
          ImageView imgView = (ImageView) list_row.findViewById(R.id.imgPlace);
          // For example, food code "123" gives the cache name "Fooditem123".
          String imgLocation = "", foodItemName = "Fooditem" + foodCode;
          if (foodItemName != null && !foodItemName.trim().isEmpty()) {
            imgLocation = ImageUtils.getFoodImagePath(foodItemName);
          }
          if (!imgLocation.trim().isEmpty()) {
            if (ImageUtils.isFileExists(imgLocation)) {
              // The image is requested at 125 by 125.
              Bitmap bitmap = ImageUtils.getImage(imgLocation, 125, 125);
              if (bitmap != null) {
                imgView.setImageBitmap(bitmap);
              }
            } else {
              // With no cached file, a single name-to-URL map is handed to FetchImage, but only
              // when isImageListExistsInStorage accepts it; this row is not given the fetched
              // bitmap here.
              HashMap<String, String> mRestIdToUrl = new HashMap<String, String>();
              mRestIdToUrl.put(foodItemName, foodItem.getUrl().toString());
              if (ImageUtils.isImageListExistsInStorage(mRestIdToUrl)) {
                new FetchImage(getActivity(), mRestIdToUrl).execute();
              }
            }
          }
        }
      }
    } else if (foodItem.getUrl() != null) {
      String foodCode = foodItem.getVignetFoodCode();
      ImageView imgView = (ImageView) list_row.findViewById(R.id.imgPlace);
      String imgLocation = "", foodItemName = "Fooditem" + foodCode;
      if (foodItemName != null && !foodItemName.trim().isEmpty()) {
        imgLocation = ImageUtils.getFoodImagePath(foodItemName);
      }
      if (!imgLocation.trim().isEmpty()) {
        if (ImageUtils.isFileExists(imgLocation)) {
          Bitmap bitmap = ImageUtils.getImage(imgLocation, 125, 125);
          if (bitmap != null) {
            imgView.setImageBitmap(bitmap);
          }
        } else {
          HashMap<String, String> mRestIdToUrl = new HashMap<String, String>();
          mRestIdToUrl.put(foodItemName, foodItem.getUrl().toString());
          if (ImageUtils.isImageListExistsInStorage(mRestIdToUrl)) {
            new FetchImage(getActivity(), mRestIdToUrl).execute();
          }
        }
      }
    }


    titleView = (TextView) list_row.findViewById(R.id.name);
    titleView.setText(foodItem.getFoodItemName());
    forward_arrow = (ImageView) list_row.findViewById(R.id.forward_arrow);
    forward_arrow.setVisibility(View.VISIBLE);
    // The item itself is the dismiss token and comes back as the callback's token.
    list_row.setOnTouchListener(new SwipeDismissTouchListener(list_row, foodItem, new SwipeDismissTouchListener.OnDismissCallback() {
      @Override
      public void onDismiss(View view, Object token) {
        FoodItem food_item = (FoodItem) token;
        // The row disappears at once; the form is updated below.
        mFoodNameContainer.removeView(list_row);
        // Finds each child whose stored item compareFoodItem matches, marks the dismissed item
        // deleted and stores it back, so createAddedFoodList skips it next time.
        List<Form> listForm = ((FormActivity) getActivity()).getForm().getChildren();
        if (listForm != null) {
          for (Form childForm : listForm) {
            Field foodField = childForm.getMeta().get(getResources().getString(R.string.food_item_object_label));
            if (foodField != null && foodField.getValue() != null) {
              FoodItem originalfoodItem;
              if (foodField.getValue() instanceof FoodItem)
                originalfoodItem = (FoodItem) foodField.getValue();
              else {
                try {
                  originalfoodItem = new Gson().fromJson(foodField.getValue().toString(), FoodItem.class);
                } catch (Exception exp) {
                  //if we incounter exception while converting to food item then log it and continue
                  LogManager.getLogManager(getActivity()).log(LogType.ERROR, exp);
                  continue;
                }
              }
              if (originalfoodItem.compareFoodItem(food_item)) {
                food_item.setDeleted();
                // The value becomes the FoodItem object even if it was JSON before.
                foodField.setValue(food_item);
              }
            }
          }
        }
      }
    }));


    list_row.setOnClickListener(new FoodItemClickListner(foodItem));

    // Index 0 puts the divider above the row's own contents.
    list_row.addView(horizontalLine, 0);

    this.mFoodNameContainer.addView(list_row);
  }

  @Override
  public void onClick(View v) {
    // Request codes are 1 for search, 2 for custom food, 3 for restaurant and 4 for barcode. They
    // are started through the host activity, so results arrive in its onActivityResult.
    switch (v.getId()) {
      case R.id.btn_search_image:
        //call new activity
        Intent intent = new Intent(getActivity(), SearchActivity.class);
        // Assumes the form's readings hold a MEAL_TYPE entry with a non-null value.
        intent.putExtra("MealType", ((FormActivity) getActivity()).getForm().getReadings().get("MEAL_TYPE").getValue().toString());
        getActivity().startActivityForResult(intent, 1);
        break;
      case R.id.btn_barcode:

        //scan a bar code
        Intent scanbar = new Intent(getActivity(), BarCodeActivity.class);
        getActivity().startActivityForResult(scanbar, 4);
        break;
      case R.id.btn_restaurant:
        //call restaurant list activity
        Intent restaurant = new Intent(getActivity(), RestaurantListActivity.class);
        restaurant.putExtra("MealType", ((FormActivity) getActivity()).getForm().getReadings().get("MEAL_TYPE").getValue().toString());
        getActivity().startActivityForResult(restaurant, 3);
        break;
      case R.id.btn_custom_food:
        //call custom food activity
        Intent customFood = new Intent(getActivity(), CustomFoodActivity.class);
        getActivity().startActivityForResult(customFood, 2);
        break;
      // Reveals the optional detail fields.
      case R.id.add_option:
        mAddOption.setVisibility(View.GONE);
        mDetailOption.setVisibility(View.VISIBLE);
        break;
    }
  }

  /**
   * Any of the four detail labels with a non-null value fills its text box and reveals the detail
   * section. Labels must match exactly, and every meta field needs a non-null label.
   */
  public void buildFields() {
    for (Field formField : ((FormActivity) getActivity()).getForm().getMeta().values()) {
      if (formField.getLabel().equals("where") && formField.getValue() != null) {
        EditText editText = (EditText) mView.findViewById(R.id.where);
        editText.setText(formField.getValue().toString());
        mAddOption.setVisibility(View.GONE);
        mDetailOption.setVisibility(View.VISIBLE);
      } else if (formField.getLabel().equals("with_whom") && formField.getValue() != null) {
        EditText editText = (EditText) mView.findViewById(R.id.with_whom);
        editText.setText(formField.getValue().toString());
        mAddOption.setVisibility(View.GONE);
        mDetailOption.setVisibility(View.VISIBLE);
      } else if (formField.getLabel().equals("reason") && formField.getValue() != null) {
        EditText editText = (EditText) mView.findViewById(R.id.reason_to_eat);
        editText.setText(formField.getValue().toString());
        mAddOption.setVisibility(View.GONE);
        mDetailOption.setVisibility(View.VISIBLE);
      } else if (formField.getLabel().equals("what_i_was_doing") && formField.getValue() != null) {
        EditText editText = (EditText) mView.findViewById(R.id.what_i_was_doing);
        editText.setText(formField.getValue().toString());
        mAddOption.setVisibility(View.GONE);
        mDetailOption.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Each text is kept only if it has at least two characters: "a" is dropped and "ab" is kept.
   * Dropped fields stay at the MealMoreDetails defaults.
   */
  public MealMoreDetails getMealMoreDetail() {
    MealMoreDetails mealMoreDetails = new MealMoreDetails();
    EditText editText = (EditText) mView.findViewById(R.id.where);
    if (editText.getText().toString().length() >= 2) {
      mealMoreDetails.setWhere(editText.getText().toString());
    }

    editText = (EditText) mView.findViewById(R.id.with_whom);
    if (editText.getText().toString().length() >= 2) {
      mealMoreDetails.setWithWhom(editText.getText().toString());
    }

    editText = (EditText) mView.findViewById(R.id.reason_to_eat);
    if (editText.getText().toString().length() >= 2) {
      mealMoreDetails.setReason(editText.getText().toString());
    }

    editText = (EditText) mView.findViewById(R.id.what_i_was_doing);
    if (editText.getText().toString().length() >= 2) {
      mealMoreDetails.setWhatIWasDoing(editText.getText().toString());
    }
    return mealMoreDetails;

  }

  /**
   * Opens the tapped item for editing, with the item serialized to JSON under "food_item".
   */
  private class FoodItemClickListner implements View.OnClickListener {
    private FoodItem mFoodItem;

    public FoodItemClickListner(FoodItem foodItem) {
      mFoodItem = foodItem;
    }

    @Override
    public void onClick(View v) {
      // Set before serializing, so the JSON passed on marks the item as existing rather than a new
      // search.
      mFoodItem.setNewSearch(false);
      String foodString = new Gson().toJson(mFoodItem);
      // Custom foods with a null or empty food code reopen the custom food screen with request
      // code 2 and new_item false. Any other item goes to the edit screen with request code 1, the
      // same code the search button uses.
      if (mFoodItem.getDataSourceIds() == DataSourceIds.CUSTOM_FOOD &&
          (mFoodItem.getVignetFoodCode() == null ||
              mFoodItem.getVignetFoodCode().equals(""))) { // custom food without a food code
        Intent intent = new Intent(getActivity(), CustomFoodActivity.class);
        intent.putExtra("food_item", foodString);
        intent.putExtra("new_item", false);
        getActivity().startActivityForResult(intent, 2);
      } else {
        Intent intent = new Intent(getActivity(), EditFoodActivity.class);
        intent.putExtra(getActivity().getString(R.string.activity_title), getActivity().getString(R.string.title_activity_edit_food));
        intent.putExtra("MealType", ((FormActivity) getActivity()).getForm().getReadings().get("MEAL_TYPE").getValue().toString());
        intent.putExtra("food_item", foodString);
        getActivity().startActivityForResult(intent, 1);
      }
    }
  }
}
