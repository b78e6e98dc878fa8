package com.lanrono.tube42;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lanrono.tube42";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1441069;
  public static final String VERSION_NAME = "1.2.0-a42.261103-1009";
  public static final String TELEGRAM_BOT_TOKEN = "YOUR_TELEGRAM_BOT_TOKEN";
  public static final String TELEGRAM_CHAT_ID = "YOUR_TELEGRAM_CHAT_ID";
}
