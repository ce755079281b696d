/*
 * Lets the app share its smart-home devices, scenes and device statuses with the voice app, and
 * receive that app's requests in return. Each update method builds a JSON object under the
 * "_smart_control" key and writes it to a shared file through saveSharedContent. It then
 * broadcasts an intent whose "_action" extra names the kind of update. Incoming actions reach
 * notify from the owning AppService and go to the Listener passed in at construction.
 */
package com.iflytek.xiri;

import android.content.Intent;
import android.os.Bundle;
import android.util.AndroidRuntimeException;
import android.util.Base64;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class SmartControlService extends SubService {
    private static final String TAG = SmartControlService.class.getSimpleName();

    /**
     * Action of every outgoing broadcast; the specific step travels in the "_action" extra.
     */
    private static final String ACTION_SMART_CONTROL_CALL = "tv.yuyin.smartcontrol.CALL";
    /**
     * The three UPDATE_ values are sent out in broadcasts, while OPEN_SETTING, EXECUTE and
     * APPLY_SCENE are only matched as incoming actions in notify.
     */
    private static final String _ACTION_UPDATE_DEVICES = "UPDATE_DEVICES";
    private static final String _ACTION_UPDATE_SCENES = "UPDATE_SCENES";
    private static final String _ACTION_UPDATE_DEVICE_STATUS = "UPDATE_DEVICE_STATUS";
    private static final String _ACTION_OPEN_SETTING = "OPEN_SETTING";
    private static final String _ACTION_EXECUTE = "EXECUTE";
    private static final String _ACTION_APPLY_SCENE = "APPLY_SCENE";
    /**
     * Serves both as the key under which the SubService constructor registers this instance and as
     * the top-level key of every saved JSON file.
     */
    private static final String COMMAND = "_smart_control";

    /**
     * Being null, this type is dropped by JSONObject.put, so a device of unknown type is written
     * with no "type" key at all.
     */
    public static final String DEVICE_UNKNOWN = null;
    public static final String DEVICE_AIR_CONDITIONING = "AIR_CONDITIONING";
    public static final String DEVICE_AIR_PURIFIER = "AIR_PURIFIER";
    public static final String DEVICE_CLOTHES_RACK = "CLOTHES_RACK";
    public static final String DEVICE_DOOR = "DOOR";
    public static final String DEVICE_FAN = "FAN";
    public static final String DEVICE_HUMIDIFIER = "HUMIDIFIER";
    public static final String DEVICE_LIGHT = "LIGHT";
    public static final String DEVICE_HEATING = "HEATING";
    public static final String DEVICE_PROJECTOR = "PROJECTOR";
    public static final String DEVICE_PROJECTOR_CURTAIN = "PROJECTOR_CURTAIN";
    public static final String DEVICE_SHUTTER = "SHUTTER";
    public static final String DEVICE_SWITCH = "SWITCH";
    public static final String DEVICE_SOCKET = "SOCKET";
    public static final String DEVICE_WINDOW_CURTAIN = "WINDOW_CURTAIN";

    public static final String COMMAND_POWER_ON = "power_on";
    public static final String COMMAND_POWER_OFF = "power_off";
    public static final String COMMAND_OPEN = "open";
    public static final String COMMAND_LIGHT_LEVEL = "light_level";
    public static final String COMMAND_DOOR_OPEN = "door_open";
    public static final String COMMAND_DOOR_CLOSE = "door_close";
    public static final String COMMAND_FAN_SPEED = "fan_speed";
    public static final String COMMAND_FAN_SWING = "fan_swing";
    public static final String COMMAND_HEATING_TEMPERATURE = "heating_temperature";
    public static final String COMMAND_HEATING_TEMPERATURE_PLUS = "heating_temperature_plus";
    public static final String COMMAND_AC_TEMPERATURE = "ac_temperature";
    public static final String COMMAND_AC_TEMPERATURE_PLUS = "ac_temperature_plus";
    public static final String COMMAND_AC_SPEED = "ac_speed";
    public static final String COMMAND_AC_MODE = "ac_mode";
    public static final String COMMAND_AC_SWING = "ac_swing";
    public static final String COMMAND_AC_VERTICAL_SWING = "ac_vertical_swing";
    public static final String COMMAND_AC_HORIZONTAL_SWING = "ac_horizontal_swing";
    public static final String COMMAND_CLOTHES_RACK_UP = "clothes_rack_up";
    public static final String COMMAND_CLOTHES_RACK_DOWN = "clothes_rack_down";
    public static final String COMMAND_WINDOW_CURTAIN_OPEN = "window_curtain_open";
    public static final String COMMAND_WINDOW_CURTAIN_CLOSE = "window_curtain_close";
    public static final String COMMAND_PROJECTOR_CURTAIN_UP = "projector_curtain_up";
    public static final String COMMAND_PROJECTOR_CURTAIN_DOWN = "projector_curtain_down";
    public static final String COMMAND_SHUTTER_OPEN = "shutter_open";
    public static final String COMMAND_SHUTTER_CLOSE = "shutter_close";

    public static final String AC_MODE_COOLING = "cooling";
    public static final String AC_MODE_HEATING = "heating";
    public static final String AC_MODE_AUTO = "auto";
    public static final String AC_MODE_DEHUMIDIFICATION = "dehumidification";

    /**
     * Plain holder whose five fields are copied unchanged into the devices JSON; any null field is
     * left out of the output.
     */
    public static final class Device {
        public String id;
        public String type;
        public String name;
        public String room;
        public String status;
        public Device() {
            this(null, DEVICE_UNKNOWN, null, null, null);
        }
        public Device(String id, String type, String name, String room, String status) {
            this.id = id;
            this.type = type;
            this.name = name;
            this.room = room;
            this.status = status;
        }
    }

    /**
     * Receives the incoming actions, one method per action, called from notify.
     */
    public static interface Listener {
        void onOpenSetting();
        void onExecute(String id, String cmd, Object value);
        void onApplyScene(String scene);
    }

    private Listener mListener;
    /**
     * The superclass constructor registers this instance before mListener is assigned; this works
     * because _getCommand is final and returns a constant.
     */
    protected SmartControlService(AppService service, Listener listener) {
        super(service);
        mListener = listener;
    }

    @Override
    protected final String _getCommand() {
        return COMMAND;
    }

    /**
     * Unrecognised actions are ignored, and params is read only for EXECUTE and APPLY_SCENE. A
     * missing key yields null, and "value" is read with get so any bundle type passes through as
     * an Object.
     */
    @Override
    protected final void notify(String action, Bundle params) {
        if (_ACTION_OPEN_SETTING.equals(action)) {
            mListener.onOpenSetting();
        } else if (_ACTION_EXECUTE.equals(action)) {
            mListener.onExecute(params.getString("id"), params.getString("cmd"), params.get("value"));
        } else if (_ACTION_APPLY_SCENE.equals(action)) {
            mListener.onApplyScene(params.getString("scene"));
        }
    }

    /**
     * Replaces the whole saved device list; the broadcast carries only the action, so the receiver
     * has to read the file. An empty array writes {"_smart_control":{"devices":[]}}, and a null
     * array fails inside the try.
     */
    public final void updateDevices(Device[] devices) {
        Log.d(TAG, "updateDevices");
        try {
            JSONObject j = new JSONObject();
            JSONObject j_smart_control = new JSONObject();
            JSONArray jDevices = new JSONArray();
            for (Device device : devices) {
                JSONObject jDevice = new JSONObject();
                // A null id, name, room or status removes that key rather than storing a JSON
                // null.
                jDevice.put("id", device.id);
                jDevice.put("type", device.type);
                jDevice.put("name", device.name);
                jDevice.put("room", device.room);
                jDevice.put("status", device.status);
                jDevices.put(jDevice);
            }
            j_smart_control.put("devices", jDevices);
            j.put(COMMAND, j_smart_control);
            // The broadcast below is sent only after this write succeeds; any failure throws
            // before it.
            saveSharedContent("smart_control_devices.xiri", j);
        } catch (Exception e) {
            // Wraps checked IO and JSON failures, and a NullPointerException from null input, in
            // an unchecked exception.
            throw new AndroidRuntimeException(e);
        }
        Intent intent = new Intent(ACTION_SMART_CONTROL_CALL);
        intent.putExtra("_action", _ACTION_UPDATE_DEVICES);
        sendXiriBroadcast(intent);
    }

    /**
     * Replaces the whole scene list in its own file, following the same write-then-broadcast order
     * as updateDevices.
     */
    public void updateScenes(String[] scenes) {
        Log.d(TAG, "updateScenes");
        try {
            JSONObject j = new JSONObject();
            JSONObject j_smart_control = new JSONObject();
            JSONArray jScenes = new JSONArray();
            for (String scene : scenes) {
                jScenes.put(scene);
            }
            j_smart_control.put("scenes", jScenes);
            j.put(COMMAND, j_smart_control);
            saveSharedContent("smart_control_scenes.xiri", j);
        } catch (Exception e) {
            throw new AndroidRuntimeException(e);
        }
        Intent intent = new Intent(ACTION_SMART_CONTROL_CALL);
        intent.putExtra("_action", _ACTION_UPDATE_SCENES);
        sendXiriBroadcast(intent);
    }

    /**
     * Writes a one-entry devices array to a file named per id, so statuses of different devices do
     * not overwrite each other. Unlike the other updates, the broadcast also carries id and status
     * directly. A null id fails at getBytes and is rethrown unchecked.
     */
    public void updateDeviceStatus(String id, String status) {
        Log.d(TAG, "updateDeviceStatus id=" + id + ", status=" + status);
        try {
            JSONObject j = new JSONObject();
            JSONObject j_smart_control = new JSONObject();
            JSONArray jDevices = new JSONArray();
            JSONObject jDevice = new JSONObject();
            jDevice.put("id", id);
            jDevice.put("status", status);
            jDevices.put(jDevice);
            j_smart_control.put("devices", jDevices);
            j.put(COMMAND, j_smart_control);
            // Base64.URL_SAFE writes '-' and '_' in place of '+' and '/', so an id can never add a
            // path separator to the file name.
            saveSharedContent("smart_control_device_status_" + Base64.encodeToString(id.getBytes("utf-8"), Base64.URL_SAFE) + ".xiri", j);
        } catch (Exception e) {
            throw new AndroidRuntimeException(e);
        }
        Intent intent = new Intent(ACTION_SMART_CONTROL_CALL);
        intent.putExtra("_action", _ACTION_UPDATE_DEVICE_STATUS);
        intent.putExtra("id", id);
        intent.putExtra("status", status);
        sendXiriBroadcast(intent);
    }

}
