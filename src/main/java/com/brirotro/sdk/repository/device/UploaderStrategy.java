package com.brirotro.sdk.repository.device;

/**
 * How the data received from the patch is handled: kept in the local store, uploaded to the cloud.
 */
public class UploaderStrategy {
    private boolean save;
    private boolean upload;

    public boolean isSave() {
        return save;
    }

    public void setSave(boolean save) {
        this.save = save;
    }

    public boolean isUpload() {
        return upload;
    }

    public void setUpload(boolean upload) {
        this.upload = upload;
    }
}
