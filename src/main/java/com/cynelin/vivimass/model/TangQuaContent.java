/*
 * Gson data class for a styled text element; toString returns its fields as JSON, leaving out any
 * null strings.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

public class TangQuaContent {
    public String content;
    public int style;
    public double size;
    public int line;
    public String color;
    public String css;
    public String font;

    public String toString() {
        return new Gson().toJson(this);
    }
}
