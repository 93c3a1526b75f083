/*
 * Produces a persisted random secret, stored through VuBridge under pending_secret, and a
 * size-bounded JSON description of the device.
 */
package store.jedflix.pilot;

import android.content.Context;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;

import org.json.JSONObject;

final class Enrollment {
    /**
     * Returns the stored value when there is one; otherwise 32 SecureRandom bytes become 64
     * lowercase hex characters and are stored. The class lock keeps two callers from creating
     * different secrets.
     */
    static synchronized String secret(Context context) throws Exception {
        String existing = VuBridge.readSlot(context, "pending_secret");
        if (!existing.isEmpty()) return existing;
        byte[] raw = new byte[32];
        new SecureRandom().nextBytes(raw);
        StringBuilder hex = new StringBuilder();
        for (byte item : raw) hex.append(String.format(Locale.US, "%02x", item & 0xFF));
        String created = hex.toString();
        VuBridge.store(context, "pending_secret", created);
        return created;
    }

    static String clean(String value, int maxBytes) {
        if (value == null || value.trim().isEmpty()) return "Desconhecido";
        // Characters other than letters, digits, space and ._()+- become underscores, then
        // characters are dropped from the end until the UTF-8 form fits maxBytes; null, blank or
        // emptied input yields Desconhecido.
        String clean = value.replaceAll("[^\\p{L}\\p{N} ._()+-]", "_");
        while (clean.getBytes(StandardCharsets.UTF_8).length > maxBytes) {
            clean = clean.substring(0, clean.length() - 1);
        }
        return clean.isEmpty() ? "Desconhecido" : clean;
    }

    static JSONObject metadata() throws Exception {
        return new JSONObject()
                .put("manufacturer", clean(Build.MANUFACTURER, 80))
                .put("model", clean(Build.MODEL, 120))
                .put("android", clean(Build.VERSION.RELEASE, 32))
                .put("app_version", "1.7-piloto.38-correcao-tv-teste");
    }
}
