/*
 * Runs the text filter on the data shipped with the client, checking whole-word, substituted,
 * spread-out, suffix, phrase and dotted-number matches. The masked span always has the original's
 * length, and the cases pin how far each mask reaches.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Each test fails after 10 seconds.
 */
@Timeout(10)
class ProfanityFilterTest {

    @BeforeAll
    static void loadShippedData() throws IOException {
        // Reads filter.dat from the class path through the client's own loader.
        GameClient.loadFilter();
    }

    @Test
    void censorsAListedWord() {
        assertEquals("**** it", ProfanityFilter.censor("damn it"));
    }

    @Test
    void matchesSubstitutedAndSpreadOutSpellings() {
        assertEquals("what the ****", ProfanityFilter.censor("what the d4mn"));
        // All seven characters of "d-a-m-n" are masked, hyphens included.
        assertEquals("******* you", ProfanityFilter.censor("d-a-m-n you"));
    }

    @Test
    void leavesAMatchAloneBetweenAnExceptionPair() {
        // "shell" is left alone while the standalone "hell" is masked.
        assertEquals("hello shell ****", ProfanityFilter.censor("hello shell hell"));
    }

    @Test
    void censorsASuffix() {
        assertEquals("it ***", ProfanityFilter.censor("it sux"));
    }

    @Test
    void censorsAPhraseByItsContext() {
        // Only "site.com/x" is masked; "site.com" alone and "here" are untouched.
        assertEquals("see **********", ProfanityFilter.censor("see site.com/x"));
        assertEquals("see site.com", ProfanityFilter.censor("see site.com"));
        assertEquals("come here", ProfanityFilter.censor("come here"));
        assertEquals("*** site", ProfanityFilter.censor("www site"));
        // "damn www" is masked across all eight characters, space included.
        assertEquals("********", ProfanityFilter.censor("damn www"));
    }

    @Test
    void masksFourNumbersUpTo255LikeAnAddress() {
        // Four numbers each at most 255 are masked across all seven characters; 400 breaks the
        // match.
        assertEquals("at ******* now", ProfanityFilter.censor("at 1.2.3.4 now"));
        assertEquals("at 1.2.3.400 now", ProfanityFilter.censor("at 1.2.3.400 now"));
    }

    @Test
    void keepsTheCaseOutsideTheMask() {
        // Masking replaces characters one for one, so ", Hello" keeps its case.
        assertEquals("****, Hello", ProfanityFilter.censor("DAMN, HeLLo"));
    }
}
