/*
 * Stand-in for the Flutter engine's BinaryMessenger (the engine is not served here): the members
 * that the plugins and the example host call. The host implements it and hands each message sent
 * on a channel to the handler set for that channel.
 */
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface BinaryMessenger {
    void send(String channel, ByteBuffer message);

    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(ByteBuffer reply);
    }
}
