/*
 * Maps the response to joining a group, whose data gives the group's title and group_id.
 * DataDeserializer parses it with a Gson set to the app's JSON date format and returns null when
 * data is an array.
 */
package com.bradabex.faithshare.feeds;

import com.bradabex.faithshare.Constants;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class GroupJoinFeed extends BaseFeed {

    public Data data;

    public static class DataDeserializer implements JsonDeserializer<Data> {
        @Override
        public Data deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            Data result = null;
            // An array, which Gson could not map onto Data, becomes null instead of an exception.
            if (jsonElement.isJsonArray() == true)
                return result;

            GsonBuilder builder = new GsonBuilder();
            builder.setDateFormat(Constants.JSON_DATE_FORMAT);
            Gson gson = builder.create();

            result = gson.fromJson(jsonElement, Data.class);

            return result;
        }
    }

    public class Data {
        public String title;
        public String group_id;
    }
}
