/*
 * Binds this gateway instance to its print group through two RabbitMQ queues whose names and
 * routing keys embed print.group.uuid. Print jobs arrive as JSON Input objects and are passed to
 * PrintService. Weigh requests are forwarded to the ProtocolInterface, and its JSON answer is
 * returned as the reply message. Startup fails unless the group id is a valid UUID.
 */
package ru.ls.print.zplPrinterGate.config;

import com.google.gson.Gson;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import javax.annotation.PostConstruct;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageBuilder;
import org.springframework.amqp.rabbit.annotation.Argument;
import org.springframework.amqp.rabbit.annotation.EnableRabbit;
import org.springframework.amqp.rabbit.annotation.Exchange;
import org.springframework.amqp.rabbit.annotation.Queue;
import org.springframework.amqp.rabbit.annotation.QueueBinding;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import ru.ls.print.zplPrinterGate.print.Input;
import ru.ls.print.zplPrinterGate.print.PrintService;
import ru.ls.print.zplPrinterGate.weight.WeightService;
import ru.ls.print.zplPrinterGate.weight.weigher.protocol.ProtocolInterface;

@EnableRabbit
@Component
public class RabbitMqListener {

	private static final Logger log = LoggerFactory.getLogger(RabbitMqListener.class);

	@Value("${print.group.uuid}")
	private String groupId;

	private ProtocolInterface protocolInterface;

	private PrintService printService;

	private WeightService weightService;


	@Autowired
	public void setProtocolInterface(ProtocolInterface protocolInterface) {
		this.protocolInterface = protocolInterface;
	}

	@Autowired
	public void setPrintService(PrintService printService) {
		this.printService = printService;
	}

	@Autowired
	public void setWeightService(WeightService weightService) {
		this.weightService = weightService;
	}

	@PostConstruct
	void postConstruct() {
		log.info( "groupId {}", groupId );
		// Fails startup on a missing or empty group id, so no queue is ever declared under an
		// empty suffix.
		if ( groupId == null || "".equals( groupId ) ) {
			throw new RuntimeException( "Группа печати не указана в параметре print.group.uuid" );
		} else {
			try {
				// Parsing is used only as a check. A malformed value, for example "abc", throws,
				// and the exception is rethrown with the offending value in its message.
				UUID.fromString( groupId );
			} catch ( RuntimeException e ) {
				throw new RuntimeException( "Группа печати не указана в параметре print.group.uuid или указано не верно " + groupId );
			}
		}
	}


	/**
	 * Declares printQueue_<uuid> on the DEFAULT exchange with routing key key_<uuid>. The body is
	 * converted to Input by the JSON message converter.
	 */
	@RabbitListener(bindings = @QueueBinding(
			value = @Queue(value = "printQueue_${print.group.uuid}"),
			exchange = @Exchange("DEFAULT"),
			key = "key_${print.group.uuid}"
	))
	public void listenPrintQueue(final Input obj) throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
		Gson gson = new Gson();
		// Gson re-serialises the converted object, so the log shows the fields as bound rather
		// than the raw payload.
		log.info( "printQueue_ {}", gson.toJson( obj ) );
		printService.sendZPLToPrinter( obj );
	}


	/**
	 * Messages older than 6000 ms are dropped from weighQueue_<uuid>, so a request whose caller
	 * has already given up is not weighed late.
	 */
	@RabbitListener(bindings = @QueueBinding(
			value = @Queue(
					value = "weighQueue_${print.group.uuid}",
					arguments = @Argument(name = "x-message-ttl", value = "6000", type = "java.lang.Integer")
			),
			exchange = @Exchange("DEFAULT"),
			key = "weighKey_${print.group.uuid}"
	))
	public Message listenWeighQueue(final Message message) throws IOException {

		// The bytes are decoded with the platform default charset.
		String data = new String(message.getBody());
		JSONObject jsonContent = new JSONObject(data);
		log.info( "request {}", data );

		JSONObject answer = protocolInterface.getWeight(jsonContent);

		log.info( "answer {}", answer.toString() );

		// Spring AMQP sends a returned Message to the request's reply-to address, so this body
		// becomes the reply.
		return MessageBuilder.withBody(answer.toString().getBytes()).build();
	}

}
