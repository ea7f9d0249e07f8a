/*
 * Two helpers that write a named string into a JSONObject only when needed: MutableVariable writes
 * after each setValue and then stays silent until set again, while OneShotVariable computes its
 * value through get and writes it once per instance.
 */
package com.tapfortap.sdk;

import org.json.JSONException;
import org.json.JSONObject;

class InfoHelpers {

    public static class MutableVariable {

        private final String name;
        private String value;
        private boolean isNew = false;

        public MutableVariable(String name) {
            this.name = name;
        }

        public void setValue(String newValue) {
            value = newValue;
            isNew = true;
        }

        public String getValue() {
            return value;
        }

        public void addTo(JSONObject json) throws JSONException {
            if(isNew) {
                json.put(name, value);
                isNew = false;
            }
        }
    }

    abstract static class OneShotVariable {

        private final String name;
        private boolean gotten = false;

        OneShotVariable(String name) {
            this.name = name;
        }

        abstract String get();

        void addTo(JSONObject json) throws JSONException {
            if(!gotten) {
                // get runs only on this first call, so its work happens at most once.
                json.put(name, get() );
                gotten = true;
            }
        }
    }
}
