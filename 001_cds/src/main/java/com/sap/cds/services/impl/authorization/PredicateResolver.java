package com.sap.cds.services.impl.authorization;

import com.sap.cds.impl.parser.ExpressionParser;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnModifier;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.services.request.UserInfo;
import com.sap.cds.services.utils.StringUtils;

import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

/**
 * Resolves condition expressions from the CAP CDS model by substituting the
 * user name and user attributes.
 */
public class PredicateResolver {

	/**
	 * "1 = 1" is an always-true predicate. It replaces a comparison that must not restrict
	 * anything.
	 */
	private static final Predicate UNRESTRICTED_PRED = CQL.literal(1).eq(1);

	/**
	 * "1 = 0" is an always-false predicate. It replaces a comparison with a user value that is
	 * missing, so nothing is granted through it.
	 */
	private static final Predicate RESTRICTED_PRED = CQL.literal(1).eq(0);

	private final CqnPredicate pred;

	private PredicateResolver(CqnPredicate pred) {
		this.pred = pred;
	}

	/**
	 * A null or empty expression gives a resolver that always returns null, meaning no condition.
	 */
	static PredicateResolver create(String cxnExpression) {
		CqnPredicate pred = StringUtils.isEmpty(cxnExpression) ? null : ExpressionParser.parsePredicate(cxnExpression);
		return new PredicateResolver(pred);
	}

	CqnPredicate resolve(UserInfo user) {
		if (pred == null) {
			return null;
		}

		// Substitution works on a copy, so the parsed predicate stays intact and one resolver can
		// serve any user.
		return CQL.copy(pred, new UserInfoAttributeSubstitutor(user));
	}

	private static class UserInfoAttributeSubstitutor implements CqnModifier {

		private static final String USER = "$user";
		private static final String TENANT = "tenant";

		private final UserInfo userInfo;

		public UserInfoAttributeSubstitutor(UserInfo userInfo) {
			this.userInfo = userInfo;
		}

		@Override
		public Predicate comparison(Value<?> lhs, CqnComparisonPredicate.Operator op, Value<?> rhs) {

			// The left operand is checked first, so if both sides are user attributes only the
			// left one is substituted. The lambdas keep the user value on its original side of the
			// operator.
			if (isUserAttribute(lhs)) {
				return resolveUserAttribute(lhs, rhs, (user, val) -> CQL.comparison(user, op, val));
			}

			if (isUserAttribute(rhs)) {
				return resolveUserAttribute(rhs, lhs, (user, val) -> CQL.comparison(val, op, user));
			}

			return CQL.comparison(lhs, op, rhs);
		}

		/**
		 * Checks if the given {@code rhs} CQN value is a user attribute, i.e. a
		 * reference starting with {@code $user}.
		 *
		 * @param rhs A CQN value
		 * @return {@code true} if the given {@code rhs} is a user attribute
		 */
		private static boolean isUserAttribute(CqnValue rhs) {
			// "$user" is matched regardless of case.
			return rhs.isRef() && USER.equalsIgnoreCase(rhs.asRef().firstSegment());
		}

		private Predicate resolveUserAttribute(CqnValue userAttribute, CqnValue val,
				BiFunction<CqnValue, CqnValue, Predicate> comparison) {
			List<? extends CqnReference.Segment> segments = userAttribute.asRef().segments();

			// A bare $user stands for the user name, and $user.tenant stands for the tenant. Any
			// other second segment is looked up as a user attribute.
			if (segments.size() == 1) {
				return compare(userInfo.getName(), val, comparison);
			}

			String attribute = segments.get(1).id();
			if (TENANT.equalsIgnoreCase(attribute)) {
				return compare(userInfo.getTenant(), val, comparison);
			}

			// An unrestricted attribute drops the comparison entirely.
			if (userInfo.isUnrestrictedAttribute(attribute)) {
				return UNRESTRICTED_PRED;
			}

			List<String> attributeValues = userInfo.getAttributeValues(attribute);
			List<Predicate> preds = attributeValues == null ? Collections.emptyList()
					: attributeValues.stream().map(v -> comparison.apply(CQL.literal(v), val)).collect(Collectors.toList());
			if (preds.isEmpty()) {
				return RESTRICTED_PRED;
			} else {
				return CQL.or(preds);
			}
		}

		private static Predicate compare(String attribute, CqnValue val,
				BiFunction<CqnValue, CqnValue, Predicate> comparison) {
			if (attribute == null)
				return RESTRICTED_PRED;
			return comparison.apply(CQL.literal(attribute), val);
		}
	}

}
