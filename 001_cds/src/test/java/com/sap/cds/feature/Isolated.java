package com.sap.cds.feature;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

/**
 * Runs a job in a new class loader over the test class path, with the given system properties set
 * meanwhile: the configuration and platform read them afresh into their static state, whatever
 * other tests read before. The job's class must be public with a public no-argument constructor.
 */
public class Isolated {

	public static Object run(Class<? extends Callable<?>> job, String... properties) throws Exception {
		String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
		URL[] urls = new URL[path.length];
		for (int i = 0; i < path.length; i++) {
			urls[i] = url(path[i]);
		}
		for (int i = 0; i < properties.length; i += 2) {
			System.setProperty(properties[i], properties[i + 1]);
		}
		Thread thread = Thread.currentThread();
		ClassLoader context = thread.getContextClassLoader();
		try (URLClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader())) {
			thread.setContextClassLoader(loader);
			return ((Callable<?>) loader.loadClass(job.getName()).getDeclaredConstructor().newInstance()).call();
		} finally {
			thread.setContextClassLoader(context);
			for (int i = 0; i < properties.length; i += 2) {
				System.clearProperty(properties[i]);
			}
		}
	}

	private static URL url(String path) {
		try {
			return Paths.get(path).toUri().toURL();
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(path, e);
		}
	}
}
