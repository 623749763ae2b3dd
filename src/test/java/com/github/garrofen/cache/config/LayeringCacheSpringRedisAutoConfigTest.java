/*
 * Integration tests that start a context with auto-configuration against a running redis and check
 * the beans built from layering.cache.redis properties. runner supplies base host, port, database
 * and clusterName values. Each test adds to these or overrides them, since later property values
 * replace earlier ones with the same key. Tests cover round trips per client and mode, password
 * and database, pool settings, startup failure on bad settings, and replacing auto-configured
 * beans. Tests that write KEY delete it when they reach their end, so later tests start without
 * it.
 */
package com.github.garrofen.cache.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.garrofen.redis.utils.RedisUtils;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.assertj.AssertableApplicationContext;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.dao.DataAccessException;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.RedisNode;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettucePoolingClientConfiguration;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.SerializationException;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;

/**
 * 使用 src/test/redis.sh 启动的 redis 测试，bean 经由 spring.factories 加载
 */
class LayeringCacheSpringRedisAutoConfigTest {

    /**
     * The key holds non-ASCII characters, so the raw exists check also proves keys are written as
     * UTF-8.
     */
    private static final String KEY = "layering:测试:key";

    /**
     * Only enables auto-configuration, so every redis bean under test is created by it rather than
     * declared here.
     */
    @Configuration
    @EnableAutoConfiguration
    static class App {
    }

    /**
     * The factory reuses the auto-configured bean name, so it replaces that bean instead of
     * sitting beside it.
     */
    @Configuration
    static class OwnFactoryAndSerializer {
        @Bean
        LettuceConnectionFactory layeringCacheConnectionFactory() {
            return new LettuceConnectionFactory("127.0.0.1", 6379);
        }

        @Bean
        RedisSerializer<Object> appSerializer() {
            // JDK serialization, distinguishable by identity from whatever serializer
            // auto-configuration would build.
            return RedisSerializer.java();
        }
    }

    /**
     * A bean named redisTemplate of another type; the auto-configured template must not replace
     * it.
     */
    @Configuration
    static class OwnTemplate {
        @Bean
        StringRedisTemplate redisTemplate(RedisConnectionFactory factory) {
            return new StringRedisTemplate(factory);
        }
    }

    /**
     * Not Serializable, and it holds LocalDateTime and BigDecimal. A round trip passes only if the
     * value serializer keeps the nanoseconds and the scale: 12.50 read back as 12.5 fails, since
     * BigDecimal.equals compares scale.
     */
    static class Sample {
        LocalDateTime time;
        BigDecimal amount;
    }

    private static ApplicationContextRunner runner(String... properties) {
        // A new runner on each call, so property additions in one test never leak into another.
        return new ApplicationContextRunner().withUserConfiguration(App.class)
                .withPropertyValues("layering.cache.redis.host=127.0.0.1", "layering.cache.redis.port=6379",
                        "layering.cache.redis.database=0", "layering.cache.redis.clusterName=mymaster")
                .withPropertyValues(properties);
    }

    @SuppressWarnings("unchecked")
    private static RedisTemplate<String, Object> template(ApplicationContext context) {
        // The raw class literal cannot carry the generic types, hence the unchecked cast.
        return context.getBean("redisTemplate", RedisTemplate.class);
    }

    private static void assertRoundTrip(AssertableApplicationContext context) {
        // Checked first so a startup failure shows as such, not as a missing bean.
        assertThat(context).hasNotFailed();
        RedisTemplate<String, Object> template = template(context);
        Sample sample = new Sample();
        sample.time = LocalDateTime.of(2026, 12, 15, 8, 30, 5, 123000000);
        sample.amount = new BigDecimal("12.50");
        template.opsForValue().set(KEY, sample);
        Sample read = (Sample) template.opsForValue().get(KEY);
        assertEquals(sample.time, read.time);
        assertEquals(sample.amount, read.amount);
        // The raw connection bypasses the key serializer, so this passes only if the stored key is
        // exactly KEY's UTF-8 bytes.
        assertTrue(template.execute((RedisCallback<Boolean>) c -> c.exists(KEY.getBytes(StandardCharsets.UTF_8))));
        template.delete(KEY);
    }

    private static void assertStartFails(Class<? extends Throwable> type, String... properties) {
        runner(properties).run(context -> {
            Throwable failure = context.getStartupFailure();
            // The wanted exception may be wrapped by bean creation exceptions. The loop ends on
            // null when no cause matches, including when startup succeeded.
            while (failure != null && !type.isInstance(failure)) {
                failure = failure.getCause();
            }
            assertNotNull(failure, "startup did not fail with " + type.getSimpleName());
        });
    }

    private static void assertPool(GenericObjectPoolConfig<?> pool) {
        // Matches max-active and max-waitmillis set in poolSettingsReachTheClientConfiguration.
        assertEquals(5, pool.getMaxTotal());
        assertEquals(1234, pool.getMaxWaitMillis());
    }

    @ParameterizedTest
    @CsvSource({",,127.0.0.1", "jedis,sentinel,127.0.0.1:26379", "jedis,cluster,'127.0.0.1:7000,127.0.0.1:7001'",
            "jedis,sharded,redis://127.0.0.1:6379", "lettuce,single,127.0.0.1", "lettuce,sentinel,127.0.0.1:26379",
            "lettuce,cluster,'127.0.0.1:7000,127.0.0.1:7001'"})
    void roundTripsThroughEachClientAndMode(String client, String mode, String host) {
        ApplicationContextRunner runner = runner("layering.cache.redis.host=" + host);
        // Client and mode are set together; a null client leaves both at their defaults.
        if (client != null) {
            runner = runner.withPropertyValues("layering.cache.redis-client=" + client,
                    "layering.cache.redis.mode=" + mode);
        }
        runner.run(LayeringCacheSpringRedisAutoConfigTest::assertRoundTrip);
    }

    @Test
    void valuesOfClassesOutsideJavaAndTheAppPackagesAreNotRead() {
        runner().run(context -> {
            RedisTemplate<String, Object> template = template(context);
            // Writing succeeds, but reading a class outside java and the app packages must throw,
            // so the value serializer restricts what it reads.
            template.opsForValue().set(KEY, new RedisNode("127.0.0.1", 6379));
            assertThrows(SerializationException.class, () -> template.opsForValue().get(KEY));
            template.delete(KEY);
        });
    }

    @Test
    void passwordAndDatabaseReachTheServer() {
        // Needs a second server on 6380 that requires a password. A wrong password still starts
        // the context, and the first command fails with DataAccessException.
        runner("layering.cache.redis.port=6380", "layering.cache.redis.password=secret")
                .run(LayeringCacheSpringRedisAutoConfigTest::assertRoundTrip);
        runner("layering.cache.redis.port=6380", "layering.cache.redis.password=wrong")
                .run(context -> assertThrows(DataAccessException.class, () -> template(context).hasKey(KEY)));
        // A plain client on database 0 checks where the template wrote. After writing with
        // database=1, the key must be absent from 0 and present after select(1). The first del
        // clears any leftover copy.
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            jedis.del(KEY);
            runner("layering.cache.redis.database=1").run(context -> template(context).opsForValue().set(KEY, "one"));
            assertFalse(jedis.exists(KEY));
            jedis.select(1);
            assertTrue(jedis.exists(KEY));
            jedis.del(KEY);
        }
    }

    @Test
    void poolSettingsReachTheClientConfiguration() {
        // The same properties serve both clients, so the jedis max-active must also reach the
        // lettuce pool.
        String[] pool = {"layering.cache.redis.jedis.pool.max-active=5",
                "layering.cache.redis.generic.pool.max-waitmillis=1234"};
        // No redis-client is set, so this also shows Jedis is the default.
        runner(pool).run(context -> assertPool(context.getBean(JedisConnectionFactory.class).getPoolConfig()));
        runner(pool).withPropertyValues("layering.cache.redis-client=lettuce").run(context -> assertPool(
                ((LettucePoolingClientConfiguration) context.getBean(LettuceConnectionFactory.class)
                        .getClientConfiguration()).getPoolConfig()));
    }

    @Test
    void badSettingsFailToStartAndUnknownModeFallsBackToSingle() {
        // Lettuce has no sharded mode.
        assertStartFails(IllegalArgumentException.class, "layering.cache.redis-client=lettuce",
                "layering.cache.redis.mode=sharded");
        // Sentinel and cluster both need a non-empty host.
        assertStartFails(IllegalArgumentException.class, "layering.cache.redis.mode=sentinel",
                "layering.cache.redis.host=");
        assertStartFails(IllegalArgumentException.class, "layering.cache.redis.mode=cluster",
                "layering.cache.redis.host=");
        // Sharded parses the host as a URI, and this text is not one.
        assertStartFails(JedisConnectionException.class, "layering.cache.redis.mode=sharded",
                "layering.cache.redis.host=not a uri");
        // An unrecognised mode does not fail; the single-node setup still round-trips.
        runner("layering.cache.redis.mode=unknown").run(LayeringCacheSpringRedisAutoConfigTest::assertRoundTrip);
    }

    @Test
    void appBeansReplaceTheAutoConfiguredOnes() {
        runner().withUserConfiguration(OwnFactoryAndSerializer.class).run(context -> {
            // Replacing the factory removes the Jedis one, while RedisUtils is still created.
            assertThat(context).doesNotHaveBean(JedisConnectionFactory.class).hasSingleBean(RedisUtils.class);
            assertSame(context.getBean("layeringCacheConnectionFactory"), template(context).getConnectionFactory());
            assertSame(context.getBean(RedisSerializer.class), template(context).getValueSerializer());
        });
        // The template backs off when a bean already holds its name.
        runner().withUserConfiguration(OwnTemplate.class).run(context ->
                assertThat(context.getBean("redisTemplate")).isInstanceOf(StringRedisTemplate.class));
    }
}
