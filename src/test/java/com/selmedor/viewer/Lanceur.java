package com.selmedor.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Lanceur de l'app sous Robolectric, l'hôte Android ici (le JavaScript de la page n'y tourne pas).
 * Crée MainActivity comme le lanceur d'Android, ou avec un ACTION_VIEW pour -Dfichier=chemin,
 * puis affiche l'URL chargée, le statut de licence et le fichier tenu par le pont.
 * mvn test -Dtest=Lanceur [-Dfichier=chemin]
 */
@RunWith(RobolectricTestRunner.class)
public class Lanceur {

    @Test
    public void lancer() throws Exception {
        String chemin = System.getProperty("fichier");
        Intent intent = chemin == null
            ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            : new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(chemin).getAbsoluteFile()));
        MainActivity activite = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView web = web(activite);
        Pont pont = (Pont) shadowOf(web).getJavascriptInterface("ThorAndroid");
        System.out.println("URL chargée : " + shadowOf(web).getLastLoadedUrl());
        System.out.println("Statut : " + pont.licence());
        System.out.println("Fichier reçu : " + pont.nomEntree() + " (" + pont.tailleEntree() + " octets)");
    }

    /** La WebView que onCreate pose comme contenu de l'activité. */
    static WebView web(Activity activite) {
        return (WebView) ((ViewGroup) activite.findViewById(android.R.id.content)).getChildAt(0);
    }
}
