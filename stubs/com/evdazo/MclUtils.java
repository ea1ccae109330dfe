// Stand-in for the native engine's MCL wildcard match: '*' any run of characters, '?' one
// character, case-insensitive.
package com.evdazo;

public class MclUtils {

    public static boolean CheckPattern(String name, String mask) {
        if (name == null || mask == null) {
            return false;
        }
        return matches(name.toLowerCase(), 0, mask.toLowerCase(), 0);
    }

    private static boolean matches(String name, int n, String mask, int m) {
        if (m == mask.length()) {
            return n == name.length();
        }
        char c = mask.charAt(m);
        if (c == '*') {
            for (int k = n; k <= name.length(); k++) {
                if (matches(name, k, mask, m + 1)) {
                    return true;
                }
            }
            return false;
        }
        return n < name.length() && (c == '?' || c == name.charAt(n)) && matches(name, n + 1, mask, m + 1);
    }
}
