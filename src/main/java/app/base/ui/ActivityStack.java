/*
 * Tracks the app's live activities in one shared stack so code outside any activity can reach the
 * top one or finish some or all of them. register hooks lifecycle callbacks into the Application:
 * each created activity is pushed and each destroyed one is removed. The static stack is created
 * lazily on the first push, so getTopActivity, pop, finishAll and finishActivity need at least one
 * push first.
 */
package app.base.ui;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Stack;

public class ActivityStack {
    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance to other
     * threads.
     */
    public static volatile ActivityStack             instance;
    public static Stack<Activity>  activityStack = null;

    public static ActivityStack getInstance() {
        if (instance == null) {
            synchronized (ActivityStack.class) {
                if (instance == null) {
                    instance = new ActivityStack();
                }
            }
        }
        return instance;
    }

    public void register(final Application application) {
        application.registerActivityLifecycleCallbacks(callbacks);
    }

    /**
     * Stack.peek throws EmptyStackException when nothing has been pushed.
     */
    public Activity getTopActivity() {
        return activityStack.peek();
    }

    /**
     * 移出顶层Activity
     */
    public void pop() {
        activityStack.pop();
    }

    /**
     * 结束所有Activity
     */
    public void finishAll() {
        // Each activity is popped before finish, so when its destroyed callback later calls remove
        // it is no longer in the stack.
        while (!activityStack.isEmpty()) {
            Activity activity = activityStack.pop();
            activity.finish();
        }
    }

    /**
     * push
     */
    public void push(final Activity activity) {
        // 首次使用时创建栈
        synchronized (ActivityStack.class) {
            if (activityStack == null) {
                activityStack = new Stack<Activity>();
            }
        }
        activityStack.push(activity);
    }

    /**
     * remove
     */
    public void remove(Activity activity) {
        if (null != activity) {
            synchronized (activityStack) {
                activityStack.remove(activity);
                activity.finish();
            }
        }
    }

    /**
     * 结束指定类名的Activity
     */
    public void finishActivity(Class<?> cls) {
        // 遍历副本，移除时不影响迭代
        for (Activity activity : new ArrayList<Activity>(activityStack)) {
            // Exact class match, so subclasses of cls are left running.
            if (activity.getClass().equals(cls)) {
                remove(activity);
            }
        }
    }

    /**
     * Any exception from finishAll is swallowed; activities already popped and finished stay so.
     */
    public void finishAllSafely() {
        try {
            finishAll();
        } catch (Exception e) {
        }
    }

    public Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            push(activity);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            remove(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }
    };
}
