/*
 * Holds one public, static, non-final string field, PATHS.
 */
package app.util3;

public class PathConstants {
    public static String PATHS = "paths";
}
