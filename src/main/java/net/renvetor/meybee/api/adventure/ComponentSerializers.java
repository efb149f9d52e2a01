/*
 * Shares one configured legacy serializer and one combined MiniMessage and legacy serializer as
 * constants, with accessor methods.
 */
package net.renvetor.meybee.api.adventure;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class ComponentSerializers {

    /**
     * Uses § as the style character, and reads and writes hex colours in the §x§R§R§G§G§B§B form.
     */
    public static final LegacyComponentSerializer LEGACY_COMPONENT_SERIALIZER = LegacyComponentSerializer.builder()
            .hexCharacter('#')
            .hexColors()
            .useUnusualXRepeatedCharacterHexFormat()
            .character('§')
            .build();

    /**
     * Must stay below LEGACY_COMPONENT_SERIALIZER, because its no-argument constructor reads that
     * field during static initialisation.
     */
    public static final MiniMessageAndLegacyComponentSerializer MINI_MESSAGE_AND_LEGACY_COMPONENT_SERIALIZER = new MiniMessageAndLegacyComponentSerializer();

    public static LegacyComponentSerializer legacyComponents() {
        return LEGACY_COMPONENT_SERIALIZER;
    }

    public static MiniMessageAndLegacyComponentSerializer miniMessageAndLegacyComponents() {
        return MINI_MESSAGE_AND_LEGACY_COMPONENT_SERIALIZER;
    }
}
