/*
 * Builds the Redis beans that the layering cache needs, from layering.cache.redis.* properties
 * injected into the fields below. A single GenericObjectPoolConfig feeds either the Jedis or the
 * Lettuce client configuration, chosen by layering.cache.redis-client, with Jedis used when that
 * property is absent. The client configuration and the mode-specific server configuration (single,
 * sentinel, cluster, or sharded for Jedis only) then build the connection factory named
 * layeringCacheConnectionFactory. That factory, a Jackson JSON value serializer with a restricted
 * type allow-list and RedisKeySerializer for keys are wired into the RedisTemplate.
 */
package com.github.garrofen.cache.config;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.jsontype.BasicPolymorphicTypeValidator;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.github.garrofen.redis.serializer.RedisKeySerializer;
import com.github.garrofen.redis.utils.RedisUtils;
import com.github.garrofen.util.StringUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigurationPackages;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.data.redis.connection.RedisClusterConfiguration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.RedisNode;
import org.springframework.data.redis.connection.RedisPassword;
import org.springframework.data.redis.connection.RedisSentinelConfiguration;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.jedis.JedisClientConfiguration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettuceClientConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettucePoolingClientConfiguration;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.Jackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.RedisSerializer;

import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.exceptions.JedisConnectionException;

/**
 * Ordered before LayeringCacheAutoConfig, so the beans defined here already exist when that
 * configuration checks for or injects them.
 */
@Configuration
@AutoConfigureBefore(LayeringCacheAutoConfig.class)
public class LayeringCacheSpringRedisAutoConfig {

    private static final Logger log = LoggerFactory.getLogger(LayeringCacheSpringRedisAutoConfig.class);

    /**
     * In single mode this is one host name; in sentinel and cluster mode it is a comma list such
     * as "h1:7000,h2" parsed by createNodes; in sharded mode each entry is parsed as a URI.
     */
    @Value("${layering.cache.redis.host}")
    private String hostName;

    @Value("${layering.cache.redis.port}")
    private int port;

    /**
     * Defaults to empty, which the config builders turn into RedisPassword.none() instead of an
     * empty password.
     */
    @Value("${layering.cache.redis.password:}")
    private String password;

    @Value("${layering.cache.redis.database}")
    private int database;

    /**
     * Applied to both the Jedis and the Lettuce client configuration.
     */
    @Value("${layering.cache.redis.ssl:false}")
    private boolean useSSL;

    /**
     * The switches compare this exactly against the lowercase constants, so a value like "Cluster"
     * does not select cluster mode and falls through to the default branch.
     */
    @Value("${layering.cache.redis.mode:single}")
    private String mode;

    /**
     * Read only by sentinelConfig, where it is the sentinel master name.
     */
    @Value("${layering.cache.redis.clusterName:none}")
    private String clusterName;

    @Value("${layering.cache.redis.jedis.pool.max-active:8}")
    private int maxActive;

    @Value("${layering.cache.redis.jedis.pool.max-idle:8}")
    private int maxIdle;

    @Value("${layering.cache.redis.jedis.pool.min-idle:0}")
    private int minIdle;

    @Value("${layering.cache.redis.jedis.pool.max-wait:1000}")
    private int maxWait;

    /**
     * Milliseconds; used as the connect timeout for Jedis but as the command timeout for Lettuce.
     */
    @Value("${layering.cache.redis.timeout:10000}")
    private long timeout;

    @Value("${layering.cache.redis.generic.pool.time-between-eviction-runs:1000}")
    private long timeBetweenEvictionRunsMillis;

    @Value("${layering.cache.redis.generic.pool.min-evictable-idle-timemillis:0}")
    private long minEvictableIdleTimeMillis;

    /**
     * In commons-pool a negative value means each eviction run tests ceil(idle / 1) objects, so -1
     * tests every idle connection.
     */
    @Value("${layering.cache.redis.generic.pool.num-tests-per-eviction-run:-1}")
    private int numTestsPerEvictionRun;

    @Value("${layering.cache.redis.generic.pool.max-waitmillis:1000}")
    private long maxWaitMillis;

    /**
     * Connections idle longer than this are evicted only while more than minIdle remain in the
     * pool.
     */
    @Value("${layering.cache.redis.generic.pool.soft-min-evictable-idle-timemillis:50000}")
    private long softMinEvictableIdleTimeMillis;

    @Value("${layering.cache.redis.generic.pool.test-on-borrow:false}")
    private boolean testOnBorrow;

    @Value("${layering.cache.redis.generic.pool.test-on-return:false}")
    private boolean testOnReturn;

    @Value("${layering.cache.redis.generic.pool.test-on-create:false}")
    private boolean testOnCreate;

    @Value("${layering.cache.redis.generic.pool.test-while-idle:true}")
    private boolean testWhileIdle;

    @Value("${layering.cache.redis.generic.pool.block-when-exhausted:true}")
    private boolean blockWhenExhausted;

    @Value("${layering.cache.redis.generic.pool.jmx-enabled:true}")
    private boolean jmxEnabled;

    /**
     * Used as the cluster's maximum number of redirects that are followed.
     */
    private static final int MAX_ATTEMPTS = 3;

    private static final String SENTINEL = "sentinel";
    private static final String CLUSTER = "cluster";
    private static final String SHARDED = "sharded";
    private static final String SINGLE = "single";

    /**
     * Shared pool settings; whichever client is active receives this same instance, and maxActive
     * becomes the pool's maxTotal.
     */
    @Bean
    public GenericObjectPoolConfig genericObjectPoolConfig() {
        GenericObjectPoolConfig genericObjectPoolConfig = new GenericObjectPoolConfig();
        genericObjectPoolConfig.setMaxIdle(maxIdle);
        genericObjectPoolConfig.setMinIdle(minIdle);
        genericObjectPoolConfig.setMaxTotal(maxActive);
        genericObjectPoolConfig.setTimeBetweenEvictionRunsMillis(timeBetweenEvictionRunsMillis);
        genericObjectPoolConfig.setMinEvictableIdleTimeMillis(minEvictableIdleTimeMillis);
        genericObjectPoolConfig.setNumTestsPerEvictionRun(numTestsPerEvictionRun);
        genericObjectPoolConfig.setMaxWaitMillis(maxWaitMillis);
        genericObjectPoolConfig.setSoftMinEvictableIdleTimeMillis(softMinEvictableIdleTimeMillis);
        genericObjectPoolConfig.setTestOnBorrow(testOnBorrow);
        genericObjectPoolConfig.setTestOnReturn(testOnReturn);
        genericObjectPoolConfig.setTestOnCreate(testOnCreate);
        genericObjectPoolConfig.setTestWhileIdle(testWhileIdle);
        genericObjectPoolConfig.setBlockWhenExhausted(blockWhenExhausted);
        genericObjectPoolConfig.setJmxEnabled(jmxEnabled);
        return genericObjectPoolConfig;
    }

    /**
     * 单机模式
     */
    private RedisStandaloneConfiguration standaloneConfig() {
        // Standalone target: host, port, password and database index all come straight from the
        // fields.
        RedisStandaloneConfiguration config = new RedisStandaloneConfiguration();
        config.setHostName(hostName);
        config.setPort(port);
        RedisPassword redisPassword = RedisPassword.none();
        if (!StringUtils.isEmpty(password)) {
            redisPassword = RedisPassword.of(password);
        }
        config.setPassword(redisPassword);
        config.setDatabase(database);
        return config;
    }

    /**
     * Cluster集群
     */
    private RedisClusterConfiguration clusterConfig() {
        // Cluster target; the database field is not applied here.
        RedisClusterConfiguration config = new RedisClusterConfiguration();
        RedisPassword redisPassword = RedisPassword.none();
        if (!StringUtils.isEmpty(password)) {
            redisPassword = RedisPassword.of(password);
        }
        config.setPassword(redisPassword);
        // host 格式 host1:port1,host2:port2,...
        config.setClusterNodes(createNodes(hostName));
        // A command is followed through at most MAX_ATTEMPTS (3) MOVED/ASK redirects.
        config.setMaxRedirects(MAX_ATTEMPTS);
        return config;
    }

    /**
     * 使用哨兵redis
     */
    private RedisSentinelConfiguration sentinelConfig() {
        // Sentinel target: the sentinels come from hostName, the monitored master is named by
        // clusterName, and database and password apply to the master connections.
        RedisSentinelConfiguration config = new RedisSentinelConfiguration();
        RedisPassword redisPassword = RedisPassword.none();
        if (!StringUtils.isEmpty(password)) {
            redisPassword = RedisPassword.of(password);
        }
        config.setDatabase(database);
        config.setPassword(redisPassword);
        config.setMaster(clusterName);
        // host 格式 host1:port1,host2:port2,...
        config.setSentinels(createNodes(hostName));
        return config;
    }

    /**
     * jedis连接工厂
     */
    @Bean("layeringCacheConnectionFactory")
    @ConditionalOnMissingBean(name = "layeringCacheConnectionFactory")
    @ConditionalOnProperty(name = "layering.cache.redis-client", havingValue = "jedis", matchIfMissing = true)
    public JedisConnectionFactory jedisConnectionFactory(JedisClientConfiguration jedisClientConfiguration) {
        // Only one branch assigns the factory, so the returned value depends entirely on mode.
        JedisConnectionFactory connectionFactory = null;
        switch (mode) {
            case SENTINEL:
                connectionFactory = new JedisConnectionFactory(sentinelConfig(), jedisClientConfiguration);
                break;
            case CLUSTER:
                connectionFactory = new JedisConnectionFactory(clusterConfig(), jedisClientConfiguration);
                break;
            case SHARDED:
                try {
                    String[] nodes = hostName.split(",");
                    // only the first node is used
                    for (String node : nodes) {
                        connectionFactory = new JedisConnectionFactory(new JedisShardInfo(new URI(node)));
                        log.warn("Jedis mode [sharded] not recommended for use!!");
                        break;
                    }
                } catch (URISyntaxException e) {
                    // Rethrown as JedisConnectionException so a malformed URI fails bean creation
                    // with an unchecked exception.
                    throw new JedisConnectionException(e);
                }
                break;
            case SINGLE:
            default:
                connectionFactory = new JedisConnectionFactory(standaloneConfig(), jedisClientConfiguration);
                // Example: mode "Single" lands here via default, and equalsIgnoreCase is true, so
                // no warning; mode "foo" gets the standalone factory plus a warning.
                if (!SINGLE.equalsIgnoreCase(mode)) {
                    log.warn("Redis mode [" + mode + "] not defined. Using 'single'.");
                }
                break;
        }
        return connectionFactory;
    }

    /**
     * jedis client端配置
     */
    @Bean
    @ConditionalOnProperty(name = "layering.cache.redis-client", havingValue = "jedis", matchIfMissing = true)
    public JedisClientConfiguration jedisClientConfiguration(GenericObjectPoolConfig genericObjectPoolConfig) {
        // Jedis client settings shared by all Jedis modes except sharded.
        JedisClientConfiguration.JedisClientConfigurationBuilder builder = JedisClientConfiguration.builder();
        if (useSSL) {
            // and() returns from the SSL sub-builder to the main builder so the chain can
            // continue.
            builder.useSsl().and();
        }

        // Pooling is always on, using the shared pool config bean.
        builder.connectTimeout(Duration.ofMillis(timeout))
                .usePooling().poolConfig(genericObjectPoolConfig);
        return builder.build();
    }

    @Primary
    @Bean("layeringCacheConnectionFactory")
    @ConditionalOnMissingBean(name = "layeringCacheConnectionFactory")
    @ConditionalOnProperty(name = "layering.cache.redis-client", havingValue = "lettuce")
    public LettuceConnectionFactory lettuceConnectionFactory(LettuceClientConfiguration lettuceClientConfiguration) {
        LettuceConnectionFactory connectionFactory = null;
        switch (mode) {
            case SENTINEL:
                connectionFactory = new LettuceConnectionFactory(sentinelConfig(), lettuceClientConfiguration);
                break;
            case CLUSTER:
                connectionFactory = new LettuceConnectionFactory(clusterConfig(), lettuceClientConfiguration);
                break;
            case SHARDED:
                // Startup fails here instead of falling back, because Lettuce has no sharded
                // connection factory.
                throw new IllegalArgumentException("Lettuce not support use mode [sharded]!!");
            case SINGLE:
            default:
                connectionFactory = new LettuceConnectionFactory(standaloneConfig(), lettuceClientConfiguration);
                if (!SINGLE.equalsIgnoreCase(mode)) {
                    log.warn("Redis mode [" + mode + "] not defined. Using 'single'.");
                }
                break;
        }
        return connectionFactory;
    }

    @Bean
    @ConditionalOnProperty(name = "layering.cache.redis-client", havingValue = "lettuce")
    public LettuceClientConfiguration lettuceClientConfiguration(GenericObjectPoolConfig genericObjectPoolConfig) {
        // The pooling builder makes Lettuce borrow connections from a pool built with the shared
        // pool config.
        LettucePoolingClientConfiguration.LettucePoolingClientConfigurationBuilder builder = LettucePoolingClientConfiguration.builder();
        builder.commandTimeout(Duration.ofMillis(timeout));
        builder.poolConfig(genericObjectPoolConfig);
        if (useSSL) {
            builder.useSsl();
        }
        return builder.build();
    }


    /**
     * jackson 序列化，类型信息只接受 java 基础类型和应用自身包下的类
     *
     * @param beanFactory 用于取应用的自动配置包
     * @return 返回参数
     */
    @Bean
    @ConditionalOnMissingBean(RedisSerializer.class)
    public RedisSerializer<Object> redisSerializer(BeanFactory beanFactory) {
        //创建JSON序列化器
        Jackson2JsonRedisSerializer<Object> jackson2JsonRedisSerializer = new Jackson2JsonRedisSerializer<>(Object.class);
        // ANY visibility lets Jackson read and write private fields directly, so cached classes
        // need no getters or setters.
        ObjectMapper om = new ObjectMapper();
        om.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.ANY);
        om.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        // With timestamps disabled, dates are written as text in this fixed time zone.
        om.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        om.registerModule(new JavaTimeModule());
        // When the target type is Object, a JSON number like 1.5 is read back as BigDecimal rather
        // than Double.
        om.enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
        // Jackson annotations on cached classes, such as ignore or rename markers, have no effect
        // with this off.
        om.configure(MapperFeature.USE_ANNOTATIONS, false);
        om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        om.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        // Polymorphic type ids are accepted only for arrays and for classes whose name starts with
        // one of these prefixes.
        BasicPolymorphicTypeValidator.Builder ptv = BasicPolymorphicTypeValidator.builder().allowIfSubTypeIsArray()
                .allowIfSubType("java.lang.").allowIfSubType("java.util.").allowIfSubType("java.time.")
                .allowIfSubType("java.math.");
        // Adds the application's auto-configuration packages; a base package "com.example" becomes
        // the prefix "com.example.", and the trailing dot stops "com.exampleother" from also
        // matching.
        if (AutoConfigurationPackages.has(beanFactory)) {
            for (String pkg : AutoConfigurationPackages.get(beanFactory)) {
                ptv.allowIfSubType(pkg + ".");
            }
        }
        // Every non-final value gets its class name stored as a type property, so reads through an
        // Object-typed serializer restore the original class; final types such as String are
        // written without it.
        om.activateDefaultTyping(ptv.build(), ObjectMapper.DefaultTyping.NON_FINAL, JsonTypeInfo.As.PROPERTY);
        //只序列化非空字段
        om.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        jackson2JsonRedisSerializer.setObjectMapper(om);
        return jackson2JsonRedisSerializer;
    }

    @Bean(name = "redisTemplate")
    @ConditionalOnMissingBean(RedisTemplate.class)
    public RedisTemplate<String, Object> redisTemplate(RedisConnectionFactory layeringCacheConnectionFactory,
                                                       RedisSerializer<Object> redisSerializer) {
        // The connection factory is resolved by type, so it is the Jedis factory or the @Primary
        // Lettuce factory, whichever exists.
        RedisTemplate<String, Object> redisTemplate = new RedisTemplate<>();
        redisTemplate.setConnectionFactory(layeringCacheConnectionFactory);
        RedisKeySerializer redisKeySerializer = new RedisKeySerializer();
        // Hash keys use the same key serializer as plain keys, and hash values use the same JSON
        // serializer as plain values.
        redisTemplate.setKeySerializer(redisKeySerializer);
        redisTemplate.setHashKeySerializer(redisKeySerializer);
        redisTemplate.setValueSerializer(redisSerializer);
        redisTemplate.setHashValueSerializer(redisSerializer);
        // Completes template initialization right away, which requires the connection factory set
        // above.
        redisTemplate.afterPropertiesSet();
        return redisTemplate;
    }

    @Bean
    public RedisUtils redisUtils() {
        return new RedisUtils();
    }

    /**
     * 构建RedisNode
     */
    private List<RedisNode> createNodes(String hosts) {
        // Parses "host[:port]" entries; example "h1:7000,h2" gives nodes (h1, 7000) and (h2,
        // 6379).
        List<RedisNode> nodes = new ArrayList<>();
        // Null or empty hosts fail startup with IllegalArgumentException after logging.
        if (hosts == null || "".equals(hosts)) {
            log.error("redis配置缺少host！！");
            throw new IllegalArgumentException();
        }

        for (String node : hosts.split(",")) {
            String[] hostAndPort = node.split(":");
            String host = hostAndPort[0];
            // A missing port defaults to 6379; a non-numeric port throws NumberFormatException.
            int port = hostAndPort.length > 1 ? Integer.parseInt(hostAndPort[1]) : 6379;
            nodes.add(new RedisNode(host, port));
        }
        return nodes;
    }
}
