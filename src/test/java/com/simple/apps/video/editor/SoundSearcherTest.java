/*
 * Checks SoundSearcher.matchString case by case. A query matches a run of consecutive characters
 * anywhere in the text: a Hangul initial in the query matches any syllable that begins with it,
 * and every other character must be equal. An empty query matches, and a query longer than the
 * text does not.
 */
package com.simple.apps.video.editor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.simple.apps.video.editor.util.SoundSearcher;

import org.junit.Test;

/** The folder search's matching: Hangul initials stand for their syllables, the rest must be equal. */
public class SoundSearcherTest {
    @Test
    public void initialsMatchSyllablesAndOtherCharactersMatchThemselves() {
        assertTrue(SoundSearcher.matchString("바다.mp4", "ㅂㄷ"));
        assertTrue(SoundSearcher.matchString("바다.mp4", "바ㄷ"));
        assertTrue(SoundSearcher.matchString("my_clip.mp4", "clip"));
        // An empty query matches any text.
        assertTrue(SoundSearcher.matchString("my_clip.mp4", ""));
        assertFalse(SoundSearcher.matchString("가다.mp4", "ㅂㄷ"));
        // The matched syllables must be adjacent: 나 sits between 바 and 다, so ㅂㄷ fails.
        assertFalse(SoundSearcher.matchString("바나다", "ㅂㄷ"));
        // The rule works one way only: a full syllable in the query does not match a bare initial
        // in the text.
        assertFalse(SoundSearcher.matchString("ㅂ", "바"));
        assertFalse(SoundSearcher.matchString("clip", "clips"));
    }
}
