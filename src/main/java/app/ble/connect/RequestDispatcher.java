/*
 * Runs queued GATT requests strictly one at a time. enqueue binds a request to this dispatcher,
 * the shared context and the router, queues it and posts DISPATCH_MSG. runNext then starts the
 * head on the command looper, but only when nothing is running. A finishing request calls
 * onRequestFinished, which frees the slot and posts the next dispatch. setCallback must run before
 * the first enqueue, because both binding and runNext use the router.
 */
package app.ble.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.sdk.device.core.ble.connect.callback.DispatcherCallback;
import ble.request.base.BleRequest;
import ble.request.base.GattCallbackRouter;
import app.sdk.device.core.ble.log.BleLogger;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 请求派单
 */
public class RequestDispatcher implements DispatcherCallback, Handler.Callback {
    /**
     * Counts only waiting requests, since the running one has already been polled. With 100
     * waiting, the 101st gets onError 3203 instead of being queued.
     */
    public static final int MAX_QUEUE_SIZE = 100;
    public static final int DISPATCH_MSG = 18;
    public static Context appContext;
    public LinkedBlockingQueue<BleRequest> queue;
    /**
     * Non-null while a request runs; runNext will not start another until this is cleared.
     */
    public volatile BleRequest currentRequest;
    public String tag;
    public Handler handler;
    public GattCallbackRouter connectCallback;

    public RequestDispatcher(Handler commandHandler, String tag) {
        this.tag = tag;
        this.queue = new LinkedBlockingQueue<>();
        // Built on the command looper with this as its callback, so DISPATCH_MSG reaches
        // handleMessage on that thread.
        this.handler = new Handler(commandHandler.getLooper(), this);
    }

    public static RequestDispatcher create(Context context, Handler commandHandler, String tag) {
        appContext = context;
        return new RequestDispatcher(commandHandler, tag);
    }

    public void checkState() {

    }

    private synchronized void runNext() {
        // 防穿透
        if (currentRequest != null) {
            return;
        }
        currentRequest = queue.poll();
        if (currentRequest != null) {
            connectCallback.setCurrentRequest(currentRequest);
            // If run fails synchronously, onError reaches onRequestFinished on this same thread.
            // The lock is reentrant, so the slot clears and the next dispatch is posted.
            currentRequest.run(this);
        }
    }

    private void scheduleNext() {
        handler.sendEmptyMessage(DISPATCH_MSG);
    }

    public void enqueue(BleRequest request) {
        checkState();
        request.setDispatcherCallback(this);
        request.setContext(appContext);
        request.bindConnection(connectCallback);
        if (queue.size() < MAX_QUEUE_SIZE) {
            queue.add(request);
        } else {
            request.onError(3203, "request overflow");
        }
        scheduleNext();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case DISPATCH_MSG:
                runNext();
                break;
        }
        return true;
    }

    @Override
    public synchronized void onRequestFinished(BleRequest request) {
        checkState();
        // Only the running request moves the queue on; a request that was never run (cancelled
        // while queued, or refused on overflow) just leaves.
        if (request != currentRequest && currentRequest != null) {
            return;
        }
        currentRequest = null;
        scheduleNext();
    }

    public void setCallback(GattCallbackRouter callback) {
        connectCallback = callback;
    }


    /**
     * 取消所有的请求
     */
    public synchronized void cancelAll() {
        BleLogger.info("dispatcher Process clearAllRequest");
        checkState();
        // Cancelling the running request already frees the slot through onRequestFinished. Queued
        // requests are cancelled as well, so none of them report an error to their callers.
        if (currentRequest != null) {
            currentRequest.cancel();
            currentRequest = null;
        }
        Iterator<BleRequest> itr = queue.iterator();
        while (itr.hasNext()) {
            BleRequest request = itr.next();
            request.cancel();
        }
        queue.clear();
    }
}
