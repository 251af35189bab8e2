/*
 * Hosts the web interface in a single WebView that loads only from a virtual https origin mapped
 * onto the bundled www assets, and links it to native code through Pont, exposed to scripts as
 * "ThorAndroid". ClientLocal serves assets, blocks other URLs and gates the fault database files
 * by asking Licence.statut on each request. ClientChrome and onActivityResult carry file picks
 * back to the page's file input, while save results and files received by "Open with" go through
 * Pont. pont and licence are created in onCreate before recevoir runs, because recevoir and
 * onNewIntent both use pont.
 */
package com.selmedor.viewer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Coque WebView de THOR Viewer Android.
 *
 * L'interface est servie depuis les assets www sous une origine virtuelle,
 * interceptée dans shouldInterceptRequest. Les fichiers ouverts avec « Ouvrir avec »
 * sont transmis au pont JS (Pont.java).
 */
public class MainActivity extends Activity {

    static final int REQ_FICHIERS = 1;   // <input type=file> (multi)
    static final int REQ_ENREGISTRER = 2; // "Enregistrer sous" (sauvegarde)
    // Origine virtuelle « https » servie depuis les fichiers locaux embarqués.
    static final String ORIGINE = "https://viewer.thor.local";
    private static final String RACINE_ASSETS = "www";

    private WebView web;
    private Pont pont;
    private Licence licence;
    /**
     * Pending callback from the page's file input; at most one is held, and it is cleared once
     * answered.
     */
    private ValueCallback<Uri[]> rappelFichiers;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.parseColor("#0B3D91"));

        // Débogage : inspectable sous Chrome (chrome://inspect) en build debug.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            WebView.setWebContentsDebuggingEnabled(true);

        web = new WebView(this);
        web.setBackgroundColor(Color.parseColor("#0a0f1a"));

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // With file and content access off, local data reaches the page only through interception
        // and the bridge.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);

        // Pages servies sous l'origine virtuelle https://viewer.thor.local,
        // interceptées et servies depuis assets/www (voir shouldInterceptRequest).
        web.setWebViewClient(new ClientLocal());
        web.setWebChromeClient(new ClientChrome());

        licence = new Licence(this);
        pont = new Pont(this, web, licence);
        web.addJavascriptInterface(pont, "ThorAndroid");
        setContentView(web, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Run before loading, so a file from the launching intent is already held by pont when the
        // page first asks; unlike onNewIntent, no signal is sent.
        recevoir(getIntent());
        // On recreation the saved WebView state is restored instead of reloading the start page.
        if (savedInstanceState == null) web.loadUrl(ORIGINE + "/index.html");
        else web.restoreState(savedInstanceState);
    }

    /** Reçoit les fichiers envoyés via « Ouvrir avec » pendant que l'activité tourne. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The page is notified only when pont reports that it now holds an entry.
        if (recevoir(intent)) pont.signaler();
    }

    /** Extrait un éventuel fichier du VIEW intent. @return true si un fichier arrive. */
    private boolean recevoir(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())
            || intent.getData() == null) return false;
        Uri u = intent.getData();
        String nom = null;
        // The query may return null or lack DISPLAY_NAME; the name then falls back to the URI's
        // last path segment.
        try (Cursor c = getContentResolver().query(u, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (i >= 0) nom = c.getString(i);
            }
        } catch (Exception ignored) {}
        pont.definirEntree(u, nom != null ? nom : u.getLastPathSegment());
        return pont.aUneEntree();
    }

    @Override
    protected void onSaveInstanceState(Bundle b) { super.onSaveInstanceState(b); web.saveState(b); }

    @Override
    public boolean onKeyDown(int code, KeyEvent e) {
        // Back steps through WebView history first and leaves the activity only when there is
        // none.
        if (code == KeyEvent.KEYCODE_BACK && web.canGoBack()) { web.goBack(); return true; }
        return super.onKeyDown(code, e);
    }

    // ═══ Résultats du sélecteur de fichiers et de l'enregistrement ═══
    @Override
    protected void onActivityResult(int requete, int resultat, Intent data) {
        if (requete == REQ_FICHIERS) {
            if (rappelFichiers == null) return;
            Uri[] sorties = null;
            // A cancelled or empty result sends null; the callback is always answered and cleared
            // so that later pickers can open.
            if (resultat == RESULT_OK && data != null) {
                ClipData clip = data.getClipData();
                // Multiple selections arrive in ClipData, and a single pick may come only through
                // getData.
                if (clip != null && clip.getItemCount() > 0) {
                    sorties = new Uri[clip.getItemCount()];
                    for (int i = 0; i < sorties.length; i++) sorties[i] = clip.getItemAt(i).getUri();
                } else if (data.getData() != null) sorties = new Uri[]{ data.getData() };
            }
            rappelFichiers.onReceiveValue(sorties);
            rappelFichiers = null;
        } else if (requete == REQ_ENREGISTRER) {
            // Pont receives null when the save was cancelled or returned no data.
            pont.resultatEnregistrement(resultat == RESULT_OK && data != null ? data.getData() : null);
        } else super.onActivityResult(requete, resultat, data);
    }

    // ═════════════ Intégration WebView ═════════════

    private class ClientLocal extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
            Uri url = req.getUrl();
            // Toute URL hors de l'origine locale est bloquée, sous-ressources comprises.
            if (!url.toString().startsWith(ORIGINE))
                return new WebResourceResponse("text/plain", "utf-8", null); // chargement annulé
            String chemin = url.getPath();
            // The root maps to index.html, and the leading slash is stripped to form a path
            // relative to the asset folder.
            if (chemin == null || chemin.equals("/")) chemin = "/index.html";
            if (chemin.startsWith("/")) chemin = chemin.substring(1);

            // Base de pannes (data/diag.json, data/diag_xx.json) : refusée en 402 si
            // le niveau n'est pas Pro ou si la base est postérieure à la fin des MAJ.
            String gate = null;
            // Matches the main file or two-lowercase-letter variants such as data/diag_fr.json;
            // data/diag_fra.json is not gated.
            if (chemin.equals("data/diag.json") || chemin.matches("data/diag_[a-z]{2}\\.json")) {
                // Status is computed on each request, so a new licence or an ended trial takes
                // effect on the next fetch.
                JSONObject st = licence.statut();
                if (!st.optBoolean("pro", false)) gate = "licence";
                else if (!st.optBoolean("base_ok", true)) gate = "maj";
            }
            if (gate != null) {
                String msg = gate.equals("maj")
                    ? "Votre période de mises à jour est terminée : cette base de pannes est postérieure. Renouvelez les mises à jour ou gardez l'ancienne version."
                    : "Fonction réservée à THOR Viewer Pro.";
                // Fallback body in case building the JSON fails.
                String payload = "{\"error\":\"licence\"}";
                try { payload = new JSONObject().put("error", gate).put("message", msg).toString(); }
                catch (Exception ignored) {}
                try {
                    // A 402 whose JSON body carries error set to the gate ("licence" or "maj") and
                    // a message for the page to show.
                    return new WebResourceResponse("application/json", "utf-8", 402, "Payment Required",
                        new HashMap<>(),
                        new ByteArrayInputStream(payload.getBytes("UTF-8")));
                } catch (UnsupportedEncodingException e) { return null; }
            }

            try {
                // The asset path comes straight from the URL path, and the MIME type is picked
                // from its extension.
                InputStream is = getAssets().open(RACINE_ASSETS + "/" + chemin);
                return new WebResourceResponse(typeMime(chemin), "utf-8", is);
            } catch (IOException introuvable) {
                // Requêtes __thor_viewer* absentes des assets : on répond un nom nul.
                if (chemin.startsWith("__thor_viewer")) {
                    return new WebResourceResponse("application/json", "utf-8",
                        new ByteArrayInputStream("{\"name\":null}".getBytes()));
                }
                // Route inconnue → repli sur l'accueil.
                try {
                    return new WebResourceResponse("text/html", "utf-8",
                        getAssets().open(RACINE_ASSETS + "/index.html"));
                } catch (IOException ignore) { return null; }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
            // Aucune navigation hors de l'origine locale dans la WebView.
            return !req.getUrl().toString().startsWith(ORIGINE);
        }
    }

    private class ClientChrome extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb,
                                         FileChooserParams params) {
            // A previous pending callback is answered with null before being replaced, so no
            // callback is left unanswered.
            if (rappelFichiers != null) rappelFichiers.onReceiveValue(null);
            rappelFichiers = cb;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");   // tous types de fichiers
            try {
                startActivityForResult(Intent.createChooser(i, "Choisir un boardview"), REQ_FICHIERS);
            } catch (Exception e) { rappelFichiers = null; return false; }
            return true;
        }
    }

    /**
     * Extension lookup by suffix; unknown types fall back to octet-stream, and every response is
     * labelled utf-8, binary files included.
     */
    private static String typeMime(String p) {
        if (p.endsWith(".html")) return "text/html";
        if (p.endsWith(".js") || p.endsWith(".mjs")) return "application/javascript";
        if (p.endsWith(".css")) return "text/css";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".svg")) return "image/svg+xml";
        if (p.endsWith(".json")) return "application/json";
        return "application/octet-stream";
    }
}
