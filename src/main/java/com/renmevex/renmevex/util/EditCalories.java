/*
 * Keeps a process-wide running calorie total in a lazily created singleton. resetCalorie drops the
 * instance, so the next getCalorieInstance call starts again from zero.
 */
package com.renmevex.renmevex.util;

public class EditCalories {


  private static EditCalories sEditCalories;
  private int mCalories = 0;

  protected EditCalories() { }

  public static EditCalories getCalorieInstance() {
    if (sEditCalories == null) {
      sEditCalories = new EditCalories();
    }
    return sEditCalories;
  }

  public void addCalorie(int calorie) {
      mCalories += calorie;
  }

  public void setCalories(int calories) {
      mCalories = calories;
  }

  public int getCalories() {
       return mCalories;
   }

  public static void resetCalorie() {
      sEditCalories = null;
  }
}
