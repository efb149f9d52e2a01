/*
 * List of user data snapshots with lookups by UUID. Lookups scan the list in order and take the
 * first matching entry, so later duplicates are never returned.
 */
package net.renvetor.meybee.api.user.info;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

public class UserDataCollection extends ArrayList<OfflineUserData> {

	public UserDataCollection(int initialCapacity) {
		super(initialCapacity);
	}

	public UserDataCollection() {
		super();
	}

	public UserDataCollection(@NotNull Collection<? extends OfflineUserData> c) {
		super(c);
	}

	/**
	 * List.of rejects null elements, so an array containing null throws NullPointerException here.
	 */
	public UserDataCollection(@NotNull OfflineUserData[] userData) {
		super(List.of(userData));
	}

	@NotNull
	public OfflineUserData getUserData(@NotNull UUID uniqueId) {
		return findUserData(uniqueId).orElseThrow(() -> new IllegalArgumentException("No user data found for " + uniqueId));
	}

	@NotNull
	public Optional<OfflineUserData> findUserData(@NotNull UUID uniqueId) {
		// Linear scan; an empty Optional means no match, which getUserData turns into
		// IllegalArgumentException.
		return this.stream().filter(userData -> userData.getUniqueId().equals(uniqueId)).findFirst();
	}
}
