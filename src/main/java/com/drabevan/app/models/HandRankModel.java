/*
 * Text label with a center point, hidden until non-empty text is set.
 */
package com.drabevan.app.models;

import android.graphics.PointF;

public class HandRankModel extends BaseModel {
  public PointF center;
  public String text;
    
  public HandRankModel() {
    isVisible = false;
    
    center = new PointF();
    text = "";
  }
  
  public void setCenter(PointF value) {
    center = value;
    onUpdated();
  }
  
  public void setCenter(float x, float y) {
    center.set(x, y);
    onUpdated();
  }
  
  public void setText(String value) {
    text = value;
    // Visibility follows the text: empty hides the label and any other text shows it; a null value
    // throws here.
    isVisible = !value.isEmpty();
    onUpdated();
  }
  
  public String getText() {
    return text;
  }
}
