package com.britenor.hopper.utilities;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.iharder.Base64;

/**
 * This class provides access to encrypt Strings and decrypt Strings. This class
 * is used to protect passwords stored in a persistent media from prying eyes.
 */
public class Encryption
{
    private static final String algorithm = "DESede";
    private static final String cipherAlgorithm = "DESede/CBC/PKCS5Padding";
    private static String keyPhrase = "REPLACE_WITH_SECRET_KEY_PHRASE";
    
    /**
     * Call this private method to get an initialized Cipher.
     * @param encryptMode This value must be either <b>Cipher.ENCRYPT_MODE</b> or <b>Cipher.DECRYPT_MODE</b>
     * 
     * @return  The initialized Cipher or null if an error occurred.
     */
    private static Cipher getCipher(int encryptMode)
    {
        Cipher cipher = null;
        try
        {
            DESedeKeySpec keySpec = new DESedeKeySpec(keyPhrase.getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algorithm);
            SecretKey key = keyFactory.generateSecret(keySpec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher = Cipher.getInstance(cipherAlgorithm);
            cipher.init(encryptMode, key, iv);
            
            return cipher;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Call this public method to make the decrypted version of the input String.
     * @param cipherText The encrypted, Base64 encoded input String.
     * 
     * @return  The decrypted version of this String or null if an error occurred.
     */
    public static String decrypt(String cipherText)
    {
        if (cipherText == null) return null;

        try
        {
            Cipher cipher = getCipher(Cipher.DECRYPT_MODE);
            byte[] encodedInput = Base64.decode(cipherText);
            byte[] output = cipher.doFinal(encodedInput);
            return new String(output, "UTF8");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Call this public method to make the encrypted version of the input String.
     * @param clearText The clear text input String.
     * 
     * @return  The encrypted version of this String or null if there is an error.
     */
    public static String encrypt(String clearText)
    {
        if (clearText == null) return null;
        try
        {
            Cipher cipher = getCipher(Cipher.ENCRYPT_MODE);
            byte[] encodedInput = clearText.getBytes("UTF8");
            byte[] output = cipher.doFinal(encodedInput);
            return Base64.encodeBytes(output);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }
}
