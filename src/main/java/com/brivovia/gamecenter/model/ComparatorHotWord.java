/*
 * Sorts hot words in ascending hot order; equal orders compare as zero.
 */
package com.brivovia.gamecenter.model;

import java.util.Comparator;

public class ComparatorHotWord implements Comparator<HotWord> {
    @Override
    public int compare(HotWord lhs, HotWord rhs) {
        return lhs.getHotOrder() > rhs.getHotOrder() ? 1 : (lhs.getHotOrder() < rhs.getHotOrder() ? -1 : 0);
    }
}
