package com.selrovik.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stands in for the product catalog server the app reads its device types from (the
 * "mionet_server" setting, https://{server}/deviceList): a small https server on 127.0.0.1 that
 * lists the products added to it, each with an icon it draws (https://{server}/{icon}).
 *
 * Start: java -cp {classes}:{android-all jar} com.selrovik.stub.CatalogServer KEYSTORE [PORT]
 * (KEYSTORE: a PKCS12 file with password "changeit", e.g. stubs/cloud/stand-in.p12).
 */
public class CatalogServer {

    private final File mKeystore;
    private final JSONArray mProducts = new JSONArray();
    private HttpsServer mServer;

    public CatalogServer(File keystore) {
        mKeystore = keystore;
    }

    public static void main(String[] args) throws Exception {
        CatalogServer server = new CatalogServer(new File(args[0]));
        server.addProduct("WD My Cloud", "4.0", 1, "WDMyCloud");
        server.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("CatalogServer at " + server.getAddress());
    }

    /**
     * A product of the catalog: its name, Orion version, Orion device type id and the model name
     * its devices report about themselves (DLNA and system_information), which is also its model
     * number.
     */
    public synchronized void addProduct(String name, String version, int orionTypeId, String modelName) {
        String icon = "icon_" + orionTypeId + ".png";
        try {
            mProducts.put(new JSONObject().put("device_name", name).put("technology_type", "orion")
                    .put("technology_version", version).put("orion_device_type_id", orionTypeId)
                    .put("orion_dlna_name", modelName).put("model_number", modelName).put("help_link", "help")
                    .put("tip", name).put("modified_date", 1).put("icon_link", new JSONObject().put("tn128s4", icon)));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public synchronized void start(int port) throws Exception {
        mServer = CloudServer.createHttpsServer(mKeystore, port);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
        }
    }

    /**
     * The server address the app is given: host, port and path, without the scheme.
     */
    public String getAddress() {
        return "127.0.0.1:" + mServer.getAddress().getPort() + "/catalog";
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        byte[] data;
        String type;
        if ("deviceList".equals(name)) {
            synchronized (this) {
                data = mProducts.toString().getBytes(StandardCharsets.UTF_8);
            }
            type = "application/json";
        } else if (name.startsWith("icon_")) {
            BufferedImage icon = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(icon, "png", out);
            data = out.toByteArray();
            type = "image/png";
        } else {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, data.length);
        exchange.getResponseBody().write(data);
    }
}
