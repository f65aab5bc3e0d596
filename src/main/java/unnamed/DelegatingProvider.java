/*
 * Builds a Joda-Time chronology whose duration and date-time fields are assembled once, at
 * construction. A Builder is seeded with the delegate's supported fields, the subclass's configure
 * may replace any of them, and each slot left null falls back to the superclass default. Once the
 * slots are filled, initialize compares them by identity with the delegate's fields and sets
 * flags. The getDateTimeMillis overloads use flags to forward to the delegate when the fields they
 * depend on are the delegate's own, and the field getters just return the stored slots.
 */
package unnamed;

import org.joda.time.Chronology;
import org.joda.time.DateTimeField;
import org.joda.time.DateTimeZone;
import org.joda.time.DurationField;

public abstract class DelegatingProvider extends ChronologyBase {
	
	/**
	 * May be null. In that case no fields are copied, flags stays 0 and getZone returns null.
	 */
	public final Chronology getDelegate() {
		return delegate;
	}
	
	/**
	 * Stored by the constructor and only returned here.
	 */
	public final Object getOwner() {
		return owner;
	}
	
	/**
	 * Example: with a delegate, a configure that replaces only hourOfDay clears bit 1 but keeps
	 * bits 2 and 4. flags is then 6, so this overload forwards to the delegate.
	 */
	@Override
	public long getDateTimeMillis(int year, int monthOfYear, int dayOfMonth,
			int millisOfDay)
	{
		// The delegate is read into a local once and used for both the check and the call.
		Chronology src;
		// Bit 2 (same millis-of-day field) and bit 4 (same year, month and day fields) must both be set.
		// Then the delegate produces the same millis from the same fields, so the call is
		// forwarded. If either bit is missing, the base computes with this object's own fields.
		if ((src = delegate) != null && (flags & 6) == 6) {
			return src.getDateTimeMillis(year, monthOfYear, dayOfMonth, millisOfDay);
		}
		return super.getDateTimeMillis(year, monthOfYear, dayOfMonth, millisOfDay);
	}
	
	/**
	 * With the same flags of 6, 6 & 5 gives 4, not 5, so this overload computes through the base
	 * with the replaced hour field.
	 */
	@Override
	public long getDateTimeMillis(int year, int monthOfYear, int dayOfMonth, int hourOfDay,
			int minuteOfHour, int secondOfMinute, int millisOfSecond)
	{
		Chronology src;
		// Here the condition is bits 1 and 4: the hour, minute, second and millis-of-second
		// group plus the year, month and day group.
		if ((src = delegate) != null && (flags & 5) == 5) {
			return src.getDateTimeMillis(year, monthOfYear, dayOfMonth,
					hourOfDay, minuteOfHour, secondOfMinute, millisOfSecond);
		}
		return super.getDateTimeMillis(year, monthOfYear, dayOfMonth,
				hourOfDay, minuteOfHour, secondOfMinute, millisOfSecond);
	}

	/**
	 * The zone is taken from the delegate on each call rather than stored in a slot.
	 */
	@Override
	public DateTimeZone getZone() {
		Chronology src;
		// With no delegate there is no zone, so callers get null.
		if ((src = delegate) != null) {
			return src.getZone();
		}
		return null;
	}
	
	/**
	 * These getters are final and return the slots filled by initialize, so a subclass can change
	 * a field only through configure.
	 */
	@Override
	public final DurationField seconds() {
		return colorLight;
	}
	
	@Override
	public final DurationField millis() {
		return colorDefault;
	}
	
	@Override
	public final DurationField minutes() {
		return colorDark;
	}
	
	@Override
	public final DurationField eras() {
		return colorMuted;
	}
	
	/**
	 * As with the duration getters, nothing is recomputed here; the value changes only if
	 * initialize runs again.
	 */
	@Override
	public final DateTimeField hourOfDay() {
		return shapeRound;
	}
	
	@Override
	public final DurationField days() {
		return colorBorder;
	}
	
	@Override
	public final DurationField halfdays() {
		return colorSecondary;
	}
	
	@Override
	public final DurationField weekyears() {
		return colorShadow;
	}
	
	@Override
	public final DurationField weeks() {
		return colorHighlight;
	}
	
	@Override
	public final DurationField years() {
		return colorHint;
	}
	
	@Override
	public final DurationField hours() {
		return colorAccent;
	}
	
	@Override
	public final DateTimeField clockhourOfHalfday() {
		return shapeArrow;
	}
	
	@Override
	public final DurationField centuries() {
		return colorLink;
	}
	
	@Override
	public final DurationField months() {
		return colorText;
	}
	
	/**
	 * Returns iconEnd, the slot whose identity with the delegate's millisOfDay decides bit 2.
	 */
	@Override
	public final DateTimeField millisOfDay() {
		return iconEnd;
	}
	
	@Override
	public final DateTimeField secondOfMinute() {
		return fontSmall;
	}
	
	@Override
	public final DateTimeField halfdayOfDay() {
		return lineThin;
	}
	
	@Override
	public final DateTimeField secondOfDay() {
		return fontLarge;
	}
	
	/**
	 * Returns paintEnd, one of the three slots behind bit 4.
	 */
	@Override
	public final DateTimeField monthOfYear() {
		return paintEnd;
	}
	
	@Override
	public final DateTimeField era() {
		return paintOuter;
	}

	@Override
	public final DateTimeField centuryOfEra() {
		return paintMiddle;
	}

	@Override
	public final DateTimeField minuteOfHour() {
		return fontBody;
	}

	@Override
	public final DateTimeField hourOfHalfday() {
		return shapeOval;
	}

	@Override
	public final DateTimeField minuteOfDay() {
		return fontTitle;
	}

	@Override
	public final DateTimeField millisOfSecond() {
		return iconStart;
	}

	@Override
	public final DateTimeField dayOfMonth() {
		return paintTop;
	}

	@Override
	public final DateTimeField weekyear() {
		return paintRight;
	}

	@Override
	public final DateTimeField weekOfWeekyear() {
		return paintLeft;
	}

	@Override
	public final DateTimeField dayOfYear() {
		return paintBottom;
	}

	@Override
	public final DateTimeField yearOfEra() {
		return paintBack;
	}

	@Override
	public final DateTimeField year() {
		return paintFront;
	}

	@Override
	public final DateTimeField yearOfCentury() {
		return paintCenter;
	}

	@Override
	public final DateTimeField weekyearOfCentury() {
		return paintStart;
	}

	@Override
	public final DateTimeField clockhourOfDay() {
		return shapeSquare;
	}

	@Override
	public final DateTimeField dayOfWeek() {
		return lineThick;
	}
	
	/**
	 * Bit 1: hour-of-day, minute-of-hour, second-of-minute and millis-of-second fields are the
	 * delegate's. Bit 2: millis-of-day field is the delegate's. Bit 4: year, month and day-of-month
	 * fields are the delegate's. Always 0 without a delegate.
	 *
	 * The slots below follow Chronology's order: durations colorDefault millis, colorLight seconds,
	 * colorDark minutes, colorAccent hours, colorSecondary halfdays, colorBorder days, colorHighlight
	 * weeks, colorShadow weekyears, colorText months, colorHint years, colorLink centuries, colorMuted
	 * eras; fields iconStart millisOfSecond, iconEnd millisOfDay, fontSmall secondOfMinute, fontLarge
	 * secondOfDay, fontBody minuteOfHour, fontTitle minuteOfDay, shapeRound hourOfDay, shapeSquare
	 * clockhourOfDay, shapeOval hourOfHalfday, shapeArrow clockhourOfHalfday, lineThin halfdayOfDay,
	 * lineThick dayOfWeek, paintTop dayOfMonth, paintBottom dayOfYear, paintLeft weekOfWeekyear,
	 * paintRight weekyear, paintStart weekyearOfCentury, paintEnd monthOfYear, paintFront year,
	 * paintBack yearOfEra, paintCenter yearOfCentury, paintMiddle centuryOfEra, paintOuter era.
	 */
	public transient int flags;
	/**
	 * The slots are transient, so default Java serialization skips them.
	 */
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
	 * Read by initialize, by the getDateTimeMillis overloads and by getZone.
	 */
	public final Chronology delegate;
	public final Object owner;
	
	/**
	 * initialize runs inside this constructor, so a subclass's configure executes before that
	 * subclass's own constructor body and field initializers, and it must not rely on state they
	 * set.
	 */
	public DelegatingProvider(Chronology base, Object param) {
		delegate = base;
		owner = param;
		initialize();
	}

	/**
	 * Receives a Builder already holding the delegate's supported fields. Assigning a field
	 * replaces it, leaving it keeps the delegate's, and setting it to null selects the superclass
	 * default.
	 */
	public abstract void configure(Builder configurator);

	/**
	 * Can be called again: it builds a fresh Builder, calls configure again and overwrites every
	 * slot and flags.
	 */
	public final void initialize() {
		Builder configurator = new Builder();
		Chronology base = delegate;
		// Without a delegate the Builder stays all null, so every slot not set by configure comes
		// from the superclass.
		if (base != null) {
			// copyFrom reads every field getter of the delegate once.
			configurator.copyFrom(base);
		}
		// Runs after copyFrom, so assignments made in configure override the delegate's fields.
		configure(configurator);
		
		// super.millis() and the similar calls reach the superclass implementations, not this
		// class's final getters, which would return the slots still being filled.
		colorDefault = configurator.colorDefault != null ? configurator.colorDefault : super.millis();
		colorLight = configurator.colorLight != null ? configurator.colorLight : super.seconds();
		colorDark = configurator.colorDark != null ? configurator.colorDark : super.minutes();
		colorAccent = configurator.colorAccent != null ? configurator.colorAccent : super.hours();
		colorSecondary = configurator.colorSecondary != null ? configurator.colorSecondary : super.halfdays();
		colorBorder = configurator.colorBorder != null ? configurator.colorBorder : super.days();
		colorHighlight = configurator.colorHighlight != null ? configurator.colorHighlight : super.weeks();
		colorShadow = configurator.colorShadow != null ? configurator.colorShadow : super.weekyears();
		colorText = configurator.colorText != null ? configurator.colorText : super.months();
		colorHint = configurator.colorHint != null ? configurator.colorHint : super.years();
		colorLink = configurator.colorLink != null ? configurator.colorLink : super.centuries();
		colorMuted = configurator.colorMuted != null ? configurator.colorMuted : super.eras();
		
		// A delegate field that reports itself unsupported never reaches the Builder, so unless
		// configure sets it, its slot gets the superclass default here.
		iconStart = configurator.iconStart != null ? configurator.iconStart : super.millisOfSecond();
		iconEnd = configurator.iconEnd != null ? configurator.iconEnd : super.millisOfDay();
		fontSmall = configurator.fontSmall != null ? configurator.fontSmall : super.secondOfMinute();
		fontLarge = configurator.fontLarge != null ? configurator.fontLarge : super.secondOfDay();
		fontBody = configurator.fontBody != null ? configurator.fontBody : super.minuteOfHour();
		fontTitle = configurator.fontTitle != null ? configurator.fontTitle : super.minuteOfDay();
		shapeRound = configurator.shapeRound != null ? configurator.shapeRound : super.hourOfDay();
		shapeSquare = configurator.shapeSquare != null ? configurator.shapeSquare : super.clockhourOfDay();
		shapeOval = configurator.shapeOval != null ? configurator.shapeOval : super.hourOfHalfday();
		shapeArrow = configurator.shapeArrow != null ? configurator.shapeArrow : super.clockhourOfHalfday();
		lineThin = configurator.lineThin != null ? configurator.lineThin : super.halfdayOfDay();
		lineThick = configurator.lineThick != null ? configurator.lineThick : super.dayOfWeek();
		
		paintTop = configurator.paintTop != null ? configurator.paintTop : super.dayOfMonth();
		paintBottom = configurator.paintBottom != null ? configurator.paintBottom : super.dayOfYear();
		paintLeft = configurator.paintLeft != null ? configurator.paintLeft : super.weekOfWeekyear();
		paintRight = configurator.paintRight != null ? configurator.paintRight : super.weekyear();
		paintStart = configurator.paintStart != null ? configurator.paintStart : super.weekyearOfCentury();
		paintEnd = configurator.paintEnd != null ? configurator.paintEnd : super.monthOfYear();
		paintFront = configurator.paintFront != null ? configurator.paintFront : super.year();
		paintBack = configurator.paintBack != null ? configurator.paintBack : super.yearOfEra();
		paintCenter = configurator.paintCenter != null ? configurator.paintCenter : super.yearOfCentury();
		paintMiddle = configurator.paintMiddle != null ? configurator.paintMiddle : super.centuryOfEra();
		// Every one of the 35 slots has been assigned by this point, either from the Builder or
		// from the superclass.
		paintOuter = configurator.paintOuter != null ? configurator.paintOuter : super.era();
		
		// bits telling which groups of fields are shared with the delegate
		int flags = 0;
		// A bit is set only when the slot is the very same object the delegate returns; an equal
		// but separate field instance leaves the bit clear.
		base = delegate;
		if (base != null) {
			// All four time-of-day fields must match for bit 1, and one replaced field, such as
			// minuteOfHour, clears it.
			if (shapeRound == base.hourOfDay() &&
					fontBody == base.minuteOfHour() &&
					fontSmall == base.secondOfMinute() &&
					iconStart == base.millisOfSecond()) {
				// Example: a configure that sets only fontBody leaves bit 1 clear, so the
				// seven-argument getDateTimeMillis computes through the base.
				flags |= 1;
			}
			
			if (iconEnd == base.millisOfDay()) {
				// Bit 2 depends on millisOfDay alone, the one time field the four-argument
				// overload takes.
				flags |= 2;
			}
			
			// Only year, monthOfYear and dayOfMonth are compared for bit 4, so dayOfYear, weekyear
			// and the other date fields may differ without clearing it.
			if (paintFront == base.year() &&
					paintEnd == base.monthOfYear() &&
					paintTop == base.dayOfMonth()) {
				flags |= 4;
			}
		}
		
		// The local is complete before it is stored; with no delegate it stays 0.
		this.flags = flags;
	}
	
	/**
	 * Collects field choices for initialize. Every field starts null, and null means the slot
	 * takes the superclass default.
	 */
	public static final class Builder {
		
		public DateTimeField shapeOval;
		public DateTimeField paintStart;
		/**
		 * The fields are declared in no particular order; the class comment's map ties each one to
		 * its Chronology field.
		 */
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
		 * Null and unsupported fields both count as invalid, so copyFrom never copies them.
		 */
		public static boolean isValidPaint(DateTimeField field) {
			return field == null ? false : field.isSupported();
		}
		
		/**
		 * Applies the same rule to duration fields.
		 */
		public static boolean isValidColor(DurationField field) {
			return field == null ? false : field.isSupported();
		}

		/**
		 * Copies each of the delegate's twelve duration and twenty-three date-time fields into the
		 * matching Builder field when it is supported. An unsupported one leaves the Builder field
		 * unchanged, which for a fresh Builder is null.
		 */
		public void copyFrom(Chronology base) {
			DurationField value;
			if (isValidColor(value = base.millis())) {
				colorDefault = value;
			}
			
			if (isValidColor(value = base.seconds())) {
				colorLight = value;
			}
			
			if (isValidColor(value = base.minutes())) {
				colorDark = value;
			}
			
			if (isValidColor(value = base.hours())) {
				colorAccent = value;
			}
			
			if (isValidColor(value = base.halfdays())) {
				colorSecondary = value;
			}
			
			if (isValidColor(value = base.days())) {
				colorBorder = value;
			}
			
			if (isValidColor(value = base.weeks())) {
				colorHighlight = value;
			}
			
			if (isValidColor(value = base.weekyears())) {
				colorShadow = value;
			}
			
			if (isValidColor(value = base.months())) {
				colorText = value;
			}
			
			if (isValidColor(value = base.years())) {
				colorHint = value;
			}
			
			if (isValidColor(value = base.centuries())) {
				colorLink = value;
			}
			
			if (isValidColor(value = base.eras())) {
				colorMuted = value;
			}
			
			// Date-time fields use the same test, each going into the slot the class's field map
			// names.
			DateTimeField paint;
			if (isValidPaint(paint = base.millisOfSecond())) {
				iconStart = paint;
			}
			
			if (isValidPaint(paint = base.millisOfDay())) {
				iconEnd = paint;
			}
			
			if (isValidPaint(paint = base.secondOfMinute())) {
				fontSmall = paint;
			}
			
			if (isValidPaint(paint = base.secondOfDay())) {
				fontLarge = paint;
			}
			
			if (isValidPaint(paint = base.minuteOfHour())) {
				fontBody = paint;
			}
			
			if (isValidPaint(paint = base.minuteOfDay())) {
				fontTitle = paint;
			}
			
			// hourOfDay copied here is one of the four fields later compared for bit 1.
			if (isValidPaint(paint = base.hourOfDay())) {
				shapeRound = paint;
			}
			
			if (isValidPaint(paint = base.clockhourOfDay())) {
				shapeSquare = paint;
			}
			
			if (isValidPaint(paint = base.hourOfHalfday())) {
				shapeOval = paint;
			}
			
			if (isValidPaint(paint = base.clockhourOfHalfday())) {
				shapeArrow = paint;
			}
			
			if (isValidPaint(paint = base.halfdayOfDay())) {
				lineThin = paint;
			}
			
			if (isValidPaint(paint = base.dayOfWeek())) {
				lineThick = paint;
			}
			
			if (isValidPaint(paint = base.dayOfMonth())) {
				paintTop = paint;
			}
			
			if (isValidPaint(paint = base.dayOfYear())) {
				paintBottom = paint;
			}
			
			if (isValidPaint(paint = base.weekOfWeekyear())) {
				paintLeft = paint;
			}
			
			if (isValidPaint(paint = base.weekyear())) {
				paintRight = paint;
			}
			
			if (isValidPaint(paint = base.weekyearOfCentury())) {
				paintStart = paint;
			}
			
			if (isValidPaint(paint = base.monthOfYear())) {
				paintEnd = paint;
			}
			
			// year, monthOfYear and dayOfMonth copied here are the fields later compared for bit
			// 4, so leaving them unchanged keeps that bit set unless configure replaces them.
			if (isValidPaint(paint = base.year())) {
				paintFront = paint;
			}
			
			if (isValidPaint(paint = base.yearOfEra())) {
				paintBack = paint;
			}
			
			if (isValidPaint(paint = base.yearOfCentury())) {
				paintCenter = paint;
			}
			
			if (isValidPaint(paint = base.centuryOfEra())) {
				paintMiddle = paint;
			}
			
			if (isValidPaint(paint = base.era())) {
				paintOuter = paint;
			}
		}
	}
}
