/*
 * Opens MainActivity through WebParte and checks that the bridge has a WebView with
 * PushNotificationsPlugin loaded as PushNotifications, and that the static visivel flag follows
 * the lifecycle.
 */
package br.com.milemex.gestao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void abreComPonteEPluginEMarcaVisivel() {
        ActivityController<MainActivity> app = WebParte.abrirApp();
        MainActivity tela = app.get();

        assertNotNull(WebParte.webView(tela));
        assertEquals(PushNotificationsPlugin.class, tela.getBridge().getPlugin("PushNotifications").getInstance().getClass());
        assertTrue(MainActivity.visivel);

        // The pause and resume round trip shows visivel is set again on every resume, not only on
        // first start.
        app.pause();
        assertFalse(MainActivity.visivel);
        app.resume();
        assertTrue(MainActivity.visivel);
    }
}
