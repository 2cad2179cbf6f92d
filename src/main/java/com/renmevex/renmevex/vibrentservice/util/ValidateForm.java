/*
 * Checks a submitted form against rules chosen by its type and, on failure, writes a localized
 * reason onto the offending field and returns false. validateFormEntry dispatches to a sleep,
 * blood pressure or exercise check and passes every other form. The sleep and blood pressure
 * checks compare two readings. The exercise check walks the form's meta fields in order, groups
 * them by the section containers that follow them, and applies gap and at-least-one-value rules to
 * each group.
 */
package com.renmevex.renmevex.vibrentservice.util;

import android.content.Context;

import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.R;
import com.renmevex.renmevex.vibrentservice.entitiy.Field;
import com.renmevex.renmevex.vibrentservice.entitiy.FieldType;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.FormType;

import java.util.LinkedHashMap;

/**
 * Form Validator Class
 */
public class ValidateForm {
    /**
     * Equals 86,400,000; the int product stays well below Integer.MAX_VALUE before widening to
     * long.
     */
    public static final long MAX_MILISECONDS_IN_DAY = 1000 * 60 * 60 * 24;

    public static boolean validateFormEntry(Form form, Context context) {
        boolean result = true;

        // Looks the blood pressure type up by name within the form's own category; a null result
        // just skips that branch.
        FormType bpType = FormType.getTypeByName("BLOOD_PRESSURE", form.getCategory(), context);

        // Branch order matters: a sleep type is matched first, so it never reaches the blood
        // pressure or exercise checks.
        if (form.getType().getTypeId() == FormType.SLEEP) {
            result = validateSleepForm(form);
        } else if (bpType != null && form.getType().getName().compareToIgnoreCase(bpType.getName()) == 0) {
            result = validateBloodPressureForm(form);
        } else if (form.getType().getDataSourceId() == FormType.DataSource.EXERCISE.getId()) {
            result = validateExercisesForm(form);
        }

        return result;
    }

    private static boolean validateSleepForm(Form form) {
        boolean result = true;
        Field field = form.getReadings().get("dateTime");
        // Sleep start comes from the SLEEP_DURATION reading and wake time from dateTime; both
        // values are cast to Long.
        Long start = (Long) form.getReadings().get("SLEEP_DURATION").getValue();
        Long end = (Long) field.getValue();

        Long currentTime = System.currentTimeMillis();

        // Checks run in this order and only the first failure's reason is set, always on the
        // dateTime field.
        if (end > currentTime || start > currentTime) {
            String reason = ApplicationData.getAppContext().getString(R.string.no_future_dates);
            field.SetReason(reason);
            result = false;
        } else if (start > end) {
            String reason = ApplicationData.getAppContext().getString(R.string.must_be_greater_wokeup_time);
            field.SetReason(reason);
            result = false;
        } else if ((end - start) > MAX_MILISECONDS_IN_DAY) {
            String reason = ApplicationData.getAppContext().getString(R.string.must_be_less_than_24hrs);
            field.SetReason(reason);
            result = false;
        }

        return result;
    }

    private static boolean validateBloodPressureForm(Form form) {
        boolean result = true;
        Field field = form.getReadings().get("DIASTOLIC");
        // Values are parsed from their string form, so a non-integer reading throws
        // NumberFormatException out of this method.
        int systolicValue = Integer.parseInt(form.getReadings().get("SYSTOLIC").getValue().toString());
        int diaStolicValue = Integer.parseInt(form.getReadings().get("DIASTOLIC").getValue().toString());

        // Equal readings pass; systolic 120 with diastolic 130 fails, and the reason goes on the
        // diastolic field.
        if (diaStolicValue > systolicValue) {
            String reason = ApplicationData.getAppContext().getString(R.string.lbl_diastolic_value);
            field.SetReason(reason);
            result = false;
        }

        return result;
    }

    /**
     * Numbers every ordinary field (neither DATE_TIME nor SECTION_CONTAINER) into fieldMap, empty
     * or not; reaching a SECTION_CONTAINER checks the collected group and starts a new one, so a
     * group is checked only when a later container closes it.
     */
    private static boolean validateExercisesForm(Form form) {
        boolean result = true;
        Field validationField = null;
        boolean isValidate = true;
        // Becomes true at the first field that reaches the at-least-one check with a non-null
        // value and is never reset, so one such field satisfies that rule for the whole form.
        boolean validFieldValues = false;
        int currentFieldIndex = -1;
        // Keys are 0, 1, 2 and so on in insertion order, so a key equals the field's position and
        // neighbours can be fetched by key.
        LinkedHashMap<Integer, Field> fieldMap = new LinkedHashMap<>();

        for (Field field : form.getMeta().values()) {
            if (field.getValue() == null || field.getValue().toString().isEmpty() || field.getType() == FieldType.DATE_TIME || field.getType() == FieldType.SECTION_CONTAINER) {

                // A container that closes no fields falls through to the continue below and does
                // nothing.
                if (currentFieldIndex > -1 && field.getType() == FieldType.SECTION_CONTAINER) {

                    // Check if any field before currently working section is without value and any field after it had the value
                    int mapIndex = -1;
                    for (Field listField : fieldMap.values()) {
                        mapIndex++;
                        // Gap rule: an empty field at index 1 to 8 fails when both neighbours have
                        // values. For example, [5, "", 3] flags the middle field; the last field of
                        // a section has no next neighbour.
                        if (mapIndex > 0 && mapIndex < 9 && (listField.getValue() == null || listField.getValue().toString().isEmpty())) {
                            // At the last position nextField is null, so a trailing empty field is
                            // let through.
                            Field prevField = fieldMap.get(mapIndex - 1);
                            Field nextField = fieldMap.get(mapIndex + 1);

                            if (prevField.getValue() != null && !prevField.getValue().toString().isEmpty() && nextField != null && nextField.getValue() != null && !nextField.getValue().toString().isEmpty()) {
                                listField.SetReason(ApplicationData.getAppContext().getString(R.string.err_mandatory_field));
                                return false;
                            } else {
                                // Skips the remaining checks for this field, so an empty field at
                                // positions 1 to 8 never feeds the at-least-one tracking.
                                continue;
                            }
                        }

                        // The first item has to have a value when one of the following items has one
                        if (mapIndex == 0 && (listField.getValue() == null || listField.getValue().equals(""))) {
                            Field nextField = fieldMap.get(mapIndex + 1);
                            Field nextPlusField = fieldMap.get(mapIndex + 2);

                            if ((nextPlusField != null && nextPlusField.getValue() != null && !nextPlusField.getValue().toString().isEmpty()) || (nextField != null && nextField.getValue() != null && !nextField.getValue().toString().isEmpty())) {
                                listField.SetReason(ApplicationData.getAppContext().getString(R.string.err_mandatory_field));
                                return false;
                            }
                            // Otherwise the break ends checking of the whole group, e.g. ["", "",
                            // "", 4] passes without looking at the 4.
                            break;
                        }

                        // At least one value in the section has to be set
                        if (listField.getValue() == null && !validFieldValues) {
                            isValidate = false;
                            if (validationField == null) validationField = listField;
                        } else {
                            isValidate = true;
                            validFieldValues = true;
                            validationField = null;
                        }
                    }

                    // Numbering restarts at 0 for the next group.
                    fieldMap.clear();
                    currentFieldIndex = -1;
                } else if (field.getType() != FieldType.SECTION_CONTAINER && field.getType() != FieldType.DATE_TIME) {
                    currentFieldIndex++;
                    fieldMap.put(currentFieldIndex, field);
                }
                continue;
            } else if (field.getType() != FieldType.SECTION_CONTAINER && field.getType() != FieldType.DATE_TIME) {
                // Filled ordinary fields are numbered the same way as empty ones in the branch
                // above, keeping positions continuous.
                currentFieldIndex++;
                fieldMap.put(currentFieldIndex, field);
            }
        }

        // Fails only when no field ever reached the tracking with a non-null value and a null
        // field was remembered; the reason goes on that first null field.
        if (!isValidate && validationField != null && !validFieldValues) {
            result = false;
            validationField.SetReason(ApplicationData.getAppContext().getString(R.string.err_mandatory_field));
        }

        return result;
    }
}
