/*
 * Decides the app's licence level by checking a signed token against an embedded RSA public key,
 * then checking its JSON payload for product, expiry and device binding, and combining that with a
 * local trial counter kept in the "licence" SharedPreferences. verifier is the core check.
 * enregistrer stores a token only after verifier accepts it, and statut runs verifier again on the
 * stored token at every call, merging it with the trial days and the bundled database date into
 * one JSON object for the interface. statut also writes the trial's last-seen time back to
 * preferences, so each call can persist state.
 */
package com.selmedor.viewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Vérification des licences.
 * Format du jeton :  THOR-LIC-<charge JSON en base64>.<signature SHA256withRSA en base64>
 * La signature est vérifiée avec la clé PUBLIQUE intégrée.
 */
public class Licence {

    /**
     * Base64 DER key material, fed to X509EncodedKeySpec in signatureValide at every verification.
     */
    static final String PEM = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmVfynMUdHxcPbCe3p3Kzzd539YHgpEiFBV7uTsaUObX9SsoXkSl25HPgTiNFxdtk/5QzItDdvGqJyagK5XiB6YGUBK5pIkDFGcWWbbu70kRP9SUQmfPu8v5OD+nTD0gUMjUqdroRNC61TDPy14beFjHIaCRfhFiBkpjG5C+vfUxKVsl7qHg/XTwzmNN+rb61Ve6NGzHI//XhCHBamZzUx838xA8b3tmwNGzTUWzq6C5VBtSch2+rElauF4YbxwxStefFr/ctP7WR16IMEqFJeQe6Ma/GF7VLshMxvxwDlesGVw2tB4iYMxoib+Pk+zWYxsinXVAJRIvw6uwjPZRDCQIDAQAB";
    static final int JOURS_ESSAI = 14;
    static final String CONTACT = "01 23 45 67 89 — contact@editeur.example";

    /**
     * Milliseconds in a day; day counts come from integer division by this, so partial days round
     * down.
     */
    private static final long JOUR = 86400000L;
    private final Context ctx;
    private final SharedPreferences prefs;
    /**
     * Cache for baseDate(): null means not read yet, "" means read but missing or unreadable.
     */
    private String baseDate;

    Licence(Context c) { ctx = c; prefs = c.getSharedPreferences("licence", Context.MODE_PRIVATE); }

    /** Empreinte de ce poste : SHA-256 de l'ANDROID_ID, 32 caractères hexadécimaux. */
    String empreinte() {
        try {
            // ANDROID_ID can be null; it is replaced by "?" so hashing still gives a stable value.
            String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest(("thor-viewer|" + (id == null ? "?" : id)).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) sb.append(String.format("%02x", b));
            // The 32-byte digest gives 64 hex characters and only the first 32 are kept, which is
            // the form compared against the payload's fingerprint in verifier.
            return sb.substring(0, 32);
        } catch (Exception e) { return "00000000000000000000000000000000"; }
    }

    /** Date de génération de la base de pannes embarquée (diag.json, "" si absent). */
    private String baseDate() {
        if (baseDate != null) return baseDate;
        // Set before the read so that a failure is cached as "" and the asset is not reread on
        // later calls.
        baseDate = "";
        try {
            InputStream is = ctx.getAssets().open("www/data/diag.json");
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int r;
            while ((r = is.read(buf)) > 0) bo.write(buf, 0, r);
            is.close();
            // Only the top-level "generated" field is kept; statut compares it with updates_until.
            baseDate = new JSONObject(bo.toString("UTF-8")).optString("generated", "");
        } catch (Exception ignored) {}
        return baseDate;
    }

    /** Lit une date ISO (UTC) "yyyy-MM-dd" ou datetime → Date, null si illisible. */
    static Date lireDate(String s) {
        // Anything shorter than 10 characters cannot hold yyyy-MM-dd.
        if (s == null || s.length() < 10) return null;
        try {
            // Length picks the pattern: "2030-01-31T12:00:00Z" (20 chars) is cut to its first 19
            // and parsed with time, while "2030-01-31" parses as midnight; any zone suffix or
            // fraction is dropped and both are read as UTC.
            SimpleDateFormat f = s.length() >= 19
                ? new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
                : new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.parse(s.length() >= 19 ? s.substring(0, 19) : s.substring(0, 10));
        } catch (Exception e) { return null; }
    }

    /**
     * Rebuilds the key from PEM on each call; any exception here is turned into a failed signature
     * by verifier.
     */
    private boolean signatureValide(byte[] payload, byte[] sig) throws Exception {
        PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(
            new X509EncodedKeySpec(Base64.decode(PEM, Base64.DEFAULT)));
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initVerify(pub); s.update(payload);
        return s.verify(sig);
    }

    /** Vérifie un jeton ; retourne la charge de la licence avec "valide":true, ou {erreur}. */
    JSONObject verifier(String jeton) {
        JSONObject out = new JSONObject();
        try {
            if (jeton == null) jeton = "";
            // Whitespace is removed so a token pasted across several lines still verifies;
            // enregistrer stores the same stripped form.
            jeton = jeton.replaceAll("\\s+", "");
            if (jeton.isEmpty()) return out.put("erreur", "Aucune licence enregistrée.");
            if (!jeton.startsWith("THOR-LIC-") || jeton.indexOf('.') < 0)
                return out.put("erreur", "Ce n'est pas un jeton THOR : il doit commencer par « THOR-LIC- ».");
            // Drops the 9-character prefix; the prefix holds no dot, so the dot found on the
            // previous check lies in corps.
            String corps = jeton.substring(9);
            // Splits on the last dot: everything before it is the Base64 payload, everything after
            // it is the signature.
            int i = corps.lastIndexOf('.');
            byte[] payload, sig;
            boolean ok;
            try {
                // Android's Base64.decode throws IllegalArgumentException on bad input, which
                // yields the "incomplete" message, while errors inside signatureValide only count
                // as a signature mismatch.
                payload = Base64.decode(corps.substring(0, i), Base64.DEFAULT);
                sig = Base64.decode(corps.substring(i + 1), Base64.DEFAULT);
                try { ok = signatureValide(payload, sig); } catch (Exception e) { ok = false; }
            } catch (IllegalArgumentException e) {
                return out.put("erreur", "Ce jeton est incomplet ou abîmé. Recopiez-le en entier, d'un seul bloc.");
            }
            if (!ok)
                return out.put("erreur", "Ce jeton n'a pas été émis par ÉDITEUR EXEMPLE, ou il a été modifié.");
            // The payload is parsed only after the signature passes; invalid JSON falls through to
            // the outer catch.
            JSONObject lic = new JSONObject(new String(payload, "UTF-8"));

            // Product is compared case-insensitively, and a missing value is shown as "?".
            String produit = lic.optString("produit", "").toLowerCase(Locale.ROOT);
            if (!produit.equals("viewer"))
                return out.put("erreur", "Cette licence est prévue pour « " + (produit.isEmpty() ? "?" : produit)
                    + " », pas pour THOR Viewer.");
            boolean perpetuelle = lic.optBoolean("perpetual", false);
            Date exp = lireDate(lic.optString("expires_at", ""));
            // Expiry is skipped when the licence is perpetual or when expires_at is missing or
            // unreadable, so such a token never expires here.
            if (!perpetuelle && exp != null && exp.before(new Date()))
                return out.put("erreur", "Licence expirée le " +
                    new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE).format(exp) + ".");
            String ok2 = lic.optString("fingerprint", "").toLowerCase(Locale.ROOT);
            // An empty fingerprint leaves the licence unbound; otherwise it must equal this
            // device's empreinte() after lowercasing.
            if (!ok2.isEmpty() && !ok2.equals(empreinte()))
                return out.put("erreur", "Licence liée à un autre poste.");
            // On success the payload itself is returned with valide added, so callers read
            // licensee_name, plan and the dates straight from it.
            return lic.put("valide", true);
        } catch (Exception e) {
            try { return out.put("erreur", "Ce jeton n'a pas pu être lu. Redemandez-le à votre revendeur — "
                + CONTACT + "."); } catch (Exception ignored) {}
            return out;
        }
    }

    /** Enregistre un jeton s'il est valide ; renvoie le statut (avec erreur éventuelle). */
    JSONObject enregistrer(String jeton) {
        JSONObject v = verifier(jeton);
        if (v.optBoolean("valide", false))
            prefs.edit().putString("jeton", jeton.replaceAll("\\s+", "")).apply();
        // The status reflects the stored token, so a rejected token leaves any earlier stored
        // licence in force, with the rejection message laid over it.
        JSONObject s = statut();
        try { if (!v.optBoolean("valide", false)) s.put("erreur", v.optString("erreur", "")); } catch (Exception ignored) {}
        return s;
    }

    /** Lance l'essai gratuit de 14 jours (local, une seule fois). */
    JSONObject demarrerEssai() {
        // 0 means the trial was never started; nothing in this class resets it, so the trial can
        // start once per app data.
        if (prefs.getLong("essai_debut", 0) == 0) {
            long now = System.currentTimeMillis();
            // Last-seen starts equal to the start time so that statut's clock guard has a
            // baseline.
            prefs.edit().putLong("essai_debut", now).putLong("essai_dernier", now).apply();
        }
        return statut();
    }

    /**
     * Removes only the token; the trial timestamps stay, so a finished trial does not restart.
     */
    JSONObject retirer() { prefs.edit().remove("jeton").apply(); return statut(); }

    /** Statut complet de la licence et de l'essai pour l'interface. */
    JSONObject statut() {
        JSONObject out = new JSONObject();
        try {
            long now = System.currentTimeMillis();
            long debut = prefs.getLong("essai_debut", 0);
            long dern = prefs.getLong("essai_dernier", 0);
            // dispo is true while the trial has never been started.
            boolean dispo = debut == 0;
            int jours = JOURS_ESSAI;
            if (!dispo) {
                // Keeping the maximum stops a rolled-back clock from regaining days: start at day
                // 0, last seen at day 10, clock set to day 3 gives ref = day 10 and 4 days left.
                long ref = Math.max(dern, now); // l'horloge ne recule jamais
                prefs.edit().putLong("essai_dernier", ref).apply();
                long ecoules = (ref - debut) / JOUR;
                // For example, 14 − 10 = 4; after 14 full days this clamps at 0.
                jours = (int) Math.max(0, JOURS_ESSAI - ecoules);
            }
            // With no stored token verifier returns its "no licence" error, which then appears in
            // erreur.
            JSONObject lic = verifier(prefs.getString("jeton", ""));
            boolean valide = lic.optBoolean("valide", false);

            out.put("empreinte", empreinte()).put("jours_essai", jours)
               .put("essai_dispo", dispo).put("contact", CONTACT)
               .put("erreur", valide ? "" : lic.optString("erreur", ""))
               .put("titulaire", lic.optString("licensee_name", ""))
               .put("plan", lic.optString("plan", ""))
               .put("perpetuelle", lic.optBoolean("perpetual", false))
               .put("expire_le", lic.optString("expires_at", ""))
               .put("maj_jusqu_au", lic.optString("updates_until", ""));

            if (valide) {
                boolean perp = lic.optBoolean("perpetual", false);
                Date majMax = lireDate(lic.optString("updates_until", ""));
                Date base = lireDate(baseDate());
                // The database check applies only to perpetual licences with both dates readable:
                // a database generated after updates_until gives base_ok false, which MainActivity
                // uses to refuse the data files; in every other case it is true.
                boolean majOk = perp && majMax != null && base != null ? !base.after(majMax) : true;
                // For a term licence the days left are floor((expires − now) / day), clamped at 0,
                // and plan falls back to "Pro" only when the field is absent.
                String libelle = perp ? "THOR Viewer — licence perpétuelle"
                    : "THOR Viewer " + lic.optString("plan", "Pro") +
                      (lireDate(lic.optString("expires_at", "")) != null
                        ? " — " + Math.max(0, (lireDate(lic.optString("expires_at", "")).getTime() - now) / JOUR)
                          + " jour(s) restant(s)" : "");
                return out.put("niveau", "pro").put("pro", true).put("base_ok", majOk).put("libelle", libelle);
            }
            // The trial grants pro with base_ok true while days remain; a trial that has not
            // started or has run out falls to the free level.
            if (jours > 0 && !dispo)
                return out.put("niveau", "essai").put("pro", true).put("base_ok", true)
                    .put("libelle", "Essai Pro — " + jours + " jour(s) restant(s)");
            return out.put("niveau", "libre").put("pro", false).put("base_ok", false)
                .put("libelle", "THOR Viewer Free");
        } catch (Exception e) { /* statut minimal */ }
        // If an exception occurs, the partly filled object is returned, possibly without "pro",
        // which MainActivity then reads as false.
        return out;
    }
}
