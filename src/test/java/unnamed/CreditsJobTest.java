package unnamed;

import static org.junit.Assert.*;
import static unnamed.Play.*;

import org.junit.Test;

/** Job 33: a slot saved after the story's last script: continuing it runs the end trigger, the credits, then the title. */
public class CreditsJobTest {
    @Test
    public void job33_creditsAtTheStorysEndThenTheTitle() {
        startToTitle();
        pickTitleRow(0);
        waitForFreeMap();
        ScriptScene.scriptIndex = 3; // the last story script (3) has run; trigger index4 is "end&1"
        MenuScreen2 menu = openSystemMenu();
        phone.tap(Phone.DOWN, Phone.FIRE);
        phone.waitUntil("the save slots", () -> menu.state == 17, 5000);
        // FIRE picks slot 1, FIRE closes the "saved" note, SOFT_RIGHT leaves the slot list.
        phone.tap(Phone.FIRE, Phone.FIRE, Phone.SOFT_RIGHT);
        systemMenuToTitle(menu);

        openSlotList();
        // Continuing the first slot runs the end trigger at once.
        phone.tap(Phone.FIRE);
        phone.waitUntil("the credits", () -> GameMain.currentScene instanceof CreditsScreen, 30000);
        assertEquals(8, g.currentState);
        // The end trigger leaves the script index at 3.
        assertEquals(3, ScriptScene.scriptIndex);
        // The long wait is for the credits to roll out before the title comes back.
        phone.waitUntil("the end of the credits", () -> GameMain.currentScene instanceof TitleScreen, 90000);
        waitForCoverMenu();
    }
}
