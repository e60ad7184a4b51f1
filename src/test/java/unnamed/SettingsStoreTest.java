/*
 * Checks SettingsStore, the singleton for the Robolectric application. It covers binary data kept
 * under a key and a type in a table, the splash image found by type alone, and string values that
 * outlast close and open. It also checks the order in which lookup reads those values.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

    private final SettingsStore store = SettingsStore.getInstance(RuntimeEnvironment.getApplication());

    @Test
    public void storesReadsAndDeletesDataByKeyAndType() {
        store.saveData("http://host/logo.png", new byte[] {1, 2, 3}, 3);
        assertTrue(store.hasData("http://host/logo.png", "startup_images", 3));
        // Same key, other type: 6 does not match the 3 the data was saved with.
        assertFalse(store.hasData("http://host/logo.png", "startup_images", 6));
        // loadData takes only key and table, with no type.
        assertArrayEquals(new byte[] {1, 2, 3}, store.loadData("http://host/logo.png", "startup_images"));

        // Deleting by key and type 3 clears both the presence check and the load.
        store.deleteData("http://host/logo.png", 3);
        assertFalse(store.hasData("http://host/logo.png", "startup_images", 3));
        assertNull(store.loadData("http://host/logo.png", "startup_images"));
    }

    @Test
    public void theSplashImageIsTheEntryOfTypeOneUntilTheTableIsCleared() {
        store.saveData("other", new byte[] {8}, 3);
        store.saveData("splash", new byte[] {9}, 1);
        // With a null key the type-1 entry, splash, is returned, and the type-3 entry is ignored.
        assertArrayEquals(new byte[] {9}, store.getImage(null, 1, "startup_images"));

        store.clear("startup_images");
        assertNull(store.getImage(null, 1, "startup_images"));
    }

    @Test
    public void valuesSurviveCloseAndOpenAndLookupPrefersReadOnlyThenRequiredValues() {
        store.getValues().put("amount", "42");
        // The values are cleared in memory before open, so 42 can come back only if close wrote it
        // out.
        store.close();
        store.getValues().clear();
        store.open();
        assertEquals("42", store.getValues().get("amount"));

        store.storeRequiredValue("amount", "7");
        // lookup prefers read-only values, then required values, then plain ones: 42 is hidden by
        // required 7, which read-only 1 hides in turn.
        assertEquals("7", store.lookup("amount"));
        store.storeReadOnlyValue("amount", "1");
        assertEquals("1", store.lookup("amount"));
    }
}
