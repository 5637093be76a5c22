/*
 * Input filter that removes every character that is not a letter or digit from text being entered,
 * so only alphanumeric input reaches the field.
 */
package fi.selbenix.editions.reader.crosswords;

import android.text.InputFilter;
import android.text.Spanned;

public final class AlphaNumericInputFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence src, int start, int end,
                               Spanned dest, int dstart, int dend) {
        if (src == null) {
            return "";
        }

        StringBuilder filteredStringBuilder = new StringBuilder();
        for (int i = start; i < end; i++) {
            char c = src.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                filteredStringBuilder.append(c);
            }
        }

        // The returned text replaces src[start, end); for example, "a-1" becomes "a1", and an
        // all-symbol insertion becomes empty and is dropped.
        return filteredStringBuilder;
    }
}
