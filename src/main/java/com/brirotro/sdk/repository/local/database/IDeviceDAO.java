/*
 * Operations on stored paired patches, taking any number of devices or ids; delete works either by
 * device object or by id string.
 */
package com.brirotro.sdk.repository.local.database;

import java.util.List;

/**
 * The paired-device rows of the patch layer.
 */
public interface IDeviceDAO {

    void delete(VitalDevice... device);

    void deleteAll();

    void insert(VitalDevice... deviceList);

    List<VitalDevice> query(String... deviceIds);

    List<VitalDevice> queryAll();

    void update(VitalDevice... deviceList);

    void delete(String... deviceIds);
}
