package com.bratelio.sdk;

/**
 * The rate dialog's title and button labels in one language.
 */
final class RateTexts {
    /**
     * The dialog's heading; RateTest checks it across locales.
     */
    final String title;
    final String laterText;
    final String okText;

    RateTexts(String title, String laterText, String okText) {
        this.title = title;
        this.laterText = laterText;
        this.okText = okText;
    }
}
