package app.sdk.core.process.interceptor;

import com.brirotro.sdk.model.Person;
import com.brirotro.sdk.model.SampleData;

/**
 * One step of a device's sample stream. intercept returns the sample to hand to the next step,
 * or null to drop it.
 */
public abstract class Interceptor {
    public boolean debug;
    public boolean enabled = true;
    public Person person;

    public abstract SampleData intercept(SampleData sample);

    public void stop() {
    }

    public void destroy() {
    }
}
