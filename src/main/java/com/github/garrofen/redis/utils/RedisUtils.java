package com.github.garrofen.redis.utils;

/**
 * redis 工具类
 */
public class RedisUtils {
}
