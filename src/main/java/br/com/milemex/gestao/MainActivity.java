package br.com.milemex.gestao;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    // Indica ao AvisosService se o app está na tela quando a mensagem chega.
    public static volatile boolean visivel = false;

    /**
     * The flag is set only after the bridge has resumed, and cleared before it pauses.
     */
    @Override
    public void onResume() { super.onResume(); visivel = true; }

    @Override
    public void onPause() { visivel = false; super.onPause(); }
}
