/*
 * Converts between Adventure components and strings that may mix MiniMessage tags with § legacy
 * codes. Each direction chains the two serializers. Legacy parsing turns § codes into styles,
 * MiniMessage serialization writes those styles as tags, and unescape removes the backslashes that
 * MiniMessage puts before literal '<'.
 */
package net.renvetor.meybee.api.adventure;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.ComponentSerializer;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.jetbrains.annotations.NotNull;

public class MiniMessageAndLegacyComponentSerializer implements ComponentSerializer<Component, Component, String> {

    private final MiniMessage miniMessageSerializer;
    private final LegacyComponentSerializer legacyComponentSerializer;

    public MiniMessageAndLegacyComponentSerializer(MiniMessage miniMessageSerializer, LegacyComponentSerializer legacyComponentSerializer) {
        this.miniMessageSerializer = miniMessageSerializer;
        this.legacyComponentSerializer = legacyComponentSerializer;
    }

    public MiniMessageAndLegacyComponentSerializer() {
        this(MiniMessage.miniMessage(), ComponentSerializers.LEGACY_COMPONENT_SERIALIZER);
    }

    @Override
    @NotNull
    public Component deserialize(@NotNull String input) {
        // Legacy parsing keeps MiniMessage tags as plain text, so serializing writes them as
        // \<bold>. Unescaping restores <bold>, and the final parse applies it as a tag together
        // with the § styles.
        TextComponent legacyDeserialized = legacyComponentSerializer.deserialize(input);

        String miniMessageSerialized = miniMessageSerializer.serialize(legacyDeserialized);

        return miniMessageSerializer.deserialize(unescape(miniMessageSerialized));
    }

    /**
     * Rules: a backslash before '<' becomes just '<'. A backslash before any other character is
     * dropped, and that character is then handled normally. A trailing backslash is kept. Example:
     * "\\x\\<a\\" becomes "x<a\\".
     */
    public static String unescape(String input) {
        StringBuilder stringBuilder = new StringBuilder(input.length());

        char[] charArray = input.toCharArray();

        for (int i = 0; i < charArray.length; i++) {
            char c = charArray[i];

            if (c == '\\' && i + 1 < charArray.length) {
                char nextChar = charArray[i + 1];

                if (nextChar == '<') {
                    stringBuilder.append(nextChar);
                    i++;
                }
            } else {
                stringBuilder.append(c);
            }
        }

        return stringBuilder.toString();
    }

    @Override
    @NotNull
    public String serialize(@NotNull Component component) {
        // § codes found in the component's text are parsed as legacy styles, so the second
        // serialization emits them as MiniMessage tags. The tags of the first serialization come
        // back escaped as \<, so they are unescaped as in deserialize.
        String miniMessageSerialized = miniMessageSerializer.serialize(component);
        TextComponent legacyDeserialized = legacyComponentSerializer.deserialize(miniMessageSerialized);

        return unescape(miniMessageSerializer.serialize(legacyDeserialized));
    }
}
