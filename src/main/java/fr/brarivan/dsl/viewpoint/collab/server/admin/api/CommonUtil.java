package fr.brarivan.dsl.viewpoint.collab.server.admin.api;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

/**
 * Common helpers of the admin server.
 */
public final class CommonUtil {

    private CommonUtil() {
        // Utility class.
    }

    /**
     * @param value
     *            the text of a boolean setting
     * @param defaultValue
     *            returned when the value is missing or is neither "true" nor "false"
     * @return the boolean value
     */
    public static Boolean getBoolean(String value, Boolean defaultValue) {
        // Checked first because Boolean.valueOf turns any other text into false, which would hide
        // the default. For example, "yes" with default TRUE gives TRUE, and null gives the
        // default.
        if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) { //$NON-NLS-1$ //$NON-NLS-2$
            return Boolean.valueOf(value);
        }
        return defaultValue;
    }

    /**
     * Writes the map as a properties file, creating the missing folders of its path.
     *
     * @param path
     *            the path of the file to write
     * @param properties
     *            the entries of the file
     * @throws IOException
     *             if the folders or the file cannot be written
     */
    public static void createProperiesFileFromMap(String path, Map<String, String> properties) throws IOException {
        File file = new File(path);
        // Made absolute so a bare file name still has a parent, the working folder.
        File folder = file.getAbsoluteFile().getParentFile();
        // isDirectory comes first because mkdirs returns false for a folder that already exists.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create the folder " + folder); //$NON-NLS-1$
        }
        Properties fileProperties = new Properties();
        // A null key or value throws NullPointerException, since Properties rejects nulls.
        fileProperties.putAll(properties);
        // An existing file is overwritten.
        try (OutputStream output = new FileOutputStream(file)) {
            // With a null comment, store still writes its date comment line.
            fileProperties.store(output, null);
        }
    }
}
