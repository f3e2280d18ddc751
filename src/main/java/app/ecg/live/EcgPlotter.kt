package app.ecg.live

import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import com.brirotro.cardiacscout.view.RTSEcgView
import java.util.concurrent.ArrayBlockingQueue

class EcgPlotter(val ecgView: RTSEcgView) {
    /**
     * Capacity 300; put blocks the handler thread while the queue is full.
     */
    private val pointQueue = ArrayBlockingQueue<RTSEcgView.EcgSample>(300)
    private var running = false
    @Volatile
    private var enabled = false
    private lateinit var thread: Thread
    private val handlerThread = HandlerThread("LiveEcgScreen")
    private var handler: Handler
    private var interval = 1000L

    init {
        handlerThread.start()
        // the looper is only available once the handler thread is running
        handler = object : Handler(handlerThread.looper) {
            override fun handleMessage(msg: Message?) {
                if (msg != null && msg.obj != null) {
                    val point = msg.obj as RTSEcgView.EcgSample
                    pointQueue.put(point)
                }
                super.handleMessage(msg)
            }
        }
        startThread()
    }

    private fun startThread() {
        running = true
        thread = Thread {
            while (running) {
                // Spreads one second over the backlog: 100 queued points give 10 ms per point, so
                // the queue drains in about a second. An empty queue gives 1 ms, but take blocks
                // anyway.
                if (pointQueue.size <= 0) {
                    interval = 1L
                } else {
                    interval = 1000L / pointQueue.size
                }
                var point: RTSEcgView.EcgSample? = null
                try {
                    // take blocks until a point arrives. On interrupt, point stays null and the
                    // loop exits.
                    point = pointQueue.take()
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
                if (point == null) {
                    break
                }
                // While disabled, taken points are dropped rather than drawn.
                if (!enabled) {
                    try {
                        Thread.sleep(10)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                    continue
                }
                ecgView.addPoint(point)
                try {
                    Thread.sleep(interval)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
        }
        thread.start()
    }

    fun pushSamples(ecgs: FloatArray, vmps: IntArray?) {
        if (!enabled) {
            return
        }
        var idx = 0
        // The view's rate is the size of this batch, not the number of points actually queued.
        ecgView.setSampleRate(ecgs.size)
        for (ecg in ecgs) {
            if (!enabled) {
                return
            }
            // idx 0 through 250 pass, so at most 251 points per batch are queued.
            if (idx++ > 250) { // limit display points
                return
            }
            val point = RTSEcgView.EcgSample()
            point.value = ecg
            // vmps holds the sample indexes of the R waves in this batch; those samples get a tick.
            point.marked = vmps != null && vmps.contains(idx - 1)
            handler.sendMessage(Message.obtain(handler, 0, point))
        }
    }

    fun clear() {
        // Drops pending points not yet queued; pushSamples only sends what 0.
        handler.removeMessages(0)
        pointQueue.clear()
        // A put that was blocked on a full queue completes after the clear above; empty again once it has.
        handler.post { pointQueue.clear() }
        ecgView.clearPoints()
    }

    fun enable() {
        enabled = true
    }

    fun disable() {
        enabled = false
    }

    fun stop() {
        running = false
        // Interrupt wakes a blocked take or sleep so the loop can see running is false.
        thread.interrupt()
        handlerThread.quit()
        // Emptying the queue wakes a put blocked on a full queue, so the handler thread ends too.
        pointQueue.clear()
    }
}
