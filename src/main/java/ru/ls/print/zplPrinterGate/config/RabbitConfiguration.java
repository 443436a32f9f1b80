/*
 * Builds the RabbitMQ beans from the spring.rabbitmq.* properties. The connection factory and the
 * Jackson JSON converter are wired into a RabbitTemplate. Listeners and senders then share one
 * broker connection setup.
 */
package ru.ls.print.zplPrinterGate.config;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.annotation.EnableRabbit;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableRabbit
public class RabbitConfiguration {

	private static final Logger log = LoggerFactory.getLogger( RabbitConfiguration.class );

	@Value("${spring.rabbitmq.host}")
	String rabbit_host;
	@Value("${spring.rabbitmq.username}")
	String rabbit_user;
	@Value("${spring.rabbitmq.password}")
	String rabbit_password;
	@Value("${spring.rabbitmq.port}")
	int rabbit_port;

	@Bean
	public ConnectionFactory connectionFactory() {
		final CachingConnectionFactory factory = new CachingConnectionFactory();
		// CHANNEL mode keeps a single connection and caches channels on it rather than opening a
		// connection per use.
		factory.setCacheMode( CachingConnectionFactory.CacheMode.CHANNEL );
		factory.setHost( rabbit_host );
		factory.setPort( rabbit_port );
		factory.setUsername( rabbit_user );
		factory.setPassword( rabbit_password );
		return factory;
	}

	@Bean
	public MessageConverter jsonMessageConverter() {
		// Converts message bodies to and from JSON with Jackson.
		return new Jackson2JsonMessageConverter();
	}

	@Bean public RabbitTemplate rabbitTemplate() throws IOException {
		final RabbitTemplate template = new RabbitTemplate();
		// Inside a @Configuration class these bean-method calls go through Spring's proxy, so they
		// return the singleton beans rather than building new ones.
		template.setConnectionFactory( connectionFactory() );
		template.setMessageConverter( jsonMessageConverter() );
		// Milliseconds: a request-reply send waits up to 10 seconds for an answer.
		template.setReplyTimeout( 10_000 );
		return template;
	}

}
