/*
 * Keeps interceptors by name in insertion order and runs samples through a snapshot of them.
 * Callers add steps, then call build to copy them into the run list that process walks, each
 * step's output feeding the next. Debug, person and enabled are set on the shared interceptor
 * objects, so they apply without rebuilding.
 */
package app.sdk.core.process.interceptor;

import com.brirotro.sdk.model.Person;
import com.brirotro.sdk.model.SampleData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs each sample through the named interceptors in the order they were added. A disabled
 * interceptor is skipped; one that drops the sample ends the run.
 */
public class InterceptorChain {
    public Map<String, Interceptor> interceptors = new LinkedHashMap<>();
    public List<Interceptor> steps = new ArrayList<>();

    public InterceptorChain add(String name, Interceptor interceptor) {
        // Putting an existing name replaces the interceptor but keeps its first position; nothing
        // reaches process until build runs again.
        interceptors.put(name, interceptor);
        return this;
    }

    public InterceptorChain build() {
        steps = new ArrayList<>(interceptors.values());
        return this;
    }

    public void process(SampleData sample) {
        for (Interceptor interceptor : steps) {
            if (!interceptor.enabled) {
                continue;
            }
            sample = interceptor.intercept(sample);
            if (sample == null) {
                return;
            }
        }
    }

    public void setEnabled(String name, boolean enabled) {
        Interceptor interceptor = interceptors.get(name);
        if (interceptor != null) {
            interceptor.enabled = enabled;
        }
    }

    public void setDebug(boolean debug) {
        // This goes through the map, not steps, so interceptors added but not yet built get it
        // too.
        for (Interceptor interceptor : interceptors.values()) {
            interceptor.debug = debug;
        }
    }

    public void setPerson(Person person) {
        for (Interceptor interceptor : interceptors.values()) {
            interceptor.person = person;
        }
    }

    public void stop() {
        for (Interceptor interceptor : interceptors.values()) {
            interceptor.stop();
        }
    }

    public void destroy() {
        for (Interceptor interceptor : interceptors.values()) {
            interceptor.destroy();
        }
        // After destroy, process does nothing until steps are added and built again.
        interceptors.clear();
        steps.clear();
    }
}
