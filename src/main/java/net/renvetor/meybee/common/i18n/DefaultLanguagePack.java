/*
 * Holds translations per locale plus global variables and renders messages from them. translate
 * finds the text for a locale and key, fills positional arguments with MessageFormat, then
 * replaces %name% variables, per-call values first and global values after. The UUID overloads
 * first work out the player's locale from the user repository and fall back to the default locale.
 */
package net.renvetor.meybee.common.i18n;

import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import net.renvetor.meybee.api.Meybee;
import net.renvetor.meybee.api.i18n.AdventureLanguagePack;
import net.renvetor.meybee.api.i18n.DefaultAdventureLanguagePack;
import net.renvetor.meybee.api.i18n.LanguagePack;
import net.renvetor.meybee.api.i18n.LanguageRepository;
import net.renvetor.meybee.api.user.User;
import net.renvetor.meybee.api.user.UserRepository;
import net.renvetor.meybee.api.user.scope.UserScope;

import org.jetbrains.annotations.NotNull;

public class DefaultLanguagePack implements LanguagePack {

    private final String name;
    /**
     * The outer map is copied at construction, but the per-locale maps are the caller's own.
     */
    private final Map<Locale, Map<String, String>> translations;
    private final Map<String, Object> globalVariables;
    /**
     * Created on the first adventure() call and reused afterwards.
     */
    private AdventureLanguagePack adventure;

    public DefaultLanguagePack(@NotNull String name, @NotNull Map<Locale, Map<String, String>> translations) {
        this.name = name;
        this.translations = Maps.newConcurrentMap();
        this.translations.putAll(translations);
        this.globalVariables = Maps.newConcurrentMap();
    }

    @Override
    @NotNull
    public AdventureLanguagePack adventure() {
        if (this.adventure == null) {
            this.adventure = new DefaultAdventureLanguagePack(this);
        }
        return this.adventure;
    }

    @Override
    @NotNull
    public String getName() {
        return this.name;
    }

    @Override
    public boolean isSupported(@NotNull Locale locale) {
        return this.translations.containsKey(locale);
    }

    @Override
    public boolean contains(@NotNull Locale locale, @NotNull String key) {
        return this.isSupported(locale) && this.translations.get(locale).containsKey(key);
    }

    @Override
    @NotNull
    public String translate(@NotNull Locale locale, @NotNull String key, Object... args){
        return this.translate(locale, Collections.emptyMap(), key, args);
    }

    @Override
    @NotNull
    public String translate(@NotNull Locale locale, @NotNull Map<String, Object> variables, @NotNull String key, Object... args) {
        // A missing locale or key returns the key itself, with any arguments appended. For
        // example, key "greet" with args 1 and null gives "greet:1;null".
        if (!this.contains(locale, key)) {
            if (args == null || args.length == 0) {
                return key;
            }
            return key + ":" + Arrays.stream(args).map(o -> (o == null ? "null" : o.toString())).collect(Collectors.joining(";"));
        }
        String translation = this.translations.get(locale).get(key);
        MessageFormat messageFormat = new MessageFormat(translation, locale);
        // With no arguments the raw text is returned, so MessageFormat quoting is not applied;
        // "it''s" keeps both quotes.
        String formatted = args.length == 0 ? translation : messageFormat.format(args);
        // Per-call variables are replaced before global ones, so a per-call value wins over a
        // global of the same name. For example, "Hi %count%" with count=3 gives "Hi 3"; a null
        // value is written as "null".
        for (String variable : variables.keySet()) {
            formatted = formatted.replace(this.formatVariable(variable), Objects.toString(variables.get(variable)));
        }
        for (String variable : this.globalVariables.keySet()) {
            formatted = formatted.replace(this.formatVariable(variable), Objects.toString(this.globalVariables.get(variable)));
        }
        return formatted;
    }

    @Override
    @NotNull
    public String translate(@NotNull UUID player, @NotNull String key, Object... args) {
        return this.translate(this.getPlayerLocaleSync(player), key, args);
    }

    @Override
    @NotNull
    public String translate(@NotNull UUID player, @NotNull Map<String, Object> variables, @NotNull String key, Object... args) {
        return this.translate(this.getPlayerLocaleSync(player), variables, key, args);
    }

    /**
     * Returns the default locale for an unregistered user or a language scope not yet loaded, so
     * this never waits for the value to load.
     */
    protected Locale getPlayerLocaleSync(UUID player) {
        UserRepository userRepository = Meybee.getInstance().getProvider(UserRepository.class);
        if (!userRepository.isUserRegistered(player)) {
            return Meybee.getInstance().getProvider(LanguageRepository.class).getDefaultLocale();
        }
        User user = Meybee.getInstance().getProvider(UserRepository.class).getUser(player);
        UserScope<Locale> userScope = user.getUserScope(User.LANGUAGE_KEY);
        if (!userScope.hasValueLoaded()) {
            return Meybee.getInstance().getProvider(LanguageRepository.class).getDefaultLocale();
        }
        return userScope.getValueSyncSilent();
    }

    @Override
    public void setGlobalVariable(@NotNull String variable, @NotNull String value) {
        this.globalVariables.put(variable, value);
    }

    private String formatVariable(String variable) {
        return '%' + variable + '%';
    }
}
