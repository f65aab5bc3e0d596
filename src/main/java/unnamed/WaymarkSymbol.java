package unnamed;

import java.util.Locale;

/**
 * Data holder for a route symbol. Instances sort by description, and the icon address is built
 * from the activity and symbolId.
 */
public class WaymarkSymbol implements Comparable {

	public String description = "";
	public String name;
	public String subtitle;
	public String category;
	public String symbolId;
	public int order;
	public ActivityType activity;
	public String ref;

	public String getName() {
		return name;
	}

	public int getOrder() {
		return order;
	}

	public int compareByDescription(WaymarkSymbol anotherString) {
		return description.compareTo(anotherString.description);
	}

	@Override
	public int compareTo(Object another) {
		// Throws ClassCastException when compared against any other type.
		WaymarkSymbol c2 = (WaymarkSymbol) another;
		return this.compareByDescription(c2);
	}

	public String getDescription() {
		return description;
	}

	public String getIconUrl() {
		// The activity name is lowercased with Locale.ROOT so it does not depend on the device
		// locale; for example, MTB becomes "mtb". A null activity throws.
		return "https://" + activity.toString().toLowerCase(Locale.ROOT) + ".waymarkedtrails.org/api/v1/symbols/id/" + symbolId;
	}

	public String getRef() {
		return ref;
	}

	public ActivityType getActivity() {
		return activity;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public void setDescription(String description) {
		// Null becomes an empty string, so compareByDescription has a non-null description on this
		// side.
		this.description = (description != null) ? description : "";
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setSymbolId(String symbolId) {
		this.symbolId = symbolId;
	}

	public void setRef(String ref) {
		this.ref = ref;
	}

	public void setActivity(ActivityType activity) {
		this.activity = activity;
	}

	public enum ActivityType {
		HIKING,
		CYCLING,
		MTB,
		SKATING,
		RIDING,
		SLOPES;

		/**
		 * Returns a new array on each call, in declaration order.
		 */
		public static ActivityType[] all() {
			return new ActivityType[] {
					HIKING,
					CYCLING,
					MTB,
					SKATING,
					RIDING,
					SLOPES
			};
		}
	};
}
