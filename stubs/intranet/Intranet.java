/*
 * Stand-in for the intranet server intranet.example: serves the page that embeds the applet,
 * the applet's code, the hand reader program (stubs/hna.exe) and socketsender.php, which
 * identifies the posted hand among the enrolled ones (stubs/hands/NUMBER.dat).
 * visit() opens that page in HtmlUnit, the host that runs the applet; main() is the start's.
 * It runs in a kiosk folder under target/, so the project lies at ../..
 */
package intranet;

import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.html.DomElement;
import com.gargoylesoftware.htmlunit.html.HtmlApplet;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Intranet
{
    static final String ROOT = "../../";
    // When set, the download of the reader breaks off halfway, as when the network fails
    public static boolean cut;

    public static void main(String[] args) throws Exception
    {
        System.out.println("finger_result: " + visit(args[0]));
        System.exit(0);
    }

    // Returns the argument of finger_result, or "none" when the page's function was not called
    public static String visit(String nip) throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", Intranet::serve);
        server.start();
        String port = String.valueOf(server.getAddress().getPort());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        try (WebClient client = new WebClient(BrowserVersion.INTERNET_EXPLORER))
        {
            client.getOptions().setAppletEnabled(true);
            HtmlPage page = client.getPage("http://127.0.0.1:" + port + "/?Nip=" + nip);
            for (DomElement applet : page.getElementsByTagName("applet"))
            {
                try
                {
                    ((HtmlApplet) applet).getApplet();
                }
                catch (RuntimeException e)
                {
                    // As in a browser, the applet's failure goes to the console and the page stays
                    e.printStackTrace();
                }
            }
            String result = page.getTitleText();
            return result.isEmpty() ? "none" : result;
        }
        finally
        {
            server.stop(0);
        }
    }

    static void serve(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        byte[] answer;
        if (path.equals("/"))
        {
            String nip = exchange.getRequestURI().getQuery().substring(4);
            answer = ("<html><head><title></title><script>function finger_result(r) { document.title = r; }"
                + "</script></head><body><applet code=\"calnebex.deploy_HNA.class\" width=\"300\" height=\"100\">"
                + "<param name=\"Nip\" value=\"" + nip + "\"></applet></body></html>").getBytes("UTF-8");
        }
        else if (path.equals("/calnebex.deploy_HNA.class"))
        {
            answer = Files.readAllBytes(Paths.get(ROOT + "target/classes/calnebex/deploy_HNA.class"));
        }
        else if (path.equals("/SocketSender/hna.exe"))
        {
            answer = Files.readAllBytes(Paths.get(ROOT + "stubs/hna.exe"));
            if (cut)
            {
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(answer, 0, answer.length / 2);
                exchange.getResponseBody().flush();
                throw new IOException("download cut");
            }
        }
        else if (path.equals("/SocketSender/socketsender.php"))
        {
            String app = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), "UTF-8")).readLine();
            answer = (identify(URLDecoder.decode(app.substring(4), "UTF-8").substring(11)) + "\n").getBytes("UTF-8");
        }
        else
        {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    // The number of the enrolled person whose template equals the posted one, in a line of at least 30 characters
    static String identify(String template) throws IOException
    {
        for (File hand : new File(ROOT + "stubs/hands").listFiles())
        {
            String enrolled = new String(Files.readAllBytes(hand.toPath()), "UTF-8");
            if (enrolled.substring(4, 944).equals(template))
            {
                return hand.getName().replace(".dat", "") + " identificado por su mano";
            }
        }
        return "mano no registrada";
    }
}
