package com.pribelio.starmagic.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URL-encoding of request parameters.
 */
public class UrlEncoder {
    /** Encodes twice (UTF-8), as the material server expects the version name. */
    public static String doubleUrlEncode(String value) {
        try {
            // A space becomes "+" then "%2B"; "é" becomes "%C3%A9" then "%25C3%25A9".
            return URLEncoder.encode(URLEncoder.encode(value, "UTF-8"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
