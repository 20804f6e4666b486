/*
 * Holds a turn light that starts hidden, with a seat, a center point and an alpha; both setters
 * store the value and then call onUpdated.
 */
package com.drabevan.app.models;

import android.graphics.PointF;

public class TurnLightModel extends BaseModel {
    public TurnLightModel() {
        super();
        isVisible = false;
    }

    public SeatModel seatModel;

    public PointF center = new PointF(0, 0);

    public float alpha = 0;

    public float getAlpha() {
        return this.alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
        onUpdated();
    }

    public PointF getCenter() {
        return this.center;
    }
    public void setCenter(PointF newCenter) {
        this.center = newCenter;
        onUpdated();
    }


}
