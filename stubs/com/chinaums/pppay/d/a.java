// Stand-in for the UMS payment SDK's pay state (the SDK is served by no registry).
package com.chinaums.pppay.d;

public class a {
    private final int id;

    public a(int id) {
        this.id = id;
    }

    public int a() {
        return id;
    }

    /** A request to move from one state to another; no state reads its data. */
    public static class a_2 {
        public final int from;
        public final int to;

        public a_2(int from, int to, Object data) {
            this.from = from;
            this.to = to;
        }
    }
}
