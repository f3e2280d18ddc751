package com.brirotro.sdk.utils;

import com.google.gson.Gson;

/**
 * One shared Gson for the SDK's JSON.
 */
public class GSON {
    private static final Gson gson = new Gson();

    public static String toJson(Object object) {
        return gson.toJson(object);
    }
}
