/*
 * Board layout state with a center point, an unset position array and five cards that start
 * hidden.
 */
package com.drabevan.app.models;

import android.graphics.PointF;

public class BoardModel extends BaseModel {
	public PointF center = new PointF();
	public CardModel cards[] = { new CardModel(), new CardModel(), new CardModel(), new CardModel(), new CardModel() };
	public PointF[] cardPositions;
}
