package com.sap.cds.services.impl.messaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.cds.feature.Isolated;
import com.sap.cds.feature.messaging.local.FileBasedBrokerConnector;
import com.sap.cds.feature.messaging.local.FileBasedMessagingService;
import com.sap.cds.services.application.ApplicationLifecycleService;
import com.sap.cds.services.handler.EventPredicate;
import com.sap.cds.services.impl.utils.CdsModelUtils;
import com.sap.cds.services.messaging.MessagingService;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.runtime.CdsRuntimeConfigurer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runtimes run in class loaders of their own (Isolated): each has its own configuration and
 * file-based broker state, and they share the exchange file.
 */
public class MessagingTest {

	private static final String MODEL = "messaging/model.json";

	@TempDir
	Path dir;

	/** Starts a runtime over the model and waits until its connectors are connected and its queues set up. */
	static CdsRuntime start(String model) throws InterruptedException {
		CdsRuntime runtime = CdsRuntimeConfigurer.create().cdsModel(model).serviceConfigurations().eventHandlerConfigurations().complete();
		runtime.getServiceCatalog().getService(ApplicationLifecycleService.class, ApplicationLifecycleService.DEFAULT_NAME).applicationPrepared();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("Initialize-Messaging")) {
				thread.join(10000);
			}
		}
		return runtime;
	}

	/** A runtime without queues sends a string, a map and a CDS event of my.Orders. */
	public static class Sender implements Callable<Object> {
		@Override
		public Object call() throws Exception {
			MessagingService messaging = start(null).getServiceCatalog().getService(MessagingService.class, MessagingService.DEFAULT_NAME);
			messaging.send("hello  world", "CAP/Texts/6864/Created");
			messaging.send(Map.of("a", 1), "CAP/Json/6864/Created");
			messaging.send(Map.of("ID", 7), "my.Orders", null, "Created");
			// loaded now: the class loader closes when the job returns, its broker's watcher may still read the file
			for (String nested : Arrays.asList("$MessageLine", "$MessageListeners")) {
				Class.forName(FileBasedMessagingService.class.getName() + nested);
			}
			return null;
		}
	}

	/** A runtime of the model whose services' handlers record what the sender, another application, sends. */
	public static class Receiver implements Callable<List<String>> {
		@Override
		public List<String> call() throws Exception {
			CdsRuntime runtime = start(MODEL);
			List<String> received = Collections.synchronizedList(new ArrayList<>());
			CountDownLatch latch = new CountDownLatch(3);
			for (String service : Arrays.asList("my.Orders", "my.Texts", "my.Json")) {
				runtime.getServiceCatalog().getService(service).on(EventPredicate.ALL, context -> {
					received.add(service + " " + context.getEvent() + " " + context.getUserInfo().isPrivileged() + " "
							+ context.get("data") + " " + context.get("source"));
					context.setCompleted();
					latch.countDown();
				});
			}
			Isolated.run(Sender.class, "VCAP_APPLICATION", "{\"application_name\":\"sender\"}");
			latch.await(10, TimeUnit.SECONDS);
			Collections.sort(received);
			return received;
		}
	}

	@Test
	public void sendWritesTopicMessagesToTheExchangeFile() throws Exception {
		Path file = dir.resolve("exchange.txt");
		Isolated.run(Sender.class, "cds.messaging.filePath", file.toString());
		List<String> lines = Files.readAllLines(file);
		assertEquals(Arrays.asList("topic:CAP/Texts/6864/Created hello  world", "topic:CAP/Json/6864/Created {\"a\":1}"), lines.subList(0, 2));
		assertTrue(lines.get(2).matches("topic:CAP/Orders/6864/Created \\{\"specversion\":\"1.0\",\"type\":\"my.Orders.Created\","
				+ "\"source\":\"/default/application\",\"id\":\"[-0-9a-f]{36}\",\"datacontenttype\":\"application/json\","
				+ "\"time\":\"[-0-9T:.]+Z\",\"data\":\\{\"ID\":7}}"), lines.get(2));
	}

	@Test
	public void queuesOfAnotherRuntimeReceiveByType() throws Exception {
		Path file = dir.resolve("exchange.txt");
		assertEquals(Arrays.asList("my.Json JSON_RECEIVED true {a=1} null", "my.Orders Created true {ID=7} /default/sender",
				"my.Texts STRING_RECEIVED true hello  world null"), Isolated.run(Receiver.class, "cds.messaging.filePath", file.toString()));
		assertEquals("", Files.readString(file));
	}

	/**
	 * The broker on a plain file name, in the working directory: a message read before its queue has
	 * a listener stays in the file until one comes, while another is taken once.
	 */
	public static class LateListener implements Callable<List<String>> {
		public static void main(String[] args) throws Exception {
			System.out.println(new LateListener().call());
			System.exit(0);
		}

		@Override
		public List<String> call() throws Exception {
			Path file = Path.of(System.getProperty("cds.messaging.filePath"));
			Files.writeString(file, "topic:a/1.0 one" + System.lineSeparator() + "topic:b two" + System.lineSeparator());
			List<String> received = Collections.synchronizedList(new ArrayList<>());
			CountDownLatch one = new CountDownLatch(1);
			CountDownLatch two = new CountDownLatch(1);
			FileBasedBrokerConnector broker = new FileBasedBrokerConnector();
			broker.connect();
			broker.createQueueSubscription("qa", "a/1.0");
			broker.createQueueSubscription("qb", "b");
			broker.registerQueueListener("qa", message -> {
				received.add(message);
				one.countDown();
			});
			broker.emitTopicMessage("c", "x");
			one.await(10, TimeUnit.SECONDS);
			broker.registerQueueListener("qb", message -> {
				received.add(message);
				two.countDown();
			});
			broker.emitTopicMessage("c", "y");
			two.await(10, TimeUnit.SECONDS);
			return received;
		}
	}

	@Test
	public void messagesWaitForTheirQueuesListener() throws Exception {
		// in a JVM of its own, whose working directory is the test's folder: the broker keeps watching it
		Process java = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), "-Dcds.messaging.filePath=exchange.txt", LateListener.class.getName())
				.directory(dir.toFile()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		assertEquals("[one, two]", new String(java.getInputStream().readAllBytes()).trim());
	}

	/** The queues of the model's services: service, type, own namespace, name and topics. */
	public static class Queues implements Callable<List<String>> {
		@Override
		public List<String> call() {
			List<String> queues = new ArrayList<>();
			new MessageQueueRegistry(CdsModelUtils.loadCdsModel(MODEL)).forEachQueue(queue -> queues.add(queue.getService() + " "
					+ queue.getType() + " " + queue.hasOwnNamespace() + " " + queue.getName() + " " + new TreeSet<>(queue.getTopics())));
			Collections.sort(queues);
			return queues;
		}
	}

	@Test
	public void queuesAndTopicsFromAnnotationsAndConfiguration() throws Exception {
		// annotated services or events; skipped events and services without messaging have no topics
		assertEquals(Arrays.asList("my.Json JSON false ap/p/d41d/Json/6864 [CAP/Json/6864/Created]",
				"my.Orders CDS false ap/p/d41d/Orders/6864 [CAP/Orders/6864/Created]",
				"my.Texts STRING false ap/p/d41d/Texts/6864 [CAP/Texts/6864/Created]"),
				Isolated.run(Queues.class, "VCAP_APPLICATION", "{\"application_name\":\"a-p.p\"}"));
		// configuration: a namespace, disabled, a type and explicit topics, a service without model definition
		assertEquals(Arrays.asList("Extra CDS false application/d41d/Extra/d41d [a/*]",
				"my.Orders JSON false application/d41d/Orders/6864 [CAP/Orders/6864/Created, orders/deleted]",
				"my.Texts STRING true application/d41d/Texts/6864 [ns/Created]"),
				Isolated.run(Queues.class, "configFile", "messaging/config.yaml"));
	}
}
