/*
 * Pairs a principal attribute name with the attribute values that grant a role.
 * LdapAuthzProviderImpl checks each value against the user's principal and names a match
 * "name:value", the same form this class prints. Instances come from the checking constructors,
 * from JSON through the generated converter, or from the unchecked setters.
 */
package io.vertx.ext.auth.ldap;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

@DataObject(generateConverter = true)
public class LdapRole {
    private String myName;
    private List<String> myValues;
       
    /**
     * Used only by the JSON constructor, which lets the converter fill the fields afterwards.
     */
    private LdapRole() {
    }

    public LdapRole(String aName, String aValue) {
        myName = Objects.requireNonNull(aName);
        // Stores the single value as a fixed-size one-element list.
        myValues = Arrays.asList(Objects.requireNonNull(aValue));
    }

    public LdapRole(String aName, List<String> aValuesList) {
        myName = Objects.requireNonNull(aName);
        myValues = Objects.requireNonNull(aValuesList);
    }

    public LdapRole(JsonObject aJsonObject) {
        this();
        LdapRoleConverter.fromJson(aJsonObject, this);
    }

    public String getName() {
        return myName;
    }
    
    public List<String> getValues() {
        return myValues;
    }

    /**
     * Unlike the constructors, the setters accept null; toString treats a null values list as
     * empty.
     */
    public LdapRole setName(String aName) {
        myName = aName;
        return this;
    }

    public LdapRole setValues(List<String> aValuesList) {
        myValues = aValuesList;
        return this;
    }
    
    public JsonObject toJson() {
        // Maps the object through Jackson using its getters, giving "name" and "values" keys.
        return JsonObject.mapFrom(this);
    }
    
    /**
     * Renders one name:value pair per value, comma separated. For example, name "group" with
     * values a and b gives "group:a,group:b", and an empty or missing list gives an empty string.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (String value : myValues != null ? myValues : Collections.<String>emptyList()) {
            builder.append(myName).append(':').append(value).append(',');
        }
        if (builder.length() > 0) {
            // Drops the comma left after the last pair.
            builder.deleteCharAt(builder.length() - 1);
        }
        return builder.toString();
    }
}
