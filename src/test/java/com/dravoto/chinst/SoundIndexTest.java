/*
 * Tests check that getSoundId maps an instrument kind, row and column to an index into
 * Constant.soundData holding that instrument's own sound, that positions off the board give -1,
 * and that a recording's dash-joined strings parse into lists.
 */
package com.dravoto.chinst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundIndexTest extends ScreenDriver {

    private final Utils utils = new Utils(null);

    @Test
    public void everyKeyAndInstrumentMapsToItsOwnSound() {
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 5; col++) {
                // The five-by-five grid is read row by row, so row 2, column 3 expects entry 13.
                assertEquals(Constant.round_moon_guitar_soundData[row * 5 + col],
                        Constant.soundData[utils.getSoundId(Constant.KIND_ROUND_MOON_GUITAR, row, col)]);
            }
            // Column 5 lies past the grid and expects the separate B array, indexed by row alone.
            assertEquals("the B column", Constant.round_moon_guitar_soundDataB[row],
                    Constant.soundData[utils.getSoundId(Constant.KIND_ROUND_MOON_GUITAR, row, 5)]);
        }
        // Percussion passes its sound id as the row, with column 0.
        for (int id = 0; id < Constant.length_percussion_soundData; id++) {
            assertEquals(Constant.percussion_soundData[id],
                    Constant.soundData[utils.getSoundId(Constant.KIND_PERCUSSIONS, id, 0)]);
        }
        assertEquals(R.raw.g3, Constant.soundData[utils.getSoundId(1, 2, 3)]);
        assertEquals(R.raw.lowwarrim, Constant.soundData[utils.getSoundId(2, 1, 0)]);
    }

    @Test
    public void aRestOrAPlaceOffTheBoardHasNoSound() {
        assertEquals(-1, utils.getSoundId(1, -1, -1));
        assertEquals(-1, utils.getSoundId(1, 2, -1));
        assertEquals(-1, utils.getSoundId(2, -100, 0));
    }

    @Test
    public void aPercussionTakeParsesWithoutColumns() {
        HandleRecordingDB take = new HandleRecordingDB("10-20", "3-4", "", "1-0");
        take.parseStringToListId();
        assertEquals(Long.valueOf(20), take.getRecordTime().get(1));
        assertEquals(Integer.valueOf(4), take.getRecordRow().get(1));
        // An empty column string gives an empty list, not one blank entry.
        assertTrue(take.getRecordCol().isEmpty());
        // The flag "1" reads as pressed.
        assertEquals(Boolean.TRUE, take.getIsPressed().get(0));
    }
}
