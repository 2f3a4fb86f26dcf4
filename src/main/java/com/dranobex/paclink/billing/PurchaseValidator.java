/*
 * Verifies a Google Play purchase signature. It decodes the base64 public key as an X.509 RSA key,
 * then checks the base64 signature over the purchase JSON with SHA1withRSA. Any failure yields
 * false rather than an exception, so callers only ever see a yes-or-no answer.
 */
package com.dranobex.paclink.billing;

import android.text.TextUtils;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Static class for performing validation against Google play purchase request.
 */
public class PurchaseValidator
{
	private static final String KEY_ALGORITHM = "RSA";
	
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
	
	private PurchaseValidator()
	{
	
	}
	
	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature)
	{
		boolean isValid = false;
		
		// Only the data and signature are checked for emptiness here; a bad key surfaces as an
		// exception caught below.
		if (!TextUtils.isEmpty(signedData) && !TextUtils.isEmpty(signature))
		{
			try
			{
				byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
				KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
				PublicKey key = keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
				byte[] signatureBytes = Base64.decode(signature, Base64.DEFAULT);
				
				Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
				sig.initVerify(key);
				// getBytes uses the default charset, which is UTF-8 on Android.
				sig.update(signedData.getBytes());
				isValid = sig.verify(signatureBytes);
			}
			catch (Exception ignored)
			{
			}
		}
		
		// Stays false when an input is empty or any decoding or verification step throws.
		return isValid;
	}
}
