package com.simple.apps.video.editor.util;

/**
 * Search by Hangul initial consonants: "ㅂㄷ" finds "바다".
 */
public class SoundSearcher {
    private static final char HANGUL_BEGIN = 0xAC00;
    private static final char HANGUL_END = 0xD7A3;
    /** Syllables per initial consonant: 21 vowels times 28 finals. */
    private static final int SYLLABLES_PER_INITIAL = 21 * 28;
    private static final String INITIALS = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ";

    /**
     * Whether query occurs in name, where an initial consonant in the query matches any syllable
     * that starts with it and every other character must be equal.
     */
    public static boolean matchString(String name, String query) {
        for (int start = 0; start + query.length() <= name.length(); start++) {
            int i = 0;
            while (i < query.length() && matches(name.charAt(start + i), query.charAt(i))) {
                i++;
            }
            if (i == query.length()) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(char c, char q) {
        int initial = INITIALS.indexOf(q);
        if (initial >= 0 && c >= HANGUL_BEGIN && c <= HANGUL_END) {
            return (c - HANGUL_BEGIN) / SYLLABLES_PER_INITIAL == initial;
        }
        return c == q;
    }
}
