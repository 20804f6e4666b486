/*
 * Two self-removing counting listeners are registered on a card model and two on a toolbar model.
 * One change is fired on each model, and a count of two is expected.
 */
package com.drabevan.app.models;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/**
 * Listeners that stop listening from their own callback, as a seat's place view does when its
 * position gets another seat: every listener is told, and the setter returns.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelListenersTest {

    @Test
    public void updateListenersMayRemoveThemselves() {
        final CardModel card = new CardModel();
        final int[] told = { 0 };
        for (int i = 0; i < 2; ++i) {
            card.addListener(new UpdatableModel.Listener() {
                @Override
                public void onUpdated() {
                    told[0]++;
                    // This removes from the listener list while the model is still notifying. If
                    // the removal made the model skip the next listener, the count would stop at
                    // one.
                    card.removeListener(this);
                }
            });
        }
        card.setFace((byte) 3);
        assertEquals(2, told[0]);
    }

    @Test
    public void toolbarListenersMayRemoveThemselves() {
        final ToolbarModel toolbar = new ToolbarModel(RuntimeEnvironment.getApplication());
        final int[] told = { 0 };
        for (int i = 0; i < 2; ++i) {
            toolbar.addOnPropertyChangedListener(new OnPropertyChangedListener() {
                @Override
                public void onPropertyChanged(String propertyName, Object value) {
                    told[0]++;
                    toolbar.removeOnPropertyChangedListener(this);
                }
            });
        }
        // This is the same check through the toolbar's property-change path instead of the update
        // path.
        toolbar.setCanCheck(true);
        assertEquals(2, told[0]);
    }
}
