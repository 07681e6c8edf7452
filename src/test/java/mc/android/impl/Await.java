package mc.android.impl;

import mc.android.Consumer;
import stubs.host.Host;

/** The outcome of one library call, waited for while the main looper runs its Ion callbacks. */
class Await<T> {

    private T value;
    private Throwable error;
    private boolean done;

    Consumer<T> ok() {
        return new Consumer<T>() {
            @Override
            public void accept(T v) {
                value = v;
                done = true;
            }
        };
    }

    Consumer<Throwable> fail() {
        return new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) {
                error = e;
                done = true;
            }
        };
    }

    private void waitForIt() {
        long end = System.currentTimeMillis() + 20000;
        while (!done && System.currentTimeMillis() < end) {
            Host.idleFor(20);
        }
        if (!done) {
            throw new AssertionError("no answer");
        }
    }

    /** The value the call succeeded with; its failure fails the test. */
    T value() {
        waitForIt();
        if (error != null) {
            throw new AssertionError("the call failed", error);
        }
        return value;
    }

    /** The error the call failed with; its success fails the test. */
    Throwable error() {
        waitForIt();
        if (error == null) {
            throw new AssertionError("the call succeeded with " + value);
        }
        return error;
    }
}
