/*
 * Lists the ways an entry can be input, ties each to a fixed integer code from 1 to 5, and
 * converts a code back into its constant.
 */
package com.renmevex.renmevex.vibrentservice.util;

public enum InputTypeId {
    ImageProcessing(1),
    ManualSearch(2),
    QuickMeal(3),
    BarCodeScan(4),
    VoiceInput(5);

    public int value;

    InputTypeId(int value){
        this.value = value;
    }
    /**
     * Maps a code to its constant through explicit cases; any value outside 1 to 5 returns null,
     * so callers must check the result.
     */
    public static InputTypeId getInputTypeId(int id) {
        InputTypeId inputTypeId = null;
        switch (id) {
            case 1:
                inputTypeId = InputTypeId.ImageProcessing;
                break;
            case 2:
                inputTypeId = InputTypeId.ManualSearch;
                break;
            case 3:
                inputTypeId = InputTypeId.QuickMeal;
                break;
            case 4:
                inputTypeId = InputTypeId.BarCodeScan;
                break;
            case 5:
                inputTypeId = InputTypeId.VoiceInput;
                break;
        }
        return inputTypeId;
    }

}
