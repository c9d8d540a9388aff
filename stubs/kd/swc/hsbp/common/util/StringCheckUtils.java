/* Replacement for the salary library's checks of the characters of names, numbers and parameters. */
package kd.swc.hsbp.common.util;

import java.util.Arrays;
import java.util.Collection;

public final class StringCheckUtils {
    private static final Collection<String> NAME_SPECIAL_CHARS = Arrays.asList("[", "]", "【", "】");

    private StringCheckUtils() {
    }

    /** Whether the name holds a bracket: [ ] 【 】. */
    public static boolean checkNameIsContainSpecialChar(String name) {
        return checkNameIsContainSpecialChar(name, NAME_SPECIAL_CHARS);
    }

    public static boolean checkNameIsContainSpecialChar(String name, Collection<String> specialChars) {
        return name != null && specialChars.stream().anyMatch(name::contains);
    }

    /** Whether the number holds a space or a character that a Java name may not hold. */
    public static boolean checkNumberIsContainJavaVariableForbidChar(String number) {
        return number != null && number.chars().anyMatch(c -> Character.isWhitespace(c) || !Character.isJavaIdentifierPart(c));
    }

    /** Whether the text is English letters only. */
    public static boolean isEnglishChar(String text) {
        return text != null && text.matches("[A-Za-z]+");
    }
}
