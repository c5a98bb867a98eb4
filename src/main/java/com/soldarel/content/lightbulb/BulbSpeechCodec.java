/*
 * Turns chat text into a two-symbol bit alphabet and back, so a message can be shown as a run of
 * sounds and later restored exactly. encode writes every UTF-8 byte as eight symbols. decode
 * checks the length and the alphabet, packs the bits back into bytes and decodes them strictly as
 * UTF-8.
 */
package com.soldarel.content.lightbulb;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

public final class BulbSpeechCodec {
	/**
	 * MAX_ENCODED is the symbol count for a full byte budget: 1024 bytes times 8 gives 8192
	 * symbols.
	 */
	public static final int MAX_BYTES = 1024, MAX_ENCODED = MAX_BYTES * 8;

	// Each UTF-8 byte becomes eight characters, most significant bit first: '唔' for 0, '呜' for 1.
	public static String encode(String text) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		// The limit counts UTF-8 bytes, not characters, so 400 three-byte characters (1200 bytes)
		// are rejected.
		if (bytes.length > MAX_BYTES) throw new IllegalArgumentException("Message exceeds chat byte budget");
		var out = new StringBuilder(bytes.length * 8);
		for (byte value : bytes)
			for (int bit = 7; bit >= 0; bit--) out.append(((value >> bit) & 1) == 0 ? '唔' : '呜');
		return out.toString();
	}

	public static String decode(String code) {
		// Every byte needs exactly eight symbols, so a length of 12 fails. An empty string passes
		// and decodes to empty text.
		if (code.length() > MAX_ENCODED || code.length() % 8 != 0) throw new IllegalArgumentException("Invalid bit length");
		var bytes = new byte[code.length() / 8];
		for (int index = 0; index < code.length(); index++) {
			char c = code.charAt(index);
			if (c != '唔' && c != '呜') throw new IllegalArgumentException("Invalid speech alphabet");
			// Shifting left before OR-ing fills each byte most significant bit first, matching
			// encode. For example, the bits 0,1,0,0,0,0,0,1 give 0x41.
			bytes[index / 8] = (byte)((bytes[index / 8] << 1) | (c == '呜' ? 1 : 0));
		}
		try {
			// REPORT makes byte patterns that are not valid UTF-8 throw instead of being replaced,
			// so only exact round trips decode.
			return StandardCharsets.UTF_8.newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(bytes))
					.toString();
		} catch (CharacterCodingException error) {
			throw new IllegalArgumentException("Invalid UTF-8", error);
		}
	}

	private BulbSpeechCodec() {}
}
