/*
 * Combines several CharSequenceTranslators. At the given index it tries each one in order and
 * returns the first nonzero count of consumed characters; 0 means none of them handled the input.
 */
package com.telledex.utils.text.translate;

import java.io.IOException;
import java.io.Writer;

public class AggregateTranslator extends CharSequenceTranslator {

	private final CharSequenceTranslator[] translators;


	public AggregateTranslator(final CharSequenceTranslator... translators) {
	    // Copies the array, so later changes to the caller's array cannot change the order of
	    // translators.
	    this.translators = AggregateTranslator.clone( translators );
	}


	@Override
	public int translate(final CharSequence input, final int index, final Writer out) throws IOException {
	    for ( final CharSequenceTranslator translator : translators ) {
	        final int consumed = translator.translate(input, index, out);
	        if (consumed != 0) {
	            return consumed;
	        }
	    }
	    return 0;
	}


    private static <T> T[] clone(final T[] array) {
        if (array == null) {
            return null;
        }
        return array.clone();
    }

}
