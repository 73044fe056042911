package com.bradabex.faithshare.util;

import android.util.Log;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides JSONObject to provide its JSON text as a StringEntity.
 */
public class JSONRequestParams extends JSONObject {

    /**
     * Builds an empty object that is filled through put.
     */
    public JSONRequestParams() {super();}

    @Override
    public JSONObject put(String key, Object value) {
        // Keeps the JSONObject return type but swallows the checked exception; callers chaining
        // put will hit a null on failure.
        try {
            super.put(key, value);
        } catch (JSONException e) {
            Log.e("json", "error setting json key=" + key + " object=" + value, e);
            return null;
        }
        return this;
    }

    /**
     * Returns null if the entity cannot be built, and callers must check for it.
     */
    public StringEntity getStringEntity() {
        StringEntity e = null;
        try {
            // Uses the compact toString form of the whole object, encoded as UTF-8 as JSON is.
            e = new StringEntity(this.toString(), "UTF-8");
        } catch (Exception e1) {
            Log.e("json", "error creating string entity: ", e1);
        }
        return e;
    }
}
