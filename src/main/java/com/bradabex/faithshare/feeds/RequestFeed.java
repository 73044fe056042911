/*
 * Maps a response whose data is a list of RequestJson. DataDeserializer handles one RequestJson at
 * a time, reading it through a Gson set to the app's JSON date format.
 */
package com.bradabex.faithshare.feeds;

import com.bradabex.faithshare.Constants;
import com.bradabex.faithshare.feeds.models.RequestJson;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.List;

public class RequestFeed extends BaseFeed {
    public List<RequestJson> data;

    public static class DataDeserializer implements JsonDeserializer<RequestJson> {
        @Override
        public RequestJson deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            RequestJson result = null;
            // An item that is itself an array becomes null rather than causing a parse error.
            if (jsonElement.isJsonArray())
                return result;

            GsonBuilder builder = new GsonBuilder();
            builder.setDateFormat(Constants.JSON_DATE_FORMAT);
            Gson gson = builder.create();

            result = gson.fromJson(jsonElement, RequestJson.class);

            return result;
        }
    }
}
