package app.sdk.core.process.interceptor.activity;

import com.brirotro.sdk.model.SampleData;

import app.sdk.core.process.interceptor.Interceptor;

/**
 * A sample whose packet carried no activity flag counts as at rest ("activity" false).
 */
public class ActivityInterceptor extends Interceptor {

    @Override
    public SampleData intercept(SampleData sample) {
        if (sample.getData("activity") == null) {
            sample.putData("activity", false);
        }
        return sample;
    }
}
