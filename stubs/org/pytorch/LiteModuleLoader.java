package org.pytorch;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for PyTorch's lite runtime, whose native library loads only on Android devices. The
 * file is read but not interpreted: the module it gives is a plain stand-in matting model that
 * takes each pixel's mean over its three channels from [-1, 1] to [0, 1].
 */
public final class LiteModuleLoader {
    private LiteModuleLoader() {
    }

    public static Module load(String modelPath) {
        try {
            Files.readAllBytes(Paths.get(modelPath));
        } catch (IOException exception) {
            throw new RuntimeException("Could not load the model at " + modelPath, exception);
        }
        return new Module(new MeanMatte());
    }

    private static final class MeanMatte implements INativePeer {
        private boolean destroyed;

        @Override
        public void resetNative() {
            destroyed = true;
        }

        /** [1, 3, H, W] float in, [1, 1, H, W] float out. */
        @Override
        public IValue forward(IValue... inputs) {
            if (destroyed)
                throw new IllegalStateException("The model was destroyed");
            Tensor input = inputs[0].toTensor();
            long[] shape = input.shape();
            float[] data = input.getDataAsFloatArray();
            int plane = (int) (shape[2] * shape[3]);
            float[] matte = new float[plane];
            for (int i = 0; i < plane; i++)
                matte[i] = ((data[i] + data[plane + i] + data[2 * plane + i]) / 3f + 1f) / 2f;
            return IValue.from(Tensor.fromBlob(matte, new long[]{1, 1, shape[2], shape[3]}));
        }

        @Override
        public IValue runMethod(String methodName, IValue... inputs) {
            // PyTorch's Module runs the named method; this one always throws.
            throw new UnsupportedOperationException(methodName);
        }
    }
}
