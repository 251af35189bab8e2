/*
 * Drives MainActivity under Robolectric through its JavaScript bridge and checks the licence state
 * it reports as JSON: the free level, the device fingerprint, the 14-day trial and the refusal of
 * bad activation tokens. Each test starts a fresh activity, takes the bridge registered as
 * "ThorAndroid" and reads or rewrites the "licence" shared preferences directly. Editing those
 * preferences simulates elapsed time and clock changes without waiting.
 */
package com.selmedor.viewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    private static final long JOUR = 86400000L;
    private MainActivity activite;
    private Pont pont;
    private SharedPreferences prefs;

    @Before
    public void lancer() {
        activite = Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Every status below is read through the bridge, as the page would, rather than from
        // Licence itself.
        pont = (Pont) shadowOf(Lanceur.web(activite)).getJavascriptInterface("ThorAndroid");
        // The trial dates live in this file, under the keys "essai_debut" and "essai_dernier".
        prefs = activite.getSharedPreferences("licence", Context.MODE_PRIVATE);
    }

    private JSONObject statut() throws Exception { return new JSONObject(pont.licence()); }

    @Test
    public void statutAuNiveauLibre() throws Exception {
        JSONObject st = statut();
        assertEquals("libre", st.getString("niveau"));
        assertEquals("THOR Viewer Free", st.getString("libelle"));
        assertEquals(14, st.getInt("jours_essai"));
        assertTrue(st.getBoolean("essai_dispo"));
        assertEquals(Licence.CONTACT, st.getString("contact"));
        assertEquals("Aucune licence enregistrée.", st.getString("erreur"));
        // The fingerprint is 32 lowercase hex characters even before any licence exists.
        assertTrue(st.getString("empreinte").matches("[0-9a-f]{32}"));
    }

    @Test
    public void empreinteLieeAAndroidId() {
        Licence licence = new Licence(activite);
        // Changing ANDROID_ID between two calls on the same Licence shows the fingerprint is
        // computed on each call, not cached.
        Settings.Secure.putString(activite.getContentResolver(), Settings.Secure.ANDROID_ID, "poste-a");
        String a = licence.empreinte();
        Settings.Secure.putString(activite.getContentResolver(), Settings.Secure.ANDROID_ID, "poste-b");
        assertTrue(a.matches("[0-9a-f]{32}"));
        assertNotEquals(a, licence.empreinte());
    }

    @Test
    public void essaiDeQuatorzeJours() throws Exception {
        JSONObject st = new JSONObject(pont.essai());
        assertEquals("essai", st.getString("niveau"));
        assertEquals(14, st.getInt("jours_essai"));
        assertFalse(st.getBoolean("essai_dispo"));

        // Three and a half days ago: 14 minus 3.5 gives 10.5 days left, which the expected 11
        // shows is rounded up.
        long debut = System.currentTimeMillis() - 3 * JOUR - JOUR / 2;
        prefs.edit().putLong("essai_debut", debut).putLong("essai_dernier", debut).apply();
        // A second start keeps the first date.
        assertEquals(11, new JSONObject(pont.essai()).getInt("jours_essai"));

        // A latest time seen ahead of the clock, as after the clock was set back, counts.
        prefs.edit().putLong("essai_dernier", debut + 5 * JOUR).apply();
        // With the latest time seen 5 days after the start, 14 - 5 = 9 days remain even though
        // only 3.5 days passed on the clock.
        assertEquals(9, statut().getInt("jours_essai"));

        // Moving the start 11 days earlier makes 16 days since the start by the latest time seen,
        // past the 14, so no days remain and the level falls back to free.
        prefs.edit().putLong("essai_debut", debut - 11 * JOUR).apply();
        st = statut();
        assertEquals(0, st.getInt("jours_essai"));
        assertEquals("libre", st.getString("niveau"));
    }

    @Test
    public void retirerGardeLEssai() throws Exception {
        pont.essai();
        JSONObject st = new JSONObject(pont.retirer());
        assertEquals("essai", st.getString("niveau"));
        assertFalse(st.getBoolean("essai_dispo"));
    }

    /**
     * Builds a token as "THOR-LIC-" + Base64 of the JSON payload + "." + Base64 of its
     * SHA256withRSA signature, with NO_WRAP so no line breaks enter the token.
     */
    private static String signe(String charge, PrivateKey cle) throws Exception {
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(cle);
        s.update(charge.getBytes(StandardCharsets.UTF_8));
        return "THOR-LIC-" + Base64.encodeToString(charge.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)
            + "." + Base64.encodeToString(s.sign(), Base64.NO_WRAP);
    }

    @Test
    public void jetonsRefusesChacunAvecSonMessage() throws Exception {
        // A blank token gets the same message as having no licence at all.
        assertEquals("Aucune licence enregistrée.", new JSONObject(pont.activer("  ")).getString("erreur"));
        String pasThor = "Ce n'est pas un jeton THOR : il doit commencer par « THOR-LIC- ».";
        assertEquals(pasThor, new JSONObject(pont.activer("ABC.DEF")).getString("erreur"));
        // The prefix alone is not enough: without the dot separating the two parts, the token is
        // still rejected as not THOR.
        assertEquals(pasThor, new JSONObject(pont.activer("THOR-LIC-abc")).getString("erreur"));
        assertEquals("Ce jeton est incomplet ou abîmé. Recopiez-le en entier, d'un seul bloc.",
            new JSONObject(pont.activer("THOR-LIC-abcde.fghij")).getString("erreur"));

        // Signed by a key that is not the issuer's; whitespace inside the token is dropped.
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        String faux = signe("{\"produit\":\"viewer\",\"perpetual\":true}", g.generateKeyPair().getPrivate());
        // substring(9) drops the 9-character "THOR-LIC-" prefix so it can be rewritten with a
        // newline and a space inside.
        JSONObject st = new JSONObject(pont.activer("THOR-\nLIC- " + faux.substring(9)));
        assertEquals("Ce jeton n'a pas été émis par ÉDITEUR EXEMPLE, ou il a été modifié.", st.getString("erreur"));
        assertEquals("libre", st.getString("niveau"));
        // A rejected token leaves nothing stored.
        assertFalse(prefs.contains("jeton"));
    }

    @Test
    public void lireDate() {
        assertEquals(1785542400000L, Licence.lireDate("2026-08-01").getTime());
        // 37230000 ms is exactly 10 h 20 min 30 s, so the expected instant is the written clock
        // time on that day, with neither the half second nor the +02:00 offset applied.
        assertEquals(1785542400000L + 37230000L, Licence.lireDate("2026-08-01T10:20:30.500+02:00").getTime());
        // A date with no day part parses to null.
        assertNull(Licence.lireDate("2026-08"));
    }
}
