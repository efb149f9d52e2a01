/*
 * Wraps a LanguagePack and turns its string translations into Adventure Components. The name,
 * support, contains and global-variable methods forward unchanged to the parent. Each translate
 * overload first asks basic(), which is that same parent, for the raw string with identical
 * arguments. It then parses that string with the serializer fixed at construction. Lookup,
 * argument insertion and variable substitution therefore all happen in the parent before any
 * component exists.
 */
package net.renvetor.meybee.api.i18n;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.ComponentSerializer;
import net.renvetor.meybee.api.adventure.ComponentSerializers;

import org.jetbrains.annotations.NotNull;

/**
 * Represents a language pack for components
 */
public class DefaultAdventureLanguagePack implements AdventureLanguagePack {

    private final LanguagePack parent;
    private final ComponentSerializer<Component, Component, String> componentSerializer;

    /**
     * Creates a new instance of {@link DefaultAdventureLanguagePack}
     *
     * @param parent The parent {@link LanguagePack}
     */
    public DefaultAdventureLanguagePack(LanguagePack parent) {
        this.parent = parent;
        // Every instance uses this shared constant, so changing it changes how all component
        // translations are parsed.
        componentSerializer = ComponentSerializers.MINI_MESSAGE_AND_LEGACY_COMPONENT_SERIALIZER;
    }

    @Override
    @NotNull
    public LanguagePack basic() {
        return parent;
    }

    @Override
    @NotNull
    public String getName() {
        return parent.getName();
    }

    @Override
    public boolean isSupported(@NotNull Locale locale) {
        return parent.isSupported(locale);
    }

    @Override
    public boolean contains(@NotNull Locale locale, @NotNull String key) {
        return parent.contains(locale, key);
    }

    @Override
    @NotNull
    public Component translate(@NotNull Locale locale, @NotNull String key, @NotNull Object... args) {
        // Arguments are already inserted into the raw string here, so their text is parsed by the
        // serializer along with the template's own formatting.
        String rawTranslation = basic().translate(locale, key, args);
        return componentSerializer.deserialize(rawTranslation);
    }

    @Override
    @NotNull
    public Component translate(@NotNull Locale locale, @NotNull Map<String, Object> variables, @NotNull String key,
                               Object... args) {
        String rawTranslation = basic().translate(locale, variables, key, args);
        return componentSerializer.deserialize(rawTranslation);
    }

    @Override
    @NotNull
    public Component translate(@NotNull UUID player, @NotNull String key, Object... args) {
        // Resolving the player's locale is left entirely to the parent; this class keeps no locale
        // state of its own.
        String rawTranslation = basic().translate(player, key, args);
        return componentSerializer.deserialize(rawTranslation);
    }

    @Override
    @NotNull
    public Component translate(@NotNull UUID player, @NotNull Map<String, Object> variables, @NotNull String key,
                               Object... args) {
        String rawTranslation = basic().translate(player, variables, key, args);
        return componentSerializer.deserialize(rawTranslation);
    }

    @Override
    public void setGlobalVariable(@NotNull String variable, @NotNull String value) {
        // The variable is stored on the parent, so it also shows up in the parent's plain string
        // translations, not only in components.
        parent.setGlobalVariable(variable, value);
    }
}
