/*
 * Drives AvisosService's message handling under Robolectric: each test builds a RemoteMessage from
 * key/value pairs, hands it to a freshly created service, then inspects either the notifications
 * in the shadow NotificationManager or the last result the bridge passed to the web part through
 * WebParte. MainActivity.visivel picks the path, and opening or pausing the activity sets or
 * clears it. The tap test chains both paths by feeding the notification's saved intent back to the
 * paused activity.
 */
package br.com.milemex.gestao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import com.google.firebase.messaging.RemoteMessage;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AvisosServiceTest {
    private NotificationManager nm;

    @Before
    public void appFechado() {
        MainActivity.visivel = false; // the static outlives the activities of earlier tests in the sandbox
        nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    /** A message as the Firebase SDK builds it from the intent's extras. */
    static RemoteMessage mensagem(String... chavesEValores) {
        Bundle extras = new Bundle();
        // Arguments alternate key then value; an odd count ends in an
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < chavesEValores.length; i += 2) extras.putString(chavesEValores[i], chavesEValores[i + 1]);
        return new RemoteMessage(extras);
    }

    static void receber(RemoteMessage mensagem) {
        // create() runs the service's onCreate, and onMessageReceived is then called directly, so
        // every call uses a new service instance and no Firebase delivery takes place.
        Robolectric.buildService(AvisosService.class).create().get().onMessageReceived(mensagem);
    }

    private List<Notification> notificacoes() {
        return shadowOf(nm).getAllNotifications();
    }

    @Test
    public void appFechadoMostraNotificacaoNoCanalAvisos() {
        receber(mensagem("gcm.n.e", "1", "gcm.n.title", "Pagamento", "gcm.n.body", "Recebido", "pedido", "42", "google.message_id", "m1"));

        assertEquals(1, notificacoes().size());
        Notification n = notificacoes().get(0);
        assertEquals("avisos", n.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("avisos").getImportance());
        assertEquals("Pagamento", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The body is read from EXTRA_BIG_TEXT, so the notification carries an expanded text
        // style, not only single-line text.
        assertEquals("Recebido", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(0x7f08007d, n.getSmallIcon().getResId());
        assertEquals("br.com.milemex.gestao:drawable/ic_stat_folha",
                RuntimeEnvironment.getApplication().getResources().getResourceName(n.getSmallIcon().getResId()));
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        // getSavedIntent recovers the Intent wrapped in the PendingIntent, which is what a tap
        // would launch.
        Intent abrir = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), abrir.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        // Masking limits the check to these three flags, so the service may add others.
        assertEquals(flags, abrir.getFlags() & flags);
        // The data keys and the message id travel as extras; the tap test relies on them to
        // rebuild the plugin's event.
        assertEquals("42", abrir.getStringExtra("pedido"));
        assertEquals("m1", abrir.getStringExtra("google.message_id"));
    }

    @Test
    public void appNaTelaEntregaAoPlugin() throws Exception {
        ActivityController<MainActivity> app = WebParte.abrirApp();
        WebParte.ouvir(app.get(), "7", "pushNotificationReceived");

        receber(mensagem("gcm.n.e", "1", "gcm.n.title", "Pagamento", "pedido", "42", "google.message_id", "m2"));

        // The activity is resumed, so visivel is true and the message goes to the plugin instead
        // of the tray.
        assertEquals(0, notificacoes().size());
        JSONObject resposta = WebParte.recebido(app.get());
        assertEquals("7", resposta.getString("callbackId"));
        // In the plugin's payload the message id becomes data.id and the data keys sit under
        // data.data.
        assertEquals("m2", resposta.getJSONObject("data").getString("id"));
        assertEquals("42", resposta.getJSONObject("data").getJSONObject("data").getString("pedido"));
    }

    @Test
    public void toqueAbreOAppComOsDados() throws Exception {
        ActivityController<MainActivity> app = WebParte.abrirApp();
        WebParte.ouvir(app.get(), "8", "pushNotificationActionPerformed");
        // Pausing clears visivel, so the next message is posted as a notification.
        app.pause();

        receber(mensagem("gcm.n.e", "1", "gcm.n.title", "Pagamento", "pedido", "42", "google.message_id", "m3"));
        // newIntent delivers the saved intent to the existing activity, playing the user's tap.
        app.newIntent(shadowOf(notificacoes().get(0).contentIntent).getSavedIntent());

        JSONObject acao = WebParte.recebido(app.get()).getJSONObject("data");
        assertEquals("tap", acao.getString("actionId"));
        assertEquals("m3", acao.getJSONObject("notification").getString("id"));
        assertEquals("42", acao.getJSONObject("notification").getJSONObject("data").getString("pedido"));
    }

    @Test
    public void tituloPadraoETextoDoData_ESemConteudoFicaComOPlugin() throws Exception {
        // With no gcm.n.* keys the title falls back to a fixed text and the text comes from the
        // texto data key.
        receber(mensagem("texto", "Orçamento aprovado"));
        Notification n = notificacoes().get(0);
        assertEquals("Aplicativo Exemplo", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Orçamento aprovado", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Cleared so the second half can assert that nothing new was posted.
        nm.cancelAll();
        ActivityController<MainActivity> app = WebParte.abrirApp();
        WebParte.ouvir(app.get(), "9", "pushNotificationReceived");
        app.pause();
        // Even with the app paused, a message without title or text posts no notification and goes
        // to the listening plugin.
        receber(mensagem("pedido", "43", "google.message_id", "m4"));

        assertEquals(0, notificacoes().size());
        assertEquals("43", WebParte.recebido(app.get()).getJSONObject("data").getJSONObject("data").getString("pedido"));
    }
}
