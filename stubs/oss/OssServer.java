// Stand-in for the Aliyun OSS service (a server that can't be had). See README.
package oss;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stores objects PUT to it on 127.0.0.1 as files dir/bucket/key. A bucket is a folder of dir;
 * a PUT to a bucket it lacks is refused (404 NoSuchBucket). Bucket from the host name
 * (bucket.host) or, for an IP host, from the path (/bucket/key).
 */
public class OssServer {
    private final HttpServer server;
    private final File dir;

    public OssServer(int port, File dir) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath().substring(1);
        boolean pathStyle = host.matches("[\\d.]+") || host.equals("localhost");
        String bucket = pathStyle ? path.split("/", 2)[0] : host.split("\\.", 2)[0];
        String key = pathStyle ? path.substring(Math.min(path.length(), bucket.length() + 1)) : path;
        File bucketDir = new File(dir, bucket);
        int status = 200;
        if (!exchange.getRequestMethod().equals("PUT") || key.isEmpty()) {
            status = 405;
        } else if (!bucketDir.isDirectory()) {
            status = 404;
        } else {
            File object = new File(bucketDir, key);
            object.getParentFile().mkdirs();
            try (InputStream body = exchange.getRequestBody()) {
                Files.copy(body, object.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            System.out.println("oss-server: stored " + bucket + "/" + key + " (" + object.length() + " bytes)");
            exchange.getResponseHeaders().add("ETag", "\"" + object.length() + "\"");
        }
        String error = status == 404 ? "NoSuchBucket" : "MethodNotAllowed";
        byte[] reply = status == 200 ? new byte[0]
                : ("<Error><Code>" + error + "</Code><Message>" + error + "</Message></Error>").getBytes();
        exchange.getResponseHeaders().add("Content-Type", "application/xml");
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }
}
