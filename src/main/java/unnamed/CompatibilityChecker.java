/*
 * CompatibilityChecker answers whether a message or a definition can be handled. Each check fails
 * as soon as it finds any extra entry, or any entry whose type code has a low five-bit value above
 * 13.
 */
package unnamed;

public class CompatibilityChecker implements MessageVisitor {

    @Override
    public boolean acceptMessage(MessageReader m) {
        // any extra field makes the message unsupported
        for (ExtraField extraField : m.getExtraFields()) {
            return false;
        }
        for (SensorProfile fdb : m.getFields()) {
            // Masking with 31 keeps only the low five bits, so higher flag bits are ignored. For
            // example 0x84 gives 4 and passes, while 0x8E gives 14 and is rejected.
            if ((fdb.getTypeCode() & 31) > 13) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean acceptField(DefinitionMessage field) {
        // any extra definition makes the definition unsupported
        for (ExtraDefinition extraDefinition : field.getExtraDefinitions()) {
            return false;
        }

        for (ColorValue devField : field.getFieldDefinitions()) {
            // Same five-bit test as for message fields: 0x8D masks to 13 and passes.
            if ((devField.getGreen() & 31) > 13) {
                return false;
            }
        }
        return true;
    }
}
