/*
 * Holds an integer balance together with a running total of the changes made since that total was
 * last drained. The increase, decrease and setValue methods move both counters, while setValue_
 * moves only the balance. WalletPublisher drains the total with getAndSet(0) and writes it out.
 * Each counter is atomic on its own, but the two are updated one after the other, not as one step.
 */
package net.renvetor.meybee.api.user.scope.currency;

import com.google.common.base.MoreObjects;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Tracks a value and, within it, the pending difference that WalletPublisher drains on publish.
 */
public class Currency {

    @Deprecated(forRemoval = true, since = "1.6.0")
    public static Currency createTransaction(int value) {
        // The no-arg constructor sets possibleUpdate, and decrease records the amount in both
        // counters; for example, createTransaction(5) gives value -5 and valueDiff -5.
        Currency currency = new Currency();
        currency.decrease(value);
        return currency;
    }

    protected final AtomicInteger value;
    final AtomicInteger valueDiff;

    public Currency(int value) {
        this.value = new AtomicInteger(value);
        this.valueDiff = new AtomicInteger();
    }

    public Currency() {
        this(0);
        // Only this constructor sets possibleUpdate; WalletPublisher checks it before adding the
        // drained difference into the user's loaded wallet.
        this.possibleUpdate = true;
    }

    protected boolean possibleUpdate;

    public int getValue() {
        return this.value.get();
    }

    public int getValueDiff() {
        return this.valueDiff.get();
    }

    public void increase(int value) {
        this.value.addAndGet(value);
        this.valueDiff.addAndGet(value);
    }

    public void decrease(int value) {
        this.increase(-value);
    }

    public void setValue(int value) {
        int currentValue = this.getValue();
        this.value.set(value);
        // The difference grows by the new value minus the old one; for example, going from 10 to 4
        // adds -(10 - 4) = -6.
        this.valueDiff.addAndGet(-(currentValue - value));
    }

    /**
     * Changes the balance without recording a difference, so the next publish does not write this
     * change.
     */
    void setValue_(int value) {
        this.value.set(value);
    }

    public boolean hasEnough(int value) {
        // Inclusive: a balance equal to the amount counts as enough.
        return this.getValue() >= value;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("value", value)
                .add("valueDiff", valueDiff)
                .toString();
    }
}
