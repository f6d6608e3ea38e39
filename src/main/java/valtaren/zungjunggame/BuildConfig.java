package valtaren.zungjunggame;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "valtaren.zungjunggame";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 917;
  public static final String VERSION_NAME = "0.3.917";
  public static final String API_BASE_URL = "https://play.tilegame.example";
  public static final String GOOGLE_SERVER_CLIENT_ID =
      "YOUR_GOOGLE_SERVER_CLIENT_ID";
}
