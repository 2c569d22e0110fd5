/*
 * Exposes DataPaths.basePath under the extra name rootDir; both hold the same string.
 */
package app.database;

/**
 * The names BackupActivity and FeedBackActivity read the data folder under.
 */
public class AppPaths extends DataPaths {
    public static final String rootDir = basePath;
}
