package fr.brarivan.dsl.viewpoint.collab.server.admin.api.io;

import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.LoggerFactory;

/**
 * Writes an object as the JSON body of an answer.
 */
public final class JsonBodyWriter {

    private JsonBodyWriter() {
        // Utility class.
    }

    /**
     * @param resp
     *            the answer
     * @param type
     *            the type of the object
     * @param object
     *            the object to write
     * @param remoteUser
     *            the user the answer is for, for the log
     * @param loggerName
     *            the logger that records the answer
     * @throws IOException
     *             if the body cannot be written
     */
    public static void write(HttpServletResponse resp, Type type, Object object, String remoteUser, String loggerName)
            throws IOException {
        // The given type lets Gson write generic types fully; a null object gives the text "null".
        String json = new Gson().toJson(object, type);
        // The whole body is logged at debug level, whatever it holds.
        LoggerFactory.getLogger(loggerName).debug("Answer to '{}': {}", remoteUser, json); //$NON-NLS-1$
        // Content type and charset must be set before the body is written, since headers cannot
        // change once the answer is committed.
        resp.setContentType("application/json"); //$NON-NLS-1$
        resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
        // The bytes are UTF-8, which matches the charset declared above.
        resp.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
    }
}
