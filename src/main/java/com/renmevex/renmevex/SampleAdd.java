/*
 * Adds two ints; a sum beyond int range wraps around.
 */
package com.renmevex.renmevex;

public class SampleAdd {
    public int add(int x, int y){
        return x+y;
    }

}
