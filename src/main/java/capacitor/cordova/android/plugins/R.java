package capacitor.cordova.android.plugins;

public final class R {

  public static final class drawable {
    public static int ic_action_next_item = 2131165342;
    public static int ic_action_previous_item = 2131165343;
    public static int ic_action_remove = 2131165344;
  }

  public static final class xml {
    public static int mediacapture_provider_paths = 2131951619;
  }

  private R() {}
}
