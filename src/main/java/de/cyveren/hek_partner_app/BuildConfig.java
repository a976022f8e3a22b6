package de.cyveren.hek_partner_app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "de.cyveren.hek_partner_app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 20009;
  public static final String VERSION_NAME = "2.8";
}
