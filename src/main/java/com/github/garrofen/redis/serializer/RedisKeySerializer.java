/*
 * Keys become the UTF-8 bytes of their String.valueOf form and come back as Strings. So an Integer
 * key 42 is stored as "42" and deserializes as the String "42", not as an Integer.
 */
package com.github.garrofen.redis.serializer;

import java.nio.charset.StandardCharsets;

import org.springframework.data.redis.serializer.RedisSerializer;

/**
 * redis key 序列化器，key 以其字符串形式的 UTF-8 字节存储
 */
public class RedisKeySerializer implements RedisSerializer<Object> {

    /**
     * 序列化 key
     *
     * @param key key，非字符串时取 String.valueOf
     * @return UTF-8 字节，key 为 null 时返回 null
     */
    @Override
    public byte[] serialize(Object key) {
        return key == null ? null : String.valueOf(key).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * 反序列化 key
     *
     * @param bytes 字节
     * @return 字符串，bytes 为 null 时返回 null
     */
    @Override
    public Object deserialize(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }
}
