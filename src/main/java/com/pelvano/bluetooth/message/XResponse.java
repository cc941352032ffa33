/*
 * Pairs a raw message type byte with its payload buffer and exposes both, the parsed enum type and
 * the payload size.
 */
package com.pelvano.bluetooth.message;

import java.nio.ByteBuffer;

public class XResponse {

    private byte mMessageType;
    private ByteBuffer mMessageBuffer;

    public XResponse(byte messageType, ByteBuffer messageBuffer) {
        this.mMessageType = messageType;
        this.mMessageBuffer = messageBuffer;
    }

    public byte getMessageType() {
        return mMessageType;
    }

    public ByteBuffer getMessageBuffer() {
        return mMessageBuffer;
    }

    public YimiMessageType getType() {
        return YimiMessageType.parseByte(mMessageType);
    }

    public int getMessageSize() {
        // The size is the buffer's capacity, whatever its position or limit.
        return mMessageBuffer.capacity();
    }

}
