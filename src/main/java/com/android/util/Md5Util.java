/*
 * Hashes text with MD5 over its UTF-8 bytes and returns the digest as hex.
 */
package com.android.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util
{
    /**
     * Lower-case hex MD5 of the text (32 characters).
     */
    public String md5CodeCommon(String text)
    {
        try
        {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest)
            {
                // & 0xff turns the signed byte into 0..255, so -1 prints as "ff" and not as a
                // negative number. %02x pads to two digits, e.g. 10 gives "0a".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            // Java platforms must support MD5 and UTF-8, so neither checked exception is expected;
            // each is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
