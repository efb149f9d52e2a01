/*
 * Pairs a Status with an optional data object, where null data means no data. Static factories
 * build instances; callers check containsData first, because getRawData, readData and getDataClass
 * throw IllegalStateException when data is null. ResultPacketTranslator serializes instances
 * through getStatus, containsData and getRawData.
 */
package net.renvetor.meybee.api.protocol.result;

import com.google.common.base.MoreObjects;

import lombok.Getter;

import net.renvetor.meybee.api.protocol.PacketObjectTranslator;

public class Result implements PacketObjectTranslator.Translatable {
    @Getter
    private Status status;
    private Object data;

    protected Result(Status status, Object data) {
        this.status = status;
        this.data = data;
    }

    /**
     * Leaves status null as well as data, so for empty() isOk is false and getStatus returns null.
     */
    protected Result() {
    }

    public boolean isStatus(Status status) {
        return this.status == status;
    }

    public boolean isOk() {
        return this.status == Status.OK;
    }

    public boolean containsData() {
        return data != null;
    }

    public Object getRawData() {
        if (containsData()) {
            return data;
        } else {
            throw new IllegalStateException("No data available");
        }
    }

    /**
     * clazz is never consulted and the cast is unchecked, so a mismatched type shows up only as a
     * ClassCastException where the caller uses the returned value.
     */
    public <T> T readData(Class<T> clazz) {
        if (containsData()) {
            return (T) data;
        } else {
            throw new IllegalStateException("No data available");
        }
    }

    public Class<?> getDataClass() {
        if (containsData()) {
            return data.getClass();
        } else {
            throw new IllegalStateException("No data available");
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("status", status)
                .add("data", data)
                .toString();
    }

    public static Result empty() {
        return new Result();
    }

    public static <T> Result createOk(T data) {
        return new Result(Status.OK, data);
    }

    /**
     * Same as createOk(null): an OK result with no data.
     */
    public static Result createOk() {
        return new Result(Status.OK, null);
    }

    public static Result createServerError() {
        return create(Status.INTERNAL_SERVER_ERROR);
    }

    public static <T> Result create(Status status, T data) {
        return new Result(status, data);
    }

    public static Result create(Status status) {
        return new Result(status, null);
    }
}
