/*
 * Mutable wrapper around one DeviceModel. Both the constructor and setDevice reject null through
 * Kotlin's runtime parameter check. Because the field is public and not final, direct assignment
 * bypasses that check.
 */
package app.model;

import com.brirotro.cardiacscout.model.DeviceModel;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class DeviceHolder {

    @NotNull
    public DeviceModel device;

    public DeviceHolder(@NotNull DeviceModel device) {
        Intrinsics.checkNotNullParameter(device, "device");
        this.device = device;
    }

    @NotNull
    public final DeviceModel getDevice() {
        return this.device;
    }

    public final void setDevice(@NotNull DeviceModel device) {
        Intrinsics.checkNotNullParameter(device, "<set-?>");
        this.device = device;
    }

}
