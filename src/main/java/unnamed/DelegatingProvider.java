package unnamed;

/**
 * Chronology whose fields are all fixed once, in the constructor. Each field comes from the
 * subclass's configure, else from the delegate if the delegate supports it, else from the
 * ChronologyBase default. The getters below only return these cached values.
 */
public abstract class DelegatingProvider extends ChronologyBase {
	
	public final Chronology getDelegate() {
		return delegate;
	}
	
	public final Object getOwner() {
		return owner;
	}
	
	@Override
	public long fieldsToMillis(int hourOfDay, int minuteOfHour, int secondOfMinute,
			int millisOfSecond)
	{
		Chronology src;
		// Bit 2 (same year field) and bit 4 (same second, month and day fields) must both be set.
		// Then the delegate produces the same millis from the same fields, so the call is
		// forwarded. If either bit is missing, the base computes with this object's own fields.
		if ((src = delegate) != null && (flags & 6) == 6) {
			return src.fieldsToMillis(hourOfDay, minuteOfHour, secondOfMinute, millisOfSecond);
		}
		return super.fieldsToMillis(hourOfDay, minuteOfHour, secondOfMinute, millisOfSecond);
	}
	
	@Override
	public long dateTimeToMillis(int year, int monthOfYear, int dayOfMonth, int hourOfDay,
			int minuteOfHour, int secondOfMinute, int millisOfSecond)
	{
		Chronology src;
		// Here the condition is bits 1 and 4: the week, weekyear, year-of-era and day-of-year
		// group plus the second, month and day group.
		if ((src = delegate) != null && (flags & 5) == 5) {
			return src.dateTimeToMillis(year, monthOfYear, dayOfMonth,
					hourOfDay, minuteOfHour, secondOfMinute, millisOfSecond);
		}
		return super.dateTimeToMillis(year, monthOfYear, dayOfMonth,
				hourOfDay, minuteOfHour, secondOfMinute, millisOfSecond);
	}

	@Override
	public Zone getProjection() {
		Chronology src;
		// With no delegate there is no projection, so callers get null.
		if ((src = delegate) != null) {
			return src.getProjection();
		}
		return null;
	}
	
	/**
	 * Cached field: set only by initialize and never null after it returns.
	 */
	@Override
	public final DurationField yearsDuration() {
		return colorLight;
	}
	
	@Override
	public final DurationField yearsDurationAlt() {
		return colorDefault;
	}
	
	@Override
	public final DurationField weeksDuration() {
		return colorDark;
	}
	
	@Override
	public final DurationField weeksDurationAlt() {
		return colorMuted;
	}
	
	@Override
	public final DateTimeField weekyearDuration() {
		return shapeRound;
	}
	
	@Override
	public final DurationField daysDuration() {
		return colorBorder;
	}
	
	@Override
	public final DurationField dayDuration() {
		return colorSecondary;
	}
	
	@Override
	public final DurationField hoursDuration() {
		return colorShadow;
	}
	
	@Override
	public final DurationField minutesDuration() {
		return colorHighlight;
	}
	
	@Override
	public final DurationField secondsDuration() {
		return colorHint;
	}
	
	@Override
	public final DurationField centuriesDurationAlt() {
		return colorAccent;
	}
	
	@Override
	public final DateTimeField centuriesDuration() {
		return shapeArrow;
	}
	
	@Override
	public final DurationField erasDuration() {
		return colorLink;
	}
	
	@Override
	public final DurationField monthsDuration() {
		return colorText;
	}
	
	@Override
	public final DateTimeField yearField() {
		return iconEnd;
	}
	
	@Override
	public final DateTimeField yearOfEraField() {
		return fontSmall;
	}
	
	@Override
	public final DateTimeField yearOfEraFieldAlt() {
		return lineThin;
	}
	
	@Override
	public final DateTimeField yearOfCenturyField() {
		return fontLarge;
	}
	
	@Override
	public final DateTimeField monthOfYearField() {
		return paintEnd;
	}
	
	@Override
	public final DateTimeField monthOfYearFieldAlt() {
		return paintOuter;
	}

	@Override
	public final DateTimeField eraField() {
		return paintMiddle;
	}

	@Override
	public final DateTimeField weekOfWeekyearField() {
		return fontBody;
	}

	@Override
	public final DateTimeField weekOfWeekyearFieldAlt() {
		return shapeOval;
	}

	@Override
	public final DateTimeField weekyearField() {
		return fontTitle;
	}

	@Override
	public final DateTimeField dayOfYearField() {
		return iconStart;
	}

	@Override
	public final DateTimeField dayOfMonthField() {
		return paintTop;
	}

	@Override
	public final DateTimeField dayOfMonthFieldAlt() {
		return paintRight;
	}

	@Override
	public final DateTimeField dayOfWeekField() {
		return paintLeft;
	}

	@Override
	public final DateTimeField dayOfWeekFieldAlt() {
		return paintBottom;
	}

	@Override
	public final DateTimeField millisOfSecondField() {
		return paintBack;
	}

	@Override
	public final DateTimeField secondOfMinuteField() {
		return paintFront;
	}

	@Override
	public final DateTimeField secondOfDayField() {
		return paintCenter;
	}

	@Override
	public final DateTimeField minuteOfHourField() {
		return paintStart;
	}

	@Override
	public final DateTimeField centuryField() {
		return shapeSquare;
	}

	@Override
	public final DateTimeField weekOfMonthField() {
		return lineThick;
	}
	
	/**
	 * Bit 1: week, weekyear, year-of-era and day-of-year fields are the delegate's. Bit 2: year
	 * field is the delegate's. Bit 4: second-of-minute, month and day-of-month fields are the
	 * delegate's. Always 0 without a delegate.
	 */
	public transient int flags;
	public transient DurationField colorDefault;
	public transient DurationField colorLight;
	public transient DurationField colorDark;
	public transient DurationField colorAccent;
	public transient DurationField colorSecondary;
	public transient DurationField colorBorder;
	public transient DurationField colorHighlight;
	public transient DurationField colorShadow;
	public transient DurationField colorText;
	public transient DurationField colorHint;
	public transient DurationField colorLink;
	public transient DurationField colorMuted;
	public transient DateTimeField iconStart;
	public transient DateTimeField iconEnd;
	public transient DateTimeField fontSmall;
	public transient DateTimeField fontLarge;
	public transient DateTimeField fontBody;
	public transient DateTimeField fontTitle;
	public transient DateTimeField shapeRound;
	public transient DateTimeField shapeSquare;
	public transient DateTimeField shapeOval;
	public transient DateTimeField shapeArrow;
	public transient DateTimeField lineThin;
	public transient DateTimeField lineThick;
	public transient DateTimeField paintTop;
	public transient DateTimeField paintBottom;
	public transient DateTimeField paintLeft;
	public transient DateTimeField paintRight;
	public transient DateTimeField paintStart;
	public transient DateTimeField paintEnd;
	public transient DateTimeField paintFront;
	public transient DateTimeField paintBack;
	public transient DateTimeField paintCenter;
	public transient DateTimeField paintMiddle;
	public transient DateTimeField paintOuter;
	
	/**
	 * May be null. Then every field is either configured or taken from the base default.
	 */
	public final Chronology delegate;
	public final Object owner;
	
	/**
	 * initialize runs here, so configure is called before any subclass constructor body or field
	 * initializer has run. A configure override must not rely on subclass fields.
	 */
	public DelegatingProvider(Chronology base, Object param) {
		delegate = base;
		owner = param;
		initialize();
	}

	/**
	 * Set only the fields to override on the builder. Fields left null fall back to the defaults.
	 */
	public abstract void configure(Builder configurator);

	/**
	 * Order matters. The delegate's fields are copied first so configure can override them. Slots
	 * still null afterwards take the base default.
	 */
	public final void initialize() {
		Builder configurator = new Builder();
		Chronology base = delegate;
		if (base != null) {
			configurator.copyFrom(base);
		}
		configure(configurator);
		
		// This calls super rather than this: the overrides here are final and return these same
		// fields, which would still be null at this point.
		colorDefault = configurator.colorDefault != null ? configurator.colorDefault : super.yearsDurationAlt();
		colorLight = configurator.colorLight != null ? configurator.colorLight : super.yearsDuration();
		colorDark = configurator.colorDark != null ? configurator.colorDark : super.weeksDuration();
		colorAccent = configurator.colorAccent != null ? configurator.colorAccent : super.centuriesDurationAlt();
		colorSecondary = configurator.colorSecondary != null ? configurator.colorSecondary : super.dayDuration();
		colorBorder = configurator.colorBorder != null ? configurator.colorBorder : super.daysDuration();
		colorHighlight = configurator.colorHighlight != null ? configurator.colorHighlight : super.minutesDuration();
		colorShadow = configurator.colorShadow != null ? configurator.colorShadow : super.hoursDuration();
		colorText = configurator.colorText != null ? configurator.colorText : super.monthsDuration();
		colorHint = configurator.colorHint != null ? configurator.colorHint : super.secondsDuration();
		colorLink = configurator.colorLink != null ? configurator.colorLink : super.erasDuration();
		colorMuted = configurator.colorMuted != null ? configurator.colorMuted : super.weeksDurationAlt();
		
		iconStart = configurator.iconStart != null ? configurator.iconStart : super.dayOfYearField();
		iconEnd = configurator.iconEnd != null ? configurator.iconEnd : super.yearField();
		fontSmall = configurator.fontSmall != null ? configurator.fontSmall : super.yearOfEraField();
		fontLarge = configurator.fontLarge != null ? configurator.fontLarge : super.yearOfCenturyField();
		fontBody = configurator.fontBody != null ? configurator.fontBody : super.weekOfWeekyearField();
		fontTitle = configurator.fontTitle != null ? configurator.fontTitle : super.weekyearField();
		shapeRound = configurator.shapeRound != null ? configurator.shapeRound : super.weekyearDuration();
		shapeSquare = configurator.shapeSquare != null ? configurator.shapeSquare : super.centuryField();
		shapeOval = configurator.shapeOval != null ? configurator.shapeOval : super.weekOfWeekyearFieldAlt();
		shapeArrow = configurator.shapeArrow != null ? configurator.shapeArrow : super.centuriesDuration();
		lineThin = configurator.lineThin != null ? configurator.lineThin : super.yearOfEraFieldAlt();
		lineThick = configurator.lineThick != null ? configurator.lineThick : super.weekOfMonthField();
		
		paintTop = configurator.paintTop != null ? configurator.paintTop : super.dayOfMonthField();
		paintBottom = configurator.paintBottom != null ? configurator.paintBottom : super.dayOfWeekFieldAlt();
		paintLeft = configurator.paintLeft != null ? configurator.paintLeft : super.dayOfWeekField();
		paintRight = configurator.paintRight != null ? configurator.paintRight : super.dayOfMonthFieldAlt();
		paintStart = configurator.paintStart != null ? configurator.paintStart : super.minuteOfHourField();
		paintEnd = configurator.paintEnd != null ? configurator.paintEnd : super.monthOfYearField();
		paintFront = configurator.paintFront != null ? configurator.paintFront : super.secondOfMinuteField();
		paintBack = configurator.paintBack != null ? configurator.paintBack : super.millisOfSecondField();
		paintCenter = configurator.paintCenter != null ? configurator.paintCenter : super.secondOfDayField();
		paintMiddle = configurator.paintMiddle != null ? configurator.paintMiddle : super.eraField();
		paintOuter = configurator.paintOuter != null ? configurator.paintOuter : super.monthOfYearFieldAlt();
		
		// bits telling which groups of fields are shared with the delegate
		int flags = 0;
		// Flags are computed after all fallbacks, by reference identity. Any field that configure
		// replaced, or that the delegate did not support, clears its group's bit.
		base = delegate;
		if (base != null) {
			if (shapeRound == base.weekyearDuration() &&
					fontBody == base.weekOfWeekyearField() &&
					fontSmall == base.yearOfEraField() &&
					iconStart == base.dayOfYearField()) {
				flags |= 1;
			}
			
			if (iconEnd == base.yearField()) {
				flags |= 2;
			}
			
			if (paintFront == base.secondOfMinuteField() &&
					paintEnd == base.monthOfYearField() &&
					paintTop == base.dayOfMonthField()) {
				flags |= 4;
			}
		}
		
		// The local is built fully before being stored, so the field holds only the final bits.
		this.flags = flags;
	}
	
	/**
	 * Collects field choices for initialize. A null slot means "use the base default".
	 */
	public static final class Builder {
		
		public DateTimeField shapeOval;
		public DateTimeField paintStart;
		public DateTimeField shapeRound;
		public DateTimeField fontLarge;
		public DurationField colorBorder;
		public DateTimeField paintMiddle;
		public DateTimeField paintFront;
		public DateTimeField fontTitle;
		public DateTimeField paintOuter;
		public DateTimeField iconEnd;
		public DateTimeField fontSmall;
		public DurationField colorText;
		public DateTimeField paintLeft;
		public DateTimeField paintTop;
		public DurationField colorShadow;
		public DateTimeField paintBack;
		public DateTimeField lineThick;
		public DateTimeField lineThin;
		public DateTimeField iconStart;
		public DurationField colorSecondary;
		public DateTimeField paintEnd;
		public DateTimeField paintRight;
		public DurationField colorLink;
		public DurationField colorAccent;
		public DurationField colorDark;
		public DurationField colorLight;
		public DurationField colorHighlight;
		public DateTimeField shapeArrow;
		public DateTimeField paintCenter;
		public DurationField colorMuted;
		public DurationField colorDefault;
		public DateTimeField paintBottom;
		public DateTimeField fontBody;
		public DurationField colorHint;
		public DateTimeField shapeSquare;
		
		/**
		 * Null and unsupported fields count as invalid, so copyFrom leaves their slot empty.
		 */
		public static boolean isValidPaint(DateTimeField field) {
			return field == null ? false : field.isSupported();
		}
		
		public static boolean isValidColor(DurationField field) {
			return field == null ? false : field.isSupported();
		}

		/**
		 * base must not be null. Only supported fields are copied. Any others stay as they were,
		 * so the base default applies unless configure sets them.
		 */
		public void copyFrom(Chronology base) {
			DurationField value;
			if (isValidColor(value = base.yearsDurationAlt())) {
				colorDefault = value;
			}
			
			if (isValidColor(value = base.yearsDuration())) {
				colorLight = value;
			}
			
			if (isValidColor(value = base.weeksDuration())) {
				colorDark = value;
			}
			
			if (isValidColor(value = base.centuriesDurationAlt())) {
				colorAccent = value;
			}
			
			if (isValidColor(value = base.dayDuration())) {
				colorSecondary = value;
			}
			
			if (isValidColor(value = base.daysDuration())) {
				colorBorder = value;
			}
			
			if (isValidColor(value = base.minutesDuration())) {
				colorHighlight = value;
			}
			
			if (isValidColor(value = base.hoursDuration())) {
				colorShadow = value;
			}
			
			if (isValidColor(value = base.monthsDuration())) {
				colorText = value;
			}
			
			if (isValidColor(value = base.secondsDuration())) {
				colorHint = value;
			}
			
			if (isValidColor(value = base.erasDuration())) {
				colorLink = value;
			}
			
			if (isValidColor(value = base.weeksDurationAlt())) {
				colorMuted = value;
			}
			
			DateTimeField paint;
			if (isValidPaint(paint = base.dayOfYearField())) {
				iconStart = paint;
			}
			
			if (isValidPaint(paint = base.yearField())) {
				iconEnd = paint;
			}
			
			if (isValidPaint(paint = base.yearOfEraField())) {
				fontSmall = paint;
			}
			
			if (isValidPaint(paint = base.yearOfCenturyField())) {
				fontLarge = paint;
			}
			
			if (isValidPaint(paint = base.weekOfWeekyearField())) {
				fontBody = paint;
			}
			
			if (isValidPaint(paint = base.weekyearField())) {
				fontTitle = paint;
			}
			
			if (isValidPaint(paint = base.weekyearDuration())) {
				shapeRound = paint;
			}
			
			if (isValidPaint(paint = base.centuryField())) {
				shapeSquare = paint;
			}
			
			if (isValidPaint(paint = base.weekOfWeekyearFieldAlt())) {
				shapeOval = paint;
			}
			
			if (isValidPaint(paint = base.centuriesDuration())) {
				shapeArrow = paint;
			}
			
			if (isValidPaint(paint = base.yearOfEraFieldAlt())) {
				lineThin = paint;
			}
			
			if (isValidPaint(paint = base.weekOfMonthField())) {
				lineThick = paint;
			}
			
			if (isValidPaint(paint = base.dayOfMonthField())) {
				paintTop = paint;
			}
			
			if (isValidPaint(paint = base.dayOfWeekFieldAlt())) {
				paintBottom = paint;
			}
			
			if (isValidPaint(paint = base.dayOfWeekField())) {
				paintLeft = paint;
			}
			
			if (isValidPaint(paint = base.dayOfMonthFieldAlt())) {
				paintRight = paint;
			}
			
			if (isValidPaint(paint = base.minuteOfHourField())) {
				paintStart = paint;
			}
			
			if (isValidPaint(paint = base.monthOfYearField())) {
				paintEnd = paint;
			}
			
			if (isValidPaint(paint = base.secondOfMinuteField())) {
				paintFront = paint;
			}
			
			if (isValidPaint(paint = base.millisOfSecondField())) {
				paintBack = paint;
			}
			
			if (isValidPaint(paint = base.secondOfDayField())) {
				paintCenter = paint;
			}
			
			if (isValidPaint(paint = base.eraField())) {
				paintMiddle = paint;
			}
			
			if (isValidPaint(paint = base.monthOfYearFieldAlt())) {
				paintOuter = paint;
			}
		}
	}
}
