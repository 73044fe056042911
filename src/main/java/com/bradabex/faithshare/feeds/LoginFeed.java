/*
 * Maps the login response, carrying the account as AccountJson in data, the same shape that
 * account creation returns. DataDeserializer parses it with a Gson using the app's JSON date
 * format. If data is an array, the result is null instead of a parse error.
 */
package com.bradabex.faithshare.feeds;

import com.bradabex.faithshare.Constants;
import com.bradabex.faithshare.feeds.models.AccountJson;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;

public class LoginFeed extends BaseFeed {
    @SerializedName("data")
    public AccountJson data;

    public static class DataDeserializer implements JsonDeserializer<AccountJson> {
        @Override
        public AccountJson deserialize(JsonElement element, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            AccountJson result = null;

            // This check keeps Gson from failing on an array where an object is expected.
            if (element.isJsonArray())
                return result;

            GsonBuilder builder = new GsonBuilder();
            builder.setDateFormat(Constants.JSON_DATE_FORMAT);
            Gson gson = builder.create();

            result = gson.fromJson(element, AccountJson.class);

            return result;
        }
    }
}
