/*
 * Decides whether to offer a rate prompt and builds its dialog fragment with localized title,
 * later and OK texts. createDialog resets the per-session flag and listener, then picks texts by
 * language plus country, by language alone, or falls back to English. shouldShowRate refuses once
 * the stored rate click is "yes" or once it has already returned true since the last createDialog.
 * Otherwise it rolls against the server-supplied rate_probability percentage.
 */
package com.bratelio.sdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

final class RateDialogManager {

    RateDialogFragment dialogFragment;
    BrateLio.RateDialogListener listener;
    private boolean shown;
    private String probability;
    /**
     * Keys are lower-case language codes; "zhcn" is the one key that joins language and country
     * without a separator.
     */
    private Map<String, RateTexts> texts = new HashMap<String, RateTexts>() {{
        put("en", new RateTexts("Rate Us", "Later", "OK"));
        put("zhcn", new RateTexts("给我们评分", "下次吧", "好的"));
        put("zh", new RateTexts("給我們評分", "下次吧", "好的"));
        put("ru", new RateTexts("оцените нас", "отмена", "ок"));
        put("uk", new RateTexts("оцените нас", "отмена", "ок"));
        put("tr", new RateTexts("Oyla", "Hayır", "Şimdi oyla"));
        put("fr", new RateTexts("Évaluer cette application", "Non, merci", "évaluer"));
        put("ja", new RateTexts("評価してください", "評価しない", "評価する"));
        put("es", new RateTexts("Evalúanos", "No, Gracias", "Evaluar"));
        put("de", new RateTexts("Stimmen Sie für uns ab", "Später", "Jetzt"));
        put("ko", new RateTexts("우리에게 별점", "다음에", "그래"));
        put("th", new RateTexts("\u0e42\u0e1b\u0e23\u0e14\u0e0a\u0e48\u0e27\u0e22\u0e1b\u0e23\u0e30\u0e40\u0e21\u0e34\u0e19\u0e1c\u0e25\u0e43\u0e2b\u0e49\u0e40\u0e23\u0e32\u0e14\u0e49\u0e27\u0e22", "ในภายหลัง", "ตกลง"));
        put("pt", new RateTexts("Dê-nos escores", "Na próxima vez", "Ok"));
    }};

    private static boolean isRateClicked(Context context) {
        return PreferenceProvider.getPreferences(context).getRateClick().equals("yes");
    }

    public void createDialog(Context context) {
        shown = false;
        listener = null;
        // Language "zh" with country "CN" gives "zhcn", which is found. "zh" with "TW" gives
        // "zhtw", which is absent, so "zh" is used. "it" with "IT" misses twice and ends at "en".
        String key = DeviceInfoHolder.get(context).language.toLowerCase() + DeviceInfoHolder.get(context).country.toLowerCase();
        if (!texts.containsKey(key)) key = DeviceInfoHolder.get(context).language.toLowerCase();
        if (!texts.containsKey(key)) key = "en";
        dialogFragment = RateDialogFragment.newInstance(texts.get(key).title, texts.get(key).laterText, texts.get(key).okText);
    }

    public boolean shouldShowRate(Context context) {
        if (isRateClicked(context)) return false;
        // Only createDialog clears shown, so this returns true at most once per created dialog.
        if (shown) return false;
        // A missing config value defaults to "100", which means the prompt is always offered.
        probability = PreferenceProvider.getConfigValue(context, "rate_probability", "100");
        // The roll is 0..99, so a probability of 100 always passes and 0 never does. A non-numeric
        // config value throws NumberFormatException.
        if ((int) (Math.random() * 100) < Integer.parseInt(probability)) {
            shown = true;
            return true;
        } else return false;
    }

}
