package org.zalsario.brownies.core.function;

/**
 * Parses and formats values.
 *
 * @param <T> value type
 */
public interface IConverter<T> extends IParser<T>, IFormatter<T> {
}
