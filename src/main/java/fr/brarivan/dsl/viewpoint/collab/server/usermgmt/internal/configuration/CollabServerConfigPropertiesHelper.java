package fr.brarivan.dsl.viewpoint.collab.server.usermgmt.internal.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads a properties file of the server configuration.
 */
public class CollabServerConfigPropertiesHelper {

    private final File configFile;

    private final String description;

    /**
     * Filled by load and empty until then. A second load adds to the keys already read.
     */
    private final Properties properties = new Properties();

    /**
     * @param path
     *            the path of the file
     * @param description
     *            what the file is, for the error message
     */
    public CollabServerConfigPropertiesHelper(String path, String description) {
        this.configFile = new File(path);
        this.description = description;
    }

    /**
     * Reads the file.
     *
     * @throws IllegalStateException
     *             if the file cannot be read
     */
    public void load() {
        // A missing file is an IOException too, so it also ends in the IllegalStateException
        // below.
        try (InputStream input = new FileInputStream(configFile)) {
            properties.load(input);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the " + description + " " + configFile.getAbsolutePath(), e); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    public Properties getProperties() {
        return properties;
    }

    public File getConfigFile() {
        return configFile;
    }
}
