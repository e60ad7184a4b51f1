package unnamed;

import android.app.Activity;
import android.content.Intent;

/**
 * Reads the answer of the barcode scanner that QrCodeHandler starts (action
 * "com.google.zxing.client.android.webaxn.SCAN", request code 49374 = 0xC0DE), the way zxing's
 * IntentIntegrator.parseActivityResult does.
 */
public class QrScanParser
{
	public static final int REQUEST_CODE = 0x0000c0de;

	/**
	 * Null for another request code; else a result whose contents are null when the scan was
	 * cancelled.
	 */
	public static QrScanResult parse(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode != REQUEST_CODE)
			return null;
		if (resultCode == Activity.RESULT_OK && intent != null)
			return new QrScanResult(intent.getStringExtra("SCAN_RESULT"));
		return new QrScanResult(null);
	}
}
