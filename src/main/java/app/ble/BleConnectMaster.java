/*
 * Serializes the commands of one patch: dispatch queues a command and posts runNext to the command
 * looper, runNext starts one command only when none is running and arms a 10 s timeout, and
 * onCommandFinished clears the running slot and posts runNext again for the next one. The queue
 * and currentCommand are shared between callers' threads and the looper, so every change to them
 * happens under the instance lock. write and read carry out a command's GATT traffic and route the
 * stack's answers back to that command. clear and stop cancel everything pending, and after stop
 * each new command is cancelled on arrival.
 */
package app.ble;

import android.os.Handler;
import android.os.Message;

import app.ble.connect.request.GattReadOps;
import app.ble.connect.request.GattWriteOps;
import app.thread.LooperPool;
import app.thread.LooperType;

import com.brirotro.sdk.base.CommandDispatcher;
import com.brirotro.sdk.base.ReadHelper;
import com.brirotro.sdk.base.RealCommand;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * The command queue of one patch: runs its commands one at a time on the command looper, writes
 * their frames to the write characteristic (or reads the device information strings), and fails
 * a command with 3202 when no reply finishes it in time.
 */
public class BleConnectMaster implements CommandDispatcher, Handler.Callback {
    /**
     * The what of the timeout message; handleMessage answers only this value.
     */
    public static final int MSG_COMMAND_TIMEOUT = 1;
    public static final long COMMAND_TIMEOUT_MS = 10000;

    /**
     * Commands waiting to run, in arrival order; guarded by the instance lock.
     */
    public final LinkedList<RealCommand> queue = new LinkedList<>();
    /**
     * The command now running, or null when the queue is idle; at most one is set at a time.
     */
    public volatile RealCommand currentCommand;
    /**
     * Runs runNext, timeouts and handleMessage on the command looper, so starting commands and
     * firing timeouts never overlap on this handler.
     */
    public final Handler handler = LooperPool.newHandler(LooperType.COMMAND, this);
    public volatile boolean stopped;

    /**
     * One shared Runnable, so posting it several times just runs runNext several times; extra runs
     * return early on the guard.
     */
    public final Runnable runNext = new Runnable() {
        @Override
        public void run() {
            runNext();
        }
    };

    /**
     * A stopped master cancels the command at once instead of queuing it.
     */
    public void dispatch(RealCommand command) {
        if (stopped) {
            command.cancel();
            return;
        }
        synchronized (this) {
            queue.add(command);
        }
        // Starting happens on the looper, not the caller's thread; if a command is already running
        // the posted run finds it and does nothing.
        handler.post(runNext);
    }

    private void runNext() {
        RealCommand command;
        synchronized (this) {
            // Keeps one command at a time: with A running and B queued, B waits here until
            // onCommandFinished(A) clears currentCommand and posts another run.
            if (currentCommand != null || queue.isEmpty()) {
                return;
            }
            command = queue.poll();
            currentCommand = command;
        }
        // Armed before execute so the 10 s also covers a command that finishes or fails
        // synchronously inside execute.
        handler.sendEmptyMessageDelayed(MSG_COMMAND_TIMEOUT, COMMAND_TIMEOUT_MS);
        command.execute();
    }

    public RealCommand getCurrentCommand() {
        return currentCommand;
    }

    @Override
    public void write(final RealCommand command, final byte[] data) {
        // Sends the frame to the patch's write characteristic; stack errors go to the command's
        // onError, and a completed write hands the same bytes back so the command can tell which
        // frame went out.
        ble.manager.BleManager.getInstance().writeCharacteristic(command.getDevice().getId(),
                BleUuids.serviceUuid, BleUuids.writeUuid, data, new GattWriteOps.CharacteristicWriteCallback() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        command.onError(errorCode, errorMsg);
                    }

                    @Override
                    public void onComplete() {
                        command.onCharacterWriteComplete(data);
                    }
                }, true);
    }

    @Override
    public void read(final RealCommand command, String item) {
        // Only an item equal to ReadHelper.DEVICE_INFO reads the model number string; any other
        // item reads the firmware revision string.
        UUID characteristic = ReadHelper.DEVICE_INFO.equals(item) ? BleUuids.deviceInfoUuid : BleUuids.versionUuid;
        ble.manager.BleManager.getInstance().bleDriver.readCharacteristic(command.getDevice().getId(),
                BleUuids.deviceInfoServiceUuid, characteristic, new GattReadOps.ReadCallback() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        command.onError(errorCode, errorMsg);
                    }

                    @Override
                    public void onComplete(byte[] value) {
                        // The raw string bytes go to the command's parser.
                        command.parseResponse(value);
                    }
                }, true);
    }

    @Override
    public void onCommandFinished(RealCommand command) {
        synchronized (this) {
            // A command that is not the running one was still queued (for example, cancelled
            // before it started), so it is only taken out of the queue and the running command's
            // timeout stays armed.
            if (command != currentCommand) {
                queue.remove(command);
                return;
            }
            // Removes the pending timeout before the slot is freed, so it cannot fire against the
            // next command that runNext starts.
            handler.removeMessages(MSG_COMMAND_TIMEOUT);
            currentCommand = null;
        }
        handler.post(runNext);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Other message types are left unhandled by returning false.
        if (msg.what == MSG_COMMAND_TIMEOUT) {
            // Read once into a local because currentCommand is volatile and may change on another
            // thread between the check and the call.
            RealCommand command = currentCommand;
            if (command != null) {
                // Reports the timeout to the running command as error 3202.
                command.onError(3202, "command timeout");
            }
            return true;
        }
        return false;
    }

    /**
     * Cancels the running command and every queued one (the link is gone).
     */
    public void clear() {
        List<RealCommand> commands;
        synchronized (this) {
            // A snapshot is taken under the lock and the commands are cancelled after the lock is
            // released.
            commands = new ArrayList<>(queue);
            if (currentCommand != null) {
                // The running command goes first, so it is cancelled before the queued ones.
                commands.add(0, currentCommand);
            }
            queue.clear();
        }
        for (RealCommand command : commands) {
            command.cancel();
        }
    }

    /**
     * Clears the queue and refuses later commands (cancelling them).
     */
    public void stop() {
        // Set before clear, so a dispatch arriving during the clear is cancelled rather than
        // queued.
        stopped = true;
        clear();
    }
}
