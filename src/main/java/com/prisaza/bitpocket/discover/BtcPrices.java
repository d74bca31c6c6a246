package com.prisaza.bitpocket.discover;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * mempool.space's BTC prices, as the DApp receives them from getBtcPrices.
 */
public class BtcPrices {
    public long time;
    public long USD;
    public long EUR;
    public long GBP;
    public long CAD;
    public long CHF;
    public long AUD;
    public long JPY;

    /**
     * When the cache took these prices; not part of the DApp's answer.
     */
    @JsonIgnore
    public long lastUpdateOn;
}
