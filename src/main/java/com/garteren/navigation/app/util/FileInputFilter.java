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

        // Each inserted character from start to end is checked, and those in the invalid set are
        // dropped; returning null accepts the input unchanged.
        StringBuilder filtered = new StringBuilder();
        for (int i = start; i < end; i++) {
            if (INVALID_FILE_CHARACTERS.indexOf(source.charAt(i)) == -1)
                filtered.append(source.charAt(i));
        }

        if (filtered.length() < end - start) {
            return filtered;
        } else {
            return null;
        }
    }

}
