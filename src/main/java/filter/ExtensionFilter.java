package filter;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

/**
 * Accepts folders and the files whose extension is one of the given ones (case ignored).
 */
public class ExtensionFilter implements FileFilter {
    private final String[] extensions;

    public ExtensionFilter(String[] extensions) {
        this.extensions = extensions;
    }

    @Override
    public boolean accept(File file) {
        if (file.isDirectory()) {
            return true;
        }
        String name = file.getName().toLowerCase(Locale.ROOT);
        for (String extension : extensions) {
            if (name.endsWith("." + extension.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }
}
