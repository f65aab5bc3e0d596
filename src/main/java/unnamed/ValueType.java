package unnamed;

/**
 * Profile types of the FIT fields this copy of the profile defines.
 */
public enum ValueType {
    ENUM,
    SINT8,
    UINT8,
    SINT16,
    UINT16,
    SINT32,
    UINT32,
    STRING,
    DATE_TIME,
    MESSAGE_INDEX,
    SPORT,
    SUB_SPORT,
    COURSE_CAPABILITIES
}
