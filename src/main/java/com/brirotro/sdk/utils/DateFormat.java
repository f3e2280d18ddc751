package com.brirotro.sdk.utils;

/**
 * Date patterns used in the SDK's logs.
 */
public class DateFormat {
    public static final String sPattern = "yyyy-MM-dd HH:mm:ss";
}
