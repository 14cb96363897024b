/*
 * Exposes the build's API base address and development flag as constants.
 */
package kr.ixletia.app.dev;

public final class AppEndpoint {
    public static final String BASE = BuildConfig.API_BASE;
    public static final boolean DEVELOPMENT = BuildConfig.DEVELOPMENT;
}
