/*
 * Wraps a native custom data field through a pointer. Name and format are read-only, and the value
 * is read and written through CustomDataFieldJNI. validate decides whether the current value is
 * acceptable, and the dialogs use it to enable OK.
 */
package com.garteren.navigation.segin.addons.arrivalboard;

import java.util.regex.Pattern;

public class CustomDataField {
	private transient long jniCPtr;

	CustomDataField(long cPtr) {
		jniCPtr = cPtr;
	}

	public static long getCPtr(CustomDataField obj) {
		return (obj == null) ? 0 : obj.jniCPtr;
	}

	public String getValue() {
		return CustomDataFieldJNI.getValue(jniCPtr);
	}

	public void setValue(String value) {
		CustomDataFieldJNI.setValue(jniCPtr, value);
	}

	public String getFormat() {
		return CustomDataFieldJNI.getFormat(jniCPtr);
	}

	public String getName() {
		return CustomDataFieldJNI.getName(jniCPtr);
	}

	// The format is a regular expression; an empty format accepts any non-empty value
	public boolean validate() {
        // An empty value always fails, whatever the format.
        if (getValue().isEmpty()) {
            return  false;
        }
        String format = getFormat();
        String value = getValue();
        if (format.isEmpty()) {
            return true;
        } else {
            // Pattern.matches needs the whole value to match. Example: format [0-9]+ accepts 123
            // but rejects 12a. A malformed format throws PatternSyntaxException.
            return Pattern.matches(format, value);
        }
	}
}
