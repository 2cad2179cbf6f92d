/*
 * Gives the shared local database this app's authority and file name, then builds its URI
 * matchers.
 */
package com.renmevex.renmevex;

import com.renmevex.renmevex.vibrentservice.database.LocalDatabase;

public class FitNinjaLocalDatabase extends LocalDatabase {

    @Override
    public void setupAuthorities() {
        sAuthority = "com.renmevex.renmevex";
        sDbName = "FitNinja.db";
        initMatchers();
    }

}
