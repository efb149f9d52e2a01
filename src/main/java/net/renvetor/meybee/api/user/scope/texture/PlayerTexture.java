/*
 * Immutable pair of a skin texture value and its signature, with Lombok getters and a toString
 * listing both.
 */
package net.renvetor.meybee.api.user.scope.texture;

import com.google.common.base.MoreObjects;

import lombok.Getter;

/**
 * A skin texture: its value and the signature of that value.
 */
@Getter
public class PlayerTexture {

    private final String value;
    private final String signature;

    public PlayerTexture(String value, String signature) {
        this.value = value;
        this.signature = signature;
    }

    @Override
    public String toString() {
        // Both fields are printed in full, signature included.
        return MoreObjects.toStringHelper(this)
                .add("value", value)
                .add("signature", signature)
                .toString();
    }
}
