/*
 * Checks the receipt the service sends when a message carries a pid. A local HttpServer collects
 * each request to /api/push-recebido into a queue, and the gestao.servidor property points the app
 * at it for each test. corpo() takes the next request, checks its method and content type and
 * parses the JSON, whose modo follows MainActivity.visivel.
 */
package br.com.milemex.gestao;

import static br.com.milemex.gestao.AvisosServiceTest.mensagem;
import static br.com.milemex.gestao.AvisosServiceTest.receber;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecebimentoTest {
    private final BlockingQueue<String> recebidos = new LinkedBlockingQueue<>();
    private HttpServer servidor;

    @Before
    public void ouvirNestaMaquina() throws Exception {
        // Port 0 lets the system pick a free port, read back below for the property.
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/api/push-recebido", troca -> {
            recebidos.add(troca.getRequestMethod() + " " + troca.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(troca.getRequestBody().readAllBytes(), UTF_8));
            // A 204 with length -1 answers with no body.
            troca.sendResponseHeaders(204, -1);
            troca.close();
        });
        servidor.start();
        System.setProperty("gestao.servidor", "http://127.0.0.1:" + servidor.getAddress().getPort());
        MainActivity.visivel = false; // the static outlives the activities of earlier tests in the sandbox
    }

    @After
    public void parar() {
        // Cleared and stopped after each test, so every test gets a fresh server and property.
        System.clearProperty("gestao.servidor");
        servidor.stop(0);
    }

    /** The body of the next receipt, once its method and content type are checked. */
    private JSONObject corpo() throws Exception {
        // The handler runs on the server's own thread, so the receipt is awaited for up to ten
        // seconds.
        String pedido = recebidos.poll(10, SECONDS);
        // Entries read method, content type and body joined by spaces, e.g. "POST application/json
        // {…}", so the content type must be exactly application/json, with no charset.
        assertEquals("POST application/json ", pedido.substring(0, pedido.indexOf('{')));
        return new JSONObject(pedido.substring(pedido.indexOf('{')));
    }

    @Test
    public void confirmaORecebimentoComOAppFechado() throws Exception {
        receber(mensagem("pid", "a-1\"b", "texto", "Oi"));

        JSONObject corpo = corpo();
        // Four fields in all: modelo, pid, modo and android.
        assertEquals(4, corpo.length());
        assertTrue(corpo.has("modelo"));
        // The pid a-1"b arrives as a1b: the hyphen and the quote are dropped before sending.
        assertEquals("a1b", corpo.getString("pid"));
        assertEquals("app-fechado", corpo.getString("modo"));
        assertEquals(35, corpo.getInt("android"));
    }

    @Test
    public void semPidNadaEnviaEComOAppNaTelaOModoMuda() throws Exception {
        // Neither a missing nor an empty pid sends anything; the final one-second poll proves no
        // extra receipt was queued.
        receber(mensagem("texto", "Oi"));
        receber(mensagem("pid", "", "texto", "Oi"));
        // Opening the app sets visivel, which switches modo to app-na-tela.
        WebParte.abrirApp();
        receber(mensagem("pid", "7"));

        JSONObject corpo = corpo();
        assertEquals("7", corpo.getString("pid"));
        assertEquals("app-na-tela", corpo.getString("modo"));
        assertNull(recebidos.poll(1, SECONDS));
    }
}
