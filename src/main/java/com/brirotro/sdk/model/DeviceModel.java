package com.brirotro.sdk.model;

/**
 * Patch models. VV310 is the older patch with its own frame set; VV330 the current one; VVBP the
 * VV330 firmware line 1.0.9.0002-1.0.9.0015.
 */
public enum DeviceModel {
    VV310,
    VV330,
    VVBP,
    Unknown;

    /**
     * The model named in a device-info "model" field or an advertised name, e.g. "VV330" or
     * "VV330_1A2B". Anything else is Unknown.
     */
    public static DeviceModel parse(String text) {
        if (text == null) {
            return Unknown;
        }
        String upper = text.toUpperCase();
        for (DeviceModel model : values()) {
            if (model != Unknown && upper.startsWith(model.name())) {
                return model;
            }
        }
        return Unknown;
    }
}
