// Stand-in for Flutter's embedding (host): keeps each channel's handler so the host side can reach it.
package io.flutter.embedding.engine.dart;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;

public final class DartExecutor implements BinaryMessenger {
    private final Map<String, Object> handlers = new HashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public synchronized void setMessageHandler(String channel, Object handler) {
        handlers.put(channel, handler);
    }

    @Override
    public synchronized Object getMessageHandler(String channel) {
        return handlers.get(channel);
    }
}
