// Stand-in for Flutter's embedding (host): where channels register their handlers by channel name.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, Object handler);

    Object getMessageHandler(String channel);
}
