/*
 * Checks two things in BraceletCrypto. A bracelet key is 16 bytes: the 10 ASCII bytes of the
 * prefix, then the six MAC bytes. decrypt undoes an encryption made with either the fixed aesKey
 * or a given key.
 */
package app.bracelet.crypto;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

import standin.Bracelet;

public class BraceletCryptoTest {

    @Test
    public void braceletKeyIsThePrefixThenTheMacAddressBytes() {
        byte[] key = BraceletCrypto.toBraceletKey("AA:BB:CC:DD:EE:01");
        byte[] expected = new byte[16];
        System.arraycopy("KEY_PREFIX".getBytes(StandardCharsets.US_ASCII), 0, expected, 0, 10);
        // The fields of AA:BB:CC:DD:EE:01 parse as hex into aa bb cc dd ee 01, so upper-case
        // addresses are accepted.
        System.arraycopy(new byte[]{(byte) 0xaa, (byte) 0xbb, (byte) 0xcc, (byte) 0xdd, (byte) 0xee, 1}, 0, expected, 10, 6);
        assertArrayEquals(expected, key);
    }

    @Test
    public void decryptUndoesAesEcbWithTheFixedOrTheGivenKey() throws Exception {
        // 32 bytes, two whole 16-byte AES blocks.
        byte[] plain = "sixteen bytes!!!thirty-two bytes".getBytes(StandardCharsets.US_ASCII);
        byte[] key = BraceletCrypto.toBraceletKey("01:02:03:04:05:06");
        assertArrayEquals(plain, BraceletCrypto.decrypt(Bracelet.encrypt(plain, BraceletCrypto.aesKey)));
        assertArrayEquals(plain, BraceletCrypto.decrypt(Bracelet.encrypt(plain, key), key));
    }
}
