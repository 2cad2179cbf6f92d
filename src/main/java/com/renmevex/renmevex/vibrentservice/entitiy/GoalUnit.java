/*
 * Stores and looks up health goal units through the app's content provider, and evaluates a unit's
 * conversion formula as arithmetic. addGoalUnit writes one row holding id, server string, formula
 * and a 0/1 metric flag. getUnitByServerString and getUnitById read the first matching row back
 * into a GoalUnit, or return null when nothing matches or a column read fails. convertValue puts
 * the value into the formula text and evaluates it with a small recursive-descent parser. Errors
 * while inserting or reading columns are logged through LogManager and not rethrown.
 */
package com.renmevex.renmevex.vibrentservice.entitiy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.renmevex.renmevex.vibrentservice.database.LocalDatabase;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;

/**
 * Class represents the health goal unit.
 */
public class GoalUnit
{
    private int mId;

    private String mServerString;

    private String mConversionFormula;

    /**
     * Read back as true only when the stored metric column equals exactly 1.
     */
    private boolean mMetric;

    /**
     * Adds new GoalUnit to the local database.
     *
     * @param context
     * context
     * @param id
     * id
     * @param serverString
     * server string
     * @param isMetric
     * metric
     * @param convFormulae
     * conversion formula
     */
    public static void addGoalUnit(Context context, Integer id, String serverString,
            boolean isMetric, String convFormulae)
    {
        ContentValues values = new ContentValues();

        values.put("id", id);
        values.put("server_string", serverString);
        values.put("conv_formula", convFormulae);
        // The flag is stored as an integer, which is why both lookups compare the column against
        // 1.
        values.put("metric", isMetric ? 1 : 0);

        try
        {
            Uri u =
                    context.getContentResolver()
                            .insert(LocalDatabase.getGoalUnitUri(), values);
            u.getLastPathSegment();
        }
        catch (Exception exp)
        {
            // The failure is logged and swallowed, so the caller is not told that the row may not
            // have been added.
            LogManager.getLogManager(context).log(LogType.ERROR, exp);
        }
    }

    /**
     * Method returns converted value.
     *
     * @param value
     * value to convert
     * @param formula
     * conversion formula
     * @return double
     */
    public static double convertValue(double value, String formula)
    {
        // Each VALUE is replaced by the double's text, e.g. value 2.5 and "VALUE*2.2" become
        // "2.5*2.2".
        String expression = formula.replace("VALUE", String.valueOf(value));

        return new Object() {
            // pos indexes the current character and c holds it, or -1 past the end; pos starts at
            // -1 so the first eatChar loads index 0.
            int pos = -1, c;

            void eatChar()
            {
                c = (++pos < expression.length()) ? expression.charAt(pos) : -1;
            }

            void eatSpace()
            {
                while (Character.isWhitespace(c)) eatChar();
            }

            double parse()
            {
                // Loads the first character before descending into the grammar.
                eatChar();
                double v = parseExpression();
                // Any unconsumed input, such as a stray ")", rejects the whole expression.
                if (c != -1) throw new RuntimeException("Unexpected: " + (char) c);
                return v;
            }

            // Grammar:
            // expression = term | expression `+` term | expression `-` term
            // term = factor | term `*` factor | term `/` factor | term `(` expression `)`
            // factor = base | base `^` factor
            // base = `(` expression `)` | [`+` | `-`] number

            double parseExpression()
            {
                // The loop makes + and - left-associative: "10-4-3" gives 3.
                double v = parseTerm();
                for (; ; )
                {
                    eatSpace();
                    if (c == '+')
                    { // addition
                        eatChar();
                        v += parseTerm();
                    }
                    else if (c == '-')
                    { // subtraction
                        eatChar();
                        v -= parseTerm();
                    }
                    else
                    {
                        return v;
                    }
                }
            }

            double parseTerm()
            {
                double v = parseFactor();
                for (; ; )
                {
                    eatSpace();
                    if (c == '/')
                    { // division
                        eatChar();
                        // Division is on doubles, so dividing by zero yields Infinity or NaN
                        // rather than an exception.
                        v /= parseFactor();
                    }
                    else if (c == '*' || c == '(')
                    { // multiplication
                        // An opening bracket is left unconsumed so parseFactor reads the bracketed
                        // group, giving implicit multiplication: "2(3+1)" is 8.
                        if (c == '*') eatChar();
                        v *= parseFactor();
                    }
                    else
                    {
                        return v;
                    }
                }
            }

            double parseFactor()
            {
                double v;
                boolean negate = false;
                eatSpace();
                if (c == '(')
                { // brackets
                    eatChar();
                    v = parseExpression();
                    // A closing bracket is consumed only if present; at end of input its absence
                    // raises no error.
                    if (c == ')') eatChar();
                }
                else
                {
                    // numbers
                    if (c == '+' || c == '-')
                    { // unary plus & minus
                        // The sign is remembered and applied only after the exponent, so "-2^2"
                        // gives -4.
                        negate = c == '-';
                        eatChar();
                        eatSpace();
                    }
                    StringBuilder sb = new StringBuilder();
                    // Only digits and dots are collected, so Double.parseDouble throws for text
                    // such as "1.2.3".
                    while ((c >= '0' && c <= '9') || c == '.')
                    {
                        sb.append((char) c);
                        eatChar();
                    }
                    // Reached when no digits follow, e.g. "*3" or an empty formula.
                    if (sb.length() == 0) throw new RuntimeException("Unexpected: " + (char) c);
                    v = Double.parseDouble(sb.toString());
                }
                eatSpace();
                // exponentiation
                if (c == '^')
                {
                    eatChar();
                    // Recursing into parseFactor makes ^ right-associative: "2^3^2" is 2^9 = 512.
                    v = Math.pow(v, parseFactor());
                }
                if (negate) v = -v;
                return v;
            }
        }.parse();
    }

    /**
     * Private, so instances come only from the two database lookups.
     */
    private GoalUnit(int id, String serverString, boolean isMetric, String convFormulae)
    {
        mId = id;
        mServerString = serverString;
        mConversionFormula = convFormulae;
        mMetric = isMetric;
    }

    public int getId()
    {
        return mId;
    }

    public String getServerString()
    {
        return mServerString;
    }

    public String getConversionFormula()
    {
        return mConversionFormula;
    }

    /**
     * Method returns GoalUnit object by its server string.
     *
     * @param context
     * context
     * @param serverString
     * goal unit server string
     * @return goal unit
     */
    public static GoalUnit getUnitByServerString(Context context, String serverString)
    {
        GoalUnit gu = null;

        // A null or empty server string skips the query and returns null.
        if (serverString != null && serverString.length() != 0)
        {
            // COLLATE NOCASE makes the match case-insensitive; if several rows match, only the
            // first is used.
            Cursor cursor =
                    context.getContentResolver().query(LocalDatabase.getGoalUnitUri(), null,
                            "server_string=? COLLATE NOCASE",
                            new String[] {serverString}, null);

            if (cursor != null)
            {
                if (cursor.getCount() > 0)
                {
                    cursor.moveToFirst();

                    try
                    {
                        int id =
                                cursor.getInt(cursor
                                        .getColumnIndex("id"));
                        String convFormulae =
                                cursor.getString(cursor
                                        .getColumnIndex("conv_formula"));
                        boolean isMetric =
                                cursor.getInt(cursor
                                        .getColumnIndex("metric")) == 1;
                        // The caller's serverString is kept, not the stored one, so its letter
                        // case may differ from the database row.
                        gu = new GoalUnit(id, serverString, isMetric, convFormulae);
                    }
                    catch (Exception exp)
                    {
                        LogManager.getLogManager(context).log(LogType.ERROR, exp);
                    }
                }

                // Closed whether or not reading succeeded, because the catch above swallows the
                // error.
                cursor.close();
            }
        }

        return gu;
    }

    /**
     * Method returns GoalUnit object by its local id.
     *
     * @param context
     * context
     * @param id
     * goal unit local id
     * @return goal unit
     */
    public static GoalUnit getUnitById(Context context, Integer id)
    {
        GoalUnit gu = null;

        Cursor cursor =
                context.getContentResolver().query(LocalDatabase.getGoalUnitUri(), null, "id=?",
                        new String[] {String.valueOf(id)}, null);

        if (cursor != null)
        {
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();

                try
                {
                    String serverString =
                            cursor.getString(cursor
                                    .getColumnIndex("server_string"));
                    String convFormulae =
                            cursor.getString(cursor
                                    .getColumnIndex("conv_formula"));
                    boolean isMetric =
                            cursor.getInt(cursor
                                    .getColumnIndex("metric")) == 1;
                    // The id passed in is reused directly rather than read back from the row.
                    gu = new GoalUnit(id, serverString, isMetric, convFormulae);
                }
                catch (Exception exp)
                {
                    LogManager.getLogManager(context).log(LogType.ERROR, exp);
                }
            }

            cursor.close();
        }

        return gu;
    }

    public boolean isMetric()
    {
        return mMetric;
    }

    @Override
    public String toString()
    {
        // String conversion of a unit yields its server string.
        return mServerString;
    }
}
