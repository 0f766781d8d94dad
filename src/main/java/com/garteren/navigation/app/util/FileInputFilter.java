package com.garteren.navigation.app.util;

import android.text.InputFilter;
import android.text.Spanned;

public class FileInputFilter implements InputFilter {

    private static final String INVALID_FILE_CHARACTERS = "?:\"*|/\\<>";

    public FileInputFilter() {
        // No Implementation needed
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {
        if (source.length() < 1)
            return null;

        // Only the last character of the inserted text is checked. When it is in the invalid set,
        // that one character is dropped, and returning null accepts the input unchanged.
        int incomingCharacter = INVALID_FILE_CHARACTERS.indexOf(source.charAt(source.length() - 1));

        if (incomingCharacter > -1) {
            return source.subSequence(0, source.length() - 1);
        } else {
            return null;
        }
    }

}
