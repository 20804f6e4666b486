/*
 * Render state for one card: position, rectangle, rotation, opacities and status flags. Each
 * setter stores the value and then calls onUpdated, while fields written directly, such as the
 * flags, change without any notice.
 */
package com.drabevan.app.models;

import android.graphics.PointF;
import android.graphics.RectF;

public class CardModel extends BaseModel {
	
	public CardModel() {
		// Cards start invisible, overriding the true that the BaseModel constructor sets before
		// this body runs.
		isVisible = false;
	}
	
	public PointF center = new PointF();	
	public RectF cardRect = new RectF();	
	public float angle = 0.0f;
	public float alpha = 0.0f;	
	public float fade = 0.0f;
	public float scaleX = 1.0f;
	public float tiltAngle = 0.0f;
	public float heroAlpha = 0.0f;
	public boolean isFrontFacing = false;
	public boolean isSelected = false;
	public boolean isMucking = false;
	public boolean isLocked = false;
	public boolean isHeroCard = false;
	public boolean isBoardCard = false;
	public boolean isShowing = false;
	/**
	 * Holds -1 until setFace assigns a value.
	 */
	public byte face = -1;
	public boolean isFolded = false;
	public boolean isPeeked = false;
	public float peekTilt = 0.0f;
	
	public void setFace(byte face) {
		this.face = face;
		onUpdated();
	}
	
	public RectF getCardRect() {
		return cardRect;
	}
	
	public void setCardRect(RectF value) {
		// Stores the caller's rect itself, so later edits to that object change this card without
		// calling onUpdated.
		cardRect = value;		
		onUpdated();
	}
	
	public float getAngle() {
		return angle;
	}
	
	public void setAngle(float value) {
		angle = value;		
		onUpdated();
	}
	
	public PointF getCenter() {
		return center;
	}
	
	public void setCenter(PointF value) {
		center = value;		
		onUpdated();
	}
	
	public float getScaleX() {
		return scaleX;
	}
	
	public void setScaleX(float value) {
		scaleX = value;		
		onUpdated();
	}
	
	public float getFade() {
		return fade;
	}
	
	public void setFade(float value) {
		fade = value;		
		onUpdated();
	}
	
	
	public float getAlpha() {
		return alpha;
	}
	
	public void setAlpha(float value) {
		alpha = value;		
		onUpdated();
	}
	
	public float getHeroAlpha() {
		return heroAlpha;
	}
	
	public void setHeroAlpha(float value) {
		heroAlpha = value;		
		onUpdated();
	}
	
	public void setIsSelected(boolean value) {
		isSelected = value;		
		// Selection is the only card change that also fires a named property event, before
		// onUpdated, passing the value as a boxed Boolean.
		onPropertyUpdated("IsSelected", value);
		onUpdated();
	}
}
