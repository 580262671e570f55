/*
 * Reformats an edit field's text into a date while the user types, following a pattern such as
 * dd/MM/yyyy. onTextChanged records whether characters were removed. afterTextChanged then strips
 * the separators, puts them back at the pattern's positions, clamps the day, month and year, and
 * writes the result back.
 */
package com.cynelin.vivimass.widget;

import android.text.Editable;
import android.text.TextWatcher;

// format date
class FormatDateWatcher implements TextWatcher {
    String separator = "/";
    String pattern = "dd/MM/yyyy";
    /**
     * True when the latest edit removed or replaced characters; the auto-append and clamping steps
     * are skipped then, so backspacing over a separator is not immediately undone.
     */
    boolean isClear = false;
    boolean ignore=false;


    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (before >= 1) {
            isClear = true;
        } else {
            isClear = false;
        }

    }

    public void beforeTextChanged(CharSequence s, int start,
                                  int count, int after) {

    }

    public void afterTextChanged(Editable e) {
        if(ignore)
        {
            ignore=false;
            return;
        }
        String working = e.toString();
        working = working.replace(separator, "");


        StringBuffer action1 = new StringBuffer(50);
        int pos = 0;
        // Walks pattern and input together; at a separator the pattern character is copied and pos
        // is stepped back so no input is consumed, e.g. "1203" becomes "12/03".
        for (int i = 0; i < pattern.length() && pos < working.length(); ) {
            String charPattern = pattern.substring(i, ++i);
            String character = working.substring(pos, ++pos);
            if (!charPattern.equals(separator)) {
                action1.append(character);
            } else {
                action1.append(charPattern);
                pos--;
            }
            if (pos >= working.length()) {
                break;
            }
        }

        // A day over 31 becomes 31, then the separator is appended.
        if (action1.length() == 2 && !isClear) {
            int result = Integer.parseInt(action1.toString());
            if (result > 31) {
                    action1 = new StringBuffer("31");


            }

            action1.append(separator);
        }
        // A month over 12 becomes 12 and a separator follows, e.g. "05/14" becomes "05/12/".
        if (action1.length() == 5 && !isClear) {
            String last = action1.substring(0,3);
            String lastCharacters = action1.substring(3);
            int result = Integer.parseInt(lastCharacters);
            if (result > 12) {
                lastCharacters = "12";
            }
            action1=new StringBuffer(last);
            action1.append(lastCharacters).append(separator);

        }

        // A two-digit year above 50 gets "19" in front, e.g. "01/02/75" becomes "01/02/1975",
        // which the length-10 check below then keeps in range.
        if (action1.length() == 8 && !isClear) {
            String last = action1.substring(0, 6);
            String lastCharacters = action1.substring(6);
            int result = Integer.parseInt(lastCharacters);
            if (result > 50) {
                action1=new StringBuffer(last);
                action1.append("19"+lastCharacters);

            }

        }

        if (action1.length() == 10 && !isClear) {
            String last = action1.substring(0, 6);
            String lastCharacters = action1.substring(6);
            int result = Integer.parseInt(lastCharacters);
            if (result > 2099) {
                lastCharacters = "2099";

            } else if (result < 1900) {
                lastCharacters = "1900";
            }
            action1 = new StringBuffer(last);
            action1.append(lastCharacters);

        }
        // Set before replace, because replace fires this watcher again and that nested call must
        // return at once instead of reformatting its own output.
        ignore=true;
        e.replace(0, e.length(), action1);

    }
    public FormatDateWatcher(String format,String seperator){
        pattern=format;
        separator=seperator;
    }
    public FormatDateWatcher()
    {

    }
}
