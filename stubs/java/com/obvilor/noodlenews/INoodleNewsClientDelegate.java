// Stand-in for the NoodleNews cross-promotion SDK (served by no registry here): the delegate that
// hears about creatives and the more-games screen.
package com.obvilor.noodlenews;

import com.obvilor.noodlenews.promotion.Creative;

public interface INoodleNewsClientDelegate {
    void willShowCreative(Creative creative, boolean shouldMute);

    void didDismissCreative(Creative creative, boolean CTAClicked);

    void willShowMoreGames();

    void didDismissMoreGames();
}
