package com.github.garrofen.cache.config;

import org.springframework.context.annotation.Configuration;

/**
 * 多级缓存自动配置，redis 配置在其之前加载
 */
@Configuration
public class LayeringCacheAutoConfig {
}
