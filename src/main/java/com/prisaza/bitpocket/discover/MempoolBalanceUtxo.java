package com.prisaza.bitpocket.discover;

/**
 * One entry of mempool.space's utxo list for an address.
 */
public class MempoolBalanceUtxo {
    public long value;
    public Status status;

    public static class Status {
        public boolean confirmed;
    }
}
