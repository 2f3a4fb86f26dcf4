package com.dranobex.paclink.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the Decisiv web service, which is not reachable from here: an HTTP server on
 * 127.0.0.1 that checks the basic-auth user and password against decisiv-accounts.txt and that
 * the posted vehicle XML holds the VIN, the operation data and the faults.
 */
public class DecisivServer {
    static final String INVALID_CREDENTIALS = "{\"error\":{\"message\":\"Invalid credentials\"}}";

    private final HttpServer mServer;
    private final Set<String> mAccounts = new HashSet<>();

    private DecisivServer() throws IOException {
        try (InputStream in = DecisivServer.class.getResourceAsStream("/decisiv-accounts.txt")) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    mAccounts.add(line.trim());
                }
            }
        }
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public static DecisivServer start() throws IOException {
        return new DecisivServer();
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/api/v1/vehicles/notification/";
    }

    public void close() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        byte[] body = exchange.getRequestBody().readAllBytes();
        String user = "";
        String answer;
        int code;
        if (auth != null && auth.startsWith("Basic ")) {
            user = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8);
        }
        if (!mAccounts.contains(user)) {
            code = 401;
            answer = INVALID_CREDENTIALS;
        } else {
            String vin = vehicleVin(body);
            if (vin == null) {
                code = 422;
                answer = "{\"error\":\"invalid_xml\"}";
            } else {
                code = 200;
                answer = "{\"status\":\"received\",\"vin\":\"" + vin + "\"}";
            }
        }
        System.out.println("decisiv: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " user "
                + user.split(":")[0] + ", " + body.length + " bytes -> " + code + " " + answer);
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** The VIN when the body is well-formed and holds a VIN, operation data and faults; else null. */
    private static String vehicleVin(byte[] body) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
            String vin = doc.getElementsByTagName("VIN").item(0).getTextContent().trim();
            Element operation = (Element) doc.getElementsByTagName("Operation").item(0);
            boolean hasFaults = doc.getElementsByTagName("Faults").getLength() > 0;
            if (vin.isEmpty() || operation.getElementsByTagName("*").getLength() == 0 || !hasFaults) {
                return null;
            }
            return vin;
        } catch (Exception e) {
            return null;
        }
    }
}
