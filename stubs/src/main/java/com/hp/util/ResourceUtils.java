// Stand-in for the controller SDK's ResourceUtils (the SDK is not available here).
package com.hp.util;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Loads resource bundles that sit beside a class.
 */
public final class ResourceUtils {

    private ResourceUtils() {
    }

    /**
     * Loads {@code <package of c>/<baseName>.properties} through c's class loader.
     *
     * @throws java.util.MissingResourceException if there is no such bundle
     */
    public static ResourceBundle getBundledResource(Class<?> c, String baseName) {
        String pkg = c.getPackageName();
        return ResourceBundle.getBundle(pkg.isEmpty() ? baseName : pkg + "." + baseName,
                Locale.ROOT, c.getClassLoader());
    }
}
