package com.telledex.utils.text.translate;

/**
 * The base of this package's translators: commons-lang3's translator (this package is a moved
 * copy of commons-lang3's text.translate).
 */
public abstract class CharSequenceTranslator
        extends org.apache.commons.lang3.text.translate.CharSequenceTranslator {
}
