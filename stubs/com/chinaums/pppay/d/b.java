// Stand-in for the UMS payment SDK's pay state machine (the SDK is served by no registry).
package com.chinaums.pppay.d;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class b {
    /** Told of each move, after it. */
    public interface a_2 {
        void a(int fromState, int toState);
    }

    public final Mover a = new Mover();
    private final Map<Integer, com.chinaums.pppay.d.a> states = new HashMap<>();
    private com.chinaums.pppay.d.a current;

    /** Registers a state. */
    public void b(com.chinaums.pppay.d.a state) {
        states.put(state.a(), state);
    }

    /** Sets the current state without telling the listeners. */
    public void a(com.chinaums.pppay.d.a state) {
        current = state;
    }

    public com.chinaums.pppay.d.a a() {
        return current;
    }

    public class Mover {
        private final List<a_2> listeners = new ArrayList<>();

        /** Moves to the registered state with the request's target id, then tells each listener. */
        public void a(com.chinaums.pppay.d.a.a_2 request) {
            com.chinaums.pppay.d.a target = states.get(request.to);
            if (target == null) {
                return;
            }
            current = target;
            for (a_2 listener : listeners) {
                listener.a(request.from, request.to);
            }
        }

        public void a(a_2 listener) {
            listeners.add(listener);
        }
    }
}
