/*
 * Bridges a WebView page and native Android: the page calls the annotated methods to query or
 * change the licence, read an imported file in base64 chunks, and send an export back in base64
 * pieces. definirEntree copies an incoming file into the cache, and signaler then calls a page
 * callback so the page can ask for the name, size and chunks. An export runs as commencer, any
 * number of ajouter calls, then terminer, which opens a save dialog; the activity later passes the
 * chosen Uri to resultatEnregistrement, which copies the cache file there on a new thread. Each
 * outcome message reaches the page through retour.
 */
package com.selmedor.viewer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import org.json.JSONObject;

// Expose les fonctions natives au JavaScript de la page.
public class Pont {

    private final Activity activite;
    private final WebView web;
    private final Licence licence;

    /**
     * Cache copy of the imported file; while it is null, nomEntree, tailleEntree and morceauEntree
     * return empty values.
     */
    private File entree;
    private String nomEntree = "";

    /**
     * Kept after the stream closes, because terminer and resultatEnregistrement still read it;
     * sortie is only non-null between commencer and the next fermer.
     */
    private File sortieFichier;
    private String sortieMime = "application/octet-stream";
    private FileOutputStream sortie;

    Pont(Activity activite, WebView web, Licence licence) {
        this.activite = activite;
        this.web = web;
        this.licence = licence;
    }

    // ---------------- Licence ----------------

    @JavascriptInterface
    public String licence() {
        // Each licence call hands the page the string form of the result.
        return licence.statut().toString();
    }

    @JavascriptInterface
    public String activer(String cle) {
        return licence.enregistrer(cle).toString();
    }

    @JavascriptInterface
    public String retirer() {
        return licence.retirer().toString();
    }

    @JavascriptInterface
    public String essai() {
        return licence.demarrerEssai().toString();
    }

    @JavascriptInterface
    public void ouvrirLien(String url) {
        // Only URLs with this fixed prefix are opened, and null or other URLs are ignored
        // silently; any failure to start the viewer is swallowed.
        if (url != null && url.startsWith("https://licence.editeur.example/")) {
            activite.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        activite.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception ignore) {}
                }
            });
        }
    }

    // ---------------- Fichier importé ----------------

    // Copie le fichier reçu dans le cache, pour que la page le lise ensuite
    // par morceaux ; en cas d’échec, l’entrée est vidée.
    void definirEntree(Uri uri, String nom) {
        // The earlier entry is dropped first, so that no early return leaves it pointing at a
        // deleted or half-rewritten copy.
        viderEntree();
        try {
            // The folder is emptied before each copy, so only the current import stays in the
            // cache; if it cannot be created, the method returns with the entry already cleared.
            File dossier = new File(activite.getCacheDir(), "ouvert");
            if (!dossier.exists() && !dossier.mkdirs()) return;
            File[] anciens = dossier.listFiles();
            if (anciens != null) for (File f : anciens) f.delete();
            File fichier = new File(dossier, "entree.bin");
            try (InputStream flux = activite.getContentResolver().openInputStream(uri);
                 OutputStream sortie = new FileOutputStream(fichier)) {
                // On a null stream the method returns with entree still null from the clearing
                // above, so aUneEntree reports false.
                if (flux == null) return;
                byte[] tampon = new byte[65536];
                int lu;
                while ((lu = flux.read(tampon)) > 0) sortie.write(tampon, 0, lu);
            }
            // Set only after the copy loop has ended and both streams are closed, so the page
            // never sees a partly written entry.
            entree = fichier;
            nomEntree = nom == null ? "fichier" : nom;
        } catch (Exception e) {
            entree = null;
            nomEntree = "";
        }
    }

    boolean aUneEntree() { return entree != null; }

    // Signale à la page qu’un fichier est prêt
    void signaler() {
        activite.runOnUiThread(new Runnable() {
            public void run() {
                // The && guard turns the call into a no-op when the page has not defined the
                // callback; evaluateJavascript is posted to the UI thread because WebView calls
                // belong there.
                web.evaluateJavascript("window.thorOuvrirAndroid && window.thorOuvrirAndroid()", null);
            }
        });
    }

    @JavascriptInterface
    public String nomEntree() {
        return entree == null ? "" : nomEntree;
    }

    @JavascriptInterface
    public int tailleEntree() {
        return entree == null ? 0 : (int) entree.length();
    }

    // Un morceau de l’entrée, encodé en base64.
    @JavascriptInterface
    public String morceauEntree(int debut, int taille) throws Exception {
        if (entree == null) return "";
        try (RandomAccessFile fichier = new RandomAccessFile(entree, "r")) {
            long total = fichier.length();
            // Clamps the read to the bytes left: with total 100, debut 80 and taille 50, min(50,
            // 20) gives 20 bytes; with debut 120 the result is -20, clamped to 0, so an empty
            // string comes back.
            int lire = (int) Math.max(0L, Math.min(taille, total - debut));
            byte[] tampon = new byte[lire];
            fichier.seek(debut);
            fichier.readFully(tampon);
            // NO_WRAP keeps the base64 text free of line breaks.
            return Base64.encodeToString(tampon, Base64.NO_WRAP);
        }
    }

    @JavascriptInterface
    public void viderEntree() {
        entree = null;
        nomEntree = "";
    }

    // ---------------- Fichiers exportés ----------------

    @JavascriptInterface
    public void commencer(String nom, String mime) throws Exception {
        // Ends any export still open before the folder is emptied and a new file is created.
        fermer();
        File dossier = new File(activite.getCacheDir(), "sorties");
        if (!dossier.exists() && !dossier.mkdirs()) throw new Exception("dossier cache");
        File[] anciens = dossier.listFiles();
        if (anciens != null) for (File f : anciens) f.delete();
        // getName drops any directory part, then characters not allowed in file names become
        // spaces: "a/b:c.txt" gives "b:c.txt", then "b c.txt". An empty result falls back to
        // "export".
        String propre = new File(nom == null ? "" : nom).getName().replaceAll("[\\\\/:*?\"<>|]", " ").trim();
        sortieFichier = new File(dossier, propre.isEmpty() ? "export" : propre);
        sortieMime = (mime == null || mime.isEmpty()) ? "application/octet-stream" : mime;
        sortie = new FileOutputStream(sortieFichier);
    }

    @JavascriptInterface
    public void ajouter(String morceau) throws Exception {
        if (sortie == null) throw new Exception("transfert non commencé");
        // Each piece is decoded on its own and appended; this throws when commencer has not run or
        // terminer has already closed the stream.
        sortie.write(Base64.decode(morceau, Base64.DEFAULT));
    }

    // L’export est prêt : on propose l’enregistrement à l’utilisateur.
    @JavascriptInterface
    public void terminer() {
        // Closing first ends the write phase, so any later ajouter throws until commencer runs
        // again.
        fermer();
        if (sortieFichier == null || !sortieFichier.exists()) {
            retour("Export introuvable.");
            return;
        }
        activite.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType(sortieMime);
                    intent.putExtra(Intent.EXTRA_TITLE, sortieFichier.getName());
                    // REQ_ENREGISTRER identifies this save request when the activity receives its
                    // result.
                    activite.startActivityForResult(intent, MainActivity.REQ_ENREGISTRER);
                } catch (Exception e) {
                    retour("Aucune application ne peut enregistrer ce fichier.");
                }
            }
        });
    }

    void resultatEnregistrement(final Uri cible) {
        // A null Uri, as when the save dialog is dismissed, is reported as a cancellation.
        if (cible == null || sortieFichier == null) {
            retour("Enregistrement annulé.");
            return;
        }
        // The copy runs on a new thread instead of the calling one, and retour posts its message
        // back to the UI thread.
        new Thread(new Runnable() {
            public void run() {
                try (InputStream flux = new FileInputStream(sortieFichier);
                     OutputStream sortie = activite.getContentResolver().openOutputStream(cible, "w")) {
                    if (sortie == null) throw new Exception("destination");
                    byte[] tampon = new byte[65536];
                    int lu;
                    while ((lu = flux.read(tampon)) > 0) sortie.write(tampon, 0, lu);
                    // Success is reported only after the whole loop has finished; an exception
                    // while opening, reading or writing gives the failure message instead.
                    retour("Enregistré : " + sortieFichier.getName());
                } catch (Exception e) {
                    retour("Enregistrement impossible à cet endroit.");
                }
            }
        }).start();
    }

    private void fermer() {
        if (sortie != null) {
            // Close errors are ignored, but the reference is cleared anyway, so later ajouter
            // calls throw.
            try { sortie.close(); } catch (Exception ignore) {}
            sortie = null;
        }
    }

    private void retour(final String message) {
        // JSONObject.quote turns the message into a quoted string literal with its quotes and
        // backslashes escaped, so it cannot break the script.
        final String js = "window.thorRetour && window.thorRetour(" + JSONObject.quote(message) + ")";
        activite.runOnUiThread(new Runnable() {
            public void run() {
                web.evaluateJavascript(js, null);
            }
        });
    }
}
