/*
 * Declares the contract for a service manager: setup and restart that take an nsd flag, starting
 * and stopping discovery, and resolving a service by name. It also covers registering this side's
 * own service with host, port and TXT records, listing names and info, and adding or removing
 * ServicesManagerListener instances.
 */
package com.drabevan.app.services;

import com.drabevan.app.mdns.DnsRegisteredService;
import com.drabevan.app.network.ServiceInfo;

import java.util.ArrayList;
import java.util.Map;

public interface IServicesManager {
    void addListener(ServicesManagerListener listener);
    void removeListener(ServicesManagerListener listener);

    void initialize(boolean nsd) throws Exception;
    boolean isInitialized();
    void resolve(String name);
    void restart(boolean nsd) throws Exception;
    void destroy();
    void stop();

    boolean isLocalService(String name);

    void startDiscovery();
    void stopDiscovery();

    DnsRegisteredService getRegisteredService();
    void registerService(String host, int port, Map<String, String> txtRecords);
    void updateService();
    void unregisterService();
    void unregisterServiceByName(String serviceId);

    ArrayList<String> getServicesNames();
    ServiceInfo getServiceInfo(String name);
}
