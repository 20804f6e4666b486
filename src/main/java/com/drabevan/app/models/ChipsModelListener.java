/*
 * Callback with one no-argument onUpdated method that carries no payload.
 */
package com.drabevan.app.models;

public interface ChipsModelListener {
	void onUpdated();
}
