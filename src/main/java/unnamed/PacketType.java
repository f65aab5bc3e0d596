package unnamed;

/**
 * Kind of an APRS packet, from the first byte of its information field.
 */
public enum PacketType {
    T_UNSPECIFIED,
    T_POSITION,
    T_WX,
    T_ITEM,
    T_MESSAGE,
    T_OBJECT,
    T_STATCAPA,
    T_STATUS,
    T_QUERY,
    T_TELEMETRY,
    T_USERDEF,
    T_THIRDPARTY
}
