/*
 * Callback receiving a property name and its new value as an Object.
 */
package com.drabevan.app.models;

public interface OnPropertyChangedListener {
	void onPropertyChanged(String propertyName, Object value);
}
