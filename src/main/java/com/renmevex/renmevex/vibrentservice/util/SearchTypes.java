/*
 * Defines two search kinds, each carrying an integer code.
 */
package com.renmevex.renmevex.vibrentservice.util;

public enum SearchTypes {
    SMART_SEARCH(1),
    RESTAURANT_SEARCH(2);

    public int value;

    private SearchTypes(int value) {
        this.value = value;
    }
}
