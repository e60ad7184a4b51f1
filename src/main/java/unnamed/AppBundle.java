package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.evdelia.webaxn.ui.BaseElement;
import com.evdelia.webaxn.utils.FrameState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

/**
 * Keeps one bundle's form stack, its display metrics and its storage keys in the SettingsStore.
 */
public class AppBundle {

	/**
	 * The bundle slot information.
	 */
	public Slot			info;

	/**
	 * The skip splash flag.
	 */
	public boolean		skipSplash			= false;

	/**
	 * The version.
	 */
	private String		    version;

	/**
	 * The name.
	 */
	private String			name;

	/**
	 * The loaded flag.
	 */
	private boolean			loaded				= false;

	/**
	 * The list of forms.
	 */
	private ArrayList<FormController>	forms;

	/**
	 * The main form for this bundle.
	 */
	private FormController				mainForm;

	/**
	 * The currently selected form.
	 */
	private FormController				currentForm;

	/**
	 * The element of the shown page that is busy (loading or recording), or null.
	 */
	private Object activeView;

	/**
	 * The context.
	 */
	private Context						context;

	/**
	 * The configuration data.
	 */
	private byte[]						configData;

	/**
	 * The bundle name.
	 */
	private String				bundleName;

	/**
	 * The startup image data.
	 */
	private byte[]		        startupImageData;

	/**
	 * The force update flag.
	 */
	public boolean 		        forceUpdate			= false;

	/**
	 * The updating flag.
	 */
	private boolean 		        updating			= false;

	/**
	 * The pending element groups.
	 */
	private Vector<ElementGroup> items;

	/**
	 * See if the bundle's data is pending.
	 */
	private boolean 		        pendingLoad			= false;

	/**
	 * The screen height for this bundle.
	 */
	private int				    screenHeight;

	/**
	 * The screen width for this bundle.
	 */
	private int 		        screenWidth;

	/**
	 * The device orientation.
	 */
	private int				    orientation;

	/**
	 * The device pixel density.
	 */
	private int				    density;

	/**
	 * True if running in full screen.
	 */
	private boolean 		    fullScreen			= false;

	/**
	 * The status message (if any).
	 */
	private String				statusMessage 		= null;

	/**
	 * The screen scale.
	 */
	private float				scale;

	/**
	 * The text scale.
	 */
	private float				textScale;

	/**
	 * The uri home.
	 */
	public String				homeUrl				= null;

	/**
	 * The error page.
	 */
	public String				errorPage			= null;

	/**
	 * The debug mode flag.
	 */
	public boolean debugMode = false;

	/**
	 * The watched listeners.
	 */
	Vector<FrameState> listeners;

	/**
	 * The settings store data key for this bundle.
	 */
	private String dataKey;

	/**
	 * The settings store images key for this bundle.
	 */
	private String imageKey;

	/**
	 * The startup page title.
	 */
	private String pageTitle;

	/**
	 * The extra data.
	 */
	private String extraData;

	/**
	 * See if the bundle is ready.
	 */
	private boolean				ready;

	/**
	 * Holds a slot index and label.
	 */
	public class Slot {

		/**
		 * The slot label.
		 */
		String label;

		/**
		 * The slot index.
		 */
		int index;

		/**
		 * Sets the slot index.
		 *
		 * @param value The value.
		 */
		public void setIndex(int value) {
			// Slot only stores what it is given. The index is not checked.
			this.index	= value;
		}

		/**
		 * Sets the slot label.
		 *
		 * @param value The value.
		 */
		public void setLabel(String value) {
			this.label	= value;
		}
	}

	/**
	 * Creates a new instance.
	 *
	 * @param ctx The context.
	 */
	public AppBundle(Context ctx) {
		super();
		this.context		= ctx;
		this.forms			= new ArrayList<FormController>();
		this.configData		= null;
		this.bundleName		= null;
		this.imageKey		= null;
		this.dataKey		= null;
		this.pageTitle		= null;
		this.extraData		= null;
		this.info			= new Slot();
		this.ready			= false;
	}

	/**
	 * Returns the form at the specified
	 * index in the form stack.
	 *
	 * @param index The index.
	 * @return The form, or "null".
	 */
	public FormController getForm(int index) {
		// This only guards against an empty list. Any other index must be in range, or
		// ArrayList.get throws.
		if (this.forms.size() > 0) {
			return this.forms.get(index);
		}
		return null;
	}

	/**
	 * Adds a form.
	 *
	 * @param value The value.
	 */
	public void addForm(FormController value) {
		this.forms.add(value);
	}

	/**
	 * Returns the form with the specified
	 * name.
	 *
	 * @param name The name.
	 * @return The form, or "null".
	 */
	public FormController findFormByName(String name) {
		// Forms that are null, that have no document or that have an empty document name are
		// skipped. The first match wins, and name must be non-null.
		FormController ret	= null;
		Iterator it			= this.forms.iterator();
		while (it.hasNext()) {
			FormController controller	= (FormController) it.next();
			if (null == controller) {
				continue;
			}
			if (null == controller.document){
				continue;
			}
			if (TextUtils.isEmpty(controller.document.name)) {
				continue;
			}
			if (name.equals(controller.document.name)) {
				ret	= controller;
				break;
			}
		}
		return ret;
	}

	/**
	 * Returns the number of stored forms
	 * in this bundle.
	 *
	 * @return The count.
	 */
	public int getFormTotal() {
		if (this.forms != null) {
			return this.forms.size();
		}
		return 0;
	}

	/**
	 * Returns the number of stored forms
	 * in this bundle.
	 *
	 * @return The count.
	 */
	public int getFormCount() {
		return this.forms != null ? this.forms.size() : 0;
	}

	/**
	 * Removes the specified form from the
	 * instance.
	 *
	 * @param form The form.
	 */
	public void removeForm(FormController form) {
		this.forms.remove(form);
	}

	/**
	 * Sets the main form.
	 *
	 * @param value The value.
	 */
	public void setMainForm(FormController value) {
		this.mainForm	= value;
	}

	/**
	 * Returns the main form.
	 *
	 * @return The form.
	 */
	public FormController getMainForm() {
		return this.mainForm;
	}

	/**
	 * Clears all resources.
	 */
	public void reset() {
		// mainForm, listeners, keys and the image data are kept. Only the form stack, the element
		// groups, currentForm, configData and bundleName are cleared.
		this.forms.clear();
		if (this.items != null) {
			this.items.clear();
		}
		this.currentForm	= null;
		this.configData 	= null;
		this.bundleName 	= null;
	}

	/**
	 * Sets the displays scale.
	 *
	 * @param value The value.
	 */
	public void setScale(float value) {
		this.scale	= value;
	}

	/**
	 * Sets the display text scale.
	 *
	 * @param value The value.
	 */
	public void setTextScale(float value) {
		this.textScale	= value;
	}

	/**
	 * Adds a widget listener.
	 *
	 * @param listener The listener.
	 */
	public void addListener(FrameState listener) {
		if (this.listeners == null) {
			this.listeners	= new Vector<FrameState>();
		}
		this.listeners.addElement(listener);
	}

	/**
	 * Returns the listeners.
	 *
	 * @return The list.
	 */
	public Vector<FrameState> getListeners() {
		return this.listeners;
	}

	/**
	 * Adds the given element groups.
	 *
	 * @param value The value.
	 */
	public void addItems(Vector<ElementGroup> value) {
		if (this.items == null) {
			this.items	= new Vector<ElementGroup>();
		}
		// The list now always exists, even when value is null and nothing is added.
		if (this.items != null) {
			if (value != null) {
				this.items.addAll(value);
			}
		}
	}

	/**
	 * Sets the screen height.
	 *
	 * @param value The value.
	 */
	public void setScreenHeight(int value) {
		this.screenHeight	= value;
	}

	/**
	 * Sets the screen width.
	 *
	 * @param value The value.
	 */
	public void setScreenWidth(int value) {
		this.screenWidth	= value;
	}

	/**
	 * Sets the configuration data.
	 *
	 * @param data The data.
	 */
	public void setConfigData(byte[] data) {
		this.configData	= data;
	}

	/**
	 * Sets the bundle's name.
	 *
	 * @param name The name.
	 */
	public void setBundleName(String name) {
		this.bundleName	= name;
	}

	/**
	 * Sets the device density.
	 *
	 * @param value The density.
	 */
	public void setDensity(int value) {
		this.density	= value;
	}

	/**
	 * Sets the name.
	 *
	 * @param value The name.
	 */
	public void setName(String value) {
		this.name	= value;
	}

	/**
	 * Sets the screen orientation.
	 *
	 * @param value The value.
	 */
	public void setOrientation(int value) {
		this.orientation	= value;
	}

	/**
	 * Sets the status for this bundle.
	 *
	 * @param fullscreen True for full screen.
	 * @param message The status message.
	 */
	public void setStatus(boolean fullscreen,
							 String message) {
		this.fullScreen		= fullscreen;
		this.statusMessage	= message;
	}

	/**
	 * Sets the update flag.
	 *
	 * @param value TRUE if the bundle is updating.
	 */
	public void setUpdating(boolean value) {
		this.updating	= value;		
	}

	/**
	 * Sets the ready flag.
	 *
	 * @param value TRUE if the bundle is ready.
	 */
	public void setReady(boolean value) {
		this.ready	= value;
	}

	/**
	 * Sets the page title.
	 *
	 * @param value The title.
	 */
	public void setPageTitle(String value) {
		this.pageTitle	= value;
	}

	/**
	 * Sets the data key and loads the data stored for it.
	 *
	 * @param key 	The storage key.
	 * @return True if the data was loaded.
	 */
	public boolean loadImageBytes(String key) {
		// dataKey is set before the check. saveData then uses this key even when loading fails.
		this.dataKey	= key;
		boolean status	= SettingsStore.getInstance(this.context).hasData(key, "startup_images", 6);
		if (status) {
			this.startupImageData	= SettingsStore.getInstance(this.context).loadData(key, "startup_images");
			// If the store reports data but the load returns null, the result counts as not
			// loaded.
			if (null == this.startupImageData) {
				status	= false;
			}
		}
		return status;
	}


	/**
	 * Saves the data for this asset, or deletes it when
	 * the data is null.
	 *
	 * @param data 	The data.
	 */
	public void saveData(byte[] data) {
		if (data != null) {
			// A null argument deletes the stored entry instead of saving it. Either way, the
			// cached startupImageData is replaced.
			SettingsStore.getInstance(this.context).saveData(this.dataKey, data, 6);
		} else {
			SettingsStore.getInstance(this.context).deleteData(this.dataKey, 6);
		}
		this.startupImageData	= data;
	}

	/**
	 * Sets the image key and checks whether images
	 * are stored for it.
	 *
	 * @param key The storage key.
	 * @return True if images are stored.
	 */
	public boolean loadStartupImages(String key) {
		// Only the key is set and checked here. This key uses storage type 3, while dataKey uses
		// type 6.
		this.imageKey	= key;
		return SettingsStore.getInstance(this.context).hasData(key, "startup_images", 3);
	}

	/**
	 * Saves the bundled images for this asset.
	 *
	 * @param data The data.
	 */
	public void saveImageData(byte[] data) {
		// imageKey must already be set by loadStartupImages.
		SettingsStore.getInstance(this.context).saveData(this.imageKey, data, 3);
	}

	/**
	 * Returns the image data for this asset.
	 *
	 * @return The data.
	 */
	public byte[] getImageData() {
		// The data is read from the store on every call and is not cached.
		return SettingsStore.getInstance(this.context).loadData(this.imageKey, "startup_images");
	}

	/**
	 * Returns the data key for this asset.
	 *
	 * @return The key.
	 */
	public String getDataKey() {
		return this.dataKey;
	}

	/**
	 * Returns the configuration data.
	 *
	 * @return The data, or "null".
	 */
	public byte[] getConfigData() {
		return this.configData;
	}

	/**
	 * Returns the bundle name.
	 *
	 * @return The name.
	 */
	public String getBundleName() {
		return this.bundleName;
	}

	/**
	 * Adds an item to the pending elements set.
	 *
	 * @param value The item to be processed.
	 */
	public void addItem(ElementGroup value) {
		if (this.items == null) {
			this.items	= new Vector<ElementGroup>();
		}
		this.items.add(value);
	}

	/**
	 * Returns the list of pending elements.
	 *
	 * @return The list.
	 */
	public Vector<ElementGroup> getItems() {
		return this.items;
	}


	/**
	 * Indicates this bundle is pending.
	 *
	 * @param value The status.
	 */
	public void setPendingLoad(boolean value) {
		this.pendingLoad	= value;
	}

	/**
	 * Returns the loaded flag.
	 *
	 * @return The value.
	 */
	public boolean isLoaded() {
		return this.loaded;
	}

	/**
	 * See if the bundle is ready.
	 *
	 * @return True if the bundle is ready.
	 */
	public boolean isReady() {
		return this.ready;
	}

	/**
	 * Returns the busy element of the shown page.
	 *
	 * @return The element, or "null".
	 */
	public Object getActiveView() {
		return this.activeView;
	}

	/**
	 * Sets the busy element of the shown page (PageLoader: its loading bar).
	 *
	 * @param activeView The element, or "null".
	 */
	public void setActiveView(Object activeView) {
		this.activeView = activeView;
	}

	/**
	 * Returns the version.
	 *
	 * @return The version.
	 */
	public String getVersion() {
		return this.version;
	}

	/**
	 * Returns the name.
	 *
	 * @return The name.
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Returns the screen height.
	 *
	 * @return The height.
	 */
	public int getScreenHeight() {
		// The stored value is returned through BaseElement.fixAlpha, not raw. The same holds for
		// getScreenWidth.
		return BaseElement.fixAlpha(this.screenHeight);
	}

	/**
	 * Returns the screen width.
	 *
	 * @return The width.
	 */
	public int getScreenWidth() {
		return BaseElement.fixAlpha(this.screenWidth);
	}

	/**
	 * Returns the orientation.
	 *
	 * @return The orientation.
	 */
	public int getOrientation() {
		return this.orientation;
	}

	/**
	 * Returns TRUE if the bundle was
	 * fullscreen.
	 *
	 * @return True if fullscreen.
	 */
	public boolean isFullScreen() {
		return this.fullScreen;
	}

	/**
	 * Returns the status message.
	 *
	 * @return The message.
	 */
	public String getStatusMessage() {
		return this.statusMessage;
	}

	/**
	 * Returns the display scale.
	 *
	 * @return The scale.
	 */
	public float getScale() {
		return this.scale;
	}

	/**
	 * Returns the image bytes.
	 *
	 * @return The bytes.
	 */
	public byte[] getStartupImageData() {
		return this.startupImageData;
	}

	/**
	 * Returns the screen page title.
	 *
	 * @return The title.
	 */
	public String getPageTitle() {
		return this.pageTitle;
	}
}
