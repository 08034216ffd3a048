package org.cocos2dx.cpp;

/**
 * The rate dialog's texts in one language, as the game shows them.
 */
class DialogLanguage {
    final String title;
    final String desc;
    final String lbtn;
    final String rbtn;

    /**
     * The arguments go in field order: title, desc, lbtn, rbtn.
     */
    DialogLanguage(String title, String desc, String lbtn, String rbtn) {
        this.title = title;
        this.desc = desc;
        this.lbtn = lbtn;
        this.rbtn = rbtn;
    }
}
