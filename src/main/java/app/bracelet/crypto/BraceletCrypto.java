/*
 * Builds a 16-byte AES key from a MAC address and decrypts data with AES in ECB mode without
 * padding, under either the shared static key or a key the caller passes.
 */
package app.bracelet.crypto;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public final class BraceletCrypto
{
    // Placeholder for the fixed 16-byte AES key.
    public static byte[] aesKey = new byte[16];

    // Builds a 16-byte key from a fixed ASCII prefix followed by the bytes of the MAC address.
    public static byte[] toBraceletKey(String deviceMacAddress)
    {
        // The ten prefix bytes fill indices 0–9 and six MAC octets fill 10–15; a seventh octet
        // throws ArrayIndexOutOfBoundsException, and fewer octets leave zero bytes at the end.
        byte[] key = new byte[16];

        byte [] braceletNameAsKey = "KEY_PREFIX".getBytes(Charset.forName("US-ASCII"));

        int counter = 0;

        for(; counter < braceletNameAsKey.length; ++counter)
        {
            key[counter] = braceletNameAsKey[counter];
        }

        for(String token : deviceMacAddress.split(":"))
        {
            // Hex "AB" parses to 171 and narrows to byte -85; a non-hex token throws
            // NumberFormatException.
            key[counter] = ((byte) Integer.parseInt(token, 16));

            ++counter;
        }

        return key;
    }

    // For fixed key.
    public static byte[] decrypt(byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        Key key = new SecretKeySpec(aesKey, "AES");

        // With NoPadding the data length must be a multiple of 16, or doFinal throws
        // IllegalBlockSizeException.
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");

        cipher.init(Cipher.DECRYPT_MODE, key);

        return cipher.doFinal(data);
    }

    // For variable key.
    public static byte[] decrypt(byte[] data, byte[] aesKey) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        Key key = new SecretKeySpec(aesKey, "AES");

        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");

        cipher.init(Cipher.DECRYPT_MODE, key);

        return cipher.doFinal(data);
    }
}
