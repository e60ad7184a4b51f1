/*
 * Holds one page's widgets, the subsets the page works on, its variables and its event actions,
 * all as public mutable collections that other code fills. Widgets are identified by their url,
 * which is also the id held in fieldIds, and a lookup takes the first widget with a matching url.
 */
package unnamed;

import java.util.HashMap;
import java.util.Vector;

/**
 * The document of one displayed page: its widgets, the field ids whose values are saved, the
 * widgets refreshed when the page shows or hides, and the page variables.
 */
public class ViewModel {

	/**
	 * The page name.
	 */
	public String						name;

	/**
	 * The ids (WidgetModel.url) of the fields whose values are saved.
	 */
	public Vector<String>				fieldIds			= new Vector<String>();

	/**
	 * All widgets of the page, in document order.
	 */
	public Vector<WidgetModel>			fields				= new Vector<WidgetModel>();

	/**
	 * The animated images (selection 13).
	 */
	public Vector<WidgetModel>			refreshItems		= new Vector<WidgetModel>();

	/**
	 * The timers (selection 30).
	 */
	public Vector<WidgetModel>			timerItems			= new Vector<WidgetModel>();

	/**
	 * The page state.
	 */
	public PageInfo						pageInfo			= new PageInfo();

	/**
	 * The page variables by name.
	 */
	public HashMap<String, String>		variables			= new HashMap<String, String>();

	/**
	 * The page's event actions by event name ("leftswipe", "rightswipe", ...).
	 */
	public HashMap<String, String>		events				= new HashMap<String, String>();

	/**
	 * The state of the page.
	 */
	public static class PageInfo {

		/**
		 * True once the page was completed.
		 */
		public boolean	completed;
	}

	/**
	 * Returns the widget whose url is the given id.
	 *
	 * @param id The widget id.
	 * @param list The widgets to search, or null for all fields.
	 * @return The widget, or null.
	 */
	public WidgetModel findWidget(String id, Vector<WidgetModel> list) {
		// A null list means searching every widget of the page.
		Vector<WidgetModel> widgets = (list != null) ? list : this.fields;
		if (id != null && widgets != null) {
			// A linear scan in order, so with duplicate urls the earliest wins. Null entries are
			// skipped, a null id finds nothing, and calling equals on the id means widgets without
			// a url never match.
			for (int n=0; widgets.size()>n; n++) {
				WidgetModel widget = widgets.elementAt(n);
				if (widget != null && id.equals(widget.url)) {
					return widget;
				}
			}
		}
		return null;
	}

	/**
	 * Sets a page variable.
	 *
	 * @param name The name.
	 * @param value The value.
	 */
	public void setVariable(String name, String value) {
		// Overwrites any earlier value of that name.
		this.variables.put(name, value);
	}
}
