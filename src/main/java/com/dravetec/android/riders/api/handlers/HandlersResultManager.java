/*
 * Collects per-key callbacks while one batched request is pending and dispatches them when its map
 * of results arrives through getManagerHandler. Once results are stored, a newly added handler is
 * answered at once if its key is present and otherwise dropped. A failure discards both handlers
 * and results, so the next batch starts empty. Attributes record the parameters of the current
 * batch, so callers can check with equalsAttributes whether the cached results still match.
 */
package com.dravetec.android.riders.api.handlers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class HandlersResultManager<K, T> {
    private HashMap<K, RequestResult<T>> handlers = new HashMap<K, RequestResult<T>>();
    private Map<K, T> results;
    private Object[] attributes;
    private RequestResult<Map<K, T>> managerHandler = new RequestResult<Map<K, T>>() {
        @Override
        public void received(Map<K, T> map) {
            setResults(map);
        }

        @Override
        public void fail(Integer type, String msg) {
            clearHandlersAndResults();
        }
    };

    public void setAttributes(Object... attributes) {
        this.attributes = attributes;
    }

    public boolean equalsAttributes(Object... otherAttributes) {
        return Arrays.equals(attributes, otherAttributes);
    }

    public void addHandler(K key, RequestResult<T> handler) {
        if (haveResults()) {
            if (results.containsKey(key)) {
                handler.received(results.get(key));
            }
        } else {
            handlers.put(key, handler);
        }
    }

    public void setResults(Map<K, T> results) {
        this.results = results;
        for (K key : results.keySet()) {
            if (handlers.containsKey(key)) {
                handlers.get(key).received(results.get(key));
            }
        }
        // Handlers whose keys are absent from the map are cleared here without ever being called.
        handlers.clear();
    }

	public boolean haveResults() {
		return results != null;
	}

    public void clearHandlersAndResults() {
        handlers.clear();
        results = null;
    }

    public RequestResult<Map<K, T>> getManagerHandler() {
        return managerHandler;
    }
}
