package com.sap.cds.feature.messaging.local;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of a file-based message broker.
 * <p>
 * This messaging class works with a file-based exchange point instead of a real broker.
 * </p>
 * <p>
 * To emit a message use the {@link #emitMessage(String, String) emitMessage} method and to listen to events (asynchronous)
 * register a {@link QueueListener listener} via the {@link #listenToQueue(String, QueueListener) listenToQueue} method.
 * </p>
 * <p>
 * Use the {@link #subscribeTopic(String, String) subscribeTopic} method to register a queue for event messages with a topic.
 * </p>
 *
 */
public class FileBasedMessagingService {
	private static final Logger logger = LoggerFactory.getLogger(FileBasedMessagingService.class);

	/**
	 * All state is static, so there is one exchange file per JVM, and connect succeeds only once.
	 */
	private static File file;
	private static WatchService fileWatcher;
	private static Map<String, List<String>> subscriptions = new HashMap<>();
	private static Map<String, List<QueueListener>> listeners = new HashMap<>();
	private static boolean connected;

	public static synchronized void connect(File exchangeFile) throws IOException {
		if (connected) {
			throw new IOException("The file based messaging service is already connected");
		}
		file = exchangeFile;
		fileWatcher = FileSystems.getDefault().newWatchService();
		// A WatchService can only watch directories. Any modification in the parent directory
		// triggers a full read of the exchange file; a plain file name has the working directory.
		Path dir = Paths.get(file.getAbsoluteFile().getParent());
		dir.register(fileWatcher, StandardWatchEventKinds.ENTRY_MODIFY);

		new Thread(() -> {
			connected = true;
			WatchKey watchKey = null;
			while (true) {
				try {
					// On the 10 minute timeout poll returns null and the loop simply polls again.
					// reset is required or the key receives no further events.
					watchKey = fileWatcher.poll(10, TimeUnit.MINUTES);
					if (watchKey != null) {
						if (!watchKey.pollEvents().isEmpty()) {
							receivedRawEvent();
						}
						watchKey.reset();
					}
				} catch (InterruptedException e) {
					// An interrupt does not end the thread; the loop keeps polling.
					logger.debug("File watching timed out, restarting watcher."); // $NON-NLS-1$
				}
			}
		}, "FileBasedMessagingService").start(); //$NON-NLS-1$
	}

	/**
	 * Reads every line under the file lock. Matched lines are consumed and unmatched valid lines
	 * are written back for later subscribers. Listeners run only after the lock is released, and
	 * they still run if reading fails partway.
	 */
	private static void receivedRawEvent() {
		List<MessageListeners> listeners = new ArrayList<>();

		try (RandomAccessFile file = new RandomAccessFile(FileBasedMessagingService.file, "rw");) { //$NON-NLS-1$
			FileChannel channel = file.getChannel();
			FileLock lock = null;
			try {
				lock = obtainFileLock(60000, channel);

				MessageLine line;
				StringBuilder leftLines = new StringBuilder();
				while ((line = readNextLine(file)) != null) {
					if (line.isValid()) {
						List<QueueListener> queListeners = getQueueListeners(line.getTopic(), line.getMessage());
						if (queListeners != null) {
							listeners.add(new MessageListeners(line.getMessage(), queListeners));
						} else {
							leftLines.append("topic:"); //$NON-NLS-1$
							leftLines.append(line.getTopic());
							leftLines.append(' ');
							leftLines.append(line.getMessage());
							leftLines.append(System.lineSeparator());
						}
					}
				}
				// The file is rewritten only if something matched. Otherwise it stays untouched,
				// including invalid lines.
				if (!listeners.isEmpty()) {
					// setLength(0) also moves the file pointer to 0, so the kept lines are written
					// from the start.
					file.setLength(0);
					if (leftLines.length() != 0) {
						file.write(leftLines.toString().getBytes("UTF-8")); //$NON-NLS-1$
					}
				}
			} finally {
				try {
					if (lock != null) {
						lock.release();
					}
				} finally {
					channel.close();
				}
			}
		} catch (Exception e) {
			logger.error("Could not read events", e); //$NON-NLS-1$
		} finally {
			// Each handler's exception is logged on its own, so the other handlers still receive
			// their messages.
			listeners.forEach(msg -> msg.getListeners().forEach(l -> {
				try {
					l.received(msg.getMessage());
				} catch (Throwable t) {
					logger.error("error in the handler implementation!", t); //$NON-NLS-1$
				}
			}));
		}
	}

	private static MessageLine readNextLine(RandomAccessFile file) throws IOException {
		String line = file.readLine();
		if (line != null) {
			// readLine maps each byte to one char, the file content is UTF-8
			line = new String(line.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
			// trim also strips the message's own leading and trailing blanks.
			line = line.trim();
			if (line.startsWith("topic:")) { //$NON-NLS-1$
				// 6 is the length of "topic:". For example, "topic:a/b hello world" gives topic
				// "a/b" and message "hello world".
				line = line.substring(6);
				int dIdx = line.indexOf(' ');
				// The split is at the first space, so topics cannot contain spaces but messages
				// can.
				if (dIdx != -1) {
					return new MessageLine(line.substring(0, dIdx), line.substring(dIdx + 1));
				}
			}
			return new MessageLine();
		}
		return null;
	}

	private static List<QueueListener> getQueueListeners(String topic, String message) {
		synchronized (subscriptions) {
			List<QueueListener> result = new ArrayList<>();
			subscriptions.forEach((tpc, queues) -> {
				// Only "*" is a wildcard; every other character of the topic stands for itself.
				String pattern = Pattern.quote(tpc).replace("*", "\\E.*\\Q"); //$NON-NLS-1$ //$NON-NLS-2$
				if (topic.matches(pattern)) {
					queues.forEach(q -> {
						// A queue without a listener yet adds none, so the message stays in the file
						// unless another queue takes it.
						result.addAll(listeners.getOrDefault(q, Collections.emptyList()));
					});
				}
			});

			// null, not an empty list, tells the caller to keep the line in the file.
			if (!result.isEmpty()) {
				return result;
			}
		}
		return null;
	}

	public static void emitMessage(String topic, String event) {
		try (RandomAccessFile file = new RandomAccessFile(FileBasedMessagingService.file, "rw");) { //$NON-NLS-1$
			FileChannel channel = file.getChannel();
			FileLock lock = null;
			try {
				lock = obtainFileLock(60000, channel);
				// The format must match what readNextLine parses. An event containing a line break
				// yields continuation lines without "topic:", which are treated as invalid.
				String message = String.format("topic:%s %s%s", topic, event, System.lineSeparator()); //$NON-NLS-1$
				// Writing at channel.size() appends under the lock.
				channel.write(ByteBuffer.wrap(message.getBytes("UTF-8")), channel.size()); //$NON-NLS-1$
			} finally {
				try {
					if (lock != null) {
						lock.release();
					}
				} finally {
					channel.close();
				}
			}
		} catch (Exception e) {
			logger.error("Could not write to the file based messaging service.", e); //$NON-NLS-1$
		}
	}

	/**
	 * Adds a listener for messages from a queue.
	 *
	 * @param queue the name of the queue
	 * @param listener the listener
	 */
	public static void listenToQueue(String queue, QueueListener listener) {
		// The watcher thread reads the listeners under the same lock.
		synchronized (subscriptions) {
			if (!listeners.containsKey(queue)) {
				listeners.put(queue, new ArrayList<>());
			}

			List<QueueListener> queueListeners = listeners.get(queue);
			if (!queueListeners.contains(listener)) {
				queueListeners.add(listener);
			}
		}
	}

	/**
	 * Subscribes to a queue using a topic.
	 *
	 * @param queue the queue name
	 * @param topic the topic to listen to
	 */
	public static void subscribeTopic(String queue, String topic) {
		synchronized (subscriptions) {
			if (!subscriptions.containsKey(topic)) {
				subscriptions.put(topic, new ArrayList<>());
			}
			List<String> queues = subscriptions.get(topic);
			if (!queues.contains(queue)) {
				queues.add(queue);
			}
		}
	}

	private static FileLock obtainFileLock(long timeout, FileChannel channel)
			throws IOException, InterruptedException, TimeoutException {
		// Retries about once a second, so 60000 ms gives roughly 60 attempts. tryLock returns null
		// while another process holds the lock, and throws OverlappingFileLockException while
		// another thread of this JVM holds it.
		long quitTime = System.currentTimeMillis() + timeout;
		do {
			try {
				FileLock lock = channel.tryLock();
				if (lock != null) {
					return lock;
				} else {
					Thread.sleep(1000);
				}
			} catch (OverlappingFileLockException e) {
				Thread.sleep(1000);
			}
		} while (System.currentTimeMillis() < quitTime);

		// Callers catch this as a plain Exception and only log it, so the message or the read is
		// dropped.
		throw new TimeoutException();
	}

	private static class MessageListeners {
		String message;
		List<QueueListener> listeners;

		public MessageListeners(String message, List<QueueListener> listeners) {
			this.message = message;
			this.listeners = listeners;
		}

		public String getMessage() {
			return message;
		}

		public List<QueueListener> getListeners() {
			return listeners;
		}
	}

	private static class MessageLine {
		String topic;
		String message;
		private boolean valid;

		public MessageLine() {
			// invalid line
		}

		public MessageLine(String topic, String message) {
			this.topic = topic;
			this.message = message;
			valid = true;
		}

		public String getTopic() {
			return topic;
		}

		public String getMessage() {
			return message;
		}

		public boolean isValid() {
			return valid;
		}
	}

	interface QueueListener {
		void received(String message);
	}
}
