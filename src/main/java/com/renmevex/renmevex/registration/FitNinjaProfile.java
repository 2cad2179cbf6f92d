/*
 * Defines a profile form whose fields are built in code. It takes the FULL_PROFILE form type of
 * the PROFILE_FORM category and adds seven fields under fixed keys: age, gender, height, weight,
 * activity, sleep time and wake time.
 */
package com.renmevex.renmevex.registration;

import android.content.Context;

import com.renmevex.renmevex.vibrentservice.entitiy.Field;
import com.renmevex.renmevex.vibrentservice.entitiy.FieldType;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.FormCategory;
import com.renmevex.renmevex.vibrentservice.entitiy.FormType;

import java.util.ArrayList;
import java.util.List;

public class FitNinjaProfile extends Form {
    public FitNinjaProfile(Context context) {
        super(FormType.getTypeByName("FULL_PROFILE", FormCategory.getCategoryFromName("PROFILE_FORM"), context),
                FormCategory.getCategoryFromName("PROFILE_FORM"));

        Field age = new Field(true, "Age", FieldType.DROP_DOWN);
        List<String> optionsD = new ArrayList<String>();
        // Each option list starts with a "Select One" placeholder. The age list therefore holds
        // 122 entries, the placeholder followed by 0 through 120, and a chosen age sits at an
        // index one above its value.
        optionsD.add("Select One");
        for (int i = 0; i <= 120; i++) {
            optionsD.add(String.valueOf(i));
        }
        age.setOptions(optionsD);

        Field gender = new Field(true, "Gender", FieldType.DROP_DOWN);

        // The capacity of 4 matches the four gender options added below.
        optionsD = new ArrayList<String>(4);
        optionsD.add("Select One");
        optionsD.add("Male");
        optionsD.add("Female");
        optionsD.add("Other");
        gender.setOptions(optionsD);

        Field height = new Field(true, "Height", FieldType.TEXT);
        Field weight = new Field(true, "Weight", FieldType.HORIZONTAL_SCROLL_WHEEL);

        Field activity = new Field(true, "Activity Level", FieldType.DROP_DOWN);
        optionsD = new ArrayList<String>();
        optionsD.add("Select One");
        optionsD.add("Less than 30 min a day of moderate activity");
        optionsD.add("30 to 60 min a day of moderate activity");
        optionsD.add("More than 60 min a day of moderate activity");
        activity.setOptions(optionsD);

        Field sleepTime = new Field(true, "Time you went to sleep last night", FieldType.TIME);
        Field wakeTime = new Field(true, "Time you woke up today", FieldType.TIME);

        // These keys are the names under which the form stores each field. Every call passes false
        // as the third argument.
        this.addField("age", age, false);
        this.addField("gender", gender, false);
        this.addField("height", height, false);
        this.addField("weight", weight, false);
        this.addField("activity", activity, false);
        this.addField("sleepTime", sleepTime, false);
        this.addField("wakeTime", wakeTime, false);
    }
}
