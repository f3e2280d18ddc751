/*
 * Adapts the Room device DAO to the IDeviceDAO interface, converting between VitalDevice and
 * VitalDevice_Room in both directions. Except for queryAll, every operation catches exceptions and
 * logs their message, so callers get no error signal. Lookups by id run one query per id and skip
 * ids that have no row.
 */
package com.brirotro.sdk.repository.local.database.room;

import android.arch.persistence.room.Transaction;

import app.protocol.codec.ListUtils2;

import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.common.utils.log.VitalLog;
import com.brirotro.sdk.repository.local.database.IDeviceDAO;
import com.brirotro.sdk.repository.local.database.VitalDevice;

import java.util.ArrayList;
import java.util.List;

public class VitalDeviceDAO_Room implements IDeviceDAO {
    /**
     * Taken from the database once in the constructor, so it is the same instance that the
     * database caches for every caller.
     */
    public IRoomDeviceDAO dao;

    public VitalDeviceDAO_Room(VitalDatabase db) {
        dao = db.getVitalDeviceDAO();
    }

    private VitalDevice_Room[] convertToArray(VitalDevice... devices) {
        // When the input is reported empty, a zero-length array is passed to the DAO instead of a
        // converted copy.
        if (ListUtils2.isEmpty(devices)) {
            return new VitalDevice_Room[0];
        }
        VitalDevice_Room[] tmp = new VitalDevice_Room[devices.length];
        for (int i = 0; i < devices.length; i++) {
            tmp[i]=new VitalDevice_Room(devices[i]);
        }
        return tmp;
    }

    private List<VitalDevice> convertToList(List<VitalDevice_Room> rooms) {
        List<VitalDevice> result = new ArrayList<>();
        if (ListUtils2.isEmpty(rooms)) {
            return result;
        }
        for (int i = 0; i < rooms.size(); i++) {
            result.add(new VitalDevice(rooms.get(i)));
        }
        return result;
    }

    @Override
    public void delete(VitalDevice... device) {
        try {
            dao.delete(convertToArray(device));
        } catch (Exception ex) {
            LogUtils.e(ex.getMessage());
        }
    }

    @Override
    public void deleteAll() {
        try {
            dao.deleteAll();
        } catch (Exception ex) {
            // Unlike the other methods, this one logs through VitalLog rather than LogUtils.
            VitalLog.printE(ex.getMessage());
        }
    }

    @Override
    public void insert(VitalDevice... deviceList) {
        try {
            dao.insert(convertToArray(deviceList));
        } catch (Exception ex) {
            LogUtils.e(ex.getMessage());
        }
    }

    @Transaction
    @Override
    public List<VitalDevice> query(String... deviceIds) {
        List<VitalDevice> list = new ArrayList<>();
        // Result order follows the order of the given ids; a missing id or a failed lookup only
        // drops that entry. For example, ids ("a","b","c") with no row for "b" return the devices
        // for a and c.
        for (int i = 0; i < deviceIds.length; i++) {
            try {
                VitalDevice_Room device_room = dao.query(deviceIds[i]);
                if (device_room != null) {
                    list.add(new VitalDevice(device_room));
                }
            } catch (Exception ex){
                LogUtils.e(ex.getMessage());
            }
        }
        return list;
    }

    @Override
    public List<VitalDevice> queryAll() {
        // Not wrapped in try/catch, so a failure in the DAO reaches the caller, unlike the other
        // operations.
        return convertToList(dao.queryAll());
    }

    @Override
    public void update(VitalDevice... deviceList) {
        try {
            dao.update(convertToArray(deviceList));
        } catch (Exception ex) {
            LogUtils.e(ex.getMessage());
        }
    }

    @Transaction
    @Override
    public void delete(String... deviceIds) {
        for (int i = 0; i < deviceIds.length; i++) {
            try {
                // Each id is looked up first and the fetched row is then deleted as an entity; an
                // exception for one id is logged and the loop moves on to the next id.
                VitalDevice_Room device_room =dao.query(deviceIds[i]);
                dao.delete(device_room);
            } catch (Exception ex){
                LogUtils.e(ex.getMessage());
            }
        }
    }
}
