/*
 * Base for CQN JSON parsers: parses text with a lenient Jackson mapper into a JsonPath document
 * that subclasses query by path.
 */
package com.sap.cds.impl.parser;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.InvalidJsonException;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.spi.json.JacksonJsonNodeJsonProvider;
import com.jayway.jsonpath.spi.mapper.JacksonMappingProvider;
import com.sap.cds.ql.cqn.CqnSyntaxException;

public abstract class CqnParser {

    /**
     * Accepts relaxed JSON such as {from: 'Books'}, with unquoted field names and single-quoted
     * strings.
     */
    private static final ObjectMapper mapper = new ObjectMapper()
            .enable(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES)
            .enable(JsonParser.Feature.ALLOW_SINGLE_QUOTES);
    
    /**
     * SUPPRESS_EXCEPTIONS makes reads of absent paths return null, which callers treat as an
     * omitted clause, and the Jackson node provider makes reads return JsonNode trees.
     */
    private static final Configuration CONFIG = Configuration.defaultConfiguration()
            .addOptions(Option.SUPPRESS_EXCEPTIONS)
            .mappingProvider(new JacksonMappingProvider(mapper))
            .jsonProvider(new JacksonJsonNodeJsonProvider(mapper));

    protected final DocumentContext cqn;

    protected CqnParser(DocumentContext cqn) {
        this.cqn = cqn; 
    };

    protected static DocumentContext getDocumentContext(String cqn) {
        try {
            return JsonPath.using(CONFIG).parse(cqn);
        }catch(InvalidJsonException ex) {
            // Malformed input is reported with the full text included.
            throw new CqnSyntaxException("Invalid CQN: " + cqn, ex);
        }
    }

}
