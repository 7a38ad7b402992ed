package in.pellavio.app;

/**
 * Resource identifiers.
 */
public final class R {
  private R() {
  }

  public static final class drawable {
    private drawable() {
    }

    public static int ic_pellavio = 2131034200;
    public static int ic_profile_avatar = 2131034201;
    public static int pellavio_logo = 2131034202;
    public static int portrait_0 = 2131034216;
    public static int portrait_1 = 2131034217;
    public static int portrait_2 = 2131034218;
    public static int portrait_3 = 2131034219;
    public static int portrait_4 = 2131034220;
    public static int portrait_5 = 2131034221;
  }

  public static final class style {
    private style() {
    }

    public static int Theme_Pellavio = 2131492906;
  }
}
