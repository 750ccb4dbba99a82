// Stand-in for the app's photo server, which can't be had here: a small working replacement that
// serves one folder of image files. GET /Hot_Photos/get_hot_list.php answers the folder's file
// names joined by "***"; GET /Hot_Photos/Images/<name> answers that file's bytes, 404 where there
// is none. The app reaches it as its HTTP proxy (http.proxyHost/http.proxyPort), so requests
// arrive with absolute URIs and only their path is read.
// Run: java stubs/example/photos/PhotoServer.java DIR PORT
package example.photos;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class PhotoServer {

    public static HttpServer start(File dir, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String[] names = dir.list();
            byte[] body = null;
            if (path.equals("/Hot_Photos/get_hot_list.php")) {
                body = String.join("***", names).getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/Hot_Photos/Images/")
                    && Arrays.asList(names).contains(path.substring(19))) {
                body = Files.readAllBytes(new File(dir, path.substring(19)).toPath());
            }
            exchange.sendResponseHeaders(
                    body == null ? HttpURLConnection.HTTP_NOT_FOUND : HttpURLConnection.HTTP_OK,
                    body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(new File(args[0]), Integer.parseInt(args[1]));
    }
}
