// Stand-in for the NoodleNews cross-promotion SDK: one creative (an ad for another game).
package com.obvilor.noodlenews.promotion;

public class Creative {
}
