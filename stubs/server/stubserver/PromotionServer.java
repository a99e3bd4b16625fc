/*
 * Stand-in for the promotion server (the maker's server is not to be had here). It answers
 * RetrofitHandler's calls on loopback: GET /advert?packageName=P with the file P.json of its
 * folder (404 when there is none; "${server}" in it becomes this server's base URL), any other
 * GET with that file of the folder (the icons), and POST /clicks and /showRate by recording
 * their form bodies. Run on its own: java stubs/server/stubserver/PromotionServer.java PORT FOLDER
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PromotionServer
{
    private final HttpServer server;
    private final Path folder;
    /** What updateClicks and updateShowRate sent, as "clicks advertId=…&…" in arrival order. */
    public final List<String> received = new CopyOnWriteArrayList<>();

    /** Starts serving the folder on a loopback port; 0 takes a free one. */
    public PromotionServer(int port, Path folder) throws IOException
    {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop()
    {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        if (path.equals("/clicks") || path.equals("/showRate"))
        {
            String form = URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(),
                                                       StandardCharsets.UTF_8), StandardCharsets.UTF_8);
            received.add(path.substring(1) + " " + form);
            System.out.println("promotion server: " + path.substring(1) + " " + form);
            body = "{}".getBytes(StandardCharsets.UTF_8);
        } else
        {
            String query = exchange.getRequestURI().getQuery();
            String name = path.equals("/advert") && query != null
                    ? query.substring(query.indexOf('=') + 1) + ".json" : path;
            Path file = folder.resolve(Paths.get(name).getFileName().toString());
            if (Files.isRegularFile(file))
            {
                body = Files.readAllBytes(file);
                if (name.endsWith(".json"))
                {
                    body = new String(body, StandardCharsets.UTF_8).replace("${server}", baseUrl())
                            .getBytes(StandardCharsets.UTF_8);
                }
            }
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null)
        {
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException
    {
        PromotionServer server = new PromotionServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("promotion server on " + server.baseUrl());
    }
}
