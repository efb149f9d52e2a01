/*
 * Persists wallet differences to a currencies table keyed by player and type, and loads balances
 * back by summing rows. publish_ drains each currency's difference. If a CurrencyPublishDelegator
 * is registered for the key, the difference goes to it; otherwise it is added to the loaded wallet
 * for update-only currencies and written with an UPDATE, followed by an INSERT when no row
 * matched. On an SQL failure, the differences not yet written are restored before a
 * RuntimeException is thrown. feedMoogle is a hook that receives each delegated difference and
 * each nonzero written one.
 */
package net.renvetor.meybee.api.user.scope.currency;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.renvetor.meybee.api.Meybee;
import net.renvetor.meybee.api.user.scope.UserScope;
import net.renvetor.meybee.api.user.scope.publisher.DatabasePublisher;

public class WalletPublisher extends DatabasePublisher<Wallet> {

    public WalletPublisher(String databaseKey) {
        super(databaseKey);
    }

    public WalletPublisher() {
        // Uses the database key "global".
        this("global");
    }

    @Override
    public void publish_(Connection connection, UserScope<Wallet> userScope, Wallet wallet) throws SQLException {
        Map<String, Integer> diffMap = new HashMap<>();
        for (String key : wallet.getKeys()) {
            Currency currency = wallet.getCurrency(key);
            // Draining with getAndSet(0) means any increase made after this point is kept for the
            // next publish instead of being lost.
            int valueDiff = currency.valueDiff.getAndSet(0);

            Optional<CurrencyPublishDelegator> delegatorOptional = Meybee.getInstance().findProvider(CurrencyPublishDelegator.class, key);
            if (delegatorOptional.isPresent()) {
                CurrencyPublishDelegator delegator = delegatorOptional.get();
                // A delegated difference skips both the loaded-wallet update and the SQL batch,
                // and feedMoogle is called even when the difference is zero.
                delegator.delegate(userScope.getUser(), currency, valueDiff);
                this.feedMoogle(userScope.getUser().getUniqueId(), key, valueDiff);
                continue;
            }

            // Only the loaded wallet's balance is raised, not its valueDiff, so the change is
            // reflected locally without being written a second time.
            if (currency.possibleUpdate && userScope.hasValueLoaded()) {
                Wallet loadedValue = userScope.getValueSyncSilent();
                loadedValue.getCurrency(key).value.addAndGet(valueDiff);
            }
            // Zero differences are kept and still run through the UPDATE.
            diffMap.put(key, valueDiff);
        }

        // Tracks the keys not yet written, so the catch block restores only those; for example,
        // with {a:3, b:-2} and a failure on b, only b gets its -2 back.
        Map<String, Integer> unwritten = new HashMap<>(diffMap);
        try (PreparedStatement update = connection.prepareStatement("UPDATE currencies SET value=value+? WHERE player=? AND type=?;");
             PreparedStatement insert = connection.prepareStatement("INSERT INTO currencies VALUES (?, ?, ?);")) {
            for (Map.Entry<String, Integer> entry : diffMap.entrySet()) {
                // No row will be updated if the user
                // does not already have this currency type.
                update.setInt(1, entry.getValue());
                update.setString(2, userScope.getUser().getUniqueId().toString());
                update.setString(3, entry.getKey());
                // Because the method above returns the number of
                // updated rows, we are able to use this value to see
                // if the player already owns this type and if not,
                // we can just create it with the custom value.
                if (update.executeUpdate() == 0) {
                    // The INSERT relies on the table's column order being player, type, value.
                    insert.setString(1, userScope.getUser().getUniqueId().toString());
                    insert.setString(2, entry.getKey());
                    insert.setInt(3, entry.getValue());
                    insert.executeUpdate();
                }
                // A key is removed only after its UPDATE or INSERT has succeeded.
                unwritten.remove(entry.getKey());
            }
        } catch (SQLException exception) {
            // The differences not yet written are put back, so the next publish writes them.
            unwritten.forEach((key, valueDiff) -> wallet.getCurrency(key).valueDiff.addAndGet(valueDiff));
            throw new RuntimeException("Error publishing user wallet for " + userScope.getUser().getUniqueId(), exception);
        }

        // Runs only after every write has succeeded, and skips zero differences.
        for (Map.Entry<String, Integer> entry : diffMap.entrySet()) {
            if (entry.getValue() != 0) {
                this.feedMoogle(userScope.getUser().getUniqueId(), entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Empty hook for subclasses, called once per published currency change.
     */
    protected void feedMoogle(UUID player, String currency, int amount) { }


    @Override
    public Wallet load_(Connection connection, UserScope<Wallet> userScope) throws SQLException {
        Wallet result = new Wallet();
        try (PreparedStatement select = connection.prepareStatement("SELECT type, value FROM currencies WHERE player=?;")) {
            select.setString(1, userScope.getUser().getUniqueId().toString());
            ResultSet resultSet = select.executeQuery();
            while (resultSet.next()) {
                String type = resultSet.getString("type");
                int value = resultSet.getInt("value");
                // Adding rather than setting means several rows of the same type sum into one
                // balance; a plain Wallet is used, so these currencies have possibleUpdate false.
                result.getCurrency(type).value.addAndGet(value);
            }
            return result;
        }
    }
}
