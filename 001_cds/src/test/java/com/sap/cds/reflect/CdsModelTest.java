/*
 * Reads the bookshop CSN into a CdsModel and checks the reflection API over it. The checks cover
 * elements and their types, associations with cardinality and on-condition, annotations, actions,
 * and a service with its entities, actions, functions and events. Lookups of unknown names throw,
 * while the find methods return empty Optionals. A second model, read by CdsModelReader with true
 * as the second argument, adds draft twins. names turns a stream into a list of names, and
 * cardinality packs an association's cardinality into one string.
 */
package com.sap.cds.reflect;

import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import com.sap.cds.CdsException;
import com.sap.cds.reflect.impl.CdsModelReader;

class CdsModelTest {

	/**
	 * The model is read once from the classpath and shared by the tests; CqnAnalyzerTest reads the
	 * same file.
	 */
	static final CdsModel model = CdsModel.read(CdsModelTest.class.getResourceAsStream("/cqn/bookshop.json"));

	@Test
	void readAndNavigate() {
		CdsEntity books = model.getEntity("my.bookshop.Books");
		assertEquals(List.of("ID"), names(books.keyElements()));
		assertEquals(List.of("ID", "title", "price", "genre", "tags", "author", "pages"), names(books.elements()));
		CdsSimpleType price = books.getElement("price").getType();
		assertEquals(CdsBaseType.DECIMAL, price.getType());
		// Type properties such as precision are read by key through get.
		assertEquals(9, (int) price.get("precision"));
		// as narrows the element type to an enum type.
		CdsEnumType<?> genre = books.getElement("genre").getType().as(CdsEnumType.class);
		assertTrue(genre.hasValue("P"));
		assertEquals("cds.String", books.getElement("tags").<CdsArrayedType>getType().getItemsType().getQualifiedName());

		CdsAssociationType author = books.getAssociation("author").getType();
		assertEquals("my.bookshop.Authors", author.getTarget().getQualifiedName());
		assertEquals(List.of("ID"), names(author.keys()));
		// This means source max '*', target min 0 and target max 1.
		assertEquals("*01", cardinality(author));
		assertFalse(author.onCondition().isPresent());
		CdsAssociationType pages = books.getAssociation("pages").getType();
		assertTrue(pages.isComposition());
		// This means source max 1, target min 0 and target max '*'.
		assertEquals("10*", cardinality(pages));
		assertEquals("[{\"ref\":[\"pages\",\"book\"]},\"=\",{\"ref\":[\"$self\"]}]", pages.onCondition().get().toJson());
		assertEquals(List.of("pages"), names(books.compositions()));

		assertEquals(true, books.findAnnotation("@odata.draft.enabled").get().getValue());
		assertTrue(books.getElement("title").findAnnotation("readonly").isPresent());
		assertEquals(List.of("stars"), names(books.getAction("review").parameters().map(CdsParameter::getName)));

		CdsService service = model.getService("CatalogService");
		assertEquals("browse", service.findAnnotation("path").get().getValue());
		// names uses getName, which gives Books here, while the model knows the entity as
		// CatalogService.Books.
		assertEquals(List.of("Books"), names(service.entities()));
		assertEquals(List.of("submitOrder"), names(service.actions()));
		assertEquals(List.of("stock"), names(service.functions()));
		assertEquals(List.of("OrderedBook"), names(service.events()));
		assertTrue(model.getEntity("CatalogService.Books").isView());
		assertEquals(List.of("book", "quantity"),
				names(model.getAction("CatalogService.submitOrder").parameters().map(CdsParameter::getName)));
		assertEquals(CdsBaseType.INTEGER, model.getFunction("CatalogService.stock").getReturnType().as(CdsSimpleType.class).getType());
		// The names are collected into a set, so the order of the event's elements is not checked.
		assertEquals(Set.of("book", "quantity"), model.getEvent("CatalogService.OrderedBook").elements().map(CdsElement::getName).collect(toSet()));
	}

	@Test
	void unknownDefinitionsAndMalformedCsn() {
		CdsEntity authors = model.getEntity("my.bookshop.Authors");
		assertThrows(CdsDefinitionNotFoundException.class, () -> model.getEntity("my.bookshop.Nope"));
		assertThrows(CdsDefinitionNotFoundException.class, () -> model.getService("Nope"));
		assertThrows(CdsDefinitionNotFoundException.class, () -> model.getEvent("CatalogService.Nope"));
		assertThrows(CdsElementNotFoundException.class, () -> authors.getElement("nope"));
		// a plain element is no association; an ignored element is not in the model
		assertThrows(CdsElementNotFoundException.class, () -> authors.getAssociation("name"));
		assertFalse(authors.findElement("secret").isPresent());
		assertFalse(model.findEntity("my.bookshop.Nope").isPresent());
		// Truncated CSN fails with CdsException.
		assertThrows(CdsException.class, () -> CdsModel.read("{\"definitions\": {"));
	}

	@Test
	void draftEnabledEntitiesGetDraftTwins() {
		CdsModel drafts = CdsModelReader.read(CdsModelTest.class.getResourceAsStream("/cqn/bookshop.json"), true);
		CdsEntity draft = drafts.getEntity("my.bookshop.Books_drafts");
		// The twin adds IsActiveEntity to the key ID.
		assertEquals(Set.of("ID", "IsActiveEntity"), draft.keyElements().map(CdsElement::getName).collect(toSet()));
		assertEquals("DRAFT.DraftAdministrativeData", draft.getTargetOf("DraftAdministrativeData").getQualifiedName());
		assertTrue(drafts.getEntity("my.bookshop.Books").findElement("HasDraftEntity").isPresent());
		assertFalse(drafts.findEntity("my.bookshop.Authors_drafts").isPresent());
		// The model read at the top, without the flag, has no twins.
		assertFalse(model.findEntity("my.bookshop.Books_drafts").isPresent());
	}

	private static String cardinality(CdsAssociationType assoc) {
		CdsAssociationType.Cardinality c = assoc.getCardinality();
		// getSourceMax yields text such as '*', so + concatenates the three parts; for author this
		// gives "*01".
		return c.getSourceMax() + c.getTargetMin() + c.getTargetMax();
	}

	private static List<String> names(Stream<?> s) {
		// Elements and definitions give their name, and anything else gives its toString.
		return s.map(o -> o instanceof CdsElement ? ((CdsElement) o).getName()
				: o instanceof CdsDefinition ? ((CdsDefinition) o).getName() : o.toString()).collect(toList());
	}
}
