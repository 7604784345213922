/*
 * Boots once and starts a game for all tests, so every test works on the same GameLogic state
 * through Phone's field and method access. Each test sets up a case directly and checks the game's
 * reaction. Tests that change the round or mode put them back.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The faults mended in GameLogic, each seen in play. */
public class FaultTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.boot();
        Phone.playFromMenu();
    }

    @Test
    public void theHurryGhostFliesOffWhileThePlayerDies() throws Exception {
        int ghost = Phone.getInt("ghostSlot");
        int[] flags = (int[]) Phone.get("enemyFlags");
        Phone.call("initGhost", ghost);
        // Bit 1 of the flags is what the "ghost gone" check reads.
        flags[ghost] |= 1;
        int bossX = Phone.getInt("bossX");
        ((int[]) Phone.get("timers"))[6] = 0;
        // A hit from source -1 is expected to report true and start the death, which the
        // playerState check after ten ticks confirms.
        assertTrue((Boolean) Phone.call("handlePlayerHit", -1));
        Phone.ticks(10);
        assertEquals("still dying", 5, Phone.getInt("playerState"));
        assertEquals("ghost gone", 0, flags[ghost] & 1);
        assertEquals("boss untouched", bossX, Phone.getInt("bossX"));
    }

    @Test
    public void itemsDroppedTogetherTakeTheirOwnSlots() throws Exception {
        int first = (Integer) Phone.call("spawnItem", 60, 100, 1, 17, 3, false, false);
        int second = (Integer) Phone.call("spawnItem", 90, 100, 1, 17, 3, false, false);
        assertTrue(first >= 0 && second >= 0);
        assertNotEquals(first, second);
    }

    @Test
    public void slotsSixToTenAreOffered() throws Exception {
        int[] slots = (int[]) Phone.get("packedSlots");
        byte[] priority = (byte[]) Phone.get("slotPriority");
        for (int i = 0; i < slots.length; i++) {
            // Clears the low 16 bits of every slot, so slot 7, set below, is the only candidate.
            slots[i] &= ~0xffff;
        }
        slots[7] = 2 << 16 | 2;
        priority[7] = 50;
        Phone.call("pickSpecialItem");
        assertEquals(7, Phone.getInt("nextSpecialItem"));
        // After the pick, slot 7 keeps its high half and its low half is zero.
        assertEquals("its counter restarts", 2 << 16, slots[7]);
    }

    @Test
    public void aRoundSkipStopsShortOfTheLastRound() throws Exception {
        Phone.set("level", 97);
        // At level 97, item 5 moves on one round, to 98, with mode 2.
        Phone.call("applyItem", 5);
        assertEquals(98, Phone.getInt("level"));
        assertEquals(2, Phone.getInt("mode"));
        // Restores mode and level, since the following tests share this game.
        Phone.set("mode", 0);
        Phone.set("level", 0);
    }

    @Test
    public void aLargeItemIsDrawnFromTheWholeSheet() throws Exception {
        Phone.call("spawnItem", 30, 100, 0, 5, 1, false, false);
        Phone.call("spawnItem", 60, 100, 0, 3, 0, true, false);
        Phone.call("drawItems", Phone.screen.getGraphics(), 0, 0);
        java.lang.reflect.Field sequence = Sprite.class.getDeclaredField("sequence");
        sequence.setAccessible(true);
        // A null sequence makes the sprite use frames 0 to count - 1, the whole sheet.
        assertNull(sequence.get(Phone.get("itemSprite")));
    }
}
