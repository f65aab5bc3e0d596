package unnamed;

import java.io.Serializable;

/**
 * Each DateTimeField accessor pairs a field type with the duration field from a sibling accessor.
 * Overriding a duration accessor therefore changes every field built on it.
 */
public abstract class ChronologyBase
  extends Chronology
  implements Serializable
{
  @Override
public DateTimeField A() {
    return FieldFactory.create(DateTimeFieldType.r(), z());
}
  
  @Override
public DateTimeField B() {
    return FieldFactory.create(DateTimeFieldType.t(), z());
}
  
  @Override
public DateTimeField C() {
    return FieldFactory.create(DateTimeFieldType.u(), F());
}
  
  @Override
public DateTimeField E() {
    return FieldFactory.create(DateTimeFieldType.v(), F());
}
  
  @Override
public DurationField F() {
    return DurationFactory.wrap(DurationFieldType.j());
}
  
  @Override
public DateTimeField G() {
    return FieldFactory.create(DateTimeFieldType.x(), H());
}
  
  @Override
public DurationField H() {
    return DurationFactory.wrap(DurationFieldType.m());
}
  
  @Override
public DateTimeField J() {
    return FieldFactory.create(DateTimeFieldType.z(), L());
}
  
  @Override
public DateTimeField K() {
    return FieldFactory.create(DateTimeFieldType.A(), L());
}
  
  @Override
public DurationField L() {
    return DurationFactory.wrap(DurationFieldType.n());
}
  
  @Override
public long N(ReadablePartial partial, long instant) {
    int i = 0;
    int count = partial.size();
    while (i < count) {
      DateTimeFieldType fieldType = partial.R(i);
      instant = fieldType.j(this).L(instant, partial.getValue(i));
      i++;
    }
    return instant;
  }
  
  @Override
public DateTimeField O() {
    return FieldFactory.create(DateTimeFieldType.B(), P());
}
  
  @Override
public DurationField P() {
    return DurationFactory.wrap(DurationFieldType.p());
}
  
  @Override
public DateTimeField R() {
    return FieldFactory.create(DateTimeFieldType.C(), T());
}
  
  @Override
public DateTimeField S() {
    return FieldFactory.create(DateTimeFieldType.E(), T());
}
  
  @Override
public DurationField T() {
    return DurationFactory.wrap(DurationFieldType.q());
}
  
  @Override
public DateTimeField W() {
    return FieldFactory.create(DateTimeFieldType.F(), Z());
}
  
  @Override
public DateTimeField X() {
    return FieldFactory.create(DateTimeFieldType.G(), Z());
}
  
  @Override
public DateTimeField Y() {
    return FieldFactory.create(DateTimeFieldType.H(), Z());
}
  
  @Override
public DurationField Z() {
    return DurationFactory.wrap(DurationFieldType.r());
}
  
  @Override
public DurationField a() {
    return DurationFactory.wrap(DurationFieldType.a());
}
  
  @Override
public DateTimeField b() {
    return FieldFactory.create(DateTimeFieldType.a(), a());
}
  
  @Override
public DateTimeField c() {
    return FieldFactory.create(DateTimeFieldType.b(), x());
}
  
  @Override
public DateTimeField d() {
    return FieldFactory.create(DateTimeFieldType.c(), x());
}
  
  @Override
public DateTimeField e() {
    return FieldFactory.create(DateTimeFieldType.d(), i());
}
  
  @Override
public DateTimeField f() {
    return FieldFactory.create(DateTimeFieldType.e(), i());
}
  
  @Override
public DateTimeField h() {
    return FieldFactory.create(DateTimeFieldType.f(), i());
}
  
  @Override
public DurationField i() {
    return DurationFactory.wrap(DurationFieldType.b());
}
  
  @Override
public DateTimeField j() {
    return FieldFactory.create(DateTimeFieldType.h(), m());
}
  
  @Override
public DurationField m() {
    return DurationFactory.wrap(DurationFieldType.c());
}
  
  @Override
public long n(int secondOfMinute, int monthOfYear, int dayOfMonth, int year) {
    long m = 0L;
    m = W().L(m, secondOfMinute);
    m = G().L(m, monthOfYear);
    m = e().L(m, dayOfMonth);
    return A().L(m, year);
  }
  
  @Override
public long p(int secondOfMinute, int monthOfYear, int dayOfMonth, int weekyear, int weekOfWeekyear, int yearOfEra, int dayOfYear) {
    long l = 0L;
    l = W().L(l, secondOfMinute);
    l = G().L(l, monthOfYear);
    l = e().L(l, dayOfMonth);
    l = u().L(l, weekyear);
    l = E().L(l, weekOfWeekyear);
    l = K().L(l, yearOfEra);
    return B().L(l, dayOfYear);
}
  
  @Override
public DateTimeField r() {
    return FieldFactory.create(DateTimeFieldType.n(), t());
}
  
  @Override
public DurationField t() {
    return DurationFactory.wrap(DurationFieldType.f());
}
  
  @Override
public DateTimeField u() {
    return FieldFactory.create(DateTimeFieldType.p(), x());
}
  
  @Override
public DateTimeField v() {
    return FieldFactory.create(DateTimeFieldType.q(), x());
}
  
  @Override
public DurationField x() {
    return DurationFactory.wrap(DurationFieldType.h());
}
  
  @Override
public DurationField z() {
    return DurationFactory.wrap(DurationFieldType.i());
}
}
