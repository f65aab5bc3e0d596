package unnamed;

public class ListenerPlaceholder implements am1 {}
