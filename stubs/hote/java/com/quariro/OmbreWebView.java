/*
 * Remplaçant de la WebView d'Android sous Robolectric : le JavaScript de la page ne peut pas y
 * tourner, alors chaque script que le lanceur évalue est mis dans une file, avec son rappel, pour
 * l'hôte (Hote) qui tient le rôle de la page.
 */
package com.quariro;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class OmbreWebView extends ShadowWebView {

    /** Un script évalué et son rappel (null le plus souvent). */
    static final class Script {
        final String texte;
        final ValueCallback<String> rappel;

        Script(String texte, ValueCallback<String> rappel) {
            this.texte = texte;
            this.rappel = rappel;
        }
    }

    static final LinkedBlockingQueue<Script> FILE = new LinkedBlockingQueue<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> rappel) {
        super.evaluateJavascript(script, rappel);
        FILE.add(new Script(script, rappel));
    }
}
