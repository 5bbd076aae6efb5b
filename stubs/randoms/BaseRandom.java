package randoms;

import java.util.Random;

/** Stand-in for the random library's base type: a provider of a generator. */
public abstract class BaseRandom {
    public abstract Random getRandom();
}
