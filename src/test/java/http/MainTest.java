/*
 * These tests drive the running program end to end over HTTP, as a user would. start runs once
 * before all tests: it launches Starter.main on a background thread, then polls /ping until the
 * server answers and Main.Browser.webEngine is set. Every test goes through send, which uses one
 * shared client and a base URL built from the port environment variable. json parses response
 * bodies, and ticket builds print requests. The tests cover ping, the printer list, printing a PDF
 * into the home PDF folder, and the error replies.
 */
package http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

//Запускает программу как пользователь и проверяет её задачи по HTTP
public class MainTest {
    static final HttpClient client = HttpClient.newHttpClient();
    /**
     * The port environment variable must hold the port the program listens on, because the ping
     * test also parses it as an integer.
     */
    static final String base = "http://localhost:" + System.getenv("port");

    /**
     * A null body sends no body at all, while an empty string sends an empty body, as the POST
     * /ping check does.
     */
    static HttpResponse<String> send(String method, String path, String body) throws Exception {
        var request = HttpRequest.newBuilder(URI.create(base + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build();
        return client.send(request, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * A body that is not JSON makes readTree throw, so this is only called where a JSON reply is
     * expected.
     */
    static JsonNode json(HttpResponse<String> response) throws Exception {
        return new ObjectMapper().readTree(response.body());
    }

    /**
     * The JSON is built by plain concatenation without escaping, so the arguments must not contain
     * quotes or backslashes. printMakesA5Pdf inserts an image tag after the closing h1 of this
     * fixed ticket HTML.
     */
    static String ticket(String orientation, String size, String printer) {
        return "{\"page_orientation\":\"" + orientation + "\",\"page_size\":\"" + size
                + "\",\"ticket\":\"<h1>Билет 7</h1>\",\"printer_name\":\"" + printer + "\"}";
    }

    @BeforeAll
    static void start() throws Exception {
        // Marking the thread as a daemon lets the JVM exit after the tests even though the program
        // keeps running.
        var thread = new Thread(() -> Starter.main(new String[0]));
        thread.setDaemon(true);
        thread.start();
        // HTTP-сервер отвечает раньше, чем JavaFX создаёт WebView
        for (int i = 0; i < 300; i++) {
            try {
                if (send("GET", "/ping", null).statusCode() == 200 && Main.Browser.webEngine != null) {
                    return;
                }
            } catch (IOException e) {
                // сервер ещё не поднялся
            }
            Thread.sleep(100);
        }
        // This is reached only when neither condition held within the whole wait.
        throw new IllegalStateException("program did not start");
    }

    @Test
    void ping() throws Exception {
        var response = send("GET", "/ping", null);
        assertEquals(200, response.statusCode());
        assertEquals("{\"message\":\"ping\",\"error\":\"null\"}", response.body());

        response = send("POST", "/ping", "");
        assertEquals(405, response.statusCode());
        assertEquals("Method not allowed", json(response).get("error").asText());

        // с других адресов машины сервер недоступен
        for (var address : NetworkInterface.networkInterfaces().flatMap(NetworkInterface::inetAddresses).toList()) {
            if (!address.isLoopbackAddress()) {
                assertThrows(IOException.class, () -> new Socket(address, Integer.parseInt(System.getenv("port"))).close());
            }
        }
    }

    @Test
    void printerList() throws Exception {
        var response = send("GET", "/printer", null);
        assertEquals(200, response.statusCode());
        // toString gives the JSON text of the message node, so the names appear in quotes. The
        // Tickets and Office printers must exist on the test machine.
        var names = json(response).get("message").toString();
        assertTrue(names.contains("\"Tickets\"") && names.contains("\"Office\""), names);
    }

    @Test
    void printMakesA5Pdf() throws Exception {
        var folder = new File(System.getProperty("user.home"), "PDF");
        // Names already in the folder are recorded so that only files created by this print are
        // examined.
        var before = folder.exists() ? Arrays.asList(folder.list()) : List.of();

        // высокий логотип билета грузится с задержкой и занимает несколько страниц
        var logo = new ByteArrayOutputStream();
        // A 50 by 3000 pixel image is tall enough to push the ticket past one page.
        ImageIO.write(new BufferedImage(50, 3000, BufferedImage.TYPE_INT_RGB), "png", logo);
        // Port 0 lets the system pick a free port on the loopback address.
        var images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        images.createContext("/logo.png", exchange -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // отдаём сразу
            }
            exchange.sendResponseHeaders(200, logo.size());
            exchange.getResponseBody().write(logo.toByteArray());
            exchange.close();
        });
        images.start();
        var logoUrl = "http://localhost:" + images.getAddress().getPort() + "/logo.png";

        var response = send("POST", "/print", ticket("Landscape", "A5", "Tickets").replace("</h1>", "</h1><img src='" + logoUrl + "'>"));
        // By the time the print request has returned, the image has either been served or was
        // never waited for.
        images.stop(0);
        assertEquals(201, response.statusCode(), response.body());

        // CUPS печатает уже после ответа
        for (int i = 0; i < 600; i++) {
            for (var file : folder.exists() ? folder.listFiles() : new File[0]) {
                if (before.contains(file.getName())) {
                    continue;
                }
                // ISO_8859_1 maps each byte to exactly one char, so the binary PDF survives and
                // its text markers can be searched.
                var pdf = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
                // A file without %%EOF may still be being written, so it is checked again in the
                // next round.
                if (pdf.contains("%%EOF")) {
                    // 420 by 595 points is the size of an A5 sheet.
                    assertTrue(pdf.contains("MediaBox [0 0 420 595]"), "not A5 Landscape");
                    var pages = Pattern.compile("/Count (\\d+)").matcher(pdf);
                    // Only the first /Count in the file is read, and it must be greater than 1.
                    assertTrue(pages.find() && Integer.parseInt(pages.group(1)) > 1, "printed without the logo");
                    return;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no A5 PDF in " + folder);
    }

    @Test
    void printErrors() throws Exception {
        var response = send("GET", "/print", null);
        assertEquals(405, response.statusCode());
        assertEquals("Method not allowed", json(response).get("error").asText());

        response = send("POST", "/print", ticket("Portrait", "A4", "Nobody"));
        assertEquals(500, response.statusCode());
        assertEquals("Specific printer ain't found", json(response).get("error").asText());

        // An unsupported page size is rejected, and the error message repeats the value that was
        // sent.
        response = send("POST", "/print", ticket("Portrait", "Letter", "Office"));
        assertEquals(500, response.statusCode());
        assertEquals("Unexpected value: Letter", json(response).get("error").asText());

        // A body that is not JSON still gets a JSON reply whose message field is the text null.
        response = send("POST", "/print", "not json");
        assertEquals(500, response.statusCode());
        assertEquals("null", json(response).get("message").asText());
    }
}
