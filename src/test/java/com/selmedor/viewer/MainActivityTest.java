/*
 * Exercises MainActivity inside Robolectric by calling its WebView clients, its bridge and its
 * activity callbacks the way the WebView and the system would. The WebViewClient serves a local
 * origin from the assets and gates the fault database behind the licence, the bridge exposes a
 * file opened from another app in Base64 chunks, and a second flow exports bytes the page sends in
 * chunks to a location the user picks. Shadows stand in for the real WebView: started activities,
 * results, evaluated JavaScript and history are read from or fed into them. Tests that relaunch
 * call demarrer again, which replaces all four fields.
 */
package com.selmedor.viewer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Kept so tests can deliver new intents to, and recreate, the same activity.
     */
    private ActivityController<MainActivity> controleur;
    private MainActivity activite;
    private WebView web;
    private Pont pont;

    @Before
    public void lancer() { demarrer(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)); }

    /**
     * Relaunches with the given intent and refreshes the activity, WebView and bridge references,
     * so later calls reach the new instance.
     */
    private void demarrer(Intent intent) {
        controleur = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activite = controleur.get();
        web = Lanceur.web(activite);
        pont = (Pont) shadowOf(web).getJavascriptInterface("ThorAndroid");
    }

    /**
     * Minimal main-frame GET request with no headers, enough for the client's interception and
     * navigation checks.
     */
    private static WebResourceRequest requete(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /**
     * Asks the activity's WebViewClient to serve a path under its local origin, as the WebView
     * would for a page request.
     */
    private WebResourceResponse servir(String chemin) {
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, requete(MainActivity.ORIGINE + chemin));
    }

    private static String texte(WebResourceResponse r) throws Exception {
        return new String(r.getData().readAllBytes(), UTF_8);
    }

    @Test
    public void demarreSurLaPageServieDepuisLesAssets() throws Exception {
        // Startup loads index.html from the local origin rather than a file URL.
        assertEquals("https://viewer.thor.local/index.html", shadowOf(web).getLastLoadedUrl());
        WebResourceResponse page = servir("/index.html");
        assertEquals("text/html", page.getMimeType());
        String html = texte(page);
        // The served page must define both callbacks the activity later evaluates,
        // thorOuvrirAndroid and thorRetour.
        assertTrue(html.contains("window.thorOuvrirAndroid") && html.contains("window.thorRetour"));
    }

    @Test
    public void origineLocale() throws Exception {
        String accueil = texte(servir("/index.html"));
        assertEquals(accueil, texte(servir("/")));
        WebResourceResponse inconnue = servir("/dossier/inconnu.css");
        assertEquals("text/html", inconnue.getMimeType());
        // Any unknown path under the origin falls back to the home page as HTML, which suits
        // client-side routing.
        assertEquals(accueil, texte(inconnue));
        // With no file received yet, the file endpoint answers a JSON null name.
        assertEquals("{\"name\":null}", texte(servir("/__thor_viewer_fichier")));

        WebResourceResponse dehors = shadowOf(web).getWebViewClient()
            .shouldInterceptRequest(web, requete("https://exemple.org/index.html"));
        // A request outside the origin gets a response with no data rather than null, so it is
        // blocked instead of going to the network.
        assertNull(dehors.getData());
        // True means the client keeps outside links from loading inside the WebView.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, requete("https://exemple.org/")));
        assertFalse(shadowOf(web).getWebViewClient()
            .shouldOverrideUrlLoading(web, requete(MainActivity.ORIGINE + "/index.html")));
    }

    @Test
    public void baseDePannesDerriereLaLicence() throws Exception {
        // Both the default and the French database answer 402 with a JSON error body while no
        // licence or trial is active.
        for (String chemin : new String[]{"/data/diag.json", "/data/diag_fr.json"}) {
            WebResourceResponse refus = servir(chemin);
            assertEquals(402, refus.getStatusCode());
            JSONObject corps = new JSONObject(texte(refus));
            assertEquals("licence", corps.getString("error"));
            assertFalse(corps.getString("message").isEmpty());
        }
        // A near-miss name is not a database path and falls back to the home page.
        assertEquals("text/html", servir("/data/diag_fra.json").getMimeType());

        // Starting a trial is enough to unlock the database.
        pont.essai();
        WebResourceResponse base = servir("/data/diag.json");
        assertNotEquals(402, base.getStatusCode());
        assertEquals("application/json", base.getMimeType());
        assertFalse(new JSONObject(texte(base)).getString("generated").isEmpty());
    }

    /**
     * Fake cursor that reports the given display name whatever column is asked for.
     */
    private static BaseCursor nomAffiche(String nom) {
        return new BaseCursor() {
            public boolean moveToFirst() { return true; }
            public int getColumnIndex(String colonne) { return 0; }
            public String getString(int i) { return nom; }
            public void close() {}
        };
    }

    @Test
    public void ouvrirAvecAuLancementPuisPendantQueLAppTourne() throws Exception {
        Uri premier = Uri.parse("content://docs/document/42");
        // 100 zero bytes with a display name, so size and name come from the resolver, not from
        // the URI.
        shadowOf(activite.getContentResolver()).registerInputStream(premier, new ByteArrayInputStream(new byte[100]));
        shadowOf(activite.getContentResolver()).setCursor(premier, nomAffiche("carte.brd"));
        demarrer(new Intent(Intent.ACTION_VIEW, premier));
        assertEquals("carte.brd", pont.nomEntree());
        assertEquals(100, pont.tailleEntree());
        // From offset 90 only 10 of the 100 bytes remain, so a 64-byte request returns 10 bytes
        // once decoded.
        assertEquals(10, Base64.decode(pont.morceauEntree(90, 64), Base64.DEFAULT).length);
        // An offset past the end yields an empty string, not an error.
        assertEquals("", pont.morceauEntree(120, 64));

        // No cursor is registered for this URI; the expected name is its last path segment.
        Uri second = Uri.parse("content://docs/document/schema.bin");
        shadowOf(activite.getContentResolver()).registerInputStream(second, new ByteArrayInputStream("abc".getBytes(UTF_8)));
        controleur.newIntent(new Intent(Intent.ACTION_VIEW, second));
        assertEquals("schema.bin", pont.nomEntree());
        // "abc" encodes to "YWJj".
        assertEquals("YWJj", pont.morceauEntree(0, 64));
        // A file arriving while the app runs is announced by evaluating this guarded call, which
        // does nothing if the page has not defined the function.
        assertEquals("window.thorOuvrirAndroid && window.thorOuvrirAndroid()", shadowOf(web).getLastEvaluatedJavascript());

        // The page reading while a third file is copied sees no entry, not the earlier one.
        Uri troisieme = Uri.parse("content://docs/document/trois.bin");
        // One-element array so the anonymous stream can record a value the test reads afterwards.
        String[] pendantLaCopie = new String[1];
        shadowOf(activite.getContentResolver()).registerInputStream(troisieme, new ByteArrayInputStream(new byte[8]) {
            // Records the entry name on the first read, while the copy is under way.
            public int read(byte[] b) { if (pendantLaCopie[0] == null) pendantLaCopie[0] = pont.nomEntree(); return super.read(b, 0, b.length); }
        });
        controleur.newIntent(new Intent(Intent.ACTION_VIEW, troisieme));
        // The earlier entry is cleared before the copy starts, so the page never gets the second
        // file's name with the third file's bytes.
        assertEquals("", pendantLaCopie[0]);
        assertEquals(8, pont.tailleEntree());

        pont.viderEntree();
        assertEquals("", pont.nomEntree());
        assertEquals(0, pont.tailleEntree());
    }

    @Test
    public void unFichierIlliblePendantQueLAppTourneNeLaissePasDEntree() {
        // A URI that cannot be read leaves no entry and sends no notification to the page.
        controleur.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///introuvable/plan.brd")));
        assertEquals("", pont.nomEntree());
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void selecteurDeFichiers() {
        List<Uri[]> reponses = new ArrayList<>();
        ValueCallback<Uri[]> rappel = reponses::add;
        Uri a = Uri.parse("content://docs/a"), b = Uri.parse("content://docs/b");

        Intent plusieurs = new Intent();
        ClipData clip = ClipData.newRawUri("", a);
        clip.addItem(new ClipData.Item(b));
        plusieurs.setClipData(clip);
        // Three results in turn: several files in ClipData, one file as data, then a cancel with
        // no data.
        Intent[] resultats = {plusieurs, new Intent().setData(a), null};
        for (Intent resultat : resultats) {
            // Returning true tells the WebView the app will answer the callback itself.
            assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, rappel, null));
            IntentForResult choix = shadowOf(activite).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_CHOOSER, choix.intent.getAction());
            assertEquals(MainActivity.REQ_FICHIERS, choix.requestCode);
            shadowOf(activite).receiveResult(choix.intent,
                resultat == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, resultat);
        }
        assertArrayEquals(new Uri[]{a, b}, reponses.get(0));
        assertArrayEquals(new Uri[]{a}, reponses.get(1));
        // A cancelled chooser answers null, not an empty array.
        assertNull(reponses.get(2));

        // A second chooser answers the pending callback first.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, rappel, null);
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, rappel, null);
        assertEquals(4, reponses.size());
        // The first pending callback is answered with null when the second chooser opens, so the
        // page is never left waiting.
        assertNull(reponses.get(3));
    }

    @Test
    public void exportVersLEndroitChoisi() throws Exception {
        // The expected title shows the part before the last '/' dropped and ':' turned into a
        // space.
        pont.commencer("a/b:c.txt", "text/plain");
        pont.ajouter("Ym9u");
        // The two Base64 chunks join into the "bonjour" checked below, so chunks are decoded and
        // appended in order.
        pont.ajouter("am91cg==");
        pont.terminer();
        IntentForResult demande = shadowOf(activite).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, demande.intent.getAction());
        assertEquals(MainActivity.REQ_ENREGISTRER, demande.requestCode);
        assertEquals("b c.txt", demande.intent.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("text/plain", demande.intent.getType());

        Uri cible = Uri.parse("content://docs/document/sortie");
        ByteArrayOutputStream recu = new ByteArrayOutputStream();
        shadowOf(activite.getContentResolver()).registerOutputStream(cible, recu);
        // The user picks the target, and only then are the bytes written there.
        shadowOf(activite).receiveResult(demande.intent, Activity.RESULT_OK, new Intent().setData(cible));
        String attendu = "window.thorRetour && window.thorRetour(\"Enregistré : b c.txt\")";
        // Polls for up to 100 × 50 ms = 5 s, idling the main looper each time so the posted
        // notification runs.
        for (int i = 0; i < 100 && !attendu.equals(shadowOf(web).getLastEvaluatedJavascript()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(attendu, shadowOf(web).getLastEvaluatedJavascript());
        assertEquals("bonjour", recu.toString("UTF-8"));

        // Cancelling the picker also reports back to the page.
        shadowOf(activite).receiveResult(demande.intent, Activity.RESULT_CANCELED, null);
        assertEquals("window.thorRetour && window.thorRetour(\"Enregistrement annulé.\")",
            shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void exportSansNomEtSansCommencer() throws Exception {
        try {
            pont.ajouter("Ym9u");
            fail("ajouter avant commencer");
        } catch (Exception e) {
            // Chunks sent before commencer are refused with this exact message.
            assertEquals("transfert non commencé", e.getMessage());
        }
        // A blank name falls back to "export" and a null type to application/octet-stream.
        pont.commencer("  ", null);
        pont.terminer();
        Intent demande = shadowOf(activite).getNextStartedActivityForResult().intent;
        assertEquals("export", demande.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("application/octet-stream", demande.getType());
    }

    @Test
    public void lienDeLicenceOuvertHorsDeLApp() {
        // Only the licence site's links leave the app; other hosts start nothing.
        pont.ouvrirLien("https://ailleurs.example/licence");
        assertNull(shadowOf(activite).getNextStartedActivity());
        pont.ouvrirLien("https://licence.editeur.example/acheter");
        Intent vue = shadowOf(activite).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, vue.getAction());
        assertEquals("https://licence.editeur.example/acheter", vue.getDataString());
    }

    @Test
    public void retourDansLHistoriqueEtRecreation() {
        // The shadow keeps no history of its own: the pages visited are pushed as the WebView would.
        shadowOf(web).pushEntryToHistory(MainActivity.ORIGINE + "/index.html");
        shadowOf(web).pushEntryToHistory(MainActivity.ORIGINE + "/aide");
        KeyEvent retour = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Back is consumed by the WebView's history while it can go back.
        assertTrue(activite.onKeyDown(KeyEvent.KEYCODE_BACK, retour));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(MainActivity.ORIGINE + "/index.html", web.getUrl());

        shadowOf(web).pushEntryToHistory(MainActivity.ORIGINE + "/aide");
        // Recreation builds a new WebView that reloads the last URL rather than the start page.
        controleur.recreate();
        WebView neuve = Lanceur.web(controleur.get());
        assertNotSame(web, neuve);
        assertEquals(MainActivity.ORIGINE + "/aide", shadowOf(neuve).getLastLoadedUrl());
    }
}
