/*
 * Static helpers for handing content to other apps: a check for whether a package is installed,
 * and chooser-based sharing of a file or of plain text.
 */
package util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class FileOpener {
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Flags 0 requests no extra package details; only whether NameNotFoundException is
            // thrown matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Offers the file to the apps that can receive one (WeChat among them), through the app's
     * file provider.
     */
    public static void openFile(Context context, File file) {
        // The authority is the package name plus ".fileprovider", so a provider with that
        // authority must be declared and must cover the file's directory, or getUriForFile throws
        // IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Gives the receiving app temporary read access to the content URI; without it the
        // receiver cannot open the file.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, file.getName()));
    }

    /** Offers the text to the apps that can receive plain text. */
    public static void shareText(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // A null title leaves the chooser's heading to the system.
        context.startActivity(Intent.createChooser(intent, null));
    }
}
