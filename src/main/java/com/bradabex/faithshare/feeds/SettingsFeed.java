package com.bradabex.faithshare.feeds;

import com.bradabex.faithshare.Constants;
import com.bradabex.faithshare.feeds.models.ContactCategoryJson;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.List;

/**
 * The server's settings: the contact categories, each with its preset action points.
 */
public class SettingsFeed extends BaseFeed {
    public Data data;

    public Data getData() {
        return data;
    }

    public class Data {
        public List<ContactCategoryJson> contact_categories;

        public List<ContactCategoryJson> getContact_categories() {
            return contact_categories;
        }
    }

    public static class DataDeserializer implements JsonDeserializer<Data> {
        @Override
        public Data deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            Data result = null;
            if (jsonElement.isJsonArray() == true)
                return result;

            // Fresh Gson with the shared date format so this deserializer does not recurse.
            GsonBuilder builder = new GsonBuilder();
            builder.setDateFormat(Constants.JSON_DATE_FORMAT);
            Gson gson = builder.create();

            result = gson.fromJson(jsonElement, Data.class);

            return result;
        }
    }
}
