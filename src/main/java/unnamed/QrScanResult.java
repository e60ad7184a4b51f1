package unnamed;

/**
 * What the barcode scanner read (zxing's IntentResult).
 */
public class QrScanResult
{
	private final String contents;

	QrScanResult(String contents)
	{
		this.contents = contents;
	}

	/** The text of the code, null when nothing was read. */
	public String getContents()
	{
		return contents;
	}
}
