package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 2: without URL_ECAP_GMG (Pinball.jad) the "more games" row 4 is skipped. */
public class MoreGamesHiddenTest {
    @Test
    public void moreGamesRowIsSkippedWithoutTheProperty() throws Exception {
        // Without the property row 4 is skipped, so four downs from row 0 land on row 5.
        assertEquals(5, OnlineRankingTest.menuRowAfterFourDowns(Emu.start()));
    }
}
