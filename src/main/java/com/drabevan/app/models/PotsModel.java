/*
 * Pot display state: a total, two center points and nine boxed chip stacks that show their
 * amounts.
 */
package com.drabevan.app.models;

import android.graphics.PointF;

public class PotsModel extends BaseModel {
    public PotsModel() {
        isVisible = false;
        
        // The field initializer creates the nine-slot array with null entries and runs before this
        // loop fills each slot.
        for (int i = 0; i < allPots.length; i++) {
            allPots[i] = new ChipsModel();
            allPots[i].showAmount = true;
            allPots[i].isBoxed = true;
        }
    }
    
    public long totalPot;
    public PointF center = new PointF();
    public PointF potsListCenter = new PointF();
    public ChipsModel allPots[] = new ChipsModel[9]; 
    
    public void setCenter(PointF value) {
        center = value;
        onUpdated();
    }
    
    public void setCenter(float x, float y) {
        center.set(x, y);
        onUpdated();
    }
    
    public void setTotalPot(long value) {
        totalPot = value;
        // A total of zero or less hides the pots.
        isVisible = totalPot > 0;
        onUpdated();
    }
}
