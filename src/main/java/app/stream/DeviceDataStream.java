/*
 * Runs decoded samples through interceptor chains on the DATA looper's thread. enqueue buffers
 * each sample and, once start has built both chains, posts every queued sample to the handler.
 * dispatchSample drops samples without a "time" value, posts each remaining one as RawData on the
 * default event bus, and then sends it to the flash chain or the raw chain according to its
 * "flash" value. The two chains register the same stages under the same keys. Only
 * PackageLossInterceptor and RRI_Interceptor differ between them, receiving true for the flash
 * chain. Debug and person settings go to both chains.
 */
package app.stream;

import android.os.Handler;

import app.thread.LooperPool;
import app.thread.LooperType;
import app.protocol.codec.EventBusUtils;
import app.sdk.core.data.DataDispatcher;
import app.sdk.core.process.interceptor.InterceptorChain;
import app.sdk.core.process.interceptor.RawDataInterceptor;
import app.sdk.core.process.interceptor.SimpleInterceptor;
import app.sdk.core.process.interceptor.activity.ActivityInterceptor;
import app.sdk.core.process.interceptor.align.AlignInterceptor;
import app.sdk.core.process.interceptor.baseline.BaselineInterceptor;
import app.sdk.core.process.interceptor.db.DbInterceptor;
import app.sdk.core.process.interceptor.fb.FbInterceptor;
import app.sdk.core.process.interceptor.loss.PackageLossInterceptor;
import app.sdk.core.process.interceptor.post.PostInterceptor;
import app.sdk.core.process.interceptor.rr.RrInterceptor;
import app.sdk.core.process.interceptor.smooth.EcgSmoothInterceptor;

import com.brirotro.sdk.DataReceiveListener;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.data.stream.hr.RRI_Interceptor;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.Person;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.open.RawData;

import java.util.concurrent.LinkedBlockingDeque;

public class DeviceDataStream implements DataStream {

    /**
     * Shared by the interceptors that take it, and it carries the listener given to the
     * constructor.
     */
    public DataDispatcher parser;
    public Device device;

    public InterceptorChain flashChain;
    public InterceptorChain rawChain;

    /**
     * Holds samples that arrive before start, so they are dispatched later instead of being lost.
     */
    public LinkedBlockingDeque<SampleData> queue;

    public Person person;
    public Handler handler;
    /**
     * Volatile, so an enqueue running on another thread sees the write made at the end of start.
     */
    public volatile boolean started = false;

    public DeviceDataStream(Device device, DataReceiveListener listener) {
        this.device = device;
        rawChain = new InterceptorChain();
        flashChain = new InterceptorChain();
        queue = new LinkedBlockingDeque<>();
        parser = new DataDispatcher();
        parser.setListener(listener);
        // Samples are processed on the DATA looper's thread, one posted task at a time, rather
        // than on the thread that calls enqueue.
        handler = new Handler(LooperPool.getLooper(LooperType.DATA));
    }

    private void dispatchSample(SampleData sampleData) {
        // A sample without a timestamp is logged and discarded before the event bus or any chain
        // sees it.
        Long date = (Long) sampleData.getData("time");
        if (date == null) {
            LogUtils.e("error data, no timestamp: " + sampleData.toString());
            return;
        }

        Boolean flash = (Boolean) sampleData.getData("flash");
        // A missing flash field sends the sample down the raw chain.
        if (flash == null) {
            LogUtils.e("error data, no flash field, use default[flash = false]: " + sampleData.toString());
            flash = false;
        }

        LogUtils.i(sampleData.toString());
        // The event bus gets every timestamped sample, from either chain, before any interceptor
        // runs.
        EventBusUtils.getDefaultBus().post(new RawData(sampleData, device));

        if (flash) {
            flashChain.process(sampleData);
        } else {
            rawChain.process(sampleData);
        }
    }

    @Override
    public void setDebug(boolean isDebug) {
        rawChain.setDebug(isDebug);
        flashChain.setDebug(isDebug);
    }

    @Override
    public void start(boolean isDebug) {
        rawChain
                .add("raw_data", new RawDataInterceptor(device, parser))
                .add("key_package_lost", new PackageLossInterceptor(device, parser, false))
                .add("align", new AlignInterceptor(device, parser))
                .add("RR", new RrInterceptor(device))
                .add("rri", new RRI_Interceptor(device, parser, false))
                .add("fb", new FbInterceptor(device))
                .add("activity", new ActivityInterceptor())
                .add("simple", new SimpleInterceptor(device, parser))
                .add("db", new DbInterceptor(device, parser))
                .add("baseline", new BaselineInterceptor(device))
                .add("ecgSmooth", new EcgSmoothInterceptor())
                .add("post", new PostInterceptor(device, parser))
                .build();

        flashChain
                .add("raw_data", new RawDataInterceptor(device, parser))
                .add("key_package_lost", new PackageLossInterceptor(device, parser, true))
                .add("align", new AlignInterceptor(device, parser))
                .add("RR", new RrInterceptor(device))
                .add("rri", new RRI_Interceptor(device, parser, true))
                .add("fb", new FbInterceptor(device))
                .add("activity", new ActivityInterceptor())
                .add("simple", new SimpleInterceptor(device, parser))
                .add("db", new DbInterceptor(device, parser))
                .add("baseline", new BaselineInterceptor(device))
                .add("ecgSmooth", new EcgSmoothInterceptor())
                .add("post", new PostInterceptor(device, parser))
                .build();
        // started is set last, so enqueue does not post samples until both chains are built and
        // have their debug flag.
        setDebug(isDebug);
        started = true;
    }

    @Override
    public void stop() {
        // started stays true here, so later enqueue calls still post samples to the handler.
        rawChain.stop();
        flashChain.stop();
    }

    @Override
    public void destroy() {
        rawChain.destroy();
        flashChain.destroy();
    }

    @Override
    public void enqueue(SampleData sampleData) {
        // Every sample joins the queue first. Before start it waits there; after start the whole
        // queue is drained in arrival order. For example, if three samples arrive before start,
        // the first enqueue after start posts all four.
        queue.add(sampleData);
        if (started) {
            while (!queue.isEmpty()) {
                SampleData temp = queue.poll();
                handler.post(() -> dispatchSample(temp));
            }
        }
    }

    @Override
    public void setPerson(Person person) {
        this.person = person;
        rawChain.setPerson(person);
        flashChain.setPerson(person);
    }
}
