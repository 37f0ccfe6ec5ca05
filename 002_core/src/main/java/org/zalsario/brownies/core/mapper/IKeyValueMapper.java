package org.zalsario.brownies.core.mapper;

/**
 * Maps the value stored under a key to another value.
 */
@FunctionalInterface
public interface IKeyValueMapper {

	Object getValue(String key, Object value);

}
