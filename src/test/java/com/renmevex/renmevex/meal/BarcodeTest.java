/*
 * Drives the barcode path of the meal entry from end to end. The scan helper catches the camera
 * intent that the scanner screen starts. It paints a real UPC-A image of the given code and writes
 * it as a JPEG to the output file the intent names. It then delivers RESULT_OK, so the scanner
 * must read the code back from that file alone. The scanned code is then looked up. A known
 * product opens with its name and is added to the meal keeping its UPC. An unknown one gets an
 * alert that leads to the custom food screen.
 */
package com.renmevex.renmevex.meal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.UPCAWriter;
import com.renmevex.renmevex.AppTest;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.TestAccount;
import com.renmevex.renmevex.Ui;
import com.renmevex.renmevex.barcode_reader.BarCodeActivity;
import com.renmevex.renmevex.forms.FormActivity;
import com.renmevex.renmevex.forms.meal.fooditem.customfood.CustomFoodActivity;
import com.renmevex.renmevex.forms.meal.fooditem.search.EditFoodActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;

/**
 * Native graphics mode makes Bitmap pixels and JPEG compression real, which the scanner needs in
 * order to decode the picture.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BarcodeTest extends AppTest {

    /** Taps "Barcode" on the meal entry and lets the camera take a picture of this product code. */
    private static EditFoodActivity scan(FormActivity form, String upc) throws Exception {
        form.findViewById(R.id.btn_barcode).performClick();
        BarCodeActivity scanner = Ui.next(form);
        // The scanner starts the camera for a result, and that intent is taken here instead of
        // launching a camera.
        Intent camera = shadowOf(scanner).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The code is drawn 480 by 240 and copied cell by cell into a bitmap, with black for a set
        // bar and white for the rest.
        BitMatrix bars = new UPCAWriter().encode(upc, BarcodeFormat.UPC_A, 480, 240);
        Bitmap picture = Bitmap.createBitmap(bars.getWidth(), bars.getHeight(), Bitmap.Config.ARGB_8888);
        for (int x = 0; x < bars.getWidth(); x++) {
            for (int y = 0; y < bars.getHeight(); y++) {
                picture.setPixel(x, y, bars.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        // The camera would write the photo to the EXTRA_OUTPUT URI, so the JPEG goes to that URI's
        // file path.
        try (FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries null data, so the picture only reaches the scanner through the file.
        shadowOf(scanner).receiveResult(camera, Activity.RESULT_OK, null);
        Ui.waitFor("the code read", scanner::isFinishing);
        // The scanner must finish with the decoded code in its "upc" extra, equal to the code that
        // was drawn.
        assertEquals(upc, shadowOf(scanner).getResultIntent().getStringExtra("upc"));
        MealScreens.back(scanner, form);
        return Ui.next(form);
    }

    @Test
    public void aScannedProductIsLookedUpAndAdded() throws Exception {
        FormActivity form = MealScreens.openMealForm(TestAccount.create("HEARTWELL").signIn());
        EditFoodActivity edit = scan(form, "000000010016");
        Spinner portion = (Spinner) edit.findViewById(R.id.serving_size);
        // The serving-size spinner gets its adapter once the product lookup has answered.
        Ui.waitFor("the product", () -> portion.getAdapter() != null);
        assertEquals("Apple, raw", ((TextView) edit.findViewById(R.id.edit_food_name)).getText().toString());
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.done));
        MealScreens.back(edit, form);
        assertEquals("Apple, raw", MealScreens.name(((ViewGroup) form.findViewById(R.id.container_optional_fields)).getChildAt(0)));
        // The added food keeps the scanned code as its UPC.
        assertEquals("000000010016", MealScreens.foods(form, form.getForm()).get(0).getUPC());
    }

    @Test
    public void anUnknownProductCanBeAddedAsACustomFood() throws Exception {
        FormActivity form = MealScreens.openMealForm(TestAccount.create("HEARTWELL").signIn());
        EditFoodActivity edit = scan(form, "012345678905");
        // The code 012345678905 finds no product, so an alert answers in place of the product's
        // details.
        Ui.waitFor("the answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog notFound = ShadowAlertDialog.getLatestAlertDialog();
        // The not-found alert offers a button that opens the custom food screen on top of the edit
        // screen.
        notFound.findViewById(R.id.btn_add_custom_food).performClick();
        CustomFoodActivity custom = Ui.next(edit);
        ((EditText) custom.findViewById(R.id.custom_food_name)).setText("Granola bar");
        ((EditText) custom.findViewById(R.id.custom_serving_size)).setText("1 bar");
        custom.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        MealScreens.back(custom, edit);
        MealScreens.back(edit, form);
        // The custom food saved from there is added to the meal form as its first item.
        assertEquals("Granola bar", MealScreens.name(((ViewGroup) form.findViewById(R.id.container_optional_fields)).getChildAt(0)));
    }
}
