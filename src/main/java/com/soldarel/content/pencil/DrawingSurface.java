/*
 * Fixed pixel sizes for each surface a pencil can draw on, each with the byte size of its packed
 * drawing, a blank drawing and a codec. Both the codec and read accept exactly byteCount bytes or
 * twice that many, then hand the bytes to SignDrawing.fromBytes with the surface's width and
 * height. decodeResult turns an IllegalArgumentException from that call into a DataResult error.
 */
package com.soldarel.content.pencil;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.nio.ByteBuffer;

import net.minecraft.network.FriendlyByteBuf;

public enum DrawingSurface {
    BANNER(40, 80),
    MAP(128, 128),
    BOOK(114, 128);

    public final int width;
    public final int height;
    public final int byteCount;
    public final int maxByteCount;
    public final SignDrawing empty;
    public final Codec<SignDrawing> codec;

    DrawingSurface(int width, int height) {
        this.width = width;
        this.height = height;
        // One bit per pixel, rounded up to whole bytes: BANNER has 40*80 = 3200 bits, giving 400
        // bytes and a maxByteCount of 800.
        byteCount = (width * height + 7) / 8;
        maxByteCount = 2 * byteCount;
        empty = SignDrawing.empty(width, height);
        codec = Codec.BYTE_BUFFER.comapFlatMap(buf -> {
            if (!validByteCount(buf.remaining())) {
                return DataResult.error(() -> "Invalid drawing size");
            }
            byte[] bytes = new byte[buf.remaining()];
            // Reading through a duplicate leaves the source buffer's position unmoved.
            buf.duplicate().get(bytes);
            return decodeResult(bytes);
        }, drawing -> ByteBuffer.wrap(drawing.bytes()));
    }

    public SignDrawing decode(byte[] bytes) {
        return SignDrawing.fromBytes(width, height, bytes);
    }

    public DataResult<SignDrawing> decodeResult(byte[] bytes) {
        try {
            return DataResult.success(decode(bytes));
        } catch (IllegalArgumentException e) {
            return DataResult.error(e::getMessage);
        }
    }

    private boolean validByteCount(int size) {
        return size == byteCount || size == maxByteCount;
    }

    public SignDrawing read(FriendlyByteBuf buffer) {
        int size = buffer.readableBytes();
        if (!validByteCount(size)) {
            throw new IllegalArgumentException("Invalid drawing size");
        }
        byte[] bytes = new byte[size];
        buffer.readBytes(bytes);
        return decode(bytes);
    }
}
