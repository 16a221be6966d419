// Stand-in for com.swmansion.reanimated.pseudoSelectors.PseudoSelectorManager (react-native-
// reanimated), whose AAR no reachable registry serves. c is the deferred step callers run with two
// views: the pseudo-selector state tracked for the first view moves to the second.
package com.swmansion.reanimated.pseudoSelectors;

import android.view.View;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class PseudoSelectorManager {
    private final Set<View> tracked = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    public static void c(PseudoSelectorManager manager, View from, View to) {
        if (manager.tracked.remove(from)) {
            manager.tracked.add(to);
        }
    }
}
