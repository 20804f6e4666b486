/*
 * Dealer button render state, hidden at start, with center and alpha setters that call onUpdated
 * and a directly set SeatModel reference.
 */
package com.drabevan.app.models;

import android.graphics.PointF;

public class DealerButtonModel extends BaseModel {
	
	public DealerButtonModel() {
		isVisible = false;
	}
	
	public PointF center = new PointF(0.0f, 0.0f);
	public SeatModel seatModel;
	public float alpha = 0.0f;
	
	public PointF getCenter() {
		return center;
	}
	
	public void setCenter(PointF value) {
		center = value;		
		onUpdated();
	}
	
	public float getAlpha()	{
		return alpha;
	}
	
	public void setAlpha(float value) {
		alpha = value;		
		onUpdated();
	}
}
