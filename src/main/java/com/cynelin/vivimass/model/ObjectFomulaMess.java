/*
 * Wraps one nested ObjectResultPush under aps, which is created with each instance, and renders
 * the whole tree as JSON via Gson. The inner class holds push content and display state, with
 * defaults such as sound "default", empty strings and zero counters.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

public class ObjectFomulaMess {
    public ObjectResultPush aps = new ObjectResultPush();

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    /**
     * Declared non-static, so each instance belongs to an enclosing ObjectFomulaMess and is built
     * through one, as the aps initialiser does.
     */
    public class ObjectResultPush {
        public String sound = "default";
        public String alertId = "";
        public String alert = "";
        public String alertContent = "";
        /** SDT gui. */
        public String sender = "";
        /** SDT nhan. */
        public String recipient = "";
        public String storeId;
        public String nameAlias = "";
        public int funcID;
        public long time = 0;
        public int appId;
        public int nTrangThai = 0;
        public String nameAliasRecipient;
        public int typeShow;
        public String idShow;
        public int statusShow;
        public int status = 0;
        public boolean check = false;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

}
