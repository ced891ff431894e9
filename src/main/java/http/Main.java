/*
 * Runs a local print service: main binds an HttpServer on the loopback address, registers handlers
 * for /print, /ping and /printer, starts it, then launches JavaFX, whose start method creates the
 * WebView and WebEngine kept in Browser's static fields. A POST to /print is parsed from JSON into
 * Data and passed to Browser.printTicket on the server's thread. printTicket loads the HTML on the
 * JavaFX thread, chooses the printer and page layout in the meantime, then prints on the JavaFX
 * thread and waits until that finishes. Every reply is a MessageDTO written as JSON by
 * sendMessage, and a failure is answered with status 500 and the exception message.
 */
package http;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableSet;
import javafx.concurrent.Worker;
import javafx.print.JobSettings;
import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.Paper;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import javax.naming.NameNotFoundException;

public class Main extends Application {

    /**
     * JSON reply body: Jackson writes message as whatever type it holds, so a list becomes a JSON
     * array, and the handlers put the text "null" in unused fields, e.g.
     * {"message":"ping","error":"null"}.
     */
    public static class MessageDTO {
        @JsonProperty("message")
        public Object message;
        @JsonProperty("error")
        public String error;

        MessageDTO(Object message, String error) {
            this.message = message;
            this.error = error;
        }
    }

    @Override
    public void start(Stage stage) throws Exception {

        // Runs on the JavaFX application thread once main calls launch; Browser later loads and
        // prints through this engine on that same thread.
        Browser.webView = new WebView();
        Browser.webEngine = Browser.webView.getEngine();
        Browser.URL = "/";
    }

    /**
     * Request body of /print: Jackson maps snake_case keys such as printer_name onto these fields,
     * and with a default ObjectMapper an unknown key makes parsing fail, which printHandler
     * answers with 500.
     */
    public static class Data {
        @JsonProperty("page_orientation")
        public String pageOrientation;
        @JsonProperty("page_size")
        public String pageSize;
        @JsonProperty("ticket")
        public String ticket;
        @JsonProperty("printer_name")
        public String printerName;

    }

    //Класс запускающий сервер, по данным из Data печатает
    public static class HTTPServer {
        HttpServer httpServer;

        HTTPServer(int port) throws IOException {
            // принимает задания только с этой машины
            httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);

        }

        /**
         * Content-Length is the exact byte count of the JSON in the platform default charset, and
         * closing the body stream completes the exchange, so this must be the last call for a
         * request.
         */
        public static void sendMessage(HttpExchange exchange, int statusCode, MessageDTO data) throws IOException {
            var om = new ObjectMapper();
            var json = om.writeValueAsString(data);
            byte[] body = json.getBytes();
            exchange.sendResponseHeaders(statusCode, body.length);
            OutputStream os = exchange.getResponseBody();
            os.write(body);
            os.close();
        }

        public static void printHandler(HttpExchange exchange) throws IOException {
            if (!exchange.getRequestMethod().equals("POST")) {
                sendMessage(exchange, 405, new MessageDTO("null", "Method not allowed"));
                return;
            }
            InputStream is = exchange.getRequestBody();

            Main.Data data;

            try {
                data = new ObjectMapper().readValue(is, Main.Data.class);
            } catch (IOException e) {
                sendMessage(exchange, 500, new Main.MessageDTO("null", e.getMessage()));
                return;
            }
            try {
                // Blocks until the page is printed or a step throws; with the default executor
                // every request runs on one dispatch thread, so print jobs are handled one at a
                // time.
                Browser.printTicket(data);
            } catch (Exception e) {
                sendMessage(exchange, 500, new Main.MessageDTO("null", e.getMessage()));
                return;
            }
            sendMessage(exchange, 201, new Main.MessageDTO("null", "null"));

        }

        public static void pingHandler(HttpExchange exchange) throws IOException {
            if (!exchange.getRequestMethod().equals("GET")) {
                sendMessage(exchange, 405, new MessageDTO("null", "Method not allowed"));
                return;
            }
            sendMessage(exchange, 200, new MessageDTO("ping", "null"));
        }

        public static void getPrinterListHandler(HttpExchange exchange) throws IOException {
            // Names are returned in the set's iteration order; an empty set is answered with 500
            // rather than an empty array.
            ObservableSet<Printer> printers = Printer.getAllPrinters();
            if (printers.isEmpty()) {
                sendMessage(exchange, 500, new MessageDTO("null", "Array of Printers is null"));
                return;
            }
            ArrayList<String> arrayList = new ArrayList<String>();
            for (var pr : printers) {
                arrayList.add(pr.getName());
            }
            sendMessage(exchange, 200, new MessageDTO(arrayList, "null"));
        }

        public void setHandlers() {
            httpServer.createContext("/print", Main.HTTPServer::printHandler);
            httpServer.createContext("/ping", Main.HTTPServer::pingHandler);
            httpServer.createContext("/printer", Main.HTTPServer::getPrinterListHandler);
        }

        public void serverStart() {
            setHandlers();
            // Null selects the default executor, which runs handlers on the thread created by
            // start.
            httpServer.setExecutor(null);
            httpServer.start();
        }
    }

    public static class Browser {
        public static final String PaperA4 = "A4";
        public static final String PaperA5 = "A5";
        public static final String PageOrientationPortrait = "Portrait";
        public static final String PageOrientationLandscape = "Landscape";

        public static WebView webView;
        public static WebEngine webEngine;
        public static String URL;

        public static void printTicket(Main.Data data) throws Exception {
            // печатать можно только после загрузки билета
            var loaded = new CompletableFuture<Void>();
            // The listener is attached before loadContent so no state change is missed, and it
            // removes itself on SUCCEEDED or FAILED so a later load cannot complete this call's
            // future.
            Platform.runLater(() -> {
                webEngine.getLoadWorker().stateProperty().addListener(new ChangeListener<>() {
                    @Override
                    public void changed(ObservableValue<? extends Worker.State> state, Worker.State old, Worker.State now) {
                        if (now == Worker.State.SUCCEEDED) {
                            state.removeListener(this);
                            loaded.complete(null);
                        } else if (now == Worker.State.FAILED) {
                            state.removeListener(this);
                            loaded.completeExceptionally(new IllegalStateException("Ticket isn't loaded"));
                        }
                    }
                });
                webEngine.loadContent(data.ticket);
            });
            Printer specificPrinter = Printer.getDefaultPrinter();
            boolean specificFound = false;
            ObservableSet<Printer> allPrinters = Printer.getAllPrinters();
            for (var printer : allPrinters) {
                // printerName is a regular expression matched against the whole name; when several
                // printers match, the last one in iteration order wins, and no match throws
                // NameNotFoundException.
                if (printer.getName().matches(data.printerName)) {
                    specificPrinter = printer;
                    specificFound = true;
                }
            }
            if (!specificFound) {
                throw new NameNotFoundException("Specific printer ain't found");
            }
            PrinterJob pj = PrinterJob.createPrinterJob(specificPrinter);
            JobSettings js = pj.getJobSettings();

            var printer = pj.getPrinter();
            // Only the exact strings "A4"/"A5" and "Portrait"/"Landscape" are accepted; any other
            // value, including other letter case, throws IllegalStateException, and a null field
            // makes the string switch throw NullPointerException; both end as a 500.
            var paper = switch (data.pageSize) {
                case PaperA4 -> Paper.A4;
                case PaperA5 -> Paper.A5;
                default -> throw new IllegalStateException("Unexpected value: " + data.pageSize);
            };
            var po = switch (data.pageOrientation) {
                case PageOrientationLandscape -> PageOrientation.LANDSCAPE;
                case PageOrientationPortrait -> PageOrientation.PORTRAIT;
                default -> throw new IllegalStateException("Unexpected value: " + data.pageOrientation);
            };
            PageLayout pg = printer.createPageLayout(paper, po, Printer.MarginType.HARDWARE_MINIMUM);
            js.setPageLayout(pg);
            // WebEngine печатает только в потоке JavaFX
            loaded.thenRunAsync(() -> {
                // Runs only after loaded succeeds; the trailing get() waits for endJob and
                // rethrows a failed load wrapped in ExecutionException, whose message reads
                // "java.lang.IllegalStateException: Ticket isn't loaded".
                webEngine.print(pj);
                pj.endJob();
            }, Platform::runLater).get();
        }
    }


    public static void main(String[] args) {
        int port;
        // The port comes from the environment variable port, 1000 when unset or empty; a
        // non-numeric value makes parseInt throw before any server exists.
        String portString = System.getenv("port");
        if (portString!=null && portString.length() != 0) {
            port = Integer.parseInt(portString);
        } else {
            port = 1000;
        }

        Main.HTTPServer server;
        try {
            server = new Main.HTTPServer(port);
        } catch (Exception e) {
            System.out.println(e.getMessage());
            return;
        }
        // The server starts before launch, and launch blocks until the JavaFX application exits,
        // so requests are served while the JavaFX thread runs.
        server.serverStart();

        launch(args);
    }
}
