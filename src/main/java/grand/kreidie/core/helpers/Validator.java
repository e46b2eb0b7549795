/*
 * Static checks for form input: blank text, an email format by Android's EMAIL_ADDRESS pattern,
 * and two equal strings.
 */
package grand.kreidie.core.helpers;

import android.util.Patterns;

public class Validator {

    public static String themeColor;

    public static boolean isEmpty(String text) {
        // Whitespace-only text counts as empty; the text must not be null.
        return text.trim().isEmpty();
    }

    public static boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isMatching(String first, String second) {
        return first.equals(second);
    }
}
