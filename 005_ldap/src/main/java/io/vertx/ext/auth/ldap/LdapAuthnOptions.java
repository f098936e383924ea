/*
 * Holds the settings for LDAP authentication: the server URL, a bind DN template, an optional
 * search filter template with the attributes to fetch, and the authentication mechanism and
 * referral mode. The mechanism and referral fall back to "simple" and "follow" while unset; the
 * other fields stay null until set. The object can be filled from JSON through the generated
 * converter or by chained setters, and each setter rejects null with a NullPointerException.
 */
package io.vertx.ext.auth.ldap;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

@DataObject(generateConverter = true)
public class LdapAuthnOptions {
    private static final String DEFAULT_AUTH_MECHANISM = "simple";
	private static final String DEFAULT_REFERRAL = "follow";
	private String myAuthMechanism;
    private String myReferral;
    private String myURL;
    private String myAuthQuery;
    private String myFilterQuery;
    private List<String> myAttributesList; 

    public LdapAuthnOptions() {
    }

    /**
     * Fields absent from the JSON stay null, so the mechanism and referral getters still return
     * their defaults.
     */
    public LdapAuthnOptions(JsonObject aJsonObject) {
        this();
        LdapAuthnOptionsConverter.fromJson(aJsonObject, this);
    }

	public String getAuthenticationMechanism() {
		return myAuthMechanism == null
		     ? DEFAULT_AUTH_MECHANISM : myAuthMechanism;
	}

	public String getReferral() {
		return myReferral == null ? DEFAULT_REFERRAL : myReferral;
	}

	public String getURL() {
		return myURL;
	}

	/**
	 * Template whose "{0}" placeholders are replaced by the DN-escaped username to form the bind
	 * principal.
	 */
	public String getAuthenticationQuery() {
		return myAuthQuery;
	}

	/**
	 * While this is null, authentication only binds and runs no search for user attributes.
	 */
	public String getFilterQuery() {
		return myFilterQuery;
	}

	public List<String> getUserAttributes() {
		return myAttributesList;
	}

    public LdapAuthnOptions setAuthenticationMechanism(String anAuthMechanism) {
        myAuthMechanism = Objects.requireNonNull(anAuthMechanism);
        return this;
    }    

    public LdapAuthnOptions setReferral(String aReferral) {
        myReferral = Objects.requireNonNull(aReferral);
        return this;
    } 

    public LdapAuthnOptions setURL(String aURL) {
        myURL = Objects.requireNonNull(aURL);
        return this;
    }    

    public LdapAuthnOptions setAuthenticationQuery(String anAuthenticationQuery) {
        myAuthQuery = Objects.requireNonNull(anAuthenticationQuery);
        return this;
    }

    /**
     * The filter and the attributes to fetch are always set together; an empty list leaves every
     * attribute returned.
     */
    public LdapAuthnOptions setUserQuery(String aUserQuery, List<String> anAttributesList) {
        myAttributesList = Objects.requireNonNull(anAttributesList);
        myFilterQuery = Objects.requireNonNull(aUserQuery);
        return this;
    } 

    public LdapAuthnOptions setUserQuery(String aUserQuery, String anAttribute) {
        // Wraps the single attribute in a fixed-size list.
        myAttributesList = Arrays.asList(Objects.requireNonNull(anAttribute));
        myFilterQuery = Objects.requireNonNull(aUserQuery);
        return this;
    }
}
