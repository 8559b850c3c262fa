package lorravia.doodle;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
