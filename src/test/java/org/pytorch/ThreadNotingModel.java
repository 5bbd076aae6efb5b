/*
 * A test Module whose forward ignores its inputs, returns a fixed [1, 1, 1, 1] tensor of 0.5, and
 * records in ranOn the thread that called it.
 */
package org.pytorch;

/** A model for tests: its matte is one pixel of 0.5, and it notes the thread that ran it. */
public final class ThreadNotingModel extends Module {
    public volatile Thread ranOn;

    public ThreadNotingModel() {
        super(null);
    }

    @Override
    public IValue forward(IValue... inputs) {
        ranOn = Thread.currentThread();
        return IValue.from(Tensor.fromBlob(new float[]{0.5f}, new long[]{1, 1, 1, 1}));
    }

    @Override
    public void destroy() {
    }
}
