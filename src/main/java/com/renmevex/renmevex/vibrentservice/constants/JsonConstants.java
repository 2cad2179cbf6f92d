/*
 * Holds fixed JSON templates for data-entry forms, one string constant per form, plus a nested set
 * of key names for provider profile JSON. Every template has the same shape: a form object with
 * formId, formTitle, formName and a sections array; each section has displayOrder, sectionId,
 * isCollapsed, layoutHorizontal and a fields array; each field has fieldName, fieldTypeId,
 * required and displayOrder, with optional hints, ranges, defaults and fieldOptionValue lists. In
 * several templates the array order of sections or fields differs from their displayOrder values.
 * The nested key constants line up with the fieldName values of the provider profile template.
 */
package com.renmevex.renmevex.vibrentservice.constants;

/**
 * Every field is a public static final String built only from literals, which makes it a
 * compile-time constant. javac copies such values into any class that reads them, so a changed
 * value reaches that class only after it is recompiled too. A single constant string must stay
 * under 65535 bytes of modified UTF-8 in the class file, and that limit bounds how far any
 * template here can grow.
 */
public class JsonConstants {

    /**
     * Wound Dressing log-entry template (formId 15, formTypeName WOUND_DRESSING) in two sections.
     * Its dateTime field has a minValue and maxValue pair that recurs unchanged on every
     * fieldTypeId 8 field of the LOG_ENTRY_FORM templates in this class, so editing one copy
     * leaves the others as they were. Section 341 is horizontal and lists TextNoteItem, PhotoItem
     * and VoiceNoteItem in that array order, yet their displayOrder values 2, 1 and 3 put Photo
     * first once sorted. Each iconUrl writes its slashes as the escaped JSON slash sequence, which
     * a JSON parser reads back as a plain slash.
     */
    public static final String WOUND_JSON = "{\"categoryName\":\"LOG_ENTRY_FORM\",\"sections\":[{\"displayOrder\":1,\"sectionId\":340,\"isCollapsed\":false,\"sectionTypeId\":1,\"fields\":[{\"displayOrder\":1,\"fieldName\":\"dateTime\",\"required\":false,\"fieldId\":932,\"minValue\":-1767245400000,\"maxValue\":9.99,\"fieldTypeId\":8},{\"displayOrder\":2,\"hintText\":\"Did you care for your wound?\",\"fieldName\":\"didYouCareYourWound\",\"required\":true,\"fieldId\":933,\"fieldOptionValue\":[{\"displayOrder\":2,\"defaultIndex\":0,\"optionValueTexts\":[\"No\",\"Yes\",\"I don't remember\"]}],\"fieldTypeId\":18}],\"layoutHorizontal\":false},{\"displayOrder\":2,\"sectionTitle\":\"ADDITIONAL DETAILS (OPTIONAL)\",\"sectionId\":341,\"isCollapsed\":false,\"sectionTypeId\":1,\"fields\":[{\"fieldTitle\":\"Text Note\",\"fieldTitle2\":\"Edit Note\",\"iconUrl\":\"https:\\/\\/203.0.113.10\\/images\\/staticImages\\/textNote.png\",\"minValue\":1,\"displayOrder\":2,\"hintText\":\"Enter text note here\",\"fieldName\":\"TextNoteItem\",\"required\":false,\"fieldId\":934,\"maxValue\":256,\"fieldTypeId\":11},{\"fieldTitle\":\"Photo\",\"iconUrl\":\"https:\\/\\/203.0.113.10\\/images\\/staticImages\\/camera.png\",\"minValue\":1,\"displayOrder\":1,\"fieldName\":\"PhotoItem\",\"required\":false,\"fieldId\":935,\"maxValue\":256,\"fieldTypeId\":12},{\"fieldTitle\":\"Voice Note\",\"iconUrl\":\"https:\\/\\/203.0.113.10\\/images\\/staticImages\\/audioNote.png\",\"minValue\":1,\"displayOrder\":3,\"fieldName\":\"VoiceNoteItem\",\"required\":false,\"fieldId\":936,\"maxValue\":256,\"fieldTypeId\":13}],\"layoutHorizontal\":true}],\"formId\":15,\"formTitle\":\"Wound Dressing\",\"formName\":\"WoundDressingLogEntryForm\",\"formTypeName\":\"WOUND_DRESSING\"}";
    /**
     * Single-section symptom log template (formId 17, formTypeName MULTIPLE_SYMPTOMS). The array
     * order is SYMPTOM_NAME, INTENSITY, dateTime, BODY_LOCATION, but displayOrder 1 to 4 ranks
     * dateTime first, then name, intensity and location. INTENSITY has no option texts: its one
     * fieldOptionValue is a numeric range from minValue 1 to maxValue 10 with incrementalValue 1,
     * which spans ten values. Each fieldTitle2 holds the four-letter string "NULL" and not JSON
     * null, so a reader gets text, not a missing value. Only SYMPTOM_NAME and dateTime are
     * required, and dateTime defaults to the string "Now".
     */
    public static final String SYMPTOM_JSON = "{\"categoryName\":\"LOG_ENTRY_FORM\",\"sections\":[{\"displayOrder\":1,\"sectionId\":36,\"isCollapsed\":false,\"sectionTypeId\":1,\"fields\":[{\"displayOrder\":2,\"hintText\":\"Provide your symptom here\",\"fieldTitle2\":\"NULL\",\"fieldName\":\"SYMPTOM_NAME\",\"required\":true,\"fieldId\":104,\"fieldTypeId\":11},{\"fieldTitle2\":\"NULL\",\"fieldOptionValue\":[{\"displayOrder\":1,\"defaultIndex\":0,\"incrementalValue\":1,\"minValue\":1,\"maxValue\":10}],\"displayOrder\":3,\"hintText\":\"Symptom Intensity\",\"fieldName\":\"INTENSITY\",\"required\":false,\"fieldId\":103,\"fieldTypeId\":14},{\"fieldTitle2\":\"NULL\",\"minValue\":-1767245400000,\"displayOrder\":1,\"fieldName\":\"dateTime\",\"defaultValue\":\"Now\",\"required\":true,\"fieldId\":105,\"maxValue\":9.99,\"fieldTypeId\":8},{\"fieldTitle2\":\"NULL\",\"minValue\":0,\"displayOrder\":4,\"hintText\":\"Provide symptom body location\",\"fieldName\":\"BODY_LOCATION\",\"required\":false,\"fieldId\":106,\"maxValue\":250,\"fieldTypeId\":11}],\"layoutHorizontal\":false}],\"formId\":17,\"formTitle\":\"Multiple Symptom\",\"formName\":\"SymptomLogEntryForm\",\"formTypeName\":\"MULTIPLE_SYMPTOMS\"}";
    /**
     * Smoking log template (formId 7, formTypeName SMOKE). Its two sections sit in the array with
     * displayOrder 3 before displayOrder 1, and no section has displayOrder 2. Section 239 holds
     * the required quantity and smokingType fields: quantity steps from 1 to 200 by 1, which gives
     * 200 values, and smokingType offers six texts. Section 240 holds optional context questions,
     * and among them confidence alone starts at defaultIndex 1 rather than 0. TextNoteItem and
     * smokingCount both use fieldId -1 and fieldTypeId 10002, so within this form fieldId does not
     * tell fields apart, while every fieldName is distinct.
     */
    public static final String SMOKE_JSON = "{\"categoryName\":\"LOG_ENTRY_FORM\",\"sections\":[{\"displayOrder\":3,\"sectionId\":240,\"isCollapsed\":false,\"sectionTypeId\":1,\"fields\":[{\"displayOrder\":6,\"hintText\":\"Confidence\",\"fieldName\":\"confidence\",\"required\":false,\"fieldId\":649,\"fieldOptionValue\":[{\"displayOrder\":1,\"defaultIndex\":1,\"incrementalValue\":1,\"minValue\":1,\"maxValue\":10}],\"fieldTypeId\":18},{\"required\":false,\"fieldName\":\"TextNoteItem\",\"displayOrder\":7,\"fieldTypeId\":10002,\"fieldId\":-1},{\"displayOrder\":5,\"hintText\":\"Availability\",\"fieldName\":\"availability\",\"required\":false,\"fieldId\":650,\"fieldOptionValue\":[{\"displayOrder\":1,\"defaultIndex\":0,\"optionValueTexts\":[\"Not Available\",\"Easily\",\"With Difficulty\"]}],\"fieldTypeId\":18},{\"displayOrder\":1,\"fieldTitle\":\"Alcohol\",\"fieldName\":\"alcohol\",\"defaultValue\":\"false\",\"required\":false,\"fieldId\":651,\"fieldTypeId\":17},{\"displayOrder\":2,\"hintText\":\"Location\",\"fieldName\":\"location\",\"required\":false,\"fieldId\":648,\"fieldOptionValue\":[{\"displayOrder\":1,\"defaultIndex\":0,\"optionValueTexts\":[\"Work\",\"Restaurant and Bar\",\"Home\",\"Other\"]}],\"fieldTypeId\":18},{\"displayOrder\":3,\"hintText\":\"Smoking Mood\",\"fieldName\":\"mood\",\"required\":false,\"fieldId\":647,\"fieldOptionValue\":[{\"displayOrder\":1,\"defaultIndex\":0,\"optionValueTexts\":[\"Neutral\",\"Bad\",\"Good\",\"Very Good\",\"Very Bad\"]}],\"fieldTypeId\":18},{\"displayOrder\":4,\"hintText\":\"Other's Smoking\",\"fieldName\":\"othersSmoking\",\"required\":false,\"fieldId\":646,\"fieldOptionValue\":[{\"displayOrder\":1,\"defaultIndex\":0,\"optionValueTexts\":[\"Yes in social group\",\"NO\",\"Yes in view only\"]}],\"fieldTypeId\":18}],\"layoutHorizontal\":false},{\"displayOrder\":1,\"sectionId\":239,\"isCollapsed\":false,\"sectionTypeId\":1,\"fields\":[{\"displayOrder\":3,\"hintText\":\"Quantity\",\"fieldName\":\"quantity\",\"required\":true,\"fieldId\":644,\"fieldOptionValue\":[{\"displayOrder\":1,\"defaultIndex\":0,\"incrementalValue\":1,\"minValue\":1,\"maxValue\":200}],\"fieldTypeId\":18},{\"displayOrder\":1,\"fieldName\":\"dateTime\",\"required\":false,\"fieldId\":645,\"minValue\":-1767245400000,\"maxValue\":9.99,\"fieldTypeId\":8},{\"displayOrder\":2,\"hintText\":\"Smoking Type\",\"fieldName\":\"smokingType\",\"required\":true,\"fieldId\":643,\"fieldOptionValue\":[{\"displayOrder\":3,\"defaultIndex\":0,\"optionValueTexts\":[\"Cigar\",\"Hookah\",\"Smokeless Tobacco\",\"Marijuana\",\"E-Cigarette\",\"Cigarette\"]}],\"fieldTypeId\":18}, {\"required\":false,\"fieldName\":\"smokingCount\",\"displayOrder\":4,\"fieldTypeId\":10002,\"fieldId\":-1}],\"layoutHorizontal\":false}],\"formId\":7,\"formTitle\":\"Smoking\",\"formName\":\"SmokeLogEntryForm\",\"formTypeName\":\"SMOKE\"}";
    /**
     * Sleep log template (formId 11, formTypeName SLEEP) spread over many concatenated literals.
     * The newline and tab characters they add fall between JSON tokens, so they change nothing
     * once the text is parsed. Section 788 (displayOrder 1) holds two required time fields:
     * TimeSlept, hinted as the time you went to bed, and dateTime, hinted as the time you woke up.
     * Its twelve fields at displayOrder 6 to 17 all use fieldId -1. TimeToFallAsleep (fieldId
     * 2612) and TIME_TO_FALL_ASLEEP are separate fields, so a lookup by fieldName must match case
     * and underscores exactly. DISRUPTIONS comes first in the array despite displayOrder 2.
     */
    public static final String SLEEP_JSON = "{\n" +
            "   \"categoryName\":\"LOG_ENTRY_FORM\",\n" +
            "   \"sections\":[\n" +
            "      {\n" +
            "         \"displayOrder\":2,\n" +
            "         \"sectionTitle\":\"DISRUPTIONS\",\n" +
            "         \"sectionId\":789,\n" +
            "         \"isCollapsed\":false,\n" +
            "         \"sectionTypeId\":1,\n" +
            "         \"fields\":[\n" +
            "            {\n" +
            "               \"minValue\":1,\n" +
            "               \"displayOrder\":2,\n" +
            "               \"hintText\":\"Sleep walking\",\n" +
            "               \"fieldName\":\"SleepWalking\",\n" +
            "               \"required\":false,\n" +
            "               \"fieldId\":2615,\n" +
            "               \"maxValue\":256,\n" +
            "               \"fieldTypeId\":11\n" +
            "            },\n" +
            "            {\n" +
            "               \"minValue\":0,\n" +
            "               \"displayOrder\":1,\n" +
            "               \"fieldTitle\":\"trips to bathroom\",\n" +
            "               \"hintText\":\"Trips to bathroom\",\n" +
            "               \"fieldName\":\"BathroomTrips\",\n" +
            "               \"required\":false,\n" +
            "               \"fieldId\":2614,\n" +
            "               \"maxValue\":99,\n" +
            "               \"fieldTypeId\":3\n" +
            "            }\n" +
            "         ],\n" +
            "         \"layoutHorizontal\":false\n" +
            "      },\n" +
            "      {\n" +
            "         \"displayOrder\":1,\n" +
            "         \"sectionId\":788,\n" +
            "         \"isCollapsed\":false,\n" +
            "         \"sectionTypeId\":1,\n" +
            "         \"fields\":[\n" +
            "\t\t\t{\n" +
            "               \"minValue\":-1767245400000,\n" +
            "               \"displayOrder\":1,\n" +
            "               \"hintText\":\"Time you went to bed\",\n" +
            "               \"fieldName\":\"TimeSlept\",\n" +
            "               \"required\":true,\n" +
            "               \"fieldId\":2611,\n" +
            "               \"maxValue\":9.99,\n" +
            "               \"fieldTypeId\":8\n" +
            "            },\n" +
            "\t\t\t{\n" +
            "               \"minValue\":-1767245400000,\n" +
            "               \"displayOrder\":2,\n" +
            "               \"hintText\":\"Time you woke up\",\n" +
            "               \"fieldName\":\"dateTime\",\n" +
            "               \"required\":true,\n" +
            "               \"fieldId\":2613,\n" +
            "               \"maxValue\":9.99,\n" +
            "               \"fieldTypeId\":8\n" +
            "            },\n" +
            "            {\n" +
            "               \"fieldTitle\":\"Quality\",\n" +
            "               \"fieldOptionValue\":[\n" +
            "                  {\n" +
            "                     \"defaultIndex\":0,\n" +
            "                     \"optionValueTexts\":[\n" +
            "                        \"very bad\",\n" +
            "                        \"fairly bad\",\n" +
            "                        \"fairly good\",\n" +
            "                        \"very good\"\n" +
            "                     ]\n" +
            "                  }\n" +
            "               ],\n" +
            "               \"displayOrder\":3,\n" +
            "               \"hintText\":\"Quality\",\n" +
            "               \"fieldName\":\"Quality\",\n" +
            "               \"required\":false,\n" +
            "               \"fieldId\":2609,\n" +
            "               \"fieldTypeId\":15\n" +
            "            },\n" +
            "            {\n" +
            "               \"minValue\":1,\n" +
            "               \"displayOrder\":4,\n" +
            "               \"hintText\":\"Woke up feeling?\",\n" +
            "               \"fieldName\":\"Feeling\",\n" +
            "               \"required\":false,\n" +
            "               \"fieldId\":2610,\n" +
            "               \"maxValue\":256,\n" +
            "               \"fieldTypeId\":11\n" +
            "            },\n" +
            "            {\n" +
            "               \"minValue\":0,\n" +
            "               \"displayOrder\":5,\n" +
            "               \"fieldTitle\":\"minutes to fall asleep\",\n" +
            "               \"hintText\":\"Time it took to fall asleep (Minutes)\",\n" +
            "               \"fieldName\":\"TimeToFallAsleep\",\n" +
            "               \"required\":false,\n" +
            "               \"fieldId\":2612,\n" +
            "               \"maxValue\":999,\n" +
            "               \"fieldTypeId\":3\n" +
            "            },\n" +
            "            {\n" +
            "               \"required\":false,\n" +
            "               \"fieldName\":\"TextNoteItem\",\n" +
            "               \"displayOrder\":6,\n" +
            "               \"fieldTypeId\":10002,\n" +
            "               \"fieldId\":-1\n" +
            "            },\n" +
            "\t\t\t{\n" +
            "\t\t\t   \"required\":false,\n" +
            "               \"fieldName\":\"SLEEP_DURATION_FIT\",\n" +
            "               \"displayOrder\":7,\n" +
            "               \"fieldTypeId\":11,\n" +
            "               \"fieldTitle\":\"Time asleep\",\n" +
            "               \"fieldId\":-1\n" +
            "\t\t\t},\n" +
            "            {\n" +
            "\t\t\t   \"required\":false,\n" +
            "               \"fieldName\":\"SLEEP_START\",\n" +
            "               \"displayOrder\":8,\n" +
            "               \"fieldTypeId\":11,\n" +
            "               \"fieldTitle\":\"Sleep start\",\n" +
            "               \"fieldId\":-1\n" +
            "\t\t\t},\n" +
            "            {\n" +
            "               \"required\":false,\n" +
            "               \"fieldName\":\"RESTLESS_COUNT\",\n" +
            "               \"displayOrder\":9,\n" +
            "               \"fieldTypeId\":3,\n" +
            "               \"fieldTitle\":\"Times restless\",\n" +
            "               \"fieldId\":-1\n" +
            "            },\n" +
            "            {\n" +
            "               \"required\":false,\n" +
            "               \"fieldName\":\"AWAKE_COUNT\",\n" +
            "               \"displayOrder\":10,\n" +
            "               \"fieldTitle\":\"Times awake\",\n" +
            "               \"fieldTypeId\":3,\n" +
            "               \"fieldId\":-1\n" +
            "            },\n" +
            "\t\t\t{\n" +
            "\t\t\t   \"required\":false,\n" +
            "               \"fieldName\":\"AWAKE_RESTLESS\",\n" +
            "               \"displayOrder\":11,\n" +
            "               \"fieldTitle\":\"Min awake/restless\",\n" +
            "               \"fieldTypeId\":3,\n" +
            "               \"fieldId\":-1\n" +
            "\t\t\t},\n" +
            "            {\n" +
            "               \"required\":false,\n" +
            "               \"fieldName\":\"EFFICIENCY\",\n" +
            "               \"displayOrder\":12,\n" +
            "               \"fieldTypeId\":3,\n" +
            "               \"fieldTitle\":\"Efficiency\",\n" +
            "               \"fieldId\":-1\n" +
            "            },\n" +
            "\t\t\t{\n" +
            "               \"required\":false,\n" +
            "               \"fieldName\":\"TIME_TO_FALL_ASLEEP\",\n" +
            "               \"displayOrder\":13,\n" +
            "               \"fieldTypeId\":3,\n" +
            "               \"fieldTitle\":\"Time it took to fall asleep\",\n" +
            "               \"fieldId\":-1\n" +
            "            },\n" +
            "\t\t\t{\n" +
            "               \"required\":false,\n" +
            "               \"fieldName\":\"MINUTES_AFTER_WAKEUP\",\n" +
            "               \"displayOrder\":14,\n" +
            "               \"fieldTypeId\":3,\n" +
            "               \"fieldTitle\":\"Minutes after wake up\",\n" +
            "               \"fieldId\":-1\n" +
            "            },\n" +
            "\t\t\t{\n" +
            "               \"required\":false,\n" +
            "               \"fieldName\":\"TIME_IN_BED\",\n" +
            "               \"displayOrder\":15,\n" +
            "               \"fieldTypeId\":3,\n" +
            "               \"fieldTitle\":\"Time in bed\",\n" +
            "               \"fieldId\":-1\n" +
            "            },\n" +
            "            {\n" +
            "               \"required\":false,\n" +
            "               \"fieldName\":\"SLEEP_SOURCE\",\n" +
            "               \"displayOrder\":16,\n" +
            "               \"fieldTypeId\":11,\n" +
            "               \"fieldTitle\":\"Source\",\n" +
            "               \"fieldId\":-1\n" +
            "            },\n" +
            "            {\n" +
            "               \"required\":false,\n" +
            "               \"fieldName\":\"DataSource\",\n" +
            "               \"displayOrder\":17,\n" +
            "               \"fieldTypeId\":10002,\n" +
            "               \"fieldId\":-1\n" +
            "            }\n" +
            "         ],\n" +
            "         \"layoutHorizontal\":false\n" +
            "      }\n" +
            "   ],\n" +
            "   \"formId\":11,\n" +
            "   \"formTitle\":\"Sleep\",\n" +
            "   \"formName\":\"SleepLogEntryForm\",\n" +
            "   \"formTypeName\":\"SLEEP\"\n" +
            "}";
    /**
     * Questionnaire-style symptom template (formId 24, formTypeName BCSP_MULTIPLE_SYMPTOMS) with
     * one section, sectionId 1148, in which all seven fields are required. Besides dateTime, which
     * defaults to "Now", it holds six fieldTypeId 14 fields, each with the same five texts from
     * "not at all" to "very much". Their array order differs from displayOrder. Sorted, they run
     * dateTime 1, SYMPTOM_SAD 2, SYMPTOM_NERVOUS 3, SYMPTOM_VAGINAL_DRYNESS 4, SYMPTOM_SWEATS 5,
     * SYMPTOM_LACK_OF_ENERGY 6 and SYMPTOM_TROUBLE_THINKING 7. The same fieldTypeId 14 carries a
     * numeric range in SYMPTOM_JSON, so the option shape cannot be told from the type id alone.
     */
    public static final String MULTI_SYMPTOM_JSON = "{\"categoryName\":\"LOG_ENTRY_FORM\",\"sections\":[{\"displayOrder\":1,\"sectionTitle\":\"How much do you agree with each statement\",\"sectionId\":1148,\"isCollapsed\":false,\"sectionTypeId\":1,\"fields\":[{\"minValue\":-1767245400000,\"displayOrder\":1,\"hintText\":\"Date\",\"fieldName\":\"dateTime\",\"defaultValue\":\"Now\",\"required\":true,\"fieldId\":4445,\"maxValue\":9.99,\"fieldTypeId\":8},{\"fieldTitle\":\"I have trouble concentrating or remembering things\",\"fieldOptionValue\":[{\"displayOrder\":1,\"defaultIndex\":0,\"optionValueTexts\":[\"not at all\",\"a little bit\",\"somewhat\",\"quite a bit\",\"very much\"]}],\"displayOrder\":7,\"fieldTitle\":\"Memory\\/attention:\",\"hintText\":\"I have attention trouble\",\"fieldName\":\"SYMPTOM_TROUBLE_THINKING\",\"required\":true,\"fieldId\":4449,\"fieldTypeId\":14},{\"fieldTitle\":\"I have vaginal dryness\",\"fieldOptionValue\":[{\"displayOrder\":1,\"defaultIndex\":0,\"optionValueTexts\":[\"not at all\",\"a little bit\",\"somewhat\",\"quite a bit\",\"very much\"]}],\"displayOrder\":4,\"fieldTitle\":\"Vaginal dryness:\",\"hintText\":\"I have vaginal dryness\",\"fieldName\":\"SYMPTOM_VAGINAL_DRYNESS\",\"required\":true,\"fieldId\":4450,\"fieldTypeId\":14},{\"fieldTitle\":\"I have a lack of energy\",\"fieldOptionValue\":[{\"displayOrder\":1,\"defaultIndex\":0,\"optionValueTexts\":[\"not at all\",\"a little bit\",\"somewhat\",\"quite a bit\",\"very much\"]}],\"displayOrder\":6,\"fieldTitle\":\"Lack of energy:\",\"hintText\":\"I have a lack of energy\",\"fieldName\":\"SYMPTOM_LACK_OF_ENERGY\",\"required\":true,\"fieldId\":4447,\"fieldTypeId\":14},{\"fieldTitle\":\"I feel nervous \",\"fieldOptionValue\":[{\"displayOrder\":1,\"defaultIndex\":0,\"optionValueTexts\":[\"not at all\",\"a little bit\",\"somewhat\",\"quite a bit\",\"very much\"]}],\"displayOrder\":3,\"fieldTitle\":\"Nervous:\",\"hintText\":\"I feel nervous\",\"fieldName\":\"SYMPTOM_NERVOUS\",\"required\":true,\"fieldId\":4448,\"fieldTypeId\":14},{\"fieldTitle\":\"I feel sad \",\"fieldOptionValue\":[{\"displayOrder\":1,\"defaultIndex\":0,\"optionValueTexts\":[\"not at all\",\"a little bit\",\"somewhat\",\"quite a bit\",\"very much\"]}],\"displayOrder\":2,\"fieldTitle\":\"Sad:\",\"hintText\":\"I feel sad\",\"fieldName\":\"SYMPTOM_SAD\",\"required\":true,\"fieldId\":4446,\"fieldTypeId\":14},{\"fieldTitle\":\"I have hot flashes, cold or night sweats \",\"fieldOptionValue\":[{\"displayOrder\":1,\"defaultIndex\":0,\"optionValueTexts\":[\"not at all\",\"a little bit\",\"somewhat\",\"quite a bit\",\"very much\"]}],\"displayOrder\":5,\"fieldTitle\":\"Flashes\\/sweats:\",\"hintText\":\"I have flashes or sweats\",\"fieldName\":\"SYMPTOM_SWEATS\",\"required\":true,\"fieldId\":4451,\"fieldTypeId\":14}],\"layoutHorizontal\":false}],\"formId\":24,\"formTitle\":\"Bcsp Multiple Symptoms\",\"formName\":\"Symptom_Log_Entry\",\"formTypeName\":\"BCSP_MULTIPLE_SYMPTOMS\"}";
    /**
     * Workout template (formId 5, formTypeName WORKOUT). Unlike the LOG_ENTRY_FORM templates, it
     * has no categoryName, and its sections have no sectionTypeId. Section 1 holds the three
     * required fields dateTime, workoutName and Duration, all with fieldId -1. Duration's
     * defaultValue 30 is a JSON number, while every other default in this class is a string such
     * as "Now" or "false". Section 3, with no section 2 before it, holds optional metrics whose
     * fieldOptionValue entries have one text each ("strides", "mi", "cal"). The ranges are Steps 0
     * to 100000, Distance 0 to 10000 and Calories 1 to 1000, and FLOORS has none. DataSource is
     * fieldTypeId 5 here but 10002 in SLEEP_JSON.
     */
    public static final String WORKOUT_FORM_JSON = "{\"formId\": 5,\"sections\": [{\"displayOrder\": 1,\"sectionId\": 1,\"isCollapsed\": false,\"fields\": [{\"required\": true,\"fieldName\": \"dateTime\",\"hintText\": \"Date/Time\",\"displayOrder\": 1,\"fieldTypeId\": 8,\"fieldId\": -1},{\"required\": true,\"fieldName\": \"workoutName\",\"hintText\": \"Workout Name\",\"displayOrder\": 2,\"fieldTypeId\": 11,\"fieldId\": -1},{\"required\": true,\"fieldName\": \"Duration\",\"hintText\": \"Duration in minutes\",\"displayOrder\": 3,\"fieldTypeId\": 3,\"defaultValue\":30, \"fieldTitle\":\"Duration\",\"fieldId\": -1,\"fieldOptionValue\": [{\"displayOrder\": 1,\"defaultIndex\": 0,\"optionValueTexts\": [\"min\"]}]}],\"layoutHorizontal\": false},{\"displayOrder\": 3,\"sectionId\": 3,\"isCollapsed\": false,\"fields\": [{\"displayOrder\":1,\"hintText\":\"Intensity\",\"fieldName\":\"Intensity\",\"required\":false,\"fieldId\":611,\"fieldOptionValue\":[{\"displayOrder\":1,\"defaultIndex\":0,\"optionValueTexts\":[\"None\",\"Moderate\",\"Vigorous\"]}],\"fieldTypeId\":14},{\"fieldTitle\":\"Steps\",\"minValue\":0,\"displayOrder\":2,\"hintText\":\"Steps\",\"fieldName\":\"Steps\",\"required\":false,\"fieldId\":612,\"maxValue\":100000,\"fieldOptionValue\": [{\"displayOrder\": 1,\"defaultIndex\": 0,\"optionValueTexts\": [\"strides\"]}],\"fieldTypeId\":3},{\"fieldTitle\":\"Distance\",\"minValue\":0,\"displayOrder\":3,\"hintText\":\"Distance(miles)\",\"fieldName\":\"Distance\",\"required\":false,\"fieldId\":613,\"maxValue\":10000,\"fieldOptionValue\": [{\"displayOrder\": 1,\"defaultIndex\": 0,\"optionValueTexts\": [\"mi\"]}],\"fieldTypeId\":7},{\"fieldTitle2\":\"\",\"minValue\":1,\"displayOrder\":4,\"fieldTitle\":\"Calories burned\",\"fieldName\":\"Calories\",\"required\":false,\"fieldId\":614,\"maxValue\":1000,\"fieldOptionValue\": [{\"displayOrder\": 1,\"defaultIndex\": 0,\"optionValueTexts\": [\"cal\"]}],\"fieldTypeId\":3},{\"fieldTitle2\":\"\",\"displayOrder\":5,\"fieldTitle\":\"Floors\",\"fieldName\":\"FLOORS\",\"required\":false,\"fieldId\":615,\"fieldTypeId\":3},{\"required\":false,\"fieldName\":\"WORKOUT_SOURCE\",\"displayOrder\":6,\"fieldTypeId\":11,\"fieldTitle\":\"Source\",\"fieldId\":-1},{\"required\":false,\"fieldName\":\"DataSource\",\"displayOrder\":7,\"fieldTypeId\":5,\"fieldId\":-1},{\"required\":false,\"fieldName\":\"TextNoteItem\",\"displayOrder\":8,\"fieldTypeId\":10002,\"fieldId\":-1}],\"layoutHorizontal\": false}],\"formName\": \"Workout\",\"formTitle\": \"Workout\",\"formTypeName\":\"WORKOUT\"}";
    /**
     * Medication dose log template (formId 21, formTypeName MEDICATION), and all eight fields of
     * its section 1384 are required, ReasonForMissedDose included. Dose has two fieldOptionValue
     * entries: a count from 1 to 10 by 1, and the units ml, count, mg and oz. Ten amounts times
     * four units gives forty combinations. MedType lists Pills, Injection, Capsule, Tablet and
     * Syrup, while MEDICATION_TRACKER_FORM_JSON lists the same five in another order. Option index
     * 1 is therefore Injection here but Capsule there, so an index copied between the two forms
     * changes its meaning. Strength here runs from 0 to 10000, against 0 to 1000 in the tracker.
     */
    public static final String MEDICATION_FORM_JSON = "{\"categoryName\":\"LOG_ENTRY_FORM\",\"sections\":[{\"displayOrder\":1,\"sectionId\":1384,\"isCollapsed\":false,\"sectionTypeId\":1,\"fields\":[{\"fieldTitle2\":\" \",\"minValue\":-1767245400000,\"displayOrder\":1,\"fieldName\":\"dateTime\",\"defaultValue\":\"Now\",\"required\":true,\"fieldId\":5403,\"maxValue\":9.99,\"fieldTypeId\":8},{\"minValue\":0,\"displayOrder\":3,\"fieldTitle\":\"Strength\",\"hintText\":\"Strength\",\"fieldName\":\"strengthValue\",\"required\":true,\"fieldId\":5401,\"maxValue\":10000,\"fieldTypeId\":7},{\"fieldTitle2\":\" \",\"minValue\":1,\"displayOrder\":8,\"hintText\":\"Reason for missed dose?\",\"fieldName\":\"ReasonForMissedDose\",\"required\":true,\"fieldId\":5402,\"maxValue\":256,\"fieldTypeId\":11},{\"fieldTitle2\":\" \",\"fieldOptionValue\":[{\"displayOrder\":1,\"defaultIndex\":0,\"optionValueTexts\":[\"Pills\",\"Injection\",\"Capsule\",\"Tablet\",\"Syrup\"]}],\"displayOrder\":5,\"hintText\":\"Medication Type\",\"fieldTitle\":\"Medication Type\",\"fieldName\":\"MedType\",\"required\":true,\"fieldId\":5398,\"fieldTypeId\":15},{\"fieldTitle2\":\" \",\"fieldOptionValue\":[{\"defaultIndex\":0,\"optionValueTexts\":[\"I took it\",\"I didn't take it\",\"Don't remember\"]}],\"displayOrder\":6,\"fieldTitle\":\"Did you take it?\",\"hintText\":\"Did you take it?\",\"fieldName\":\"MedConsumption\",\"required\":true,\"fieldId\":5399,\"fieldTypeId\":15},{\"displayOrder\":4,\"hintText\":\"Strength unit\",\"fieldTitle\":\"Strength unit\",\"fieldName\":\"MedGoalUnit\",\"required\":true,\"fieldId\":5397,\"fieldOptionValue\":[{\"displayOrder\":1,\"defaultIndex\":0,\"optionValueTexts\":[\"ml\",\"mg\"]}],\"fieldTypeId\":15},{\"fieldTitle2\":\" \",\"fieldOptionValue\":[{\"displayOrder\":1,\"defaultIndex\":0,\"incrementalValue\":1,\"minValue\":1,\"maxValue\":10},{\"displayOrder\":2,\"defaultIndex\":0,\"optionValueTexts\":[\"ml\",\"count\",\"mg\",\"oz\"]}],\"displayOrder\":7,\"hintText\":\"Dose\",\"fieldName\":\"Dose\",\"required\":true,\"fieldId\":5396,\"fieldTypeId\":18},{\"fieldTitle2\":\" \",\"minValue\":1,\"displayOrder\":2,\"hintText\":\"Medication Name\",\"fieldName\":\"MedLogEntry\",\"required\":true,\"fieldId\":5400,\"maxValue\":256,\"fieldTypeId\":11}],\"layoutHorizontal\":false},{\"displayOrder\":2,\"sectionTitle\":\"ADDITIONAL DETAILS [OPTIONAL]\",\"sectionId\":1385,\"isCollapsed\":false,\"sectionTypeId\":1,\"fields\":[{\"fieldTitle\":\"Voice Note\",\"fieldTitle2\":\" \",\"iconUrl\":\"https:\\/\\/203.0.113.10\\/images\\/staticImages\\/audioNote.png\",\"minValue\":1,\"displayOrder\":3,\"fieldName\":\"VoiceNoteItem\",\"required\":false,\"fieldId\":5404,\"maxValue\":256,\"fieldTypeId\":13},{\"fieldTitle\":\"Text Note\",\"fieldTitle2\":\"Edit Note\",\"iconUrl\":\"https:\\/\\/203.0.113.10\\/images\\/staticImages\\/textNote.png\",\"minValue\":1,\"displayOrder\":2,\"hintText\":\"Enter text note here\",\"fieldName\":\"TextNoteItem\",\"required\":false,\"fieldId\":5405,\"maxValue\":256,\"fieldTypeId\":11},{\"fieldTitle\":\"Photo\",\"fieldTitle2\":\" \",\"iconUrl\":\"https:\\/\\/203.0.113.10\\/images\\/staticImages\\/camera.png\",\"minValue\":1,\"displayOrder\":1,\"fieldName\":\"PhotoItem\",\"required\":false,\"fieldId\":5406,\"maxValue\":256,\"fieldTypeId\":12}],\"layoutHorizontal\":true}],\"formId\":21,\"formTitle\":\"Med & Supplement Dose\",\"formName\":\"NewMedLogEntryForm\",\"formTypeName\":\"MEDICATION\"}";
    /**
     * Medication tracker template (formId 70001, categoryName TRACKER_FORM) built from
     * concatenated literals without newlines. The spaces and tabs it embeds sit between JSON
     * tokens, so a parser ignores them. Section 1387 (displayOrder 1) holds the medication
     * details, with TrackerEnabled at displayOrder 1 defaulting to the string "false". Its
     * displayOrder values run from 1 to 9 and then jump to 12 for TextNoteItem. Section 1386
     * (displayOrder 3, with no section at 2) holds only AddAnotherTime. Dose offers the units ml
     * and count, two fewer than the log form. TextNoteItem is fieldTypeId 11 here, but 10002 in
     * SMOKE_JSON, SLEEP_JSON and WORKOUT_FORM_JSON.
     */
    public static final String MEDICATION_TRACKER_FORM_JSON = "{" +
            "    \"categoryName\":\"TRACKER_FORM\"," +
            "    \"sections\":[" +
            "       {" +
            "          \"displayOrder\":3," +
            "          \"sectionId\":1386," +
            "          \"isCollapsed\":false," +
            "          \"sectionTypeId\":1," +
            "          \"fields\":[" +
            "             {" +
            "                \"fieldTitle\":\"add another time +\"," +
            "                \"minValue\":1," +
            "                \"displayOrder\":1," +
            "                \"fieldName\":\"AddAnotherTime\"," +
            "                \"required\":false," +
            "                \"fieldId\":5407," +
            "                \"maxValue\":256," +
            "                \"fieldTypeId\":2" +
            "             }" +
            "          ]," +
            "          \"layoutHorizontal\":false" +
            "       }," +
            "       {" +
            "          \"displayOrder\":1," +
            "          \"sectionTitle\":\"Keep on track with your medication and supplement doses.\"," +
            "          \"sectionId\":1387," +
            "          \"isCollapsed\":false," +
            "          \"sectionTypeId\":1," +
            "          \"fields\":[" +
            "             {" +
            "                \"displayOrder\":4, \t\t\t   \"fieldTitle\":\"Strength unit\"," +
            "                \"hintText\":\"Strength unit\"," +
            "                \"fieldName\":\"MedGoalUnit\"," +
            "                \"required\":true," +
            "                \"fieldId\":5408," +
            "                \"fieldOptionValue\":[" +
            "                   {" +
            "                      \"defaultIndex\":0," +
            "                      \"optionValueTexts\":[" +
            "                         \"ml\"," +
            "                         \"mg\"" +
            "                      ]" +
            "                   }" +
            "                ]," +
            "                \"fieldTypeId\":15" +
            "             }," +
            "             {" +
            "                \"minValue\":1," +
            "                \"displayOrder\":8," +
            "                \"hintText\":\"Prescribed by\"," +
            "                \"fieldName\":\"PrescribedBy\"," +
            "                \"required\":false," +
            "                \"fieldId\":5414," +
            "                \"maxValue\":256," +
            "                \"fieldTypeId\":11" +
            "             }," +
            "             {" +
            "                \"minValue\":0," +
            "                \"displayOrder\":3," +
            "                \"fieldTitle\":\"Strength\"," +
            "                \"hintText\":\"Strength\"," +
            "                \"fieldName\":\"strengthValue\"," +
            "                \"required\":true," +
            "                \"fieldId\":5418," +
            "                \"maxValue\":1000," +
            "                \"fieldTypeId\":7" +
            "             }," +
            "             {" +
            "                \"minValue\":1," +
            "                \"displayOrder\":7," +
            "                \"hintText\":\"Reason\"," +
            "                \"fieldName\":\"Reason\"," +
            "                \"required\":false," +
            "                \"fieldId\":5416," +
            "                \"maxValue\":256," +
            "                \"fieldTypeId\":11" +
            "             }," +
            "             {" +
            "                \"displayOrder\":6," +
            "                \"hintText\":\"Dose\"," +
            "                \"fieldName\":\"Dose\"," +
            "                \"required\":true," +
            "                \"fieldId\":5417," +
            "                \"fieldOptionValue\":[" +
            "                   {" +
            "                      \"displayOrder\":1," +
            "                      \"defaultIndex\":0," +
            "                      \"incrementalValue\":1," +
            "                      \"minValue\":1," +
            "                      \"maxValue\":10" +
            "                   }," +
            "                   {" +
            "                      \"displayOrder\":2," +
            "                      \"defaultIndex\":0," +
            "                      \"optionValueTexts\":[" +
            "                         \"ml\"," +
            "                         \"count\"" +
            "                      ]" +
            "                   }" +
            "                ]," +
            "                \"fieldTypeId\":18" +
            "             }," +
            "             {" +
            "                \"displayOrder\":5," +
            "                \"hintText\":\"Medication Type\", \t\t\t   \"fieldTitle\":\"Medication Type\"," +
            "                \"fieldName\":\"MedType\"," +
            "                \"required\":true," +
            "                \"fieldId\":5412," +
            "                \"fieldOptionValue\":[" +
            "                   {" +
            "                      \"displayOrder\":1," +
            "                      \"defaultIndex\":0," +
            "                      \"optionValueTexts\":[" +
            "                         \"Pills\"," +
            "                         \"Capsule\"," +
            "                         \"Tablet\"," +
            "                         \"Injection\"," +
            "                         \"Syrup\"" +
            "                      ]" +
            "                   }" +
            "                ]," +
            "                \"fieldTypeId\":15" +
            "             }," +
            "             {" +
            "                \"displayOrder\":1," +
            "                \"fieldTitle\":\"Tracker Enabled\"," +
            "                \"fieldName\":\"TrackerEnabled\"," +
            "                \"defaultValue\":\"false\"," +
            "                \"required\":false," +
            "                \"fieldId\":5411," +
            "                \"fieldTypeId\":17" +
            "             }," +
            "             {" +
            "                \"minValue\":1," +
            "                \"displayOrder\":9," +
            "                \"hintText\":\"Instructions\"," +
            "                \"fieldName\":\"Instructions\"," +
            "                \"required\":false," +
            "                \"fieldId\":5409," +
            "                \"maxValue\":256," +
            "                \"fieldTypeId\":11" +
            "             }," +
            "             {" +
            "                \"minValue\":1," +
            "                \"displayOrder\":2," +
            "                \"hintText\":\"Name\"," +
            "                \"fieldName\":\"MedicationName\"," +
            "                \"required\":true," +
            "                \"fieldId\":5413," +
            "                \"maxValue\":256," +
            "                \"fieldTypeId\":11" +
            "             }," +
            "             {" +
            "                \"required\":false," +
            "                \"fieldName\":\"TextNoteItem\"," +
            "                \"displayOrder\":12," +
            "                \"fieldTypeId\":11," +
            "                \"fieldId\":-1" +
            "             }" +
            "          ]," +
            "          \"layoutHorizontal\":false" +
            "       }" +
            "    ]," +
            "    \"formId\":70001," +
            "    \"formTitle\":\"Meds & Supplements\"," +
            "    \"formName\":\"NewMedsAndSupplementsTrackerForm\"" +
            " }";
    /**
     * Smallest template in this class (formId 22, formTypeName MESSAGES): one section with one
     * required dateTime field whose fieldId is -1. Like the dateTime in WORKOUT_FORM_JSON, it has
     * no minValue or maxValue, unlike the fieldTypeId 8 fields of the LOG_ENTRY_FORM templates, so
     * it sets no bounds.
     */
    public static final String CLIENT_MESSAGES_FORM_JSON = "{\"formId\": 22,\"sections\": [{\"displayOrder\": 1,\"sectionId\": 1,\"isCollapsed\": false,\"fields\": [{\"required\": true,\"fieldName\": \"dateTime\",\"hintText\": \"dateTime\",\"displayOrder\": 1,\"fieldTypeId\": 8,\"fieldId\": -1}],\"layoutHorizontal\": false}],\"formName\": \"ClientMessages\",\"formTitle\": \"Message\",\"formTypeName\":\"MESSAGES\"}";
    /**
     * User profile template (formId 20000, formTypeName FULL_PROFILE) in four sections whose array
     * order matches displayOrder 1 to 4. Text limits here use maxLength instead of the maxValue
     * that the log templates use: 50 for firstName and lastName, 16 for the three phone fields and
     * 9 for zip. Height is one fieldTypeId 18 field built from four entries: feet 1 to 10, the
     * text "Feet", inches 0 to 11, and the text "Inches". That gives 10 × 12, or 120,
     * combinations. Weight steps from 1 to 499 by 0.5, which is 997 values, with lbs and kg as
     * units. The names "Change Password" and defaultValueCategryEnum must be matched exactly as
     * written.
     */
    public static final String PROFILE_FORM_JSON = "{\"formId\": 20000,\"sections\": [{\"displayOrder\": 1,\"sectionTitle\": \"PROFILE\",\"sectionId\": 1,\"isCollapsed\": false,\"fields\": [{\"required\": false,\"fieldName\": \"imgPath\",\"displayOrder\": 1,\"fieldTypeId\": 12,\"fieldId\": -1},{\"required\": true,\"fieldName\": \"firstName\",\"maxLength\": 50,\"hintText\": \"FIRST NAME\",\"displayOrder\": 2,\"fieldTypeId\": 11,\"fieldId\": -1},{\"required\": false,\"fieldName\": \"lastName\",\"maxLength\": 50,\"hintText\": \"LAST NAME\",\"displayOrder\": 3,\"fieldTypeId\": 11,\"fieldId\": -1},{\"required\": false,\"fieldName\": \"birthDate\",\"hintText\": \"DATE OF BIRTH\",\"displayOrder\": 4,\"fieldTypeId\": 9,\"fieldId\": -1}],\"layoutHorizontal\": false},{\"displayOrder\": 2,\"sectionTitle\": \"Contact Info\",\"sectionId\": 2,\"isCollapsed\": false,\"fields\": [{\"displayOrder\": 1,\"hintText\": \"HOME PHONE\",\"required\": false,\"maxLength\": 16,\"fieldName\": \"landLineNo\",\"fieldTypeId\": 10008,\"fieldId\": -1},{\"displayOrder\": 2,\"hintText\": \"MOBILE PHONE\",\"required\": false,\"maxLength\": 16,\"fieldName\": \"mobilePrimaryNo\",\"fieldTypeId\": 10008,\"fieldId\": -1},{\"displayOrder\": 3,\"maxLength\": 16,\"hintText\": \"OTHER PHONE\",\"required\": false,\"fieldName\": \"mobileSecondaryNo\",\"fieldTypeId\": 10008,\"fieldId\": -1},{\"required\": true,\"fieldName\": \"email\",\"hintText\": \"EMAIL\",\"displayOrder\": 4,\"fieldTypeId\": 11,\"fieldId\": -1},{\"displayOrder\": 5,\"hintText\": \"ADDRESS\",\"required\": false,\"fieldName\": \"address\",\"fieldTypeId\": 11,\"fieldId\": -1},{\"displayOrder\": 6,\"hintText\": \"CITY\",\"required\": false,\"fieldName\": \"city\",\"fieldTypeId\": 11,\"fieldId\": -1},{\"displayOrder\": 7,\"hintText\": \"STATE\",\"required\": false,\"fieldName\": \"state\",\"fieldTypeId\": 11,\"fieldId\": -1},{\"displayOrder\": 8,\"hintText\": \"ZIP CODE\",\"required\": false,\"fieldName\": \"zip\",\"maxLength\": 9,\"fieldTypeId\": 10008,\"fieldId\": -1},{\"displayOrder\": 9,\"hintText\": \"COUNTRY\",\"required\": false,\"fieldName\": \"country\",\"fieldTypeId\": 11,\"fieldId\": -1}],\"layoutHorizontal\": false},{\"displayOrder\": 3,\"sectionTitle\": \"Personal Info\",\"sectionId\": 3,\"isCollapsed\": false,\"fields\": [{\"displayOrder\": 1,\"hintText\": \"HEIGHT\",\"required\": true,\"fieldName\": \"Height\",\"fieldOptionValue\": [{\"displayOrder\": 1,\"defaultIndex\": 5,\"incrementalValue\": 1,\"maxValue\": 10,\"minValue\": 1},{\"displayOrder\": 2,\"defaultIndex\": 0,\"optionValueTexts\": [\"Feet\"]},{\"displayOrder\": 3,\"defaultIndex\": 0,\"incrementalValue\": 1,\"maxValue\": 11,\"minValue\": 0},{\"displayOrder\": 4,\"defaultIndex\": 0,\"optionValueTexts\": [\"Inches\"]}],\"fieldTypeId\": 18,\"fieldId\": -1},{\"fieldId\": -1,\"fieldTitle\":\"Weight\",\"fieldTitle2\":\" \",\"hintText\":\"Select\",\"fieldTypeId\":10012,\"required\":true,\"displayOrder\":2,\"fieldName\":\"Weight\",\"defaultValueCategryEnum\":\"FIXED_VALUE\",\"renderingTypeEnum\":\"HORIZONTAL_WHEEL_SLIDER\",\"showSubtitle\":true,\"fieldOptionValue\":[{\"fieldOptionId\":272,\"defaultIndex\":120,\"incrementalValue\":0.5,\"maxValue\":499,\"minValue\":1,\"displayOrder\":1,\"majorTickIncrement\":0.5},{\"fieldOptionId\":271,\"defaultIndex\":0,\"optionValueTexts\":[\"lbs\",\"kg\"],\"displayOrder\":2}]},{\"displayOrder\": 3,\"hintText\": \"Change Password\",\"required\": false,\"fieldName\": \"Change Password\",\"fieldTypeId\": 10011,\"fieldId\": -1}],\"layoutHorizontal\": false},{\"displayOrder\": 4,\"sectionTitle\": \"More Info\",\"sectionId\": 4,\"isCollapsed\": false,\"fields\": [{\"displayOrder\": 1,\"hintText\": \"AREAS OF INTEREST (Weight loss, diabetes, general wellness, etc.)\",\"required\": false,\"fieldName\": \"clientAreasOfInterest\",\"fieldTypeId\": 11,\"fieldId\": -1},{\"displayOrder\": 2,\"hintText\": \"GOALS (What would you like to achieve with a coach?)\",\"required\": false,\"fieldName\": \"clientGoals\",\"fieldTypeId\": 11,\"fieldId\": -1},{\"displayOrder\": 3,\"hintText\": \"FOOD ALLERGIES\",\"required\": false,\"fieldName\": \"clientAlergiesFood\",\"fieldTypeId\": 11,\"fieldId\": -1},{\"displayOrder\": 4,\"hintText\": \"ANY OTHER ALLERGIES\",\"required\": false,\"fieldName\": \"clientAlergiesOther\",\"fieldTypeId\": 11},{\"displayOrder\": 5,\"hintText\": \"CURRENT CONDITIONS\",\"required\": false,\"fieldName\": \"conditions\",\"fieldTypeId\": 11,\"fieldId\": -1}],\"layoutHorizontal\": false}],\"formName\": \"User_Profile_Generic\",\"formTitle\": \"Profile\",\"formTypeName\":\"FULL_PROFILE\"}";
    /**
     * Provider profile template (formId 20001, formTypeName PROVIDER_PROFILE) with five sections
     * and 25 fields. Each fieldName matches a value in ProviderConstants, so renaming a field
     * means changing both places. Every field sets disabled true except name and companyName,
     * which have no disabled key. imageLink is fieldTypeId 12, and every other field uses either 2
     * or 10009. All of OTHER DETAILS and CONSULTATION OFFERINGS are 10009, as are address,
     * shortSummary, longSummary and approach. Only imageLink, name, companyName and
     * providerServicesOffered have a fieldId, each -1, so these fields are told apart by
     * fieldName. No section has sectionTypeId.
     */
    public static final String PROVIDER_FORM_JSON = "{\"formId\":20001,\"formTitle\":\"careTeam\",\"formName\":\"Provider_Profile\",\"sections\":[{\"sectionId\":1,\"sectionTitle\":\"PROFILE\",\"layoutHorizontal\":false,\"isCollapsed\":false,\"displayOrder\":1,\"fields\":[{\"required\":false,\"disabled\":true,\"fieldName\":\"imageLink\",\"displayOrder\":1,\"fieldTypeId\":12,\"fieldId\":-1},{\"required\":true,\"fieldName\":\"name\",\"hintText\":\"NAME\",\"displayOrder\":2,\"fieldTypeId\":2,\"fieldId\":-1},{\"required\":false,\"fieldName\":\"companyName\",\"hintText\":\"COMPANY\",\"displayOrder\":3,\"fieldTypeId\":2,\"fieldId\":-1}]},{\"sectionId\":2,\"sectionTitle\":\"CONTACT INFO\",\"layoutHorizontal\":false,\"isCollapsed\":false,\"displayOrder\":2,\"fields\":[{\"fieldName\":\"email\",\"hintText\":\"EMAIL\",\"fieldTypeId\":2,\"required\":true,\"disabled\":true,\"displayOrder\":1},{\"fieldName\":\"mobilePrimaryNo\",\"hintText\":\"MOBILE (PRIMARY)\",\"fieldTypeId\":2,\"required\":false,\"disabled\":true,\"displayOrder\":2},{\"fieldName\":\"mobileSecondaryNo\",\"hintText\":\"MOBILE (SECONDARY)\",\"fieldTypeId\":2,\"required\":false,\"disabled\":true,\"displayOrder\":3},{\"fieldName\":\"landLineNo\",\"hintText\":\"LANDLINE NUMBER\",\"fieldTypeId\":2,\"required\":false,\"disabled\":true,\"displayOrder\":4},{\"fieldName\":\"fax\",\"hintText\":\"FAX\",\"fieldTypeId\":2,\"required\":false,\"disabled\":true,\"displayOrder\":5},{\"fieldName\":\"address\",\"hintText\":\"ADDRESS\",\"fieldTypeId\":10009,\"required\":false,\"disabled\":true,\"displayOrder\":6}]},{\"sectionId\":3,\"sectionTitle\":\"PROVIDER DETAILS\",\"layoutHorizontal\":false,\"isCollapsed\":false,\"displayOrder\":3,\"fields\":[{\"fieldName\":\"role\",\"fieldTypeId\":2,\"required\":false,\"disabled\":true,\"displayOrder\":1,\"hintText\":\"ROLE/TITLE\"},{\"fieldName\":\"shortSummary\",\"fieldTypeId\":10009,\"required\":false,\"disabled\":true,\"displayOrder\":2,\"hintText\":\"SHORT SUMMARY\"},{\"fieldName\":\"longSummary\",\"fieldTypeId\":10009,\"required\":false,\"disabled\":true,\"displayOrder\":3,\"hintText\":\"LONG SUMMARY\"},{\"fieldName\":\"approach\",\"fieldTypeId\":10009,\"required\":false,\"disabled\":true,\"displayOrder\":4,\"hintText\":\"APPROACH\"},{\"fieldName\":\"website\",\"fieldTypeId\":2,\"required\":false,\"disabled\":true,\"displayOrder\":5,\"hintText\":\"WEBSITE\"}]},{\"sectionId\":4,\"sectionTitle\":\"OTHER DETAILS\",\"layoutHorizontal\":false,\"isCollapsed\":false,\"displayOrder\":4,\"fields\":[{\"fieldName\":\"providerQuotes\",\"fieldTypeId\":10009,\"required\":false,\"disabled\":true,\"displayOrder\":1,\"hintText\":\"INSPIRATIONAL QUOTES\"},{\"fieldName\":\"providerEducations\",\"fieldTypeId\":10009,\"required\":false,\"disabled\":true,\"displayOrder\":2,\"hintText\":\"EDUCATION\"},{\"fieldName\":\"providerAwards\",\"fieldTypeId\":10009,\"required\":false,\"disabled\":true,\"displayOrder\":3,\"hintText\":\"AWARDS\"},{\"fieldName\":\"providerCertifications\",\"fieldTypeId\":10009,\"required\":false,\"disabled\":true,\"displayOrder\":4,\"hintText\":\"CERTIFICATIONS\"},{\"fieldName\":\"providerExperiences\",\"fieldTypeId\":10009,\"required\":false,\"disabled\":true,\"displayOrder\":5,\"hintText\":\"EXPERIENCE\"},{\"fieldName\":\"providerBlogPost\",\"fieldTypeId\":10009,\"required\":false,\"disabled\":true,\"displayOrder\":6,\"hintText\":\"BLOG POSTS\"},{\"fieldName\":\"providerSpecialities\",\"fieldTypeId\":10009,\"required\":false,\"disabled\":true,\"displayOrder\":7,\"hintText\":\"SPECIALITIES\"},{\"fieldName\":\"providerDiseases\",\"fieldTypeId\":10009,\"required\":false,\"disabled\":true,\"displayOrder\":8,\"hintText\":\"DISEASES\"},{\"fieldName\":\"providerBooks\",\"fieldTypeId\":10009,\"required\":false,\"disabled\":true,\"displayOrder\":9,\"hintText\":\"BOOKS\"},{\"fieldName\":\"providerSpokenLanguages\",\"fieldTypeId\":10009,\"required\":false,\"disabled\":true,\"displayOrder\":10,\"hintText\":\"LANGUAGES SPOKEN\"}]},{\"sectionId\":5,\"sectionTitle\":\"CONSULTATION OFFERINGS\",\"layoutHorizontal\":false,\"isCollapsed\":false,\"displayOrder\":5,\"fields\":[{\"required\":false,\"disabled\":true,\"fieldName\":\"providerServicesOffered\",\"hintText\":\"SERVICE OFFERING\",\"displayOrder\":1,\"fieldTypeId\":10009,\"fieldId\":-1}]}],\"formTypeName\":\"PROVIDER_PROFILE\"}";
    /**
     * Provider journal template (formId 20002, categoryName PROVIDER_PROFILE_FORM) with a single
     * section titled ONE. Each of its ten fields repeats its fieldName as both fieldTitle and
     * hintText. Nine fields are fieldTypeId 11 with minValue and maxValue limits, for example
     * firstName 2 to 50 and imageLink 2 to 500. The tenth, selected, is fieldTypeId 17 with the
     * string default "false". Its imageLink, companyName and role match imgLinkJSON, companyJSON
     * and roleJSON. Its firstName, lastName, title, program, providerId and providerJson have no
     * counterpart in ProviderConstants.
     */
    public static final String PROVIDER_JOURNAL_JSON = "{\"formId\":20002,\"formName\":\"PROVIDER\",\"formTitle\":\"PROVIDER\",\"sections\":[{\"sectionId\":380,\"sectionTitle\":\"ONE\",\"layoutHorizontal\":false,\"isCollapsed\":false,\"displayOrder\":1,\"sectionTypeId\":1,\"fields\":[{\"fieldId\":2064,\"fieldTitle\":\"providerJson\",\"hintText\":\"providerJson\",\"fieldTypeId\":11,\"maxValue\":10,\"minValue\":1,\"required\":false,\"displayOrder\":1,\"fieldName\":\"providerJson\"},{\"fieldId\":2063,\"fieldTitle\":\"providerId\",\"hintText\":\"providerId\",\"fieldTypeId\":11,\"maxValue\":10,\"minValue\":1,\"required\":false,\"displayOrder\":2,\"fieldName\":\"providerId\"},{\"fieldId\":2062,\"fieldTitle\":\"title\",\"hintText\":\"title\",\"fieldTypeId\":11,\"maxValue\":10,\"minValue\":1,\"required\":false,\"displayOrder\":3,\"fieldName\":\"title\"},{\"fieldId\":2060,\"fieldTitle\":\"firstName\",\"hintText\":\"firstName\",\"fieldTypeId\":11,\"maxValue\":50,\"minValue\":2,\"required\":false,\"displayOrder\":4,\"fieldName\":\"firstName\"},{\"fieldId\":2049,\"fieldTitle\":\"lastName\",\"hintText\":\"lastName\",\"fieldTypeId\":11,\"maxValue\":50,\"minValue\":2,\"required\":false,\"displayOrder\":5,\"fieldName\":\"lastName\"},{\"fieldId\":2054,\"fieldTitle\":\"imageLink\",\"hintText\":\"imageLink\",\"fieldTypeId\":11,\"maxValue\":500,\"minValue\":2,\"required\":false,\"displayOrder\":6,\"fieldName\":\"imageLink\"},{\"fieldId\":2050,\"fieldTitle\":\"companyName\",\"hintText\":\"companyName\",\"fieldTypeId\":11,\"maxValue\":100,\"minValue\":2,\"required\":false,\"displayOrder\":7,\"fieldName\":\"companyName\"},{\"fieldId\":2070,\"fieldTitle\":\"role\",\"hintText\":\"role\",\"fieldTypeId\":11,\"maxValue\":100,\"minValue\":2,\"required\":false,\"displayOrder\":8,\"fieldName\":\"role\"},{\"fieldId\":2061,\"fieldTitle\":\"program\",\"hintText\":\"program\",\"fieldTypeId\":11,\"maxValue\":50,\"minValue\":1,\"required\":false,\"displayOrder\":9,\"fieldName\":\"program\"},{\"fieldId\":2051,\"fieldTitle\":\"selected\",\"hintText\":\"selected\",\"fieldTypeId\":17,\"required\":false,\"defaultValue\":\"false\",\"displayOrder\":10,\"fieldName\":\"selected\"}]}],\"categoryName\":\"PROVIDER_PROFILE_FORM\"}";



    /**
     * Key names for provider JSON, held in a static nested class so callers reach them by
     * qualified name without an instance. Each is a compile-time String, copied into callers at
     * compilation. Of the 48 keys, 25 equal fieldName values in PROVIDER_FORM_JSON. The other 23
     * occur as a key in none of the form templates here, except imgPath, which PROFILE_FORM_JSON
     * uses.
     */
    public static class ProviderConstants {
        /**
         * nameJSON and companyJSON match the two PROFILE-section fields of PROVIDER_FORM_JSON that
         * have no disabled key, and companyName is also a field of PROVIDER_JOURNAL_JSON.
         */
        public static final String nameJSON = "name";
        public static final String companyJSON = "companyName";
        /**
         * The two mobile keys, emailJSON, landLineJSON and addressJSON are also fieldNames in
         * PROFILE_FORM_JSON, where the phone fields have maxLength 16, so a change to one of these
         * values affects both forms.
         */
        public static final String primaryMobJSON = "mobilePrimaryNo";
        public static final String secondMobJSON = "mobileSecondaryNo";
        public static final String emailJSON = "email";
        public static final String landLineJSON = "landLineNo";
        /**
         * faxJSON matches a field of PROVIDER_FORM_JSON only; the user profile template has no fax
         * field.
         */
        public static final String faxJSON = "fax";
        /**
         * The "address" key is fieldTypeId 10009 in PROVIDER_FORM_JSON but 11 in
         * PROFILE_FORM_JSON, so one key name carries different field types in the two forms.
         */
        public static final String addressJSON = "address";
        /**
         * roleJSON through websiteJSON match the PROVIDER DETAILS section of PROVIDER_FORM_JSON in
         * the same order as its displayOrder 1 to 5, and role also appears in
         * PROVIDER_JOURNAL_JSON.
         */
        public static final String roleJSON = "role";
        public static final String shortSummaryJSON = "shortSummary";
        public static final String longSummaryJSON = "longSummary";
        public static final String approachJSON = "approach";
        public static final String websiteJSON = "website";
        /**
         * authorJSON and quoteJSON hold strings that differ from inspirationalQuoteJSON's
         * "providerQuotes", which is the form field, and neither string is a key in any template
         * here.
         */
        public static final String authorJSON = "author";
        public static final String quoteJSON = "quote";
        /**
         * servicesOfferedJSON matches the single field of the CONSULTATION OFFERINGS section, one
         * of the four provider fields that have a fieldId, which is -1.
         */
        public static final String servicesOfferedJSON = "providerServicesOffered";
        /**
         * textJSON and subTextJSON are keys used in none of the form templates in this class.
         */
        public static final String textJSON = "text";
        public static final String subTextJSON = "subText";
        /**
         * userIdJSON is "userId", a different string from the providerId field name in
         * PROVIDER_JOURNAL_JSON.
         */
        public static final String userIdJSON = "userId";
        /**
         * imgPathJSON and imgLinkJSON hold different image keys: "imgPath" is the photo field of
         * PROFILE_FORM_JSON, while "imageLink" is the photo field of PROVIDER_FORM_JSON and
         * PROVIDER_JOURNAL_JSON. thumbJSON adds a third key, "thumbImgUrl".
         */
        public static final String imgPathJSON = "imgPath";
        public static final String thumbJSON = "thumbImgUrl";
        /**
         * awardYearJSON, awardNameJSON, schoolJSON and degreeJSON name keys that none of the
         * templates here use as fields.
         */
        public static final String awardYearJSON = "awardYear";
        public static final String awardNameJSON = "awardName";
        public static final String schoolJSON = "school";
        public static final String degreeJSON = "degree";
        /**
         * The constant is named yearOfEducationJSON, but its value is "yearOfGraduation". Renaming
         * the constant leaves the JSON key unchanged, while editing the value changes the key for
         * each caller once that caller is recompiled.
         */
        public static final String yearOfEducationJSON = "yearOfGraduation";
        public static final String certificationNameJSON = "certificationName";
        /**
         * The five blog* keys, like certificationNameJSON above, appear as fields in none of the
         * templates in this class.
         */
        public static final String blogCategoryJSON = "blogCategory";
        public static final String blogTitleJSON = "blogTitle";
        public static final String blogUrlJSON = "blogUrl";
        public static final String blogPostingJSON = "blogPosting";
        public static final String blogPostedDateJSON = "blogPostedDate";
        /**
         * Singular name keys whose plural counterparts languageJSON, diseaseJSON and
         * specialitiesJSON below match form fields.
         */
        public static final String languageNameJSON = "languageName";
        public static final String diseaseNameJSON = "diseaseName";
        public static final String specialityNameJSON = "specialityName";
        /**
         * bookNameJSON and bookDescriptionJSON, like the other sub-keys, are not fieldNames in any
         * template here.
         */
        public static final String bookNameJSON = "bookName";
        public static final String bookDescriptionJSON = "bookDescription";
        /**
         * imgLinkJSON matches imageLink, the only fieldTypeId 12 field of PROVIDER_FORM_JSON, at
         * displayOrder 1.
         */
        public static final String imgLinkJSON = "imageLink";
        /**
         * inspirationalQuoteJSON through languageJSON match the ten OTHER DETAILS fields of
         * PROVIDER_FORM_JSON, in order of their displayOrder 1 to 10, and all ten are fieldTypeId
         * 10009.
         */
        public static final String inspirationalQuoteJSON = "providerQuotes";
        public static final String educationJSON = "providerEducations";
        public static final String awardsJSON = "providerAwards";
        public static final String certificationJSON = "providerCertifications";
        public static final String experienceJSON = "providerExperiences";
        /**
         * blogPostJSON's value is the singular "providerBlogPost", unlike the plural values around
         * it, and it matches the form's fieldName spelled that way.
         */
        public static final String blogPostJSON = "providerBlogPost";
        public static final String specialitiesJSON = "providerSpecialities";
        public static final String diseaseJSON = "providerDiseases";
        public static final String booksJSON = "providerBooks";
        public static final String languageJSON = "providerSpokenLanguages";
    }


}
