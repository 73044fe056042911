/*
 * Maps the response to editing an action point instance, with the updated ActionPointJson in data.
 * DataDeserializer reads it with a Gson set to the app's JSON date format. An array in place of
 * the object yields null rather than a parse error.
 */
package com.bradabex.faithshare.feeds;

import com.bradabex.faithshare.Constants;
import com.bradabex.faithshare.feeds.models.ActionPointJson;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class EditActionPointInstanceFeed extends BaseFeed {
    public ActionPointJson data;

    public static class DataDeserializer implements JsonDeserializer<ActionPointJson> {
        @Override
        public ActionPointJson deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            ActionPointJson result = null;

            // Checked before parsing, since an array cannot be mapped onto the object type.
            if (jsonElement.isJsonArray() == true)
                return result;

            GsonBuilder builder = new GsonBuilder();
            builder.setDateFormat(Constants.JSON_DATE_FORMAT);
            Gson gson = builder.create();

            result = gson.fromJson(jsonElement, ActionPointJson.class);

            return result;
        }
    }
}
