package com.zensatix.healthdata.message;

import java.nio.ByteBuffer;

/**
 * A message to the device: a body that bytes are added to, and the whole frame as sent.
 */
public abstract class IMessage {

    public abstract void addBytes(ByteBuffer byteBuffer);

    public abstract void addBytes(byte[] bytes);

    public abstract ByteBuffer getMessageBody();

    public abstract byte[] getBytes();
}
