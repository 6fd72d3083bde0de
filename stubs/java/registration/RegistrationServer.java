/*
 * Stand-in for the vendor's registration server (register.php), which cannot be
 * reached here.  It always refuses and never issues a licence key: it answers a
 * POST of license_code and serial with the header X-WEBLITE-REGISTRATION-STATUS
 * 400 when the licence code is empty or the serial is absent, and 404 (no such
 * code on file) otherwise.
 *
 * Start: RegistrationServer [PORT] (default 8080), then point the program at it
 * with -Dregistration.url=http://localhost:PORT/register.php
 */
package registration;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class RegistrationServer {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new HttpHandler(){
            public void handle(HttpExchange ex) throws IOException {
                Map<String,String> params = new HashMap<String,String>();
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                for ( String pair : body.split("&") ){
                    int eq = pair.indexOf('=');
                    if ( eq > 0 ){
                        params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                                URLDecoder.decode(pair.substring(eq+1), StandardCharsets.UTF_8));
                    }
                }
                String code = params.get("license_code");
                int status = code == null || code.trim().isEmpty() || !params.containsKey("serial") ? 400 : 404;
                ex.getResponseHeaders().add("X-WEBLITE-REGISTRATION-STATUS", ""+status);
                ex.sendResponseHeaders(status, -1);
                ex.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Registration stand-in at http://localhost:"+server.getAddress().getPort()+"/register.php");
    }
}
