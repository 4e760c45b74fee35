/*
 * POSTs a string as UTF-8 bytes, plain or encrypted. It returns the response stream only for
 * status 200; any other status or any exception gives null. The returned stream is left open for
 * the caller.
 */
package com.pribelio.starmagic.network;

import lib.crypto.core.util.ByteEncryptor;
import lib.crypto.core.util.KeyEncoder;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpPoster {

	private static byte[] EMPTY_BYTES = new byte[0];

	public static InputStream postRequest(String http, String content) {

		InputStream data = null;
		try {

			byte temp[] = content.getBytes("UTF-8");
			URL url = new URL(http);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Only the connect timeout is set: 10 s here and 15 s in the encrypted variant.
			conn.setConnectTimeout(10 * 1000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			// Content-Length counts bytes, not characters: "é" is one character but two UTF-8
			// bytes.
			conn.setRequestProperty("Content-Length", String.valueOf(temp.length));
			conn.setRequestProperty("Content-Type", "application/octet-stream");

			// Output was enabled with setDoOutput(true) above; HttpURLConnection throws here
			// unless output was enabled, and the catch then returns null.
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			dos.write(temp);

			dos.flush();
			dos.close();

			int res = conn.getResponseCode();
			if (res == 200) {
				data = conn.getInputStream();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;

	}

	public static InputStream postEncryptedRequest(String http, String content) {

		InputStream data = null;
		try {

			// The key is the UTF-8 bytes of KeyEncoder's output for a fixed string with argument
			// 3. The body is encrypted with this key, so Content-Length counts the encrypted
			// bytes.
			byte key[] = KeyEncoder.encode("ENCRYPTION_KEY_PLACEHOLDER", 3, "UTF-8").getBytes("UTF-8");

			byte[] data1 = content.getBytes("UTF-8");
			byte temp[] = ByteEncryptor.encrypt(key, data1);

			URL url = new URL(http);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(15 * 1000);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Length", String.valueOf(temp.length));
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			// All request properties are set before connect(), because they cannot be changed once
			// the connection is open.
			conn.connect();

			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			dos.write(temp);
			dos.flush();
			dos.close();

			int res = conn.getResponseCode();
			if (res == 200) {
				data = conn.getInputStream();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;

	}

}
