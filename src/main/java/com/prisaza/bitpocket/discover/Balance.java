package com.prisaza.bitpocket.discover;

/**
 * An address's balance in sats, as the DApp receives it from getBiHelixBalance.
 */
public class Balance {
    public long confirmed;
    public long unconfirmed;
    public long total;
}
