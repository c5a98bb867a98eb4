// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

/** A string as its UTF-8 byte count (a VarInt) and bytes, refused past a length in characters. */
public class Utf8String {
    public static String read(ByteBuf buf, int maxLength) {
        int size = VarInt.read(buf);
        if (size < 0 || size > maxLength * 3) {
            throw new DecoderException("The received encoded string buffer length is not valid: " + size);
        }
        if (size > buf.readableBytes()) {
            throw new DecoderException("Not enough bytes in buffer, expected " + size + ", but got " + buf.readableBytes());
        }
        String text = buf.readCharSequence(size, StandardCharsets.UTF_8).toString();
        if (text.length() > maxLength) {
            throw new DecoderException("The received string length is longer than maximum allowed (" + text.length() + " > "
                    + maxLength + ")");
        }
        return text;
    }

    public static void write(ByteBuf buf, CharSequence text, int maxLength) {
        if (text.length() > maxLength) {
            throw new EncoderException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
        VarInt.write(buf, bytes.length);
        buf.writeBytes(bytes);
    }
}
