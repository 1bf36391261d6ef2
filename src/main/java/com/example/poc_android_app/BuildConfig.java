package com.example.poc_android_app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "app.mildex.android";
  public static final String BUILD_TYPE = "debug";
  public static final String BUILD_TIMESTAMP = "24.11. 21:55";
  public static final String GEMINI_API_KEY = "";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "1.3.1";
}
