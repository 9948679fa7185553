/* Stand-in da Wearable API: um relógio ligado. */
package com.google.android.gms.wearable;

public interface Node {
    String getId();
}
