package app.random;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import randoms.BaseRandom;

public final class ThreadLocalRandomProvider extends BaseRandom {
    @Override
    public Random getRandom() {
        // Each calling thread gets its own generator. Don't hand it to another thread.
        ThreadLocalRandom current = ThreadLocalRandom.current();
        return current;
    }
}
