package ble.request.base;

/**
 * 请求回调基类
 */
public interface RequestCallback {

    /**
     * BleRequest calls this when run() begins, before any runtime checks.
     */
    void onStart();

    /**
     * call on error
     */
    void onError(int errorCode, String errorMsg);

}
