/*
 * Maps a server response whose data field is a list of ContentJson items. DataDeserializer parses
 * one item with its own Gson set to the app's JSON date format. An item that arrives as an array
 * becomes null instead of failing.
 */
package com.bradabex.faithshare.feeds;

import com.bradabex.faithshare.Constants;
import com.bradabex.faithshare.feeds.models.ContentJson;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.util.List;

public class ContentFeed extends BaseFeed {
    @SerializedName("data")
    public List<ContentJson> data;

    public static class DataDeserializer implements JsonDeserializer<ContentJson> {
        @Override
        public ContentJson deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            ContentJson result = null;
            if (jsonElement.isJsonArray() == true)
                return result;

            // A fresh Gson is built per item, so only the date format applies to nested fields,
            // not any adapters registered on the caller's Gson.
            GsonBuilder builder = new GsonBuilder();
            builder.setDateFormat(Constants.JSON_DATE_FORMAT);
            Gson gson = builder.create();

            result = gson.fromJson(jsonElement, ContentJson.class);

            return result;
        }
    }
}
