package fr.brarivan.dsl.viewpoint.collab.common.internal.http.helper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * Calls HTTP services.
 */
public final class HttpRequestHelper {

    private HttpRequestHelper() {
        // Utility class.
    }

    /**
     * Sends a GET request.
     *
     * @param url
     *            the URL to call
     * @param headers
     *            the request headers
     * @param response
     *            where the body of a successful answer is appended
     * @return whether the service answered with a 2xx status
     */
    public static boolean callHttpService(String url, Map<String, String> headers, StringBuilder response) {
        try {
            // The URL must be http or https for this cast to hold; a malformed URL throws
            // MalformedURLException, an IOException.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Headers must be set here, because getResponseCode below sends the request.
            headers.forEach(connection::setRequestProperty);
            int status = connection.getResponseCode();
            // Only 2xx counts as success; the body of any other answer is not read and response
            // stays unchanged.
            if (status < 200 || status > 299) {
                LoggerFactory.getLogger(HttpRequestHelper.class).error("{} answered {}", url, status); //$NON-NLS-1$
                return false;
            }
            try (InputStream input = connection.getInputStream()) {
                // The body is decoded as UTF-8 whatever charset the answer declares.
                response.append(new String(input.readAllBytes(), StandardCharsets.UTF_8));
            }
            return true;
        } catch (IOException | IllegalArgumentException e) {
            LoggerFactory.getLogger(HttpRequestHelper.class).error("Cannot call " + url, e); //$NON-NLS-1$
            return false;
        }
    }
}
