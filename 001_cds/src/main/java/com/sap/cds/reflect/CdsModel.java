package com.sap.cds.reflect;

import com.sap.cds.Cds4jServiceLoader;

import java.io.InputStream;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Reflection over a parsed CSN model. Static read methods delegate to the Reader found through the
 * service loader.
 */
public interface CdsModel {

	/**
	 * Reads a model based on the CSN definitions
	 * provided as {@link InputStream}.
	 * 
	 * @param csn
	 *            the CSN in JSON format to read in
	 * @return the parsed model
	 */
	static CdsModel read(InputStream csn) {
		return reader.readCsn(csn);
	}

	/**
	 * Reads a model based on the CSN definitions
	 * provided as a JSON string.
	 * 
	 * @param csn
	 *            the CSN in JSON format to read in
	 * @return the parsed model
	 */
	static CdsModel read(String csn) {
		return reader.readCsn(csn);
	}

	Stream<CdsAnnotation<?>> annotations(String qualifiedName);

	Stream<CdsService> services();

	CdsService getService(String qualifiedName);

	Optional<CdsService> findService(String qualifiedName);

	Stream<CdsType> types();

	<T extends CdsType> T getType(String qualifiedName);

	<T extends CdsType> Optional<T> findType(String qualifiedName);

	Stream<CdsEntity> entities();
	
	/**
	 * Same stream as entities(), with abstract entities left out.
	 */
	default Stream<CdsEntity> concreteEntities() {
		return entities().filter(e -> !e.isAbstract());
	}

	CdsEntity getEntity(String qualifiedName);

	Optional<CdsEntity> findEntity(String qualifiedName);

	Stream<CdsAction> actions();
	
	CdsAction getAction(String qualifiedName);
	
	Optional<CdsAction> findAction(String qualifiedName);
	
	Stream<CdsFunction> functions();
	
	CdsFunction getFunction(String qualifiedName);
	
	Optional<CdsFunction> findFunction(String qualifiedName);

	Stream<CdsEvent> events();

	CdsEvent getEvent(String qualifiedName);

	Optional<CdsEvent> findEvent(String qualifiedName);

	<T> T getMeta(String key);

	String getVersion();

	/**
	 * Fixed visit order: services, types, entities, events, actions, functions, and the model
	 * last. Each entity visits its elements before itself.
	 */
	default void accept(CdsVisitor visitor) {
		services().forEach(s -> s.accept(visitor));
		types().forEach(t -> t.accept(visitor));
		entities().forEach(e -> e.accept(visitor));
		events().forEach(e -> e.accept(visitor));
		actions().forEach(e -> e.accept(visitor));
		functions().forEach(e -> e.accept(visitor));
		visitor.visit(this);
	}

	interface Reader {
		CdsModel readCsn(InputStream csn);
		CdsModel readCsn(String csn);
	}

	/**
	 * An interface field, so it is implicitly static final. The lookup runs once when CdsModel is
	 * initialized, and both read methods share the result.
	 */
	Reader reader = Cds4jServiceLoader.load(Reader.class);
}
