/*
 * Callback that receives the list of service names when that list changes.
 */
package com.drabevan.app.services;

import java.util.ArrayList;

public interface ServicesManagerListener {
    void onServicesChanged(ArrayList<String> servicesNames);
}
