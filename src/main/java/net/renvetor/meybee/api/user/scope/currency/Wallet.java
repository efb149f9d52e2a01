/*
 * Maps currency keys to Currency objects, creating missing ones on first access, and round-trips
 * balances through a JsonDocument for the cloud cache. createDocument writes every balance plus
 * this process's localId. receiveDocument ignores documents carrying that same id and otherwise
 * overwrites balances without touching differences. An update-only wallet creates its currencies
 * with possibleUpdate set, so WalletPublisher also folds their differences into the user's loaded
 * wallet.
 */
package net.renvetor.meybee.api.user.scope.currency;

import de.dytanic.cloudnet.common.document.gson.JsonDocument;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.renvetor.meybee.api.user.scope.publisher.cache.CloudCacheJson;

public class Wallet implements CloudCacheJson {

    /**
     * onlyForUpdate is set before the key is created, so the currency gets possibleUpdate; for
     * example, createUpdate("coins", 5) yields value 5 and valueDiff 5.
     */
    public static Wallet createUpdate(String key, int value) {
        Wallet wallet = createUpdate();
        wallet.getCurrency(key).increase(value);
        return wallet;
    }

    public static Wallet createUpdate() {
        return new Wallet().onlyForUpdate();
    }

    /**
     * Random once per class load; receiveDocument compares against it to drop documents this
     * process wrote itself.
     */
    private static final UUID LOCAL_ID = UUID.randomUUID();

    private final Map<String, Currency> currencyMap;

    private boolean onlyForUpdate;

    public Wallet(Map<String, Currency> currencyMap) {
        // The entries are copied into a concurrent map, but the Currency instances are shared with
        // the given map.
        this.currencyMap = new ConcurrentHashMap<>(currencyMap);
    }

    public Wallet() {
        currencyMap = new ConcurrentHashMap<>();
    }

    public Currency getCurrency(String key) {
        return this.currencyMap.computeIfAbsent(key, s -> {
            // The flag only affects currencies created after it is set; existing entries keep
            // their possibleUpdate.
            if (onlyForUpdate) {
                return new Currency();
            }
            return new Currency(0);
        });
    }

    public Collection<String> getKeys() {
        return this.currencyMap.keySet();
    }

    @Override
    public JsonDocument createDocument() {
        JsonDocument document = new JsonDocument();
        for (String key : this.getKeys()) {
            Currency currency = this.currencyMap.get(key);
            document.append(key, currency.getValue());
        }
        document.append("localId", LOCAL_ID.toString());
        return document;
    }

    @Override
    public void receiveDocument(JsonDocument document) {
        if (document.contains("localId")) {
            String localId = document.getString("localId");
            if (LOCAL_ID.toString().equals(localId)) {
                return;
            }
        }
        for (String key : document.keys()) {
            // The local id is metadata, not a currency
            if ("localId".equals(key)) {
                continue;
            }
            // Only the balance is set and valueDiff is left alone, so values received from the
            // cache are not published back as changes.
            this.getCurrency(key).value.set(document.getInt(key));
        }
    }

    public Wallet onlyForUpdate() {
        this.onlyForUpdate = true;
        return this;
    }
}
