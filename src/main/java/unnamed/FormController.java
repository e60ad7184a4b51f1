package unnamed;

import com.evdelia.webaxn.ui.ImageWidgetView;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.evdelia.webaxn.ui.CheckGroup;
import com.evdelia.webaxn.ui.CheckableFieldView;
import com.evdelia.webaxn.ui.ImageElement;
import com.evdelia.webaxn.ui.InputElement;
import com.evdelia.webaxn.ui.RadioGroupView;
import com.evdelia.webaxn.ui.RadioGroupWidget;
import com.evdelia.webaxn.ui.SpinnerField;
import com.evdelia.webaxn.ui.TimerView;
import com.evdelia.webaxn.utils.BindingKey;
import com.evdelia.webaxn.utils.DrawableUtils;
import com.evdelia.webaxn.utils.FrameState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

/**
 * Holds the field state of one displayed document. It reads widget selections into the
 * SettingsStore, and counts bindings and pending keys in one shared counter.
 */
public class FormController {

	/**
	 * The application context.
	 */
	Context				appContext;

	/**
	 * The items bound to each binding key.
	 */
	HashMap<BindingKey, WidgetModel>		bindings;

	/**
	 * The read-only and required items of the document, whose values
	 * are saved by saveValues.
	 */
	public Vector<WidgetModel>			widgets				= new Vector<WidgetModel>();


	/**
	 * The ID of the selected field, or -1 if none was set.
	 */
	int					selectedId			= -1;

	/**
	 * True once a selected ID was set.
	 */
	boolean				selectionSet		= false;

	/**
	 * The checkbox group options by item url.
	 */
	public HashMap<String, Vector<OptionItem>>	checkGroups			= null;

	/**
	 * The widgets by ID.
	 */
	public HashMap<String, WidgetModel>			widgetsById			= null;

	/**
	 * The radio group options by item url.
	 */
	public HashMap<String, Vector<OptionItem>>	radioGroups			= null;

	/**
	 * The select group options by item url.
	 */
	public HashMap<String, Vector<OptionItem>>	selectGroups		= null;

	/**
	 * True once non-empty bindings were cleared.
	 */
	public boolean	wasCleared			= false;

	/**
	 * The number of registered bindings and pending keys.
	 */
	public int				pendingCount		= 0;

	/**
	 * The deferred items.
	 */
	public Vector<WidgetModel> deferred			= null;

	/**
	 * The last widget.
	 */
	public WidgetModel				lastWidget			= null;

	/**
	 * The pending binding keys.
	 */
	public ArrayList<BindingKey>	pendingKeys;

	/**
	 * The widget indexes by name.
	 */
	public HashMap<String, Integer>			indexes;

	/**
	 * The active widget.
	 */
	public WidgetModel				activeWidget;

	/**
	 * The pending widget.
	 */
	public WidgetModel				pendingWidget;

	/**
	 * The list of extras.
	 */
	public ArrayList<WidgetModel>	extras;

	/**
	 * The document that this form will display.
	 */
	ViewModel				document;

	/**
	 * The widget listeners.
	 */
	Vector<FrameState>	listeners;

	/**
	 * Creates a new controller.
	 *
	 * @param context The application context.
	 */
	public FormController(Context context) {
		appContext = context;
		bindings = new HashMap<BindingKey, WidgetModel>();
		selectionSet = false;
		checkGroups = new HashMap<String, Vector<OptionItem>>();
		widgetsById = new HashMap<String, WidgetModel>();
		radioGroups = new HashMap<String, Vector<OptionItem>>();
		selectGroups = new HashMap<String, Vector<OptionItem>>();
		pendingKeys = new ArrayList<BindingKey>();
		indexes = new HashMap<String, Integer>();
		activeWidget = null;
		pendingWidget = null;
		extras = null;
	}

	/**
	 * Puts the current value of every field of the document
	 * into the settings store's value map.
	 *
	 * @param context The application context.
	 */
	public void saveAllValues(Context context) {		
		
		// The loop goes through document.fieldIds. Each id is looked up again with findWidget, and
		// ids that resolve to null, or to an item with no view, are skipped.
		for(int i=0;i<document.fieldIds.size();i++) {
			
			WidgetModel item = document.findWidget(document.fieldIds.elementAt(i), null);
			// The value stays "" when the selection code or view class matches no branch below.
			// The entry is still written for that item.
			String value = "";
			if(item != null && item.view != null) {
				// The selection code picks the reader. 3 is a text input, 6 is an image field and
				// 4 is a group. For code 4, columnCount picks the kind: 3 or 4 is a radio group, 2
				// is checkboxes and 1 is a spinner or list.
				if(item.selection == 3)
				{
					if(item.view instanceof InputElement)
						value = ((InputElement) item.view).getValue();
					else if(item.view instanceof InputElement)
						value = ((InputElement) item.view).getValue();
				}
				else if(item.selection == 6) 
				{
					if(item.view instanceof  ImageWidgetView)
						value =  ((ImageWidgetView) item.view).getValue();
					else if(item.view instanceof  ImageElement)
						value =  ((ImageElement) item.view).getValue();
				}
				else if(item.selection == 4) 
				{
					if(item.columnCount == 4 || item.columnCount == 3)
					{
						if(item.view instanceof RadioGroupWidget || item.view instanceof RadioGroupView)
							value = readRadioSelection(context,item);
					}
					else if(item.columnCount == 2)
					{
						if(item.view instanceof CheckGroup || item.view instanceof CheckableFieldView)
						value = readCheckboxSelection(context,item);
					}
					else if(item.columnCount == 1)
					{
						if(item.view instanceof SpinnerField)
							value = readSpinnerValue(context,item);
						else if(item.view instanceof SpinnerField)
							value = readListValue(context, item);
					}
				}
				
				// A reader may return null, and that null is stored under item.url as is. Nothing
				// is written when the store has no value map.
				HashMap<String, String> hash = SettingsStore.getInstance(context).getValues();
				if (hash != null)
					hash.put(item.url, value);
			}
		}
	}
	
	/**
	 * Stores the values of the read-only and required widgets,
	 * then the values of all fields.
	 *
	 * @param context The application context.
	 */
	public void saveValues(Context context) {
		
		// widgets is emptied once it has been saved. A second call then skips straight to
		// saveAllValues.
		if (this.widgets != null) {
			SettingsStore store = SettingsStore.getInstance(context);
			int count = this.widgets.size();
			for (int n=0; count>n; n++) {
				WidgetModel item = this.widgets.elementAt(n);
				// These casts assume every code 3 item has an InputElement and every code 6 item has
				// an ImageWidgetView. A different view class throws ClassCastException.
				if (item.selection == 3) {
					InputElement text = (InputElement) item.view;
					// readOnly is checked first. An item that is both read-only and required is
					// stored only as read-only.
					if (item.readOnly)
						store.storeReadOnlyValue(item.url, text.getValue());
					else if (item.required)
						store.storeRequiredValue(item.url, text.getValue());
				} else if (item.selection == 6) {
					ImageWidgetView image	=	(ImageWidgetView) item.view;
					if (item.readOnly)
						store.storeReadOnlyValue(item.url, image.getValue());
					else if (item.required)
						store.storeRequiredValue(item.url, image.getValue());
				}
			}
			this.widgets.clear();
		}
		
		// This runs after the read-only and required values, so every field also lands in the
		// general value map.
		saveAllValues(context);
	}
	/**
	 * Reads the checked option of the item's radio group
	 * and stores the type of the returned value.
	 *
	 * @param context The application context.
	 * @param item The item to be processed.
	 * @return The selection.
	 */
	public String readRadioSelection(Context context, WidgetModel item) {
		// radioGroups holds one flat option list per url, and each group item owns a run of
		// consecutive entries. The loop jumps from the first entry of one run to the first entry
		// of the next. If nothing is checked, both the selection and the saved type stay null.
		SettingsStore store	= SettingsStore.getInstance(context);
		String selection	= null;
		String type 		= null;
		Vector<OptionItem> radio = radioGroups.get(item.url); 
		if (radio != null) {
			int total = radio.size();
			boolean found	= false;
			for (int n=0; total>n; n++) {
				OptionItem option	= radio.elementAt(n);
				WidgetModel current		= option.widget;
				if (current.view != null) {
					if (current.view instanceof RadioGroupWidget) {
						RadioGroupWidget radioGroup	= (RadioGroupWidget) current.view;
						int childTotal				= radioGroup.getChildCount();
						for (int i=0; childTotal>i; i++) {
							RadioButton button	= (RadioButton) radioGroup.getChildAt(i);
							if (button.isChecked()) {
								found			= true;
								if (current.enabled) {
									// The returned index covers all groups, not one group.
									// Example: with groups of 3 and 2 options, the first button of
									// the second group has n=3 and i=0, which gives "3". Type "0"
									// marks an index, "1" a value and "2" a label.
									selection	= Integer.valueOf(n+i).toString();
									type		= "0";
								} else {
									// A disabled group returns the option's value, or else its
									// label. If both are null, the selection and type keep their
									// earlier values.
									OptionItem checkedOption	= current.events.elementAt(i);
									if (checkedOption.value != null) {
										selection	= checkedOption.value;
										type		= "1";
									} else if (checkedOption.label != null) {
										selection	= checkedOption.label;
										type		= "2";
									}
								}
								break;
							}
						}
					} else if (current.view instanceof RadioGroupView) {
						RadioGroupView radioGroup	= (RadioGroupView) current.view;
						int childTotal				= radioGroup.getButtonCount();
						for (int i=0; childTotal>i; i++) {
							RadioButton button	= (RadioButton) radioGroup.getButton(i);
							if (button.isChecked()) {
								found			= true;
								if (current.enabled) {
									selection	= Integer.valueOf(n+i).toString();
									type		= "0";
								} else {
									OptionItem checkedOption	= current.events.elementAt(i);
									if (checkedOption.value != null) {
										selection	= checkedOption.value;
										type		= "1";
									} else if (checkedOption.label != null) {
										selection	= checkedOption.label;
										type		= "2";
									}
								}
								break;
							}
						}
					}
				}
				// Adding events.size()-1 here and 1 in the loop header moves n to the start of the
				// next group. This keeps n+i equal to the flat option index.
				n	+= (current.events.size() - 1);
				// The inner break only leaves the button loop. This check stops the outer loop at
				// the first checked button.
				if (found) {
					break;
				}
			}
		}
		store.saveValueType(item.url, type);		
		return selection;
	}

	/**
	 * Reads the list box selection and stores
	 * the type of the returned value.
	 *
	 * @param context The application context.
	 * @param item The item to be processed.
	 * @return The selection.
	 */
	public String readListValue(Context context, WidgetModel item) {
		SpinnerField list	= (SpinnerField) item.view;
		String selection		= null;
		String type				= "0";

		if (item.events != null) 
		{
			// A position at or past events.size() returns null and saves no type. Nothing is saved
			// either when events is null.
			if(list.getSelectedPosition()<item.events.size()) {
				if (item.enabled) {
					selection	= Integer.valueOf(list.getSelectedPosition()).toString();
				} else {
					OptionItem option	= item.events.elementAt(list.getSelectedPosition());
					if (option.value != null) {
						selection	= option.value;
						type		= "1";
					} else if (option.label != null) {
						selection	= option.label;
						type		= "2";
					} 
				}
				SettingsStore.getInstance(context).saveValueType(item.url, type);		
			}
		}		
		return selection;
	}

	/**
	 * Reads the spinner selection and stores
	 * the type of the returned value.
	 *
	 * @param context The application context.
	 * @param item The item to be processed.
	 * @return The selection.
	 */
	public String readSpinnerValue(Context context, WidgetModel item) {
		SpinnerField list	= (SpinnerField) item.view;
		String selection		= null; 
		String type				= "0";
		if (item.enabled) {
			selection	= Integer.valueOf(list.getSelectedPosition()).toString();
		} else {
			// With the item disabled, events must not be null. The selected position must also be
			// within its range.
			OptionItem option	= item.events.elementAt(list.getSelectedPosition());
			if (option.value != null) 
			{
				selection	= option.value;
				type		= "1";
			}
			else if (option.label != null)
			{
				selection	= option.label;
				type		= "2";
			}
		}
		// The type is saved on every call, unlike readListValue. It is "0" when the option has
		// neither a value nor a label.
		SettingsStore.getInstance(context).saveValueType(item.url, type);		
		return selection;
	}
	
	
	/**
	 * Joins the checked options of the item's checkbox groups
	 * with ";" and stores their value types joined with ",".
	 *
	 * @param context The application context.
	 * @param item The item to be processed.
	 * @return The selection.
	 */
	public String readCheckboxSelection(Context context, WidgetModel item) {

		// The selection and type buffers grow in step. Example: checked flat indexes 0 and 2 of an
		// enabled group give "0;2" and types "0,0". With no group for the url, empty strings are
		// saved and returned.
		StringBuffer selection	= new StringBuffer();
		StringBuffer type			= new StringBuffer();
   	    int total;
	    ArrayList<CheckBox> check;
	    
        Vector<OptionItem> options =checkGroups.get(item.url); 
		if (options != null) 
		{
			total = options.size();
			for (int n=0; total>n;) 
			{
				OptionItem option	= options.elementAt(n);
				WidgetModel current		= option.widget;
				if (current.view != null) {
					if (current.view instanceof CheckGroup){
						CheckGroup checkGroup	= (CheckGroup) current.view;
						check=checkGroup.getCheckBoxes();
						for(int j=0;j<check.size();j++){							
							CheckBox cb=check.get(j);
							// Boxes tagged "SELECTALL" are never reported. Indexes j still count
							// them, so n+j keeps each box's position in the list.
							if(cb.getTag()==null || !((String) cb.getTag()).equals("SELECTALL")){						
								if (cb.isChecked()) {
									if (selection.length() != 0) {
										selection.append(";");
										type.append(",");
									}
									if (current.enabled) {
										selection.append(n+j);
										type.append("0");
									} else {
										OptionItem checkedOption	= current.events.elementAt(j);
										if (checkedOption.value != null) {
											selection.append(checkedOption.value);
											type.append("1");
										} else if (checkedOption.label != null) {
											selection.append(checkedOption.label);
											type.append("2");
										}
									}
								}
							}
						}
					}
					else if (current.view instanceof CheckableFieldView) {
						CheckableFieldView checkGroup	= (CheckableFieldView) current.view;
						check=checkGroup.getCheckBoxes();
						for(int j=0;j<check.size();j++){							
							CheckBox cb=check.get(j);
							if(cb.getTag()==null || !((String) cb.getTag()).equals("SELECTALL")){
								if (cb.isChecked()) {
									if (selection.length() != 0) {
										selection.append(";");
										type.append(",");
									}
									if (current.enabled) {
										selection.append(n+j);
										type.append("0");
									} else {
										OptionItem checkedOption	= current.events.elementAt(j);
										if (checkedOption.value != null) {
											selection.append(checkedOption.value);
											type.append("1");
										} else if (checkedOption.label != null) {
											selection.append(checkedOption.label);
											type.append("2");
										}
									}
								}
							}
						}
					}
				}
				// n moves forward by the group's option count, which is events.size(). This
				// depends on every group having at least one event.
				n	+= (current.events.size() - 1);
				n= n+1;

			}
		}
		SettingsStore.getInstance(context).saveValueType(item.url, type.toString());

		return selection.toString();
	}

	/**
	 * Adds the animations of the refresh images.
	 */
	public void refreshVisible() {
		if (this.document.refreshItems != null) {
			for (int n=0; this.document.refreshItems.size() > n; n++) {
				WidgetModel item = this.document.refreshItems.elementAt(n);
				if (item.view != null) {
					// Only code 13 image elements get an animation, keyed by the item url.
					// refreshHidden removes the same key.
					if (item.selection == 13) {
						if (item.view instanceof ImageElement) {
							((ImageElement) item.view).addAnimation(item.url);
						}
					}
				}
			}
		}
	}

	/**
	 * Refreshes the timer views.
	 */
	public void refreshTimers() {
		if (this.document.timerItems != null) {
			for (int n=0; this.document.timerItems.size()>n; n++) {
				WidgetModel item = this.document.timerItems.elementAt(n);
				if (item.view != null) {
					// Only code 30 items are refreshed, and only when the view is a TimerView.
					if (item.selection == 30) {
						if (item.view instanceof TimerView) {
							((TimerView)item.view).refresh();
						} else if (item.view instanceof TimerView) {
							((TimerView)item.view).refresh();
						}
					}
				}
			}
		}
	}

	/**
	 * Removes the animations of the refresh images.
	 */
	public void refreshHidden() {
		if (this.document.refreshItems != null) {
			for (int n=0; this.document.refreshItems.size()>n; n++) {
				WidgetModel item = this.document.refreshItems.elementAt(n);
				if (item.view != null) {
					if (item.selection == 13) {
						if (item.view instanceof ImageElement) {
							((ImageElement) item.view).removeAnimation(item.url);
						}
					}
				}
			}
		}
	}

	/**
	 * Resets the completed flag of the document's page info.
	 */
	public void resetCompleted() {
		if (this.document.pageInfo != null) {
			this.document.pageInfo.completed	= false;
		}
	}

	/**
	 * Adds a binding to this form.
	 *
	 * @param key The bindings key.
	 * @param item The item to be processed.
	 */
	public void addBinding(BindingKey key,
							  WidgetModel item) {
		// The count goes up on every call, even when the key replaces an existing binding.
		this.bindings.put(key, item);
		this.pendingCount++;
	}

	/**
	 * Returns the bindings.
	 *
	 * @return The bindings.
	 */
	public Set<BindingKey> getBindingKeys() {
		// This is the HashMap's live key view. Removing keys through it drops bindings without
		// lowering pendingCount.
		return this.bindings.keySet();
	}

	/**
	 * Returns the event item bound to the
	 * specified key.
	 *
	 * @param key The bindings key.
	 * @return The item to be processed, or "null".
	 */
	public WidgetModel getBinding(BindingKey key) {
		return this.bindings.get(key);
	}

	/**
	 * Removes a binding from this form.
	 *
	 * @param key The bindings key.
	 */
	public void removeBinding(BindingKey key) {
		this.bindings.remove(key);
		// The count goes down even when the key was not bound.
		this.pendingCount--;
	}

	/**
	 * Clears the bindings for this form.
	 */
	public void clearBindings() {
		if (this.bindings.size() > 0) {
			this.wasCleared	= true;
		}
		// The count is set to zero, which also covers pending keys. pendingKeys itself keeps its
		// entries.
		this.bindings.clear();
		this.pendingCount	= 0; 
	}

	/**
	 * Returns the number of bindings and pending keys.
	 *
	 * @return The pending count.
	 */
	public int getPendingCount() {
		return this.pendingCount;
	}

	/**
	 * Removes the specified key.
	 *
	 * @param key The pending key.
	 * @return True if the key was removed.
	 */
	public boolean removePendingKey(BindingKey key) {
		if (this.pendingKeys.contains(key)) {
			// The list accepts duplicates, so this removes only the first matching entry.
			this.pendingKeys.remove(key);
			this.pendingCount--;
			return true;
		}
		return false;
	}

	/**
	 * Adds a pending binding.
	 *
	 * @param key The binding key.
	 */
	public void addPendingKey(BindingKey key) {
		this.pendingKeys.add(key);
		this.pendingCount++;
	}

	/**
	 * Returns the widget indexes.
	 *
	 * @return The indexes.
	 */
	public HashMap<String, Integer> getIndexes() {
		return this.indexes;
	}

	/**
	 * Sets the index for a widget.
	 *
	 * @param index The index.
	 * @param name The widget name.
	 */
	public void putIndex(int index, String name) {
		this.indexes.put(name, index);
	}

	/**
	 * Removes an index.
	 *
	 * @param index The index.
	 * @param name The widget name.
	 */
	public void removeIndex(int index, String name) {
		if (this.indexes.size() == 0) {
			return;
		}
		// The index argument is not used. Entries are removed by name alone.
		this.indexes.remove(name);
	}

	/**
	 * Returns the active widget.
	 *
	 * @return The widget.
	 */
	public WidgetModel getActiveWidget() {
		return this.activeWidget;
	}

	/**
	 * Sets the active widget.
	 *
	 * @param widget The widget.
	 */
	public void setActiveWidget(WidgetModel widget) {
		this.activeWidget	= widget;
	}

	/**
	 * Returns the pending widget.
	 *
	 * @return The widget.
	 */
	public WidgetModel getPendingWidget() {
		return this.pendingWidget;
	}

	/**
	 * Sets the pending widget.
	 *
	 * @param widget The widget.
	 */
	public void setPendingWidget(WidgetModel widget) {
		this.pendingWidget	= widget;
	}

	/**
	 * Returns the extra items.
	 *
	 * @return The list.
	 */
	public ArrayList<WidgetModel> getExtras() {
		return this.extras;
	}

	/**
	 * Adds an extra item.
	 *
	 * @param item The element to be processed.
	 */
	public void addExtra(WidgetModel item) {
		if (this.extras == null) {
			this.extras	= new ArrayList<WidgetModel>();
		}
		this.extras.add(item);
	}

	/**
	 * Returns the document displayed by this
	 * form.
	 *
	 * @return The document.
	 */
	public ViewModel getDocument() {
		return this.document;
	}

	/**
	 * Loads the specified document into this form.
	 *
	 * @param doc The document.
	 */
	public void loadDocument(ViewModel doc) {
		if (widgets != null) {
			widgets.clear();
		}
		if (doc.fields != null) {
			int count	= doc.fields.size();
			for (int n=0; count>n; n++) {
				WidgetModel item = doc.fields.elementAt(n);
				if (item != null) {
					// Only read-only or required fields are collected, and each only once.
					// saveValues stores these fields separately.
					if ((true == item.readOnly) || (true == item.required)) {
						if (!this.widgets.contains(item)) {
							this.widgets.add(item);
						}
					}
				}
			}
		}
		// The document is assigned only after widgets has been rebuilt from doc.fields.
		this.document = doc;
	}

	/**
	 * Registers a widget listener.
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
	 * @return The listeners.
	 */
	public Vector<FrameState> getListeners() {
		return this.listeners;
	}

	/**
	 * Sets the selected ID.
	 *
	 * @param value The value.
	 */
	public void setSelectedId(int value) {
		this.selectionSet	= true;
		// The stored value is the result of DrawableUtils.toPixels(value), not the argument.
		// getSelectedId returns that converted value.
		this.selectedId	= DrawableUtils.toPixels(value);
	}

	/**
	 * Returns the selected ID.
	 *
	 * @return The ID, or -1 if no fields selected.
	 */
	public int getSelectedId() {
		return this.selectedId;
	}

	/**
	 * Returns true if a selection was made.
	 *
	 * @return Selection state.
	 */
	public boolean hasSelection() {
		return this.selectionSet;
	}
}
