// Stand-in for the platform utility library's hashes: MD5 hex and murmur3 32-bit, on commons-codec.
package kd.isc.iscb.util.misc;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.codec.digest.MurmurHash3;

public class Hash {
    public static String md5(String text) {
        return DigestUtils.md5Hex(text.getBytes(StandardCharsets.UTF_8));
    }

    /** murmur3 x86 32-bit of the UTF-8 text, seed 0, as an unsigned decimal text. */
    public static String mur32(Object value) {
        return Long.toString(MurmurHash3.hash32x86(String.valueOf(value).getBytes(StandardCharsets.UTF_8)) & 0xffffffffL);
    }
}
