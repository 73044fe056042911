/*
 * Maps a search response whose data lists SearchResultJson items. DataDeserializer parses a single
 * item with a Gson set to the app's JSON date format, and returns null for an item that arrives as
 * an array.
 */
package com.bradabex.faithshare.feeds;

import com.bradabex.faithshare.Constants;
import com.bradabex.faithshare.feeds.models.SearchResultJson;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.List;

public class SearchResultFeed extends BaseFeed {


    public List<SearchResultJson> data;

    public static class DataDeserializer implements JsonDeserializer<SearchResultJson> {
        @Override
        public SearchResultJson deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            SearchResultJson result = null;
            if (jsonElement.isJsonArray() == true)
                return result;

            // Each call builds its own Gson, so adapters registered on the caller's Gson do not
            // reach fields nested in the item.
            GsonBuilder builder = new GsonBuilder();
            builder.setDateFormat(Constants.JSON_DATE_FORMAT);
            Gson gson = builder.create();

            result = gson.fromJson(jsonElement, SearchResultJson.class);

            return result;
        }
    }
}
