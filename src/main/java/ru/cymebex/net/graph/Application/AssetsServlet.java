/*
 * Answers GET requests with static files packed on the classpath under "webapp", mapping the
 * request path directly onto a resource name. The root path is rewritten to index.html, the
 * content type comes from the file extension, and a missing resource gets a 404 status with no
 * body.
 */
package ru.cymebex.net.graph.Application;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class AssetsServlet extends HttpServlet {

    // Время, в течение которого файл считается "свежим", в секундах
    private static final long MAXAGE = 86400;

    private final SimpleDateFormat dateFormat = new SimpleDateFormat("E, d MMM y H:m:s", Locale.ENGLISH);
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ClassLoader loader = getClass().getClassLoader();
        // getRequestURI leaves out the query string, so "/app.js?v=2" looks up the same resource
        // as "/app.js".
        String target = request.getRequestURI();
        if (target.equals("/")) {
            target = "/index.html";
        }
        // The path is appended as it stands: "/css/main.css" becomes the classpath resource
        // "webapp/css/main.css".
        URL res = loader.getResource("webapp" + target);
        if (res != null) {
            response.setStatus(HttpServletResponse.SC_OK);
            // res.getFile() is the path part of the resource URL, so its last dot yields the
            // extension used to pick the content type.
            response.setContentType(detectMimeTypeForExtension(getExtension(res.getFile())));
            ServletOutputStream outputStream = response.getOutputStream();
            try (InputStream inputStream = res.openStream()) {
                // Copies the whole resource into the response; the input stream is closed by
                // try-with-resources, while the servlet output stream is left to the container.
                inputStream.transferTo(outputStream);
            }

        } else {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        }

    }

    /**
     * The case labels are lower-case to match getExtension, and an unknown or empty extension
     * falls back to application/octet-stream.
     */
    private String detectMimeTypeForExtension(String ext) {
        return switch (ext) {
            case "html" -> "text/html";
            case "gif" -> "image/gif";
            case "jpg" -> "image/jpeg";
            case "png" -> "image/png";
            case "ico" -> "image/vnd.microsoft.icon";
            case "css" -> "text/css";
            case "js" -> "application/javascript";
            case "ttf" -> "font/ttf";
            default -> "application/octet-stream";
        };
    }


    private String getExtension(String path) {
        // Only the final dot counts, so "lib.min.js" gives "js", and a path with no dot gives "",
        // which maps to the default type.
        int dotPos = path.lastIndexOf(".");
        if (dotPos == -1) return "";
        return path.substring(dotPos + 1).toLowerCase();
    }
}
