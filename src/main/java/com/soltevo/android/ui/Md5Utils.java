/*
 * Computes a file's MD5 as 32 lowercase hex characters, reading it through OkyFile in 1 MiB
 * chunks.
 */
package com.soltevo.android.ui;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

	public static String computeMd5(Context context, String path) throws IOException, NoSuchAlgorithmException
	{
		InputStream is = new OkyFile(path, "r",context, false).openInputStream();
		byte[] bytes = new byte[1024 * 1024];

		MessageDigest md = MessageDigest.getInstance("MD5");
		int numRead;
		do
		{
			numRead = is.read(bytes);
			if (numRead > 0)
			{
				md.update(bytes, 0, numRead);
			}
		} while (numRead != -1);
		is.close();
		byte[] b = md.digest();
		String result = "";
		for (int i=0;i < b.length;i++ ) {
			// Adding 0x100 forces three hex digits and substring(1) keeps the last two, so byte
			// 0x0a becomes "0a" rather than "a".
			result += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
		}
		return result;
	}
	
}
