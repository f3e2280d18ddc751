/*
 * Repeats a device command on a Handler from the command looper pool: schedule starts a chain of
 * self-reposting messages and cancel ends it. Each message carries its tick count, limit and gap
 * in a Bundle. generation tags every chain, so a message already running when cancel is called
 * does not repost.
 */
package vital.protocol.frame;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.VitalClient;
import com.brirotro.sdk.model.Device;

import app.thread.LooperPool;
import app.thread.LooperType;
import app.core.sdk.CommandCallback;

/**
 * 按间隔时间循环向设备发送 ack 命令。
 */

public class CommandScheduler implements Handler.Callback {

    public Device device;

    public Handler handler;

    /**
     * Bumped by every cancel; only messages whose arg1 still matches keep their chain alive.
     */
    private int generation;

    public static final String MAX_OK_ACK_COUNT_KEY = "maxOkAckCount";
    public static final String GAP_TIME_KEY = "gapTime";
    public static final String CURRENT_COUNT_KEY = "key_currentCount";

    public CommandScheduler(Device device) {
        this.device = device;
        handler = LooperPool.newHandler(LooperType.COMMAND, this);
    }

    public void schedule(long maxOkAckCount, long gapTime) {
        // 1. 取消所有的消息发送
        cancel();

        // The first tick runs immediately with count 0.
        Message first = buildMessage(maxOkAckCount, 0, gapTime);
        // generation is read under the same lock cancel uses, so the tag matches the chain just
        // started.
        synchronized (this) {
            first.arg1 = generation;
            handler.sendMessage(first);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {

        Bundle bundle = msg.getData();
        long maxOkAckCount = bundle.getLong(MAX_OK_ACK_COUNT_KEY);
        long currentCount = bundle.getLong(CURRENT_COUNT_KEY);
        long gapTime = bundle.getLong(GAP_TIME_KEY);

        // Example for schedule(3, 3000): ticks 0 to 2 send operate 1 and ticks 3 to 29 send
        // operate 0. From tick 30 on, only every 20th tick (40, 60, …) is logged.
        if (currentCount < maxOkAckCount) {
            sendCommand(device, 1, 0xFF, 3000, true);
        } else if (currentCount < 30) {
            sendCommand(device, 0, 0xFF, 3000, true);
        } else {
            sendCommand(device, 0, 0xFF, 3000, currentCount % 20 == 0);
        }

        currentCount++;
        synchronized (this) {
            // A chain replaced by cancel or schedule stops here instead of posting its next tick.
            if (msg.arg1 == generation) {
                Message next = buildMessage(maxOkAckCount, currentCount, gapTime);
                next.arg1 = msg.arg1;
                handler.sendMessageDelayed(next, gapTime);
            }
        }
        return false;
    }



    /**
     * 取消所有的消息发送
     */
    public void cancel() {
        synchronized (this) {
            generation++;
            handler.removeCallbacksAndMessages(null);
        }
    }

    public static void sendCommand(Device device, int operate, int subN, int timeout,
                                   boolean isLoggable) {
        // Without a device nothing is sent, but the chain keeps ticking.
        if (device == null) {
            return;
        }

        CommandRequest request = new CommandRequest.Builder()
                .setType(2001)
                .setTimeout(timeout)
                .addParam("operate", operate)
                .addParam("subN", subN)
                .setLoggable(isLoggable)
                .build();
        VitalClient.getInstance().execute(device, request, new CommandCallback());
    }

    private Message buildMessage(long maxOkAckCount, long currentCount, long gapTime) {
        Message message = Message.obtain();

        Bundle bundle = new Bundle();
        bundle.putLong(MAX_OK_ACK_COUNT_KEY, maxOkAckCount);
        bundle.putLong(CURRENT_COUNT_KEY, currentCount);
        bundle.putLong(GAP_TIME_KEY, gapTime);
        message.setData(bundle);

        return message;
    }



}
