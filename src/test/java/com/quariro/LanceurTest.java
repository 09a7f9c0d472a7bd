package com.quariro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanceurTest {

    @Test
    public void etatInitialParLePont() throws Exception {
        Hote hote = new Hote(new JSONObject(), null);
        Hote.Reponse r = hote.appeler("etat_initial", null);
        assertTrue(r.toString(), r.ok);
        JSONObject etat = (JSONObject) r.valeur();
        assertEquals("0.1.6", etat.getString("version_lanceur"));
        assertEquals(false, etat.getBoolean("installe"));
        assertEquals(true, etat.getBoolean("android"));
        assertEquals("file:///android_asset/lanceur/index.html", org.robolectric.Shadows.shadowOf(hote.lanceur().vue).getLastLoadedUrl());
    }
}
