package ca.ralravio.android;

import java.text.ParseException;

/**
 * A signed object whose payload is a JWT claims set in JSON form.
 */
@Marker
public class SignedJwt extends SignedObjectBase implements JwtClaimsProvider {

    private static final long serialVersionUID = 1L;

    /**
     * Creates a new signed JWT with the specified header and claims set as payload.
     *
     * @param header    The header.
     * @param claimsSet The claims set.
     */
    public SignedJwt(SigningInput header, ClaimsSet claimsSet) {

        // The claims set is turned into a JSON object at construction and wrapped as the payload.
        super(header, new Payload(claimsSet.toJSONObject()));
    }

    /**
     * Creates a new signed JWT from its three Base64URL-encoded parts.
     *
     * @param header    The first part.
     * @param payload   The second part.
     * @param signature The third part.
     * @throws ParseException If the parts couldn't be parsed.
     */
    public SignedJwt(final Base64UrlEncoder header, final Base64UrlEncoder payload, final Base64UrlEncoder signature)
            throws ParseException {

        super(header, payload, signature);
    }

    /**
     * Parses a signed JWT from the specified compact string.
     *
     * @param jwtString The compact representation.
     *
     * @return The signed JWT.
     *
     * @throws ParseException If the string doesn't have exactly three parts
     *                        or couldn't be parsed.
     */
    public static SignedJwt parse(final String jwtString)
            throws ParseException {

        // Split the parts
        final Base64UrlEncoder[] parts = Base64UrlSplitter.split(jwtString);

        // A compact signed JWT must have exactly header, payload and signature. Any other count
        // fails with error offset 0.
        if (parts.length != 3) {
            throw new ParseException("Unexpected number of Base64URL parts, must be three", 0);
        }
        return new SignedJwt(parts[0], parts[1], parts[2]);
    }

    /**
     * Returns the claims set parsed from the payload.
     */
    @Override
    public ClaimsSet getJWTClaimsSet()
            throws ParseException {

        // A payload that is not a JSON object gives null here, which is reported as a parse error.
        final JsonObj json = getPayload().toJSONObject();

        if (json == null) {
            throw new ParseException("Payload of JWS object is not a valid JSON object", 0);
        }
        // Claim-level errors come from ClaimsSet.parse as ParseException.
        return ClaimsSet.parse(json);
    }
}
