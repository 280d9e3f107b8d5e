package renz.vipvpn.material;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
