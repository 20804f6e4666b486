/*
 * Render state for a chip stack: center, overall and amount opacity, the amount and a boxed flag.
 * Setters call onUpdated, while amount and isBoxed are plain fields set without notice.
 */
package com.drabevan.app.models;

import android.graphics.PointF;

public class ChipsModel extends BaseModel 
{
	public ChipsModel()
	{
		// Chips start hidden; owners such as PotsModel adjust fields after construction.
		isVisible = false;
	}
	
	public PointF center = new PointF();
	
	public float alpha = 1.0f;
	public float amountAlpha = 1.0f;
	public long amount = 0;
	public boolean showAmount = false;
	public boolean isBoxed = false;
	
	public PointF getCenter()	{
		return center;
	}
	
	public void setCenter(PointF value) {
		center = value;		
		onUpdated();
	}
	
	public float getAlpha() {
		return alpha;
	}
	
	public void setAlpha(float value) {
		alpha = value;		
		onUpdated();
	}
	
	public float getAmountAlpha() {
		return amountAlpha;
	}
	
	public void setAmountAlpha(float value) {
		amountAlpha = value;		
		onUpdated();
	}
	
	public boolean getShowAmount()	{
		return showAmount;
	}
	
	public void setShowAmount(boolean value) {
		showAmount = value;		
		onUpdated();
	}	
}
