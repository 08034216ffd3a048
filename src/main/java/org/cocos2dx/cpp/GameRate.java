/*
 * Supplies localized text for a "rate this app" dialog and passes the show-timing and rate-click
 * actions to the BrateLio SDK. The three text getters each build a key from the device locale and
 * look it up in a fixed table, falling back from language plus country, to language alone, to
 * English. The getLanguage and getCounty helpers read the locale from the Context's current
 * resource configuration. No state changes after class load; the table is read-only in practice.
 */
package org.cocos2dx.cpp;

import android.content.Context;

import com.bratelio.sdk.BrateLio;

import java.util.HashMap;
import java.util.Map;

public class GameRate {

    /**
     * Keys are lowercase language codes, or language plus country run together, such as "zhcn" for
     * a zh_CN device; the "uk" entry holds the same strings as "ru".
     */
    private static Map<String, DialogLanguage> mapLanDesc = new HashMap<String, DialogLanguage>() {
        {
            put("en", new DialogLanguage("Rate Us", "If you like this APP, please give us 5 stars in the market, thank you for your support！", "Later", "OK"));
            put("zhcn", new DialogLanguage("给我们评分", "如果您喜欢这个应用，请在市场上给我们评5颗星，感谢您对我们的支持！", "下次吧", "好的"));
            put("zh", new DialogLanguage("給我們評分", "如果您喜歡這個應用，請在市場上給我們評5顆星，感謝您對我們的支持！", "下次吧", "好的"));
            put("ru", new DialogLanguage("оцените нас", "если вам нравится это приложение, дайте нам 5 звезд на рынке пожалуйста, спасибо за вашу поддержку！", "отмена", "ок"));
            put("uk", new DialogLanguage("оцените нас", "если вам нравится это приложение, дайте нам 5 звезд на рынке пожалуйста, спасибо за вашу поддержку！", "отмена", "ок"));
            put("tr", new DialogLanguage("Oyla", "Bu uygulamayı beğendiyseniz, uygulama sayfasından 5 yıldız veriniz lütfen, desteğiniz için teşekkürler!", "Hayır", "Şimdi oyla"));
            put("fr", new DialogLanguage("Évaluer cette application", "Évaluez cette application: aimez notre appli? Merci de nous soutenir avec vos vote (5 étoiles svp).", "Non, merci", "évaluer"));
            put("ja", new DialogLanguage("評価してください", "このアプリがお好きな方々は、五つ星の評価をお付けて下さい。誠にありがとうございます。", "評価しない", "評価する"));
            put("es", new DialogLanguage("Evalúanos", "Si te gusta esta aplicación, por favor dános 5 estrellas en el mercado, gracias por su aporte!", "No, Gracias", "Evaluar"));
            put("de", new DialogLanguage("Stimmen Sie für uns ab", "Wenn Ihnen diese App gefällt, geben Sie uns 5 Sterne in unserem Markt. Danke für Ihre Unterstützung!", "Später", "Jetzt"));
            put("ko", new DialogLanguage("우리에게 별점", "만약 이 응용을 좋아하면 우리에게 5성 평가주세요. 당신의 성원에 감사합니다！", "다음에", "그래"));
            put("th", new DialogLanguage("โปรดช่วยประเมินผลให้เราด้วย", "ถ้าคุณชอบ แอพพลิเค นี้ โปรดให้ระดับ 5 ดาวในตลาดด้วย ขอบคุณที่ช่วยสนับสนุน", "ในภายหลัง", "ตกลง"));
            put("pt", new DialogLanguage("Dê-nos escores", "Se você gostar deste aplicativo,  por favor, dê-nos cinco estrelas no mercado, obrigado por seu  colaboração", "Na próxima vez", "Ok"));
        }
    };

    /**
     * Whether the prompt is due is decided entirely inside BrateLio.
     */
    public static boolean isShow(Context context) {
        return BrateLio.isTimeToShowRate(context);
    }

    public static void click(Context context, final String packageUrl) {
        BrateLio.clickToRate(context);
    }

    public static String getTitle(Context context) {

        // Lookup order: for zh_CN the key is "zhcn", which matches; for zh_TW it is "zhtw", which
        // misses, so it drops to "zh"; for sv_SE it is "svse", then "sv", and finally "en".
        // Because "en" is always in the table, d is never null. getDesc and getBtnText repeat this
        // same fallback, so any change here must be made in all three.
        String lan = getLanguage(context).toLowerCase() + getCounty(context).toLowerCase();

        if (!mapLanDesc.containsKey(lan)) {
            lan = getLanguage(context).toLowerCase();
        }

        if (!mapLanDesc.containsKey(lan)) {
            lan = "en";
        }

        DialogLanguage d = mapLanDesc.get(lan);
        return d.title;
    }

    public static String getDesc(Context context) {

        String lan = getLanguage(context).toLowerCase() + getCounty(context).toLowerCase();

        if (!mapLanDesc.containsKey(lan)) {
            lan = getLanguage(context).toLowerCase();
        }

        if (!mapLanDesc.containsKey(lan)) {
            lan = "en";
        }

        DialogLanguage d = mapLanDesc.get(lan);
        return d.desc;
    }

    public static String getBtnText(Context context) {
        String lan = getLanguage(context).toLowerCase() + getCounty(context).toLowerCase();

        if (!mapLanDesc.containsKey(lan)) {
            lan = getLanguage(context).toLowerCase();
        }

        if (!mapLanDesc.containsKey(lan)) {
            lan = "en";
        }

        DialogLanguage d = mapLanDesc.get(lan);
        // Only the rbtn field is returned; no method here exposes the other button string.
        return d.rbtn;
    }

    public static String getLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    public static String getCounty(Context context) {
        // Locale country codes are normally upper case, which is why callers lowercase them before
        // building table keys.
        return context.getResources().getConfiguration().locale.getCountry();
    }
}
