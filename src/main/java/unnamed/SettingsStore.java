/*
 * Keeps the app's small persistent state in a "settings_store" folder of the files directory,
 * reached through one shared instance. Four string maps live in memory and move to and from one
 * values.json file only when open() and close() are called, so changes made between them are lost
 * unless close() runs. open() merges into the maps rather than replacing them. Byte data is kept
 * one file per entry, in a folder per table, named by the hex of the key, a dot and the type code,
 * and every lookup works on those file names. Read and write errors are printed and swallowed, so
 * callers just see null or nothing stored.
 */
package unnamed;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The app's local store, in the app's files directory. It holds
 * - string maps: the field values by url (prefill), the read-only and required values, and the
 *   type of each value sent ("0" index, "1" option value, "2" label); open() reads them and
 *   close() writes them back;
 * - byte arrays by key and type code, in named tables ("startup_images", "cached"), one file each.
 */
public class SettingsStore
{
	/**
	 * Created by the first getInstance call and kept for the process; contexts passed in later
	 * calls are ignored.
	 */
	private static SettingsStore instance;

	private final File root;
	private final HashMap<String, String> values		= new HashMap<String, String>();
	private final HashMap<String, String> readOnlyValues	= new HashMap<String, String>();
	private final HashMap<String, String> requiredValues	= new HashMap<String, String>();
	private final HashMap<String, String> valueTypes	= new HashMap<String, String>();

	private SettingsStore(Context context)
	{
		// Keeping only the application context means the store holds no activity; every file goes
		// below this folder.
		root = new File(context.getApplicationContext().getFilesDir(), "settings_store");
	}

	public static synchronized SettingsStore getInstance(Context context)
	{
		if (instance == null)
			instance = new SettingsStore(context);
		return instance;
	}

	/**
	 * Reads the string maps written by the last close().
	 */
	public synchronized void open()
	{
		File file = new File(root, "values.json");
		// On a first run there is no file, so the maps stay empty.
		if (!file.exists())
			return;
		try {
			JSONObject json = new JSONObject(new String(readFile(file), StandardCharsets.UTF_8));
			// A missing section gives null here, which readMap skips, so a file with only some
			// sections still loads.
			readMap(json.optJSONObject("values"), values);
			readMap(json.optJSONObject("readonly"), readOnlyValues);
			readMap(json.optJSONObject("required"), requiredValues);
			readMap(json.optJSONObject("types"), valueTypes);
		} catch (IOException | JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the string maps, for the next open().
	 */
	public synchronized void close()
	{
		try {
			JSONObject json = new JSONObject();
			json.put("values", new JSONObject(values));
			json.put("readonly", new JSONObject(readOnlyValues));
			json.put("required", new JSONObject(requiredValues));
			json.put("types", new JSONObject(valueTypes));
			// writeFile creates the root folder first, so close() works even before anything else
			// was stored.
			writeFile(new File(root, "values.json"), json.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException | JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes every entry of a table.
	 */
	public synchronized void clear(String table)
	{
		File[] files = new File(root, table).listFiles();
		// A table never written has no folder, so listFiles gives null and the loop does nothing.
		for (int i = 0; files != null && i < files.length; i++)
			files[i].delete();
	}

	/**
	 * The field values by url. Callers read and write the map itself.
	 */
	public HashMap<String, String> getValues()
	{
		return values;
	}

	/**
	 * A stored value for key: the read-only value, else the required value, else the field value.
	 */
	public synchronized String lookup(String key)
	{
		// containsKey is used rather than a null test, so a read-only or required entry held as
		// null still wins and yields null.
		if (readOnlyValues.containsKey(key))
			return readOnlyValues.get(key);
		if (requiredValues.containsKey(key))
			return requiredValues.get(key);
		return values.get(key);
	}

	/**
	 * The type of the value last sent for url, null when none was saved.
	 */
	public synchronized String getString(String url)
	{
		return valueTypes.get(url);
	}

	public synchronized void saveValueType(String url, String type)
	{
		valueTypes.put(url, type);
	}

	public synchronized void storeReadOnlyValue(String url, String value)
	{
		readOnlyValues.put(url, value);
	}

	public synchronized void storeRequiredValue(String url, String value)
	{
		requiredValues.put(url, value);
	}

	/**
	 * Stores data under key and type in the "startup_images" table, replacing what was there.
	 */
	public synchronized void saveData(String key, byte[] data, int type)
	{
		try {
			// The file name is hex(key) + "." + type, so saving again with the same key and type
			// overwrites that file while other types stay.
			writeFile(entry("startup_images", key, type), data);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public synchronized void deleteData(String key, int type)
	{
		entry("startup_images", key, type).delete();
	}

	public synchronized boolean hasData(String key, String table, int type)
	{
		return entry(table, key, type).exists();
	}

	/**
	 * The data stored under key in table, whatever its type (the latest written); null when none.
	 */
	public synchronized byte[] loadData(String key, String table)
	{
		// The dot after the hex keeps keys apart: for key "a" the prefix is "61.", so an entry of
		// key "ab", named "6162.3", does not match.
		return read(latest(table, hex(key) + ".", null));
	}

	/**
	 * The data stored under key and type in table; with a null key, the latest entry of that type.
	 */
	public synchronized byte[] getImage(String key, int type, String table)
	{
		if (key != null)
			return read(entry(table, key, type));
		// Hex names hold no dot, so a suffix such as ".3" matches exactly the entries of type 3,
		// whatever their key.
		return read(latest(table, null, "." + type));
	}

	private File entry(String table, String key, int type)
	{
		return new File(new File(root, table), hex(key) + "." + type);
	}

	private File latest(String table, String prefix, String suffix)
	{
		File[] files = new File(root, table).listFiles();
		File found = null;
		for (int i = 0; files != null && i < files.length; i++) {
			File file = files[i];
			String name = file.getName();
			// A null prefix or suffix means no filter; strict greater-than keeps the first file
			// listed when two share a modification time.
			if ((prefix == null || name.startsWith(prefix)) && (suffix == null || name.endsWith(suffix))
					&& (found == null || file.lastModified() > found.lastModified()))
				found = file;
		}
		return found;
	}

	private static String hex(String key)
	{
		StringBuilder name = new StringBuilder();
		// Each UTF-8 byte becomes two lowercase hex digits, e.g. "ab" gives "6162", so any key
		// makes a valid file name; a null key throws NullPointerException.
		for (byte b : key.getBytes(StandardCharsets.UTF_8))
			name.append(String.format("%02x", b & 0xFF));
		return name.toString();
	}

	private static byte[] read(File file)
	{
		// latest gives null when nothing matches, and that becomes a null result here.
		if (file == null || !file.exists())
			return null;
		try {
			return readFile(file);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static byte[] readFile(File file) throws IOException
	{
		// The array is sized from the file length up front; the loop repeats reads because one
		// read may return fewer bytes, and it stops early if the stream ends.
		byte[] data = new byte[(int) file.length()];
		InputStream in = new FileInputStream(file);
		try {
			int off = 0;
			while (off < data.length) {
				int n = in.read(data, off, data.length - off);
				if (n < 0)
					break;
				off += n;
			}
		} finally {
			in.close();
		}
		return data;
	}

	private static void writeFile(File file, byte[] data) throws IOException
	{
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	private static void readMap(JSONObject json, HashMap<String, String> map)
	{
		if (json == null)
			return;
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// isNull keeps a JSON null as a null map value instead of passing it to optString.
			map.put(key, json.isNull(key) ? null : json.optString(key));
		}
	}
}
