/*
 * Spring Boot application that runs once the context is up. It prints the class of the connection
 * factory qualified as layeringCacheConnectionFactory. Then it writes each key=value command-line
 * argument through the injected RedisTemplate and prints the value read back. Both beans come in
 * through the constructor, so run can use them.
 */
package com.github.garrofen.example;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * 示例应用：把参数中的 key=value 存入 redis 并读回
 */
@SpringBootApplication
public class ExampleApplication implements CommandLineRunner {

    private final RedisTemplate<String, Object> redisTemplate;

    private final RedisConnectionFactory connectionFactory;

    /**
     * 注入自动配置的 redisTemplate 和连接工厂
     */
    public ExampleApplication(RedisTemplate<String, Object> redisTemplate,
                              @Qualifier("layeringCacheConnectionFactory") RedisConnectionFactory connectionFactory) {
        this.redisTemplate = redisTemplate;
        this.connectionFactory = connectionFactory;
    }

    /**
     * 启动示例应用
     *
     * @param args 参数
     */
    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * 打印连接工厂类名，存入每个 key=value 参数并打印读回的值
     *
     * @param args 参数
     */
    @Override
    public void run(String... args) {
        // The printed class name shows which client implementation the context built.
        System.out.println(connectionFactory.getClass().getName());
        for (String arg : args) {
            int i = arg.indexOf('=');
            // Arguments starting with "--" are Spring options and are skipped. i > 0 requires a
            // non-empty key, so "=x" and "a" are skipped, while "a=b=c" stores "b=c" under "a".
            if (!arg.startsWith("--") && i > 0) {
                String key = arg.substring(0, i);
                redisTemplate.opsForValue().set(key, arg.substring(i + 1));
                // Reading back through the same template means the printed value has passed
                // through its serializers in both directions.
                System.out.println(key + " = " + redisTemplate.opsForValue().get(key));
            }
        }
    }
}
