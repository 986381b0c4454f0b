/*
 * Draws up to count distinct entries, each round picking among the remaining entries with
 * probability proportional to weight and then removing the pick. The input list is copied and left
 * unchanged, and the result keeps draw order.
 */
package com.symetix.plugins.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.ToIntFunction;

public final class WeightedPicker {

    private WeightedPicker() {
    }

    public static <T> List<T> pickUnique(List<T> values, int count, ToIntFunction<T> weightFunction, Random random) {
        List<T> pool = new ArrayList<>(values);
        List<T> result = new ArrayList<>();

        while (!pool.isEmpty() && result.size() < count) {
            // Weights below 1 still count as 1 so every entry can be picked.
            int total = 0;
            for (T value : pool) {
                total += Math.max(1, weightFunction.applyAsInt(value));
            }

            // With weights 3 and 1 the total is 4, so rolls 0 to 2 pick the first entry and roll 3
            // picks the second.
            int roll = random.nextInt(total);
            T selected = pool.get(0);
            for (T value : pool) {
                roll -= Math.max(1, weightFunction.applyAsInt(value));
                if (roll < 0) {
                    selected = value;
                    break;
                }
            }

            result.add(selected);
            pool.remove(selected);
        }

        return result;
    }
}
