/*
 * Contract for the sink that receives decoded samples, covering lifecycle, debug flag, person and
 * enqueue.
 */
package app.stream;

import com.brirotro.sdk.model.Person;
import com.brirotro.sdk.model.SampleData;

public interface DataStream {
    void setDebug(boolean isDebug);
    void start(boolean isDebug);
    void stop();
    void destroy();
    void enqueue(SampleData sampleData);
    void setPerson(Person person);
}
