/*
 * Builds an outgoing device frame: a fixed three-byte head made of marker 0xCC, the message type
 * byte and a zero reserved byte, followed by up to 17 body bytes added through the addBytes
 * overloads. The body buffer grows across calls. getBytes serializes only the bytes written so far
 * and leaves the body's position unchanged, so more bytes can still be added after a frame has
 * been read.
 */
package com.pelvano.bluetooth.message;

import com.zensatix.healthdata.message.IMessage;
import com.pelvano.bluetooth.utils.SdkUtils;

import java.nio.ByteBuffer;

public class YimiMessage extends IMessage {

    public static final byte MESSAGE_HEADER = (byte) 0xCC;
    /**
     * 17 body bytes plus the 3-byte head give the 20-byte MESSAGE_MAX_SIZE; adding more than 17
     * makes ByteBuffer.put throw BufferOverflowException.
     */
    public static final int MESSAGE_AVAILABLE_BYTE = 17;

    public static final int MESSAGE_MAX_SIZE = 20;

    private static final int MESSAGE_HEAD_SIZE = 3;

    private static final byte MESSAGE_RESERVED_BYTE = 0;

    private byte mMessageType;

    private ByteBuffer mMessageBody;

    public YimiMessage(byte type) {
        this.mMessageType = type;
        this.mMessageBody = ByteBuffer.allocate(MESSAGE_AVAILABLE_BYTE);
    }

    /**
     * Constructs a message with given type.
     *
     * @param messageType the type of message
     */
    public YimiMessage(YimiMessageType messageType) {
        this.mMessageType = messageType.getByte();
        this.mMessageBody = ByteBuffer.allocate(MESSAGE_AVAILABLE_BYTE);
    }

    /**
     * Adds the bytes to the message body.
     *
     * @param byteBuffer byte buffer
     */
    @Override
    public void addBytes(ByteBuffer byteBuffer) {
        // Copies all remaining bytes of the source and moves the source's position to its limit.
        mMessageBody.put(byteBuffer);
    }


    @Override
    public void addBytes(byte[] bytes) {
        mMessageBody.put(bytes);
    }

    public void addBytes(byte bytes) {
        mMessageBody.put(bytes);
    }

    /**
     * Returns byte buffer, which contains message body.
     *
     * @return byte buffer with message body
     */
    @Override
    public ByteBuffer getMessageBody() {
        return this.mMessageBody;
    }

    @Override
    public byte[] getBytes() {
        // The frame is sized from the body position, not its capacity, so only written bytes are
        // sent; type 0x62 with two body bytes gives a 5-byte frame, and with none a 3-byte frame.
        ByteBuffer totalBuffer = ByteBuffer.allocate(MESSAGE_HEAD_SIZE + mMessageBody.position());


        totalBuffer.put(MESSAGE_HEADER);
        totalBuffer.put(mMessageType);
        totalBuffer.put(MESSAGE_RESERVED_BYTE);

        if (mMessageBody.position() > 0) {
            // A duplicate is flipped so the body's own position stays where it is, and later
            // addBytes calls carry on from it.
            ByteBuffer finallyBuf = mMessageBody.duplicate();
            finallyBuf.flip();
            totalBuffer.put(finallyBuf);
            finallyBuf.clear();
        }

        return totalBuffer.array();
    }

    @Override
    public String toString() {

        // Prints the whole serialized frame with its head, and shows UNKNOWN for a type byte not
        // listed in YimiMessageType.
        return " MessageType: " + YimiMessageType.parseByte(mMessageType).name()
                + " MessageBody: " + SdkUtils.byteArrayToHexString(getBytes());
    }
}
