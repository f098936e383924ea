/*
 * A Vert.x verticle that serves the Blockly page and a small HTTP API for ship files. A request to
 * "/" is redirected to the static Blockly page. Saved ship XML is listed from and read back out of
 * the file-uploads folder. An upload splits one form body into Java source and XML, compiles the
 * source with javac against robocode.jar, moves the class into the robots folder under the user's
 * home and stores the XML under the ship's name. The start future completes only once the HTTP
 * server has bound its port.
 */
package io.vertx.blockly.webapp;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.handler.BodyHandler;
import io.vertx.ext.web.handler.CorsHandler;
import io.vertx.ext.web.handler.StaticHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class BlocklyStartWebApp extends AbstractVerticle {

	@Override
	public void start(Future<Void> fut) {
		System.out.println("server started");
		Router router = Router.router(vertx);

		// Registered before the CORS and body handlers and ends the response without passing on,
		// so this redirect never gets CORS headers.
		router.route("/").handler(routingContext -> {
			HttpServerResponse response = routingContext.response();
			response.putHeader("Location", "/blockly/index.html")
					.setStatusCode(303).end();
			response.close();
		});

		router.route().handler(
				CorsHandler.create("*").allowedMethod(HttpMethod.POST)
						.allowedMethod(HttpMethod.GET)
						.allowedMethod(HttpMethod.OPTIONS)
						.allowedHeader("Content-Type"));
		router.route().handler(BodyHandler.create());

		router.route(HttpMethod.POST, "/api/shipxml").handler(routingContext -> {
			String body = routingContext.getBodyAsString("UTF-8");

			try {
				// the first 13 characters are the form field name; only the bare file name is used
				String requested = new File(body.substring(13)).getName();
				System.out.println("Retrieving " + requested + " from server.");
				BufferedReader reader = new BufferedReader(new FileReader("file-uploads/" + requested));
				StringBuilder sb = new StringBuilder();
				String line;
			    // readLine drops line terminators and none are added back, so the XML comes back
			    // as one line; any failure, a missing file included, ends in the 404 below.
			    while ((line = reader.readLine()) != null) {
			        sb.append(line);
			    }
				reader.close();
				HttpServerResponse response = routingContext.response();
				response.end(sb.toString());
				response.close();
				System.out.println("Success.");
			} catch(Exception e) {
				System.out.println("Something went wrong.");
				routingContext.response().setStatusCode(404).end("Ship not found");
			}
		});

		router.route(HttpMethod.GET, "/api/shipnames").handler(routingContext -> {
			HttpServerResponse response = routingContext.response();

			File folder = new File("file-uploads");
			File[] listOfFiles = folder.listFiles();
			String fileNames[] = new String[listOfFiles.length];

		    // Names come out in whatever order listFiles gives, each followed by a newline, so an
		    // empty folder yields an empty body.
		    for (int i = 0; i < listOfFiles.length; i++) {
				fileNames[i] = listOfFiles[i].getName();
		    }

			StringBuilder sb = new StringBuilder();
		    for (String string : fileNames) {
				sb.append(string + "\n");
			}
			
			response.end(sb.toString());
			response.close();
		});


		router.route("/blockly/*").handler(StaticHandler.create("blockly"));

		// The port comes from the verticle config and defaults to 8081; a bind failure fails the
		// start future with its cause.
		vertx.createHttpServer().requestHandler(router::accept).listen(
				config().getInteger("http.port", 8081),
				result -> {
					if (result.succeeded()) {
						fut.complete();
					} else {
						fut.fail(result.cause());
					}
				});

		
		router.route().handler(BodyHandler.create());
		// A blocking handler, because it writes files and waits for javac, which must not run on
		// the event loop.
		router.route(HttpMethod.POST, "/api/uploadship").blockingHandler(routingContext -> {
			String body = routingContext.getBodyAsString("UTF-8");
			HttpServerResponse response = routingContext.response();

			try{
				String decoded = URLDecoder.decode(body, "UTF-8");
	
				int startIndexOfXml = decoded.indexOf("xmlExport=");


				// Java source lies between the first form field name and the "xmlExport=" field
				String fixedJava = decoded.substring(13, startIndexOfXml);

				System.out.println("Received Java code.");
                try{
					String shipName = getFileName(fixedJava);
					// The result is discarded, but a first line shorter than "package " throws
					// here, so a malformed body gets the 406 before anything is written.
					readPackageNameFromFile(fixedJava);
					// Every target path is checked before the first write, so one bad name or
					// package stops the whole upload.
					checkInside(new File(System.getProperty("java.io.tmpdir")), shipName + ".java");
					checkInside(new File("file-uploads"), shipName + ".xml");
					checkInside(new File(System.getProperty("user.home")+"/naval-robocode/robots"), readPackageNameFromFile(fixedJava));
					checkInside(new File(System.getProperty("user.home")+"/naval-robocode/robots"), readPackageNameFromFile(fixedJava)+"/"+shipName+".class");
					File temp = new File(System.getProperty("java.io.tmpdir"), shipName + ".java");
					BufferedWriter bw = new BufferedWriter(new FileWriter(temp));
					bw.write(fixedJava);
					bw.close();

					createDir(fixedJava);
					compile(temp);
					System.out.println("Moving....");
					System.out.println(System.getProperty("user.home")+"/naval-robocode/robots/"+readPackageNameFromFile(fixedJava));
					// javac writes the class beside its source in the temp folder, so it is taken
					// from there and replaces any class of the same name.
					Files.move(new File(System.getProperty("java.io.tmpdir")+"/"+shipName+".class").toPath(),
							new File(System.getProperty("user.home")+"/naval-robocode/robots/"+readPackageNameFromFile(fixedJava)+"/"+shipName+".class").toPath(), 
							StandardCopyOption.REPLACE_EXISTING);
					
					temp.delete();

					// Adding 10 skips the ten characters of "xmlExport=", leaving just the XML
					// value.
					String fixedXml = decoded.substring(startIndexOfXml + 10);

					System.out.println("Received XML.");
					File xmlShip = new File("file-uploads",shipName+".xml");
					BufferedWriter bw2 = new BufferedWriter(new FileWriter(xmlShip));
					bw2.write(fixedXml);
					bw2.close();
					System.out.println("XML processed.");


				} catch (IOException e){
					System.out.println(e);
					// Rethrown so that the outer handler answers 406.
					throw e;
				}

				response.end();
				response.close();
			} catch (UnsupportedEncodingException e) {
				System.out.println("unsupported encoding: " + e);

				response.end("Published!");
				response.close();
			} catch(Exception e) {
				System.out.println("Something went wrong.");
				response.setStatusCode(406);
				response.end("Server could not compile");
				response.close();
		
			}
		});

	}

	/**
	 * Canonical paths resolve ".." and links, and the target must lie strictly below the base: a
	 * name such as "../x", or one that resolves to the base itself, throws IOException.
	 */
	private void checkInside(File base, String name) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = new File(base, name).getCanonicalPath();
		if (!targetPath.startsWith(basePath + File.separator)) {
			throw new IOException("Invalid name: " + name);
		}
	}

	/**
	 * For "public class Foo extends Ship", adding 13 skips the twelve characters of "public class"
	 * and the space after them, and the end index drops the space before "extends", giving "Foo".
	 */
	private String getFileName(String classBody){
		int indexOfPublicClass = classBody.indexOf("public class");
		int indexOfExtends = classBody.indexOf("extends");

		return classBody.substring(indexOfPublicClass + 13, indexOfExtends - 1);
	}

	/**
	 * For "package ships;", skipping the eight characters of "package " and removing ";" leaves
	 * "ships".
	 */
	private String readPackageNameFromFile(String classBody){
		// first line is "package <name>;"
		String packagename = classBody.split("\n")[0].substring(8).replace(";", "");
		return packagename.trim();

	}

	private void createDir(String fixed){
		try{
			// Only the last folder level is created, so the robots folder must already exist, and
			// a package "a.b" becomes one folder literally named "a.b".
			if (!Files.exists(new File(System.getProperty("user.home")+"/naval-robocode/robots/"+readPackageNameFromFile(fixed)).toPath())){
				Files.createDirectory(new File(System.getProperty("user.home")+"/naval-robocode/robots/"+readPackageNameFromFile(fixed)).toPath());
				System.out.println("creating new folder: "+readPackageNameFromFile(fixed));
			}else{
				System.out.println("Folder "+readPackageNameFromFile(fixed)+ " exists, class file will be placed in this folder");
			}
		}catch(IOException e){
			// Errors are only printed; the request goes on, and a missing folder makes the later
			// move fail.
			System.out.println(e);
		}		
	}

	private void compile(File temp){
		System.out.println("Compiling....");
		System.out.println("current dir: "+new File("").getAbsolutePath()+ " command: " + "javac -cp "+new File("").getAbsolutePath()+"/robocode.jar " + temp.getAbsolutePath());
        try {
            // inheritIO sends javac's output to the server console, and its exit code is not read.
            new ProcessBuilder("javac", "-cp", new File("").getAbsolutePath()+"/robocode.jar", temp.getAbsolutePath()).inheritIO().start().waitFor();
			// javac has finished before the class file is moved; a failed compile leaves none to move
        } catch (InterruptedException | IOException e) {
            System.out.println(e);
        }

	}

}
