/*
 * Maps the response to joining an organization, with the organization in data as OrganizationJson,
 * the type that Organization.mergeJson accepts. DataDeserializer reads that object with a Gson set
 * to the app's JSON date format and gives null when an array is sent instead.
 */
package com.bradabex.faithshare.feeds;

import com.bradabex.faithshare.Constants;
import com.bradabex.faithshare.feeds.models.OrganizationJson;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;

public class JoinOrganizationFeed extends BaseFeed {
    @SerializedName("data")
    public OrganizationJson data;

    public static class DataDeserializer implements JsonDeserializer<OrganizationJson> {
        @Override
        public OrganizationJson deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            OrganizationJson result = null;

            if (jsonElement.isJsonArray() == true)
                return result;

            // Because a new Gson is built per call, only the date format applies inside
            // OrganizationJson.
            GsonBuilder builder = new GsonBuilder();
            builder.setDateFormat(Constants.JSON_DATE_FORMAT);
            Gson gson = builder.create();

            result = gson.fromJson(jsonElement, OrganizationJson.class);

            return result;
        }
    }
}
