/*
 * A file filter that always passes directories, so browsing can continue, and passes a file only
 * when its lowercased name ends with "." plus one of the given extensions.
 */
package filter;

import java.io.File;
import java.io.FileFilter;

/**
 * Lets folders through, and files whose name ends with one of the extensions (given without the
 * dot, any case). No extensions means every file passes.
 */
public class ExtensionFilter implements FileFilter {
    private final String[] extensions;

    public ExtensionFilter(String[] extensions) {
        this.extensions = extensions;
    }

    @Override
    public boolean accept(File file) {
        if (file.isDirectory() || extensions == null || extensions.length == 0) {
            return true;
        }
        // Both sides are lowercased, so "PDF" matches "report.pdf" and "pdf" matches "REPORT.PDF";
        // a file named just ".pdf" also matches.
        String name = file.getName().toLowerCase();
        for (String extension : extensions) {
            if (name.endsWith("." + extension.toLowerCase())) {
                return true;
            }
        }
        return false;
    }
}
