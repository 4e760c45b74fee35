/*
 * Mutable result holder: numeric code, message (default null), success flag (default false).
 */
package com.pribelio.starmagic.net;

public class FetchResult {
    public int code;
    public String message = null;
    public boolean success = false;
}
