package com.dorlanex.ringtoneofnarutouzumakifree;

/**
 * Receives taps on a grid or list entry.
 */
public interface ItemClickListener {
    void onItemClick(int position);
}
