package com.ibm.cfm.extension;

import java.util.Comparator;

/**
 * Orders extensions by their localized label, ignoring case. Extensions without a label (no stored
 * label, or no localized text) come last.
 */
class OrderByi18nLabel implements Comparator<Extension> {

    @Override
    public int compare(Extension e1, Extension e2) {
        String l1 = null == e1.getLabel() ? null : e1.getLabel().i18nLabel;
        String l2 = null == e2.getLabel() ? null : e2.getLabel().i18nLabel;
        if (null == l1 || null == l2) {
            return null == l1 ? (null == l2 ? 0 : 1) : -1;
        }
        return l1.compareToIgnoreCase(l2);
    }
}
