package mm.android;

import mc.android.Consumer;

/** The outcome of one library call, waited for while the main looper runs its Ion callbacks. */
public class Await<T> {

    /**
     * Set by the consumers on the main looper and read after Ui.await returns.
     */
    private T value;
    private Throwable error;
    private boolean done;

    public Consumer<T> ok() {
        return new Consumer<T>() {
            @Override
            public void accept(T v) {
                value = v;
                done = true;
            }
        };
    }

    public Consumer<Throwable> fail() {
        return new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) {
                error = e;
                done = true;
            }
        };
    }

    /**
     * Returns once either consumer has run, with the looper running meanwhile.
     */
    private void waitForIt() {
        Ui.await(new Ui.Until() {
            public boolean met() {
                return done;
            }
        });
    }

    /** The value the call succeeded with; its failure fails the test. */
    public T value() {
        waitForIt();
        // If both consumers ran, the error wins over the value.
        if (error != null) {
            throw new AssertionError("the call failed", error);
        }
        return value;
    }

    /** The error the call failed with; its success fails the test. */
    public Throwable error() {
        waitForIt();
        if (error == null) {
            // The message carries the value the call succeeded with.
            throw new AssertionError("the call succeeded with " + value);
        }
        return error;
    }
}
