/*
 * Turns the CSN JSON of an association or composition element into a type builder. read walks the
 * non-annotation properties and collects the composition flag, target entity builder, cardinality,
 * on condition and key references. Unknown properties go to the class-wide issue collector instead
 * of failing the read. An on condition makes the result unmanaged; otherwise it is managed with
 * the collected keys.
 */
package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.impl.parser.ExpressionParser;
import com.sap.cds.impl.parser.TokenParser;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.impl.reader.issuecollector.IssueCollector;
import com.sap.cds.reflect.impl.reader.issuecollector.IssueCollectorFactory;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CdsAssociationReader {
	

	private static final IssueCollector issueCollector = IssueCollectorFactory.getIssueCollector(CdsAssociationReader.class);
	private final CdsModelBuilder model;

	public CdsAssociationReader(CdsModelBuilder model) {
		this.model = model;
	}

	public CdsTypeBuilder<? extends CdsAssociationType> read(String path, JsonNode csn) {
		Iterator<Map.Entry<String, JsonNode>> fields = csn.fields();
		boolean isComposition = false;
		CdsEntityBuilder target = null;
		CqnPredicate on = null;
		CdsAssociationType.Cardinality cardinality = null;
		Set<CqnElementRef> keyElements = new HashSet<>();
		while (fields.hasNext()) {
			String property = fields.next().getKey();
			if (!CdsAnnotationReader.isAnnotation(property)) {
				JsonNode value = csn.get(property);
				switch (property) {
				case "type":
					// Only the exact type text cds.Composition marks a composition.
					isComposition = value.asText().equals("cds.Composition");
					break;
				case "target":
					target = model.getEntity(value.asText());
					break;
				case "cardinality":
					// readCardinality sees isComposition as set so far, so its default for src
					// depends on "type" being read before "cardinality" in the JSON.
					cardinality = readCardinality(path, csn.get(property), isComposition);
					break;
				case "on":
					// The JSON node is turned back into text and parsed as a predicate expression.
					on = ExpressionParser.parsePredicate(value.toString());
					break;
				// kind falls into the keys branch, so its value is iterated like a key list. Keys
				// with more than one segment are still kept but reported as unsupported, and
				// keys() on the built type rejects them.
				case "kind":
				case "keys":
					for (JsonNode n : value) {
						CqnElementRef ref = TokenParser.elementRef(n);
						keyElements.add(ref);
						if (ref.segments().size() > 1) {
							issueCollector.unsupported(path, "The association '%s' has a path as key '%s'.", path, ref);
						}
					}
					break;
				case "key":
				case "notNull": // ignore
					break;
				default:
					issueCollector.unrecognized(path, "The association '%s' contains an unrecognized property '%s'.",
							path, property);
				}
			}
		}
		
		// Without a cardinality property, a composition gets src 1, min 0, max 1, and an
		// association gets src *, min 0, max 1.
		if (cardinality == null) {
			String srcMax = isComposition ? "1" : "*";
			cardinality = CdsAssociationTypeBuilder.CardinalityImpl.create(srcMax, "0", "1");
		}
		
		if (on != null) {
			return CdsAssociationTypeBuilder.unmanaged(CdsAnnotationReader.read(csn), target, cardinality, isComposition, on);
		} else {
			return CdsAssociationTypeBuilder.managed(CdsAnnotationReader.read(csn), target, keyElements, cardinality, isComposition);
		}

	}

	private static CdsAssociationType.Cardinality readCardinality(String path, JsonNode csn, boolean isComposition) {
		String sourceMax = null;
		String targetMin = "0";
		String targetMax = "1";
		Iterator<Map.Entry<String, JsonNode>> fields = csn.fields();
		while (fields.hasNext()) {
			String property = fields.next().getKey();
			switch (property) {
			case "max":
				targetMax = csn.get(property).asText();
				break;
			case "src":
				sourceMax = csn.get(property).asText();
				break;
			case "min":
				targetMin = csn.get(property).asText();
				break;
			default:
				issueCollector.unrecognized(path,
						"The association has a cardinality specification with an unrecognized property '%s'", property);
			}
		}
		// Derives src when it is absent: a composition or a target max of * gives 1, anything else
		// gives *. So {"max":"*"} yields 1, 0, *, and {} on an association yields *, 0, 1.
		if (sourceMax == null) {
			if (isComposition || targetMax.equals("*")) {
				sourceMax = "1";
			} else {
				sourceMax = "*";
			}
		}
		return CdsAssociationTypeBuilder.CardinalityImpl.create(sourceMax, targetMin, targetMax);
	}

}
