package com.bradabex.faithshare.feeds.models;

import com.bradabex.faithshare.Constants;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Gson calls this adapter for AccountJson values, so an account field that holds a JSON array
 * deserializes to null rather than failing the parse.
 */
public class AccountDeserializer implements JsonDeserializer<AccountJson> {
    @Override
    public AccountJson deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException
    {

        // An array instead of an account object yields no account
        AccountJson accountJson;
        if (je.isJsonArray())
            accountJson = null;
        else {

            // A fresh Gson without this adapter parses the object; reusing the context would call
            // this deserializer again without end.
            GsonBuilder gsonBuilder = new GsonBuilder();
            // Dates must match Constants.JSON_DATE_FORMAT, because this inner Gson does not share
            // the outer one's settings.
            gsonBuilder.setDateFormat(Constants.JSON_DATE_FORMAT);
            Gson gson = gsonBuilder.create();
            accountJson = gson.fromJson(je,AccountJson.class);
        }

        // A new instance of Gson is used to avoid infinite recursion
        // to this deserializer
        return accountJson;

    }
}
