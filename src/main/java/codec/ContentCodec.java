package codec;

import java.nio.charset.StandardCharsets;

/**
 * The stored form of chapter and outline text: the value column holds the text as UTF-8 bytes
 * (a blob), and decode gives back exactly the text that was encoded.
 */
public class ContentCodec {
	public static byte[] encode(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	public static String decode(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * Turns an old-version plain value into the stored form. NULL stays NULL, which getValue
	 * reads as "".
	 */
	public static byte[] transform(String oldValue) {
		return oldValue == null ? null : encode(oldValue);
	}
}
