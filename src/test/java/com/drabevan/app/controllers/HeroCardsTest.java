package com.drabevan.app.controllers;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.drabevan.app.models.CardModel;
import com.drabevan.app.models.PlayerModel;
import com.drabevan.app.models.TableModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;

/**
 * The hero's cards under the fingers (HeroCardsController) and their folded look
 * (HeroFoldedCardsController), as the table screen drives them.
 */
@RunWith(RobolectricTestRunner.class)
public class HeroCardsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A touch event of one or two fingers at the given height. */
    private static MotionEvent touch(long time, int action, int fingers, float y) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; ++i) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // Fingers sit 100 px apart at the same height, pointer ids 0, 1.
            coords[i].x = 100 + 100 * i;
            coords[i].y = y;
        }
        return MotionEvent.obtain(0, time, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void aFoldDragTheSystemCancelsDoesNotFold() {
        final boolean[] folded = { false };
        CardModel[] cards = { new CardModel(), new CardModel() };
        cards[0].center.set(100, 1000);
        cards[1].center.set(150, 1000);
        HeroCardsController controller = new HeroCardsController(context, new HeroCardsController.Listener() {
            public void hidden() { }
            public void onFold() { folded[0] = true; }
            public void onFoldState(boolean pressed) { }
            public void peeked() { }
            public void overHalf() { }
            // Folding is allowed, so only the cancel can keep the hero from folding.
            public boolean canFold() { return true; }
            public boolean canCheck() { return false; }
            public void onCheck() { }
        }, new RectF(0, 0, 2000, 2000), cards,
                new PointF[] { new PointF(100, 1000), new PointF(150, 1000) },
                new PointF[] { new PointF(100, 600), new PointF(150, 600) },
                new PointF[] { new PointF(100, 500), new PointF(200, 500) });

        // Two fingers drag the cards up past the armed position; then the system takes the
        // gesture away (a dialog opens, say): the cards go back and the hero has not folded.
        controller.handleTouch(touch(0, MotionEvent.ACTION_DOWN, 1, 900));
        // The second finger's pointer index is carried in the action's index bits.
        controller.handleTouch(touch(10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 900));
        // From 900 to 100, well past the drag positions at 600 and 500.
        controller.handleTouch(touch(20, MotionEvent.ACTION_MOVE, 2, 100));
        // Cancel, not up: a cancelled drag must put the cards back without folding.
        controller.handleTouch(touch(30, MotionEvent.ACTION_CANCEL, 2, 100));
        assertFalse(folded[0]);
    }

    @Test
    public void theFoldedCardsShowAgainFromTheMainThread() throws Exception {
        TableModel table = new TableModel();
        table.heroCards = new CardModel[] { new CardModel(), new CardModel() };
        table.heroCardsPositions = new PointF[] { new PointF(100, 900), new PointF(150, 900) };
        // The seat and its player share index 6.
        table.heroSeatModel = table.seats[6];
        table.heroSeatModel.player = new PlayerModel(6, 1000, "Hero");
        HeroFoldedCardsController foldedCards = new HeroFoldedCardsController(context, table);

        // Shown twice on the main thread, the second time while the first is still under way:
        // the second show must not wait on the main thread for itself (a watchdog ends a hang).
        final Thread main = Thread.currentThread();
        final boolean[] hung = { false };
        // After 5 seconds it marks a hang and interrupts the main thread so an interruptible wait
        // returns.
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(5000);
                hung[0] = true;
                main.interrupt();
            } catch (InterruptedException e) {
                // the show returned
            }
        });
        watchdog.start();
        foldedCards.show();
        foldedCards.show();
        // Its sleep ends with InterruptedException, so hung stays false if the shows returned in
        // time.
        watchdog.interrupt();
        watchdog.join();
        // Clears any interrupt the watchdog left on this thread, so later code on it is not
        // interrupted.
        Thread.interrupted();
        assertFalse(hung[0]);
    }
}
