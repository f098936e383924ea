package com.sap.cds.feature.messaging.local;

import com.sap.cds.feature.config.Properties;
import com.sap.cds.feature.messaging.MessagingBrokerConnector;
import com.sap.cds.feature.messaging.MessagingBrokerQueueListener;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of a message broker connector that uses a file to store the messages.
 * <p>
 * The broker uses the file path setting of the messaging properties section: it specifies the path of the file,
 * if none is provided a temp-file (messagexchange&lt;TemporaryFileNumber&gt;.txt) will be used.
 * </p>
 *
 */
public class FileBasedBrokerConnector implements MessagingBrokerConnector {
	private final static Logger logger = LoggerFactory.getLogger(FileBasedBrokerConnector.class);

	private File file;
	private boolean isInitialized;
	private boolean isConnected;

	/**
	 * The constructor never throws. Any failure, including one while reading the properties,
	 * leaves isInitialized false, and isActiveFeature then reports the feature as inactive.
	 */
	public FileBasedBrokerConnector() {
		try {
			String path = Properties.getCds().getMessaging().getFilePath();
			try {
				if (path == null) {
					// With no configured path, a new file is created in the system temp directory,
					// named like messagexchange123.txt.
					file = File.createTempFile("messagexchange", ".txt");
				} else {
					file = new File(path);
					// An existing file is reused as it is, so any unconsumed lines already in it
					// are delivered once listeners match.
					if (!file.exists()) {
						if (!file.createNewFile()) {
							throw new IOException("The specified file '" + file.getAbsolutePath()
									+ "' for the file based messaging service could not be created.");
						}
					}
				}
				isInitialized = true;
			} catch (IOException e) {
				logger.error("File-based messaging connector could not create the exchange file", e);
			}
		} catch (Throwable e) {
			isInitialized = false;
		}
	}

	@Override
	public void connect() throws IOException {
		// Call this only when isActiveFeature is true, because file is null if the constructor
		// failed. The service state is static, so a second connect in the same JVM throws
		// IOException.
		logger.info("Using '{}' for file-based message exchange", file.getAbsolutePath());
		FileBasedMessagingService.connect(file);
		isConnected = true;
	}

	@Override
	public boolean isConnected() {
		return isConnected;
	}

	@Override
	public String getNamespace() {
		// no namespace is used for the file-based exchange
		return "";
	}

	@Override
	public void createQueue(String name) throws IOException {
		// nothing to create for the file-based exchange
	}

	@Override
	public void createQueueSubscription(String queue, String topic) throws IOException {
		FileBasedMessagingService.subscribeTopic(queue, topic);
	}

	@Override
	public void registerQueueListener(String queue, MessagingBrokerQueueListener listener) throws IOException {
		FileBasedMessagingService.listenToQueue(queue, msg -> listener.receivedMessage(msg));
	}

	@Override
	public void emitTopicMessage(String topic, String message) {
		FileBasedMessagingService.emitMessage(topic, message);
	}

	@Override
	public boolean isActiveFeature() {
		return this.isInitialized;
	}

	@Override
	public String getFeatureName() {
		return "File-based Messaging Service";
	}
}
