/*
 * Layout geometry for one seat slot: center, chip and dealer button points, card positions for
 * normal, showdown and peeked states, angles, and a three-line border, plus a link to a SeatModel.
 */
package com.drabevan.app.models;

import android.graphics.PointF;

import com.drabevan.app.graphics.LineF;

public class SeatPositionModel extends UpdatableModel {

	public int id;
	
	public PointF center = new PointF();
	public PointF chipsPosition = new PointF();	
	public PointF winningChipsPosition = new PointF();
	
	public PointF[] cardPositions;
	public PointF[] cardShowdownPositions;
	public PointF[] cardPeekedPositions;
	
	public PointF dealerButtonPosition;
	public float angle;
	public float peekAngle;
	public float maxNameWidth;
	
	public boolean isMoving;
	
	public PointF playerLineCenter;
	public LineF[] border = new LineF[] { new LineF(), new LineF(), new LineF() };
	
	public SeatModel seat;
	
	public SeatPositionModel(int id) {
		this.id = id;
		
		this.isMoving = false;
	}
}
