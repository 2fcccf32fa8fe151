/*
 * Checks that encrypt turns text, non-ASCII characters included, into something different that
 * decrypt turns back, and that null or malformed input yields null rather than an exception.
 */
package com.britenor.hopper.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class EncryptionTest
{
    @Test
    void encryptedPasswordDecryptsToItself()
    {
        String cipherText = Encryption.encrypt("s3cret pässword");
        assertNotEquals("s3cret pässword", cipherText);
        assertEquals("s3cret pässword", Encryption.decrypt(cipherText));
    }

    @Test
    void nullAndTextThatIsNotACipherGiveNull()
    {
        assertNull(Encryption.encrypt(null));
        assertNull(Encryption.decrypt(null));
        assertNull(Encryption.decrypt("not a cipher"));
        // A real cipher text with its first four characters cut off also decrypts to null.
        assertNull(Encryption.decrypt(Encryption.encrypt("other").substring(4)));
    }
}
